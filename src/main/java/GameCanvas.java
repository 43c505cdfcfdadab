import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the engine loop on its own thread, turns key events into the keyFlags bit set, and drives
 * the splash and image loading screen.
 */
public final class GameCanvas extends ScreenBase implements Runnable {

    private volatile Thread thread = null;
    private IceHockey game;
    
    /**
     * Also holds 0x2000, 0x8000, 0x80000 and 0x200000 for keys 1, 3, 7 and 9. Pressing a direction
     * clears its opposite, so at most one bit per axis is set.
     */
    public static int keyFlags = 0;
    private int loadStep = 0;
    private int loadedCount = 0;
    private int imageCount;
    
    public static Image splashImage = null;
    /**
     * The order fixes each image's index in IceHockey.static_images. Each name is loaded as
     * "/" + name + ".png".
     */
    public static final String[] imageNames = new String[]{"puck", "goalt", "goalb", "shadow", "highlights", "arrows", "sk3/1skate_ALL", "rink/goalareabottom", "rink/goalareatop", "rink/NHLcentrelogo", "rink/circle", "rink/lineblue", "rink/linered", "rink/circleedge", "rink/crowd", "back", "forward", "left", "tm", "star", "vs", "TeamLogosA", "TeamLogosB", "sk3/1G_ALL", "rink/centerice", "pause", "aeExit", "menuicon", "rink/corner0", "rink/corner1", "rink/corner2", "rink/corner3"};

    // Counts frames to decide when to service repaints
    private int frameCounter = 0;

    public GameCanvas(IceHockey game) {
        this.game = game;
        start();
    }

    /**
     * With no game screen yet, only paused is set, and showNotify clears it again.
     */
    public final void hideNotify() {
        // When the application is hidden, pause the game
        if (IceHockey.game != null) {
            if (!IceHockey.paused) {
                IceHockey.game.pause();
            }
        } else {
            IceHockey.paused = true;
        }
    }

    public final void showNotify() {
        // Clear the hidden flag when shown again
        if (IceHockey.paused) {
            IceHockey.paused = false;
        }
    }

    // Set the clipping region of the graphics object to the whole screen
    public static final void setClipToScreen(Graphics g) {
        g.setClip(0, 0, IceHockey.canvasWidth, IceHockey.canvasHeight);
    }

    public final void renderGame(Graphics g) {      
        game.Draw(g);
        
        try {
            // Sleeping inside paint caps the frame rate. Every repaint the engine waits for
            // through serviceRepaints holds it for at least 50 ms.
            Thread.sleep(50);
        } catch (Throwable t) {
            // rethrow passes an InterruptedException on without a throws clause on this method.
            throw rethrow(t);
        }
    }

    public final static int getKeyFlags() {
        // Return the current flags for the pressed keys
        return keyFlags;
    }

    private void pressKey(int keyCode) {
        // Pass through the key to any interested parties
        IceHockey.KeyMessage(keyCode, GameKeyMap.mapGameAction(this, keyCode));
        
        // The corner number keys keep their key codes, the others become game actions
        int key;
        
        // Corner keys are caught before mapping because mapGameAction returns 0 for them. Game
        // action values (UP 1, LEFT 2, RIGHT 5, DOWN 6) never equal the number key codes (49 to
        // 57), so one switch can hold both.
        switch (keyCode) {
            case Canvas.KEY_NUM1:
                key = Canvas.KEY_NUM1;
                break;

            case Canvas.KEY_NUM3:
                key = Canvas.KEY_NUM3;
                break;

            case Canvas.KEY_NUM7:
                key = Canvas.KEY_NUM7;
                break;

            case Canvas.KEY_NUM9:
                key = Canvas.KEY_NUM9;
                break;

            default:
                key = GameKeyMap.mapGameAction(this, keyCode);
                break;
        }
        
        // Bits 1, 2, 4 and 8 hold left, right, up and down
        switch (key) {
            case Canvas.UP:
                // Clearing the opposite bit first means the last pressed direction on an axis
                // wins.
                keyFlags &= ~8;
                keyFlags |= 4;
                break;
                
            case Canvas.LEFT:
                keyFlags &= ~2;
                keyFlags |= 1;
                break;

            case Canvas.RIGHT:
                keyFlags &= ~1;
                keyFlags |= 2;
                break;

            case Canvas.DOWN:
                keyFlags &= ~4;
                keyFlags |= 8;
                break;

            case Canvas.KEY_NUM1:
                keyFlags |= 0x2000;
                break;
    
            case Canvas.KEY_NUM3:
                keyFlags |= 0x8000;
                break;

            case Canvas.KEY_NUM7:
                keyFlags |= 0x80000;
                break;
    
            case Canvas.KEY_NUM9:
                keyFlags |= 0x200000;
                break;
        }
    }

    /**
     * Mirrors pressKey's mapping. Releasing a direction clears both bits of its axis.
     */
    private void releaseKey(int keyCode) {
        int key;
        
        switch (keyCode) {
            case Canvas.KEY_NUM1:
                key = Canvas.KEY_NUM1;
                break;

            case Canvas.KEY_NUM3:
                key = Canvas.KEY_NUM3;
                break;

            case Canvas.KEY_NUM7:
                key = Canvas.KEY_NUM7;
                break;

            case Canvas.KEY_NUM9:
                key = Canvas.KEY_NUM9;
                break;

            default:
                key = GameKeyMap.mapGameAction(this, keyCode);
                break;
        }
        
        switch (key) {
            case Canvas.UP:
                keyFlags &= ~4;
                keyFlags &= ~8;
                break;
                
            case Canvas.LEFT:
                keyFlags &= ~1;
                keyFlags &= ~2;
                break;

            case Canvas.RIGHT:
                keyFlags &= ~2;
                keyFlags &= ~1;
                break;

            case Canvas.DOWN:
                keyFlags &= ~8;
                keyFlags &= ~4;
                break;

            case Canvas.KEY_NUM1:
                keyFlags &= ~0x2000;
                break;
        
            case Canvas.KEY_NUM3:
                keyFlags &= ~0x8000;
                break;

            case Canvas.KEY_NUM7:
                keyFlags &= ~0x80000;
                break;
        
            case Canvas.KEY_NUM9:
                keyFlags &= ~0x200000;
                break;
        }
    }

    // Stop the engine thread and free memory
    public final void shutdown() {
        // stop only clears the field. The loop ends at its next check, after the current frame.
        stop();

        System.gc();
    }

    // Start/stop the engine thread
    public final synchronized void start() {
        // A second start replaces the field, so a loop already running sees it is no longer
        // current and exits.
        thread = new Thread(this);
        thread.start();
    }

    public final synchronized void stop() {
        thread = null;
    }

    public final void flushRepaint() {
        // Issue a repaint and wait for it to be done
        repaint();
        serviceRepaints();
    }

    // The main game engine thread
    public final void run() {
        Thread thisThread = Thread.currentThread();

        // Any exception ends the engine loop silently.
        try {
            // thread is volatile, so a change made by stop or start on another thread is seen
            // here.
            while (thisThread == thread) {
                game.Tick();
                
                repaint();

                // Service repaints on three frames out of four
                if ((frameCounter % 4) != 0) {
                    serviceRepaints();
                }
                
                frameCounter++;
                
                // 10000 is a multiple of 4, so the reset keeps the one-in-four pattern and the
                // counter never overflows.
                if (frameCounter == 10000) {
                    // Reset the counter
                    frameCounter = 0;
                }
            }
        } catch (Exception e) {
            // Do nothing
        }
    }
    
    /**
     * Must run before loadNextImage: until then imageCount is 0 and loadNextImage reports loading
     * done at once. It also sets loadStep so drawLoadingBar starts drawing. A missing splash only
     * leaves the background undrawn.
     */
    public final void loadSplash() {
        // Load the splash image
        imageCount = imageNames.length;
        
        // Init the image array
        IceHockey.static_images = new Image[imageCount];

        try {
            splashImage = Image.createImage("/splash.png");
        } catch (Exception e) {
            // Image does not exist in resources
        }

        loadStep++;
    }

    public final void drawLoadingBar(Graphics g) {
        if (loadStep > 0) {
            // Splashscreen background
            if (splashImage != null) {
                g.drawImage(splashImage, IceHockey.canvasWidth >> 1, IceHockey.canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            
            // Version text
            BitmapFont.setColorValue(g, 0x000000);
            // Black at (0,0) then white at (1,1) gives the version text a one-pixel shadow.
            BitmapFont.drawString(g, game.getAppProperty("MIDlet-Version"), 0, 0, Graphics.TOP | Graphics.LEFT);
            BitmapFont.setColorValue(g, 0xFFFFFF);
            BitmapFont.drawString(g, game.getAppProperty("MIDlet-Version"), 1, 1, Graphics.TOP | Graphics.LEFT);
            
            // Multiplying before dividing keeps precision. A 176-wide screen with 16 of 32 loaded
            // gives 176*1600/32/100 = 88.
            int barWidth = IceHockey.canvasWidth * (loadedCount * 100) / imageCount / 100;

            // Bar colour follows the progress
            int rgb = ((barWidth + 25) & 255) - 25;
            
            // Green is 2*rgb-1, from 1 to 253. Width 88 gives rgb ((88+25)&255)-25 = 88, so green
            // is 175. The & 255 makes widths 231 to 255 wrap back to 1.
            if (rgb < 1) {
                rgb = 1;
            }
            
            if (rgb > 127) {
                rgb = 127;
            }
            
            BitmapFont.setRgbColor(g, 255, 2 * rgb - 1, 0);
            g.fillRect(0, IceHockey.canvasHeight - 5, barWidth, 5);
        }
    }
    
    public final int loadNextImage() {
        // Returns 1 once every name has been tried and 0 after trying one. One image per call
        // spreads loading over several frames.
        if (loadedCount >= imageCount) {
            return 1;
        }

        try {
            // Add the loadable graphic to the graphic list
            IceHockey.static_images[loadedCount] = Image.createImage("/" + imageNames[loadedCount] + ".png");
        } catch (Exception e) {
            // A failed load shows an Alert titled with the image name, leaves its slot null and
            // still moves on.
            Alert errorAlert = new Alert(imageNames[loadedCount]);
            Display.getDisplay(game).setCurrent(errorAlert, game.canvas);
        }
        
        loadedCount++;
        
        return 0;
    }
    
    public final void releaseSplash() {
        if (splashImage != null) {
            splashImage = null;
        }
    }
    
    // Implement the supertype functions
    public final void paint(Graphics g) {
        // Reset the clipping region before rendering
        g.setClip(0, 0, IceHockey.canvasWidth, IceHockey.canvasHeight);

        // renderGame also sleeps 50 ms, so every paint holds the UI thread that long.
        renderGame(g);
    }

    public final void keyPressed(int keyCode) {
        int key = mapKey(keyCode);
        // keyInjecting is true while pressKey runs, so any mapKey call reached from it returns the
        // code unchanged.
        MenuCommands.keyInjecting = true;
        pressKey(key);
        MenuCommands.keyInjecting = false;
    }

    public final void keyReleased(int keyCode) {
        releaseKey(mapKey(keyCode));
    }

    public final void keyRepeated(int keyCode) {
        mapKey(keyCode);
        MenuCommands.keyInjecting = true;
        MenuCommands.keyInjecting = false;
    }

    /**
     * Only codes whose absolute value is 1, 2, 5, 6, 20, 21 or 22 change. For example, 5 or -5
     * becomes -4, which mapGameAction turns into RIGHT. 20 becomes -10 (FIRE), and 21 and 22
     * become the soft keys -6 and -7.
     */
    public final int mapKey(int keyCode) {
        // Injected key codes are passed through unchanged
        if (MenuCommands.keyInjecting) {
            return keyCode;
        }

        // Fold device specific key codes of either sign onto the standard ones
        switch (Math.abs(keyCode)) {
            case 1:
                keyCode = -1;
                break;

            case 2:
                keyCode = -3;
                break;

            case 5:
                keyCode = -4;
                break;

            case 6:
                keyCode = -2;
                break;

            case -20:
            case 20:
                // Map it to the clear key
                keyCode = -10;
                break;

            case 21:
                keyCode = -6;
                break;

            case 22:
                keyCode = -7;
                break;
        }
        return keyCode;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original Throwable is thrown as is. The RuntimeException
        // return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
