/*
 * Drives the packaged suite with key presses and reads the game's static fields and objects
 * through Phone.get to check the about page, the options and a saved season. The suite is started
 * once for the class, so each test works from the main menu in the same running game. The options
 * and season tests call Phone.restart midway and then check that what they set is still there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 12, 9 and 7, on the MIDlet suite JAR as a user starts it: the about page, and what the
 * record store keeps when the game is started again.
 */
public class SuiteTest {

    @BeforeClass
    public static void start() throws Exception {
        // One start serves all three tests, so whatever one test saves in the record store is
        // still there for the next.
        Phone.startSuite();
    }

    private static Object frontend() throws Exception {
        return Phone.get("IceHockey", "frontend");
    }

    /**
     * Prefixes the given name, so "sound" reads shared_option_sound.
     */
    private static int option(String name) throws Exception {
        return (Integer) Phone.get("IceHockey", "shared_option_" + name);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Phone.press("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
        assertEquals(6, Phone.screen());
        // Polls until lineCount reaches 7, because the lines are not checked to be ready as soon
        // as screen 6 shows.
        Phone.waitUntil("the wrapped text", () -> (Integer) Phone.get(frontend(), "lineCount") >= 7);
        // The expected text comes from the MIDlet-Version attribute, so the check follows whatever
        // the suite declares.
        String version = ((MIDlet) Phone.midlet()).getAppProperty("MIDlet-Version");
        assertNotNull(version);
        String[] lines = (String[]) Phone.get(frontend(), "lines");
        assertTrue(Arrays.asList(lines).contains("Version " + version));
        Phone.press("SOFT1");
        assertEquals(0, Phone.screen());
    }

    @Test
    public void optionsToggleAndAreKeptOnBack() throws Exception {
        // The starting values are read first because an earlier test or run may have left either
        // value, and each option is expected to flip between 0 and 1, so 1 - x is the toggled
        // value, e.g. 0 becomes 1.
        int sound = option("sound"), period = option("periodlen"), camera = option("cameramode");
        Phone.press("DOWN", "DOWN", "DOWN", "SELECT");
        assertEquals(4, Phone.screen());
        Phone.press("SELECT");
        assertEquals(1 - sound, option("sound"));
        Phone.press("DOWN", "SELECT");
        assertEquals(1 - period, option("periodlen"));
        Phone.press("DOWN", "SELECT");
        assertEquals(1 - camera, option("cameramode"));
        Phone.press("SOFT1");
        assertEquals(0, Phone.screen());

        // A restart shows whether the toggled options were stored and not only held in memory.
        Phone.restart();
        assertEquals(1 - sound, option("sound"));
        assertEquals(1 - period, option("periodlen"));
        assertEquals(1 - camera, option("cameramode"));
    }

    @Test
    public void continueResumesTheSeasonAfterARestart() throws Exception {
        Phone.press("DOWN", "SELECT", "SELECT");
        assertEquals("the team pick", 2, Phone.screen());
        // team 4 sits out the first week
        Phone.press("LEFT", "LEFT", "LEFT", "LEFT", "LEFT", "LEFT", "LEFT", "SELECT");
        assertEquals(4, Phone.get("IceHockey", "shared_our_team"));
        assertEquals("the week menu", 10, Phone.screen());
        Phone.press("SELECT");
        assertEquals("the week's results", 15, Phone.screen());
        assertEquals(1, Phone.get("IceHockey", "shared_current_week"));
        // The standings are kept as text so they can be compared by value once the game has
        // started again.
        String standings = Arrays.deepToString((int[][]) Phone.get("IceHockey", "standings"));

        Phone.restart();
        // After the restart, the second SELECT on the Season screen must lead to the week menu
        // with week 1 and team 4 restored.
        Phone.press("DOWN", "SELECT", "DOWN", "SELECT");
        assertEquals("the week menu", 10, Phone.screen());
        assertEquals(1, Phone.get("IceHockey", "shared_current_week"));
        assertEquals(4, Phone.get("IceHockey", "shared_our_team"));
        assertEquals(standings, Arrays.deepToString((int[][]) Phone.get("IceHockey", "standings")));
        Phone.press("DOWN", "DOWN", "DOWN", "SELECT");
        assertEquals("Quit leads to the main menu", 0, Phone.screen());
    }
}
