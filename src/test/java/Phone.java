import java.lang.reflect.Field;
import java.util.Enumeration;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone the tests play on: MicroEmulator's headless device on the handset stand-in of stubs/,
 * which starts the MIDlet as Headless does; keys are pressed on the handset's buttons.
 */
final class Phone {

    static final String HANDSET = "org/microemu/device/default/handset.xml";

    interface Condition {
        boolean holds() throws Exception;
    }

    interface Action {
        void run() throws Exception;
    }

    /** Starts IceHockey by its class name under the system class loader, up to the main menu. */
    static void start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--device", HANDSET, "IceHockey"});
        waitForMenu();
    }

    /** Starts the MIDlet suite JAR in MicroEmulator's own MIDlet class loader, up to the main menu. */
    static void startSuite() throws Exception {
        Headless.main(new String[] {"--device", HANDSET, System.getProperty("suite.jar")});
        waitForMenu();
    }

    /** Starts the suite again, as a user does after leaving it: new classes, the same record store. */
    static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitForMenu();
    }

    static void waitForMenu() throws Exception {
        waitUntil("the main menu", () -> get("IceHockey", "frontend") != null && screen() == 0);
    }

    static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Presses and releases a button of the handset by its name in the device descriptor. */
    static void press(String button) throws Exception {
        hold(button, 40);
    }

    static void hold(String button, long millis) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            Object b = e.nextElement();
            if (b instanceof J2SEButton && ((J2SEButton) b).getName().equals(button)) {
                input.buttonPressed((J2SEButton) b, (char) 0);
                Thread.sleep(millis);
                input.buttonReleased((J2SEButton) b, (char) 0);
                Thread.sleep(100);
                return;
            }
        }
        throw new IllegalArgumentException("no button " + button);
    }

    static void press(String... buttons) throws Exception {
        for (String b : buttons) {
            press(b);
        }
    }

    static void waitUntil(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The screen id the front end shows, -1 when there is none. */
    static int screen() throws Exception {
        Object frontend = get("IceHockey", "frontend");
        return frontend == null ? -1 : (Integer) get(frontend, "screenId");
    }

    /** The running match, null in the front end. */
    static Object match() throws Exception {
        return get("IceHockey", "game");
    }

    /** Waits for a match in play, with a skater in the user's control. */
    static void waitForPlay() throws Exception {
        waitUntil("play", () -> match() != null && (Integer) get(match(), "subState") == 2
                && get("MatchScreen", "controlledPlayer") != null);
    }

    /** Sends the loose puck at the top goal from just in front of it, its goalie out of the way. */
    static void puckAtTheTopGoal() throws Exception {
        Object match = match();
        Object goalie = ((Object[]) get(match, "players"))[3];
        set(goalie, "speed", 0);
        set(goalie, "posX", 100 << 16);
        set("MatchScreen", "puckCarrier", null);
        set("MatchScreen", "focusXFixed", 192 << 16);
        set("MatchScreen", "focusYFixed", 84 << 16);
        set(match, "heading", 0);
        set(match, "velocity", 8 << 16);
        set(match, "trailActive", false);
    }

    /** A static field of one of the game's classes, as loaded for the running MIDlet. */
    static Object get(String className, String field) throws Exception {
        return field(type(className), field).get(null);
    }

    static void set(String className, String field, Object value) throws Exception {
        field(type(className), field).set(null, value);
    }

    /** An instance field, private ones included. */
    static Object get(Object object, String field) throws Exception {
        return field(object.getClass(), field).get(object);
    }

    static void set(Object object, String field, Object value) throws Exception {
        field(object.getClass(), field).set(object, value);
    }

    static Class<?> type(String className) throws Exception {
        return Class.forName(className, true, midlet().getClass().getClassLoader());
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
