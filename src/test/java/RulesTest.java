/*
 * Checks the season and record store rules inside the running MIDlet by calling IceHockey's and
 * the screens' static methods directly, private ones through call(), without any keys. Before each
 * test, newSeason resets the season variables and stats. Each test sets static state such as
 * standings rows, runs one rule, and compares the static fields that the rule leaves.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the season and the record store rest on, run in the started game. */
public class RulesTest {

    /**
     * The MIDlet instance, kept for the instance methods that reset and save.
     */
    private static IceHockey midlet;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        midlet = (IceHockey) Phone.midlet();
    }

    @Before
    public void newSeason() {
        midlet.resetSeasonVars();
        midlet.resetSeasonStats();
    }

    /**
     * Invokes the first declared method with that name as a static method, so overloads are not
     * told apart and args must fit its parameters; an unknown name throws NoSuchMethodException.
     */
    private static Object call(Class<?> type, String name, Object... args) throws Exception {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Builds a standings row in this order: team id, wins, losses, ties, overtime losses, goals.
     */
    private static void record(int team, int wins, int losses, int ties, int otLosses, int goals) {
        IceHockey.standings[team] = new int[] {team, wins, losses, ties, otLosses, goals};
    }

    @Test
    public void playoffSeedsAreTheTopTwoOfEachHalfByPointsThenWinsThenGoals() throws Exception {
        // At 2 points a win and 1 a tie or overtime loss, 9 and 2 have 6 and 9 leads on goals, 10
        // to 5, while 6 also has 6. Teams 16 and 18 have 5 each, and 20's 2 points lose despite 30
        // goals.
        record(2, 3, 0, 0, 0, 5);
        record(6, 2, 0, 2, 0, 9);
        record(9, 3, 0, 0, 0, 10);
        record(16, 2, 1, 0, 1, 4);
        record(18, 2, 0, 1, 0, 4);
        record(20, 1, 0, 0, 0, 30);
        call(SeasonScreen.class, "pickPlayoffTeams");
        // 9 and 2 have 6 points and 3 wins, 9 more goals; 6 has 6 points from fewer wins. 16's
        // overtime loss brings it level with 18, and the lower row goes first.
        assertArrayEquals(new int[] {9, 2, 16, 18}, SeasonScreen.playoffSeeds);
    }

    @Test
    public void simulatedGamesFillTheStandingsAndEndPlayoffsWithAWinner() throws Exception {
        // A home overtime loss is a tie-break that the guest won, in either copy of the season.
        int[] guestTieBreaks = new int[2];
        // Simulated scores vary, so the rules are checked over 200 runs, each from a fresh season.
        for (int i = 0; i < 200; i++) {
            newSeason();
            // Week 3 is a regular week: the result lands in gameResults row 2, the game index
            // passed, and each score from 0 to 5 is added to its team's goals.
            IceHockey.shared_current_week = 3;
            call(SeasonScreen.class, "simulateGame", 5, 6, 2);
            int[] game = SeasonScreen.gameResults[2];
            assertEquals(5, game[0]);
            assertEquals(6, game[1]);
            assertTrue(game[2] >= 0 && game[2] <= 5 && game[3] >= 0 && game[3] <= 5);
            assertEquals(game[2], IceHockey.standings[5][5]);
            assertEquals(game[3], IceHockey.standings[6][5]);
            // Team 5 gets exactly one win, loss or tie, and its wins must equal team 6's losses.
            assertEquals(1, IceHockey.standings[5][1] + IceHockey.standings[5][2] + IceHockey.standings[5][3]);
            assertEquals(IceHockey.standings[5][1], IceHockey.standings[6][2]);
            // Simulated games stay out of totals slot 1, the season slot.
            assertEquals("simulated games leave the totals", 0, IceHockey.shared_total_games_played[1]);
            guestTieBreaks[0] += IceHockey.standings[5][4];
            newSeason();
            // TournamentScreen's simulateGame is run on the same game, and its tie-breaks are
            // summed separately.
            call(TournamentScreen.class, "simulateGame", 5, 6, 2);
            guestTieBreaks[1] += IceHockey.standings[5][4];

            // Week 10 fills playoffScores and week 11 fills finalScores; neither may end level,
            // and the final's winner is stored in seasonCounter.
            IceHockey.shared_current_week = 10;
            call(SeasonScreen.class, "simulateGame", 1, 2, 1);
            assertTrue("no tied semifinal", SeasonScreen.playoffScores[2] != SeasonScreen.playoffScores[3]);

            IceHockey.shared_current_week = 11;
            SeasonScreen.finalists[0] = 4;
            SeasonScreen.finalists[1] = 8;
            call(SeasonScreen.class, "simulateGame", 4, 8, 0);
            assertTrue("no tied final", SeasonScreen.finalScores[0] != SeasonScreen.finalScores[1]);
            assertEquals(SeasonScreen.finalScores[0] > SeasonScreen.finalScores[1] ? 4 : 8, IceHockey.seasonCounter);
        }
        // Over 200 runs, each copy must record at least one home overtime loss.
        assertTrue("the guest wins tie-breaks", guestTieBreaks[0] > 0 && guestTieBreaks[1] > 0);
    }

    /** Builds the front end as the game does after a period that ended with this score. */
    private static SeasonScreen afterPeriod(int gametype, int week, int period, int home, int away) {
        // Sets the shared fields that the SeasonScreen constructor reads after a period: game
        // type, week, the period just ended, team 10 at home and ours against team 11, game 4, and
        // the score.
        IceHockey.shared_fe_entry_type = IceHockey.FE_ENTRY_AFTERQUARTER;
        IceHockey.shared_gametype = gametype;
        IceHockey.shared_current_week = week;
        IceHockey.shared_current_period = period;
        IceHockey.shared_team_id[0] = 10;
        IceHockey.shared_team_id[1] = 11;
        IceHockey.shared_our_team = 10;
        IceHockey.shared_game_id = 4;
        IceHockey.shared_score[0] = home;
        IceHockey.shared_score[1] = away;
        // The constructor applies the rules, updating the period, the overtime flag, the totals,
        // the standings and the next screen.
        return new SeasonScreen(midlet);
    }

    @Test
    public void aPeriodEndsTheGameOrGoesOnToOvertime() throws Exception {
        int played = IceHockey.shared_total_games_played[0];
        int won = IceHockey.shared_total_games_won[0];
        SeasonScreen screen = afterPeriod(IceHockey.GAMETYPE_QUICKGAME, 0, 2, 1, 1);
        assertTrue("a tie after the 3rd period goes to overtime", SeasonScreen.overtime);
        assertEquals(3, IceHockey.shared_current_period);
        assertEquals(24, Phone.get(screen, "screenId"));
        assertEquals(played, IceHockey.shared_total_games_played[0]);

        // Period 3 is overtime: in a playoff week a tie plays on, while in week 4 the game is over
        // and screen 15 follows.
        screen = afterPeriod(IceHockey.GAMETYPE_SEASON, 10, 3, 2, 2);
        assertTrue("a playoff game can't end tied", SeasonScreen.overtime);
        assertEquals(3, IceHockey.shared_current_period);
        assertEquals(23, Phone.get(screen, "screenId"));

        screen = afterPeriod(IceHockey.GAMETYPE_SEASON, 4, 3, 2, 2);
        assertTrue("a regular week game ends tied after overtime", !SeasonScreen.overtime);
        assertEquals(15, Phone.get(screen, "screenId"));

        // A 3 to 1 quick game win ends after period 2 on the result screen with one game won in
        // slot 0.
        screen = afterPeriod(IceHockey.GAMETYPE_QUICKGAME, 0, 2, 3, 1);
        assertEquals("the result", 16, Phone.get(screen, "screenId"));
        assertEquals("a quick game counts in slot 0", played + 1, IceHockey.shared_total_games_played[0]);
        assertEquals(won + 1, IceHockey.shared_total_games_won[0]);

        newSeason();
        // A 1 to 2 loss in overtime counts in the row as a loss and an overtime loss with 1 goal,
        // and the week goes from 5 to 6. Slot 0 keeps the quick game added above.
        afterPeriod(IceHockey.GAMETYPE_SEASON, 5, 3, 1, 2);
        assertEquals("a season game counts in slot 1", 1, IceHockey.shared_total_games_played[1]);
        assertEquals(1, IceHockey.shared_total_games_otlost[1]);
        assertArrayEquals("an overtime loss in the standings", new int[] {10, 0, 1, 0, 1, 1}, IceHockey.standings[10]);
        assertEquals(6, IceHockey.shared_current_week);
        assertEquals(played + 1, IceHockey.shared_total_games_played[0]);
    }

    @Test
    public void theRecordStoreKeepsEveryFieldInItsPlace() throws Exception {
        IceHockey.shared_option_sound = 1;
        IceHockey.shared_option_cameramode = 1;
        for (int i = 0; i < 30; i++) {
            IceHockey.standings[i] = new int[] {i, i % 7, i % 5, i % 3, i % 2, i};
        }
        SeasonScreen.playoffScores = new int[] {1, 2, 3, 4};
        SeasonScreen.playoffSeeds = new int[] {5, 6, 7, 8};
        IceHockey.seasonCounter = 9;
        IceHockey.shared_our_team = 12;
        IceHockey.shared_current_week = 4;
        IceHockey.shared_total_goals_against[0] = 13;
        IceHockey.shared_total_games_won[1] = 14;
        IceHockey.shared_total_seasons_won = 15;
        // The bytes built by buildSaveData must be exactly what saveRMS writes as record 1.
        byte[] saved = (byte[]) call(IceHockey.class, "buildSaveData");
        assertTrue(midlet.saveRMS());
        RecordStore store = RecordStore.openRecordStore("powershot2", false);
        byte[] record = store.getRecord(1);
        assertEquals("209 ints", 836, record.length);
        assertArrayEquals(saved, record);

        // Some fields are changed and the record is parsed back, and rebuilding the bytes must
        // give the record again.
        IceHockey.shared_option_sound = 0;
        midlet.resetSeasonVars();
        SeasonScreen.playoffSeeds = new int[4];
        IceHockey.shared_total_seasons_won = 0;
        call(IceHockey.class, "parseSaveData", record);
        assertArrayEquals("read back field for field", record, (byte[]) call(IceHockey.class, "buildSaveData"));

        // The first 12 bytes hold only options; zeroing byte 3 is expected to clear the camera
        // option, while the fields past the short record keep their values.
        byte[] optionsOnly = Arrays.copyOf(record, 12);
        optionsOnly[3] = 0;
        call(IceHockey.class, "parseSaveData", optionsOnly);
        assertEquals("the camera option is read", 0, IceHockey.shared_option_cameramode);
        assertEquals("the rest is kept", 12, IceHockey.shared_our_team);
        assertEquals(7, IceHockey.standings[7][5]);
        assertEquals(15, IceHockey.shared_total_seasons_won);
    }
}
