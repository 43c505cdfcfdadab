import javax.microedition.lcdui.Image;

/**
 * Image/frame storage class
 */
public final class ImageFrames {
    /**
     * Frame images for one source Image, stored in GameKeyMap.frameTable under that Image.
     */
    public Image[][] frames;
}
