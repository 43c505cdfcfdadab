/*
 * Checks the stats and help pages of the main menu on one emulated game started once for the
 * class. Each test leaves with SOFT1 so that the next one starts on screen 0. The stats check
 * reads the page's row of SeasonScreen.screenTable, and the help check drives each topic's
 * scrolling. The last test calls the private wrapText by reflection on a fresh TournamentScreen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 8 and 11: the stats and help pages of the main menu. */
public class FrontEndTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void statsShowTheQuickGameTotals() throws Exception {
        Phone.press("DOWN", "DOWN", "SELECT");
        assertEquals(3, Phone.screen());
        byte[] page = SeasonScreen.screenTable[3];
        assertEquals("STATS", IceHockey.strings[page[0]]);
        // The page's last byte names the totals slot it shows.
        assertEquals("the totals of slot 0", 0, page[page.length - 1]);
        Phone.press("SOFT1");
        assertEquals(0, Phone.screen());
    }

    @Test
    public void eachHelpTopicOpensAPageThatScrolls() throws Exception {
        Phone.press("DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
        assertEquals(5, Phone.screen());
        for (int topic = 0; topic < 4; topic++) {
            // The test expects the help cursor back on the first topic after each return, so topic
            // n takes n DOWN presses.
            for (int i = 0; i < topic; i++) {
                Phone.press("DOWN");
            }
            Phone.press("SELECT");
            assertEquals(25 + topic, Phone.screen());
            // The lines are wrapped after the screen opens, so the test waits for a positive
            // lineCount before checking that it fills a page.
            Phone.waitUntil("the wrapped text", () -> (Integer) Phone.get(IceHockey.frontend, "lineCount") > 0);
            assertTrue("a full page", (Integer) Phone.get(IceHockey.frontend, "lineCount") >= 7);
            Phone.press("DOWN");
            assertEquals(1, Phone.get(IceHockey.frontend, "scrollOffset"));
            Phone.press("UP");
            assertEquals(0, Phone.get(IceHockey.frontend, "scrollOffset"));
            Phone.press("SOFT1");
            assertEquals(5, Phone.screen());
        }
        Phone.press("SOFT1");
        assertEquals(0, Phone.screen());
    }

    @Test
    public void theSecondCopyWrapsAHelpTopicWithEveryWordInPlace() throws Exception {
        TournamentScreen screen = new TournamentScreen((IceHockey) Phone.midlet());
        Method wrap = TournamentScreen.class.getDeclaredMethod("wrapText", int.class);
        wrap.setAccessible(true);
        wrap.invoke(screen, IceHockey.STR_HELPTEXT_2);
        int lineCount = (Integer) Phone.get(screen, "lineCount");
        // Joining the wrapped lines with single spaces must give back the source string, with each
        // '#' read as a space.
        String text = String.join(" ", Arrays.copyOf(screen.lines, lineCount));
        assertEquals(IceHockey.strings[IceHockey.STR_HELPTEXT_2].replace('#', ' '), text);
    }
}
