/*
 * Wraps a Graphics so that a whole image can be drawn with one of MIDP's Sprite transforms.
 * forGraphics binds the target, and drawTransformed turns the game's flag into a transform and
 * draws the full image region through drawRegion.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a whole image mirrored or turned. Flags: 8192 mirrors left-right, 90 and 270 turn the
 * image counter-clockwise by that many degrees.
 */
public final class Transformer {

    private Graphics graphics;

    public static Transformer forGraphics(Graphics g) {
        Transformer t = new Transformer();
        t.graphics = g;
        return t;
    }

    public final void drawTransformed(Image img, int x, int y, int anchor, int flags) {
        int transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        // Sprite's TRANS_ROT values turn clockwise, so a counter-clockwise 90 is a clockwise 270
        // and the other way round; any other flag draws the image as it is.
        switch (flags) {
            case 8192:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                break;
            case 90:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
                break;
            case 270:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
                break;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
