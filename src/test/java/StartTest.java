/*
 * Starts the MIDlet through Phone and times it, then checks that every image named by
 * IceHockeyCanvas has loaded and that the main menu's title, its seven items, one long team name
 * and one string table entry read as expected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the MIDlet passes its splash and loading and shows the main menu. */
public class StartTest {

    @Test
    public void startsToTheMainMenuWithItsTextsAndImages() throws Exception {
        // The clock starts before Phone.start, so the 3000 ms bound covers the splash and the
        // loading together.
        long started = System.currentTimeMillis();
        Phone.start();
        assertTrue("the splash stays up 3 s", System.currentTimeMillis() - started >= 3000);
        for (int i = 0; i < IceHockeyCanvas.imageNames.length; i++) {
            assertNotNull(IceHockeyCanvas.imageNames[i], IceHockey.static_images[i]);
        }
        assertEquals(0, Phone.screen());
        String[] menu = new String[7];
        for (int i = 0; i < 7; i++) {
            // Item string indexes sit at every second entry from offset 6, so i = 0 reads entry 6
            // and i = 6 reads entry 18.
            menu[i] = IceHockey.strings[SeasonScreen.mainMenuData[6 + 2 * i]];
        }
        assertEquals("[Quick play, Season, Stats, Options, Help, About, Exit]", java.util.Arrays.toString(menu));
        assertEquals("MAIN MENU", IceHockey.strings[SeasonScreen.mainMenuData[0]]);
        assertEquals("Boston", IceHockey.TeamNamesLong[5]);
        assertEquals("Pacific", IceHockey.strings[38 + 5]);
    }
}
