/*
 * Plays quick games through the emulated keys on one MIDlet started for the class: picking both
 * teams, playing three short periods to the result, and pausing, resuming and quitting. The tests
 * read and write IceHockey's static shared_ fields directly and read private match fields through
 * Phone.get. Each test ends back on the main menu, which the next one starts from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2, 4 and 5: a quick game from picking the teams to its result, paused and quit. */
public class QuickGameTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static MatchScreen match() {
        return IceHockey.game;
    }

    @Test
    public void quickPlayPicksBothTeamsAndStartsTheirMatch() throws Exception {
        Phone.press("SELECT");
        assertEquals(1, Phone.screen());
        // Two RIGHT presses are expected to give team 5 for the home side; on the away pick one
        // LEFT is expected to give 23.
        Phone.press("RIGHT", "RIGHT", "SELECT");
        assertEquals(5, IceHockey.shared_team_id[0]);
        assertEquals(8, Phone.screen());
        Phone.press("LEFT", "SELECT");
        assertEquals(23, IceHockey.shared_team_id[1]);
        Phone.press("SELECT");
        Phone.waitForPlay();
        assertEquals(IceHockey.GAMETYPE_QUICKGAME, IceHockey.shared_gametype);
        // The match takes its colour from the table entry of the home team picked above.
        assertEquals(match().teamColorTable[5], match().teamColor);

        // SOFT2 pauses, DOWN and SELECT open the quit dialog, and the last SELECT accepts its
        // first choice.
        Phone.press("SOFT2", "DOWN", "SELECT", "SELECT");
        Phone.waitForMenu();
    }

    @Test
    public void threePeriodsEndInTheResultAndCountInTheQuickGameTotals() throws Exception {
        int played = IceHockey.shared_total_games_played[0];
        int won = IceHockey.shared_total_games_won[0];
        int goals = IceHockey.shared_total_goals_for[0];
        // Periods are shortened with length option 2, and the finally block puts back 0 even when
        // a wait times out.
        IceHockey.shared_option_periodlen = 2;
        try {
            Phone.press("SELECT", "SELECT", "SELECT", "SELECT");
            Phone.waitUntil("the end-of-period banner", () -> match() != null && match().subState == 4);
            // Screen 24 follows the end-of-period banner, subState 4, between periods.
            Phone.waitUntil("the front end after the 1st period", () -> Phone.screen() == 24);
            assertEquals(1, IceHockey.shared_current_period);
            // the home team leads, as the score is carried into the next period
            IceHockey.shared_score[0] = 2;
            Phone.press("SELECT");
            Phone.waitUntil("the front end after the 2nd period", () -> Phone.screen() == 24 && IceHockey.shared_current_period == 2);
            Phone.press("SELECT");
            // After the third period, with the home side given 2 goals, screen 16 is the result.
            Phone.waitUntil("the result", () -> Phone.screen() == 16);
        } finally {
            IceHockey.shared_option_periodlen = 0;
        }
        assertEquals(3, IceHockey.shared_current_period);
        // The win and the two goals set above are counted in totals slot 0, the quick game's slot.
        assertEquals(played + 1, IceHockey.shared_total_games_played[0]);
        assertEquals(won + 1, IceHockey.shared_total_games_won[0]);
        assertEquals(goals + 2, IceHockey.shared_total_goals_for[0]);
        Phone.press("SELECT");
        Phone.waitForMenu();
    }

    @Test
    public void pauseStopsTheClockAndQuitLeavesWithoutAResult() throws Exception {
        int played = IceHockey.shared_total_games_played[0];
        Phone.press("SELECT", "SELECT", "SELECT", "SELECT");
        Phone.waitForPlay();
        Phone.press("SOFT2");
        assertEquals(6, match().subState);
        // While subState is 6, paused, elapsedMillis must stay still.
        long clock = (Long) Phone.get(match(), "elapsedMillis");
        Thread.sleep(500);
        assertEquals("the clock stands", clock, Phone.get(match(), "elapsedMillis"));
        Phone.press("SELECT");
        assertEquals(2, match().subState);
        assertTrue("the clock runs again", (Boolean) Phone.get(match(), "timerRunning"));

        Phone.press("SOFT2", "DOWN", "SELECT");
        assertTrue((Boolean) Phone.get(match(), "quitDialogVisible"));
        Phone.press("DOWN", "SELECT");
        assertFalse("No resumes", (Boolean) Phone.get(match(), "quitDialogVisible"));
        assertEquals(2, match().subState);

        // Showing another Displayable hides the canvas, and the match is expected to pause itself;
        // the canvas is then put back so keys reach it again.
        Display display = Display.getDisplay((MIDlet) Phone.midlet());
        display.setCurrent(new Form("away"));
        Phone.waitUntil("the pause on hiding", () -> match().subState == 6);
        display.setCurrent(((IceHockey) Phone.midlet()).canvas);

        // DOWN and SELECT open the quit dialog again, and UP moves the choice from No, where it
        // was left above, back to Yes.
        Phone.press("DOWN", "SELECT", "UP", "SELECT");
        Phone.waitForMenu();
        // Quitting returns to the front end with the quit entry type and adds no game to the
        // totals.
        assertEquals(IceHockey.FE_ENTRY_QUITGAME, IceHockey.shared_fe_entry_type);
        assertEquals("no result", played, IceHockey.shared_total_games_played[0]);
    }
}
