/*
 * Handles left and right soft key commands by replaying them as key presses on the current screen.
 * commandAction matches the command against leftCommand and rightCommand and passes the matching
 * action id to runAction. On the first call, runAction checks the platform property and turns the
 * threads off on two models. Otherwise it starts a thread that injects a press of key -6 or -7
 * into currentCanvas, waits 200 ms and then injects the release.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Handles the MIDlet's menu/softkey commands
 */
public final class MenuCommands {

    public static boolean threadsEnabled = true;

    public static Command leftCommand;
    public static Command rightCommand;
    /**
     * Action 2 injects key -7 and action 1 injects key -6, so by default the left command sends
     * -7.
     */
    public static int leftAction = 2;
    public static int rightAction = 1;

    public static boolean firstRun;

    public static ScreenBase currentCanvas;
    /**
     * While true, GameCanvas.mapKey returns codes unchanged.
     */
    public static boolean keyInjecting;

    static {
        new SoftKeyCanvas();
        firstRun = true;
        keyInjecting = false;
    }

    public MenuCommands() {
    }

    private static final class SoftKeyCanvas extends Canvas implements CommandListener {

        public static int pendingAction;

        private SoftKeyCanvas() {
        }

        public final void paint(Graphics g) {
        }

        public synchronized final void commandAction(Command cmd, Displayable d) {
            try {
                if (cmd == leftCommand) {
                    // Left soft key
                    runAction(leftAction);
                } else if (cmd == rightCommand) {
                    // Right soft key
                    runAction(rightAction);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public final void runAction(final int actionId) {
            // The platform is checked once; if the property cannot be read, threads stay enabled.
            if (firstRun) {
                try {
                    String model = System.getProperty("microedition.platform");
                    
                    // Threaded key simulation is disabled on these platforms
                    if ((model != null) && (model.equals("GX25") || model.equals("GX15"))) {                    
                        threadsEnabled = false;
                    }
                } catch (Throwable t) {
                }
                firstRun = false;
            }

            if (threadsEnabled) {
                // Simulate a press and release of the soft key on its own thread
                pendingAction = actionId;

                // currentCanvas is read when the thread runs, so it must be set by then; an action
                // id other than 1 or 2 injects nothing.
                Runnable r = new Runnable() {
                    public final void run() {
                        ScreenBase as = currentCanvas;

                        if (actionId == 1) {
                            as.injectKeyPress(-6);
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            as.injectKeyRelease(-6);
                        } else if (actionId == 2) {
                            as.injectKeyPress(-7);
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            as.injectKeyRelease(-7);
                        }
                    }
                };
                Thread t = new Thread(r);
                t.start();
            }
        }
    }
}
