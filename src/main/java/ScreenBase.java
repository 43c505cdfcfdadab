import javax.microedition.lcdui.Canvas;

/**
 * A canvas that also takes key presses sent from code, as MenuCommands sends its soft keys.
 * MenuCommands.keyInjecting is set while an injected key is handled, so mapKey passes its code
 * through unchanged.
 */
public abstract class ScreenBase extends Canvas {

    public final void injectKeyPress(int keyCode) {
        MenuCommands.keyInjecting = true;
        keyPressed(keyCode);
        MenuCommands.keyInjecting = false;
    }

    public final void injectKeyRelease(int keyCode) {
        MenuCommands.keyInjecting = true;
        keyReleased(keyCode);
        MenuCommands.keyInjecting = false;
    }
}
