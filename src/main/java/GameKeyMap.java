/*
 * Maps key codes to Canvas game actions and finds the frame arrays registered for an image.
 * mapGameAction expects the negative codes that GameCanvas.mapKey produces and handles them
 * itself. It hands any code it does not list to the canvas's own mapping. getFrames reads
 * ImageFrames entries from the shared frameTable.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Wrapper for game action and game image handling
 */
public final class GameKeyMap {

    public static Hashtable frameTable = new Hashtable();
    
    public GameKeyMap() {
    }
    
    public static final void initDisplay(MIDlet m) {
        Display.getDisplay(m);
    }
    
    public static final Image[][] getFrames(Image img) {
        // Keys are Image objects and values are ImageFrames; an image with no entry yields null.
        if ((frameTable != null) && frameTable.containsKey(img)) {
            ImageFrames imFr = (ImageFrames) frameTable.get(img);
            return imFr.frames;
        }
            
        return null;
    }
    
    public static final int mapGameAction(Canvas c, int keyCode) {
        switch (keyCode) {
            // -10, the code mapKey folds onto the clear key, fires just as -5 does.
            case -10:
            case -5:
                return Canvas.FIRE;

            // Soft keys have no game action
            case -7:
                return 0;

            case -6:
                return 0;

            case -4:
                return Canvas.RIGHT;

            case -3:
                return Canvas.LEFT;

            case -2:
                return Canvas.DOWN;

            case -1:
                return Canvas.UP;

            case Canvas.KEY_POUND:
                return Canvas.GAME_C;

            case Canvas.KEY_STAR:
                return Canvas.GAME_B;

            // The corner number keys have no game action
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9:
                return 0;

            default:
                // Use the game action mapping determined by the canvas
                return c.getGameAction(keyCode);
        }
    }
}
