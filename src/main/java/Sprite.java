/*
 * Draws one frame of a horizontal strip image at the sprite's x, y, or draws other images at that
 * spot, and skips anything lying wholly off the fixed canvas size held in IceHockey. Frame width
 * is the image width divided by the frame count. paint shows frame n by clipping to one frame and
 * drawing the whole strip shifted left by n frame widths. Once hidden, a sprite stays hidden,
 * since nothing in this class sets visible back to true.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private Image           image;

    public  int             x;
    public  int             y;
    private boolean         visible;
    public  int             frame;

    public  int             frameWidth;
    public  int             frameHeight;
    
    // -------------------------------------------------------------------------
    public Sprite(Image image, int frames) {
        init(image, frames);
    }
    //
    // -------------------------------------------------------------------------
    private void init(Image img, int frames) {
        this.image = img;
        this.frame = 0;
        this.visible = true;
        
        if (img != null) {
            // Integer division, so a 96-pixel strip with 4 frames gives 24-pixel frames. A null
            // image leaves both sizes at 0.
            frameWidth = (image.getWidth() / frames);
            frameHeight = image.getHeight();
        }
    }
    
    // -------------------------------------------------------------------------
    public final void hide() {
        disable();
        return;
    }
    // -------------------------------------------------------------------------
    public final void paint(Graphics g) {
        if (!visible) 
            return;

        // Culls only when the frame is entirely off the canvas; partly visible frames are still
        // drawn.
        if (x > IceHockey.canvasWidth || x + frameWidth < 0 || y > IceHockey.canvasHeight || y + frameHeight < 0)
            return;
        
        g.setClip(x,y, frameWidth, frameHeight);
        // For example, with frame 2, frameWidth 24 and x 50, the strip is drawn at x 2, and the
        // clip 50..74 exposes strip columns 48..71.
        g.drawImage(image, x - (frame * frameWidth), y, Graphics.TOP | Graphics.LEFT);
    
        return;
    }

    // -------------------------------------------------------------------------
    public final void paintTiled(Image image, Graphics g, int frames) {
        // Works like paint but sizes frames from the given image and trims the clip at the canvas
        // edge. With x 160 and a width of 24 on the 176-pixel canvas, w becomes 16.
        int _frameWidth = image.getWidth() / frames;
        int _frameHeight = image.getHeight();

        if (!visible) 
            return;

        if (x > IceHockey.canvasWidth || x + _frameWidth < 0 || y > IceHockey.canvasHeight || y + _frameHeight < 0)
            return;
        
        int w = _frameWidth;
        int h = _frameHeight;
        
        if(x + w > IceHockey.canvasWidth)
            w = IceHockey.canvasWidth-x;

        if(y + h > IceHockey.canvasHeight)
            h = IceHockey.canvasHeight-y;
        
        g.setClip(x,y, w, h);
        g.drawImage(image, x - (frame * _frameWidth), y, Graphics.TOP | Graphics.LEFT);
        return;
    }

    // -------------------------------------------------------------------------
    public final void paintImage( Image image, Graphics g )
    {
        // Draws the whole image without setting a clip, so any clip left by an earlier paint on
        // the same Graphics still applies.
        int w = image.getWidth();
        int h = image.getHeight();

        if (!visible) 
            return;
        
        if (x > IceHockey.canvasWidth || x + w < 0 || y > IceHockey.canvasHeight || y + h < 0)
            return;
        
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        return;
    }
    
    // -------------------------------------------------------------------------
    public final void paintClipped(Graphics g, Image img, int clipx, int clipy, int cw, int ch) {
        
        // Shows a cw by ch window of img whose top-left is at (clipx, clipy), by clipping at x, y
        // and drawing img shifted back by that offset.
        if (!visible) 
            return;
            
        if (x > IceHockey.canvasWidth || x + cw < 0 || y > IceHockey.canvasHeight || y + ch < 0)
            return;

        g.setClip(x, y, cw, ch);
        g.drawImage(img, x - clipx, y - clipy, Graphics.TOP | Graphics.LEFT);
        return;
    }

    // -------------------------------------------------------------------------
    private void disable() {
        visible = false;
        return;
    }

    public final void setPosition( int tx, int ty ) {
        this.x = tx;
        this.y = ty;
        return;
    }
    
}
