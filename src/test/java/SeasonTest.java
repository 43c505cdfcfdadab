/*
 * Plays a season through the emulated keys with period length 2, set once for the class. One test
 * plays week 1 and checks the simulated results and standings. The other jumps to the playoff
 * week, sets the standings and wins both playoff games with set scores. Each test starts a new
 * season from the main menu and returns there through the week menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: a season, a week of it and its playoffs, played with periods of no length. */
public class SeasonTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // Set before either test starts a game, and kept for both.
        IceHockey.shared_option_periodlen = 2;
    }

    /** From the main menu: Season, New, and the first team of the pick, team 25. */
    private static void newSeason() throws Exception {
        Phone.press("DOWN", "SELECT", "SELECT");
        assertEquals(2, Phone.screen());
        Phone.press("SELECT");
        assertEquals(25, IceHockey.shared_our_team);
        assertEquals("the week menu", 10, Phone.screen());
    }

    /** Plays our game from the match-up screen; score, when set, is put in after the 1st period. */
    private static void playOurGame(int[] score) throws Exception {
        assertEquals("the match-up", 12, Phone.screen());
        Phone.press("SELECT");
        // Screen 23 comes between periods; a score set there is carried into the later periods.
        Phone.waitUntil("the 1st period", () -> Phone.screen() == 23);
        if (score != null) {
            IceHockey.shared_score[0] = score[0];
            IceHockey.shared_score[1] = score[1];
        }
        // Each SELECT starts the next period. The wait passes over -1 while the match runs and
        // over the match-up screen 12, and it ends on the next screen 23 or on the screen after
        // the game.
        while (Phone.screen() == 23) {
            Phone.press("SELECT");
            Phone.waitUntil("the next period or the result", () -> Phone.screen() > 0 && Phone.screen() != 12);
        }
    }

    private static void backToTheMainMenu() throws Exception {
        // Three DOWN presses are expected to reach the week menu's entry back to the main menu.
        Phone.press("DOWN", "DOWN", "DOWN", "SELECT");
        assertEquals(0, Phone.screen());
    }

    @Test
    public void aWeekPlaysOurGameAndSimulatesTheOthers() throws Exception {
        newSeason();
        Phone.press("SELECT");
        // Week 1 pairs our team 25 at home with 26.
        assertArrayEquals(new int[] {25, 26}, IceHockey.shared_team_id);
        playOurGame(null);
        assertEquals("the week's results", 15, Phone.screen());
        assertEquals(1, IceHockey.shared_current_week);
        // No score was set, so 0 to 0 went through overtime and stays a tie.
        assertArrayEquals("our tie after overtime", new int[] {25, 26, 0, 0}, SeasonScreen.gameResults[IceHockey.shared_game_id]);
        int played = 0;
        // Sums wins, losses and ties over all rows, so each game counts once for each side: 24
        // entries are 12 games.
        for (int[] row : IceHockey.standings) {
            played += row[1] + row[2] + row[3];
        }
        assertEquals("two games in each division, both sides counted", 24, played);
        assertEquals(1, IceHockey.standings[25][3]);
        assertEquals(1, IceHockey.shared_total_games_played[1]);
        assertEquals(1, IceHockey.shared_total_games_tied[1]);
        Phone.press("RIGHT", "RIGHT");
        assertEquals("the next division's page", 1, Phone.get(IceHockey.frontend, "cursorIndex"));

        Phone.press("SELECT", "DOWN", "SELECT");
        // A screen is told by the title string at the head of its screenTable row.
        assertEquals("STANDINGS", IceHockey.strings[SeasonScreen.screenTable[Phone.screen()][0]]);
        Phone.press("SOFT1", "DOWN", "DOWN", "SELECT");
        assertEquals("STATS", IceHockey.strings[SeasonScreen.screenTable[Phone.screen()][0]]);
        Phone.press("SOFT1");
        backToTheMainMenu();
    }

    @Test
    public void ourTeamWinsTheSemifinalTheFinalAndTheCup() throws Exception {
        int won = IceHockey.shared_total_seasons_won;
        newSeason();
        // With these wins, 3 and 7 are the seeds of one half, and 25 and 20 of the other, so our
        // 25 meets 20.
        IceHockey.shared_current_week = 10;
        IceHockey.standings[3][1] = 5;
        IceHockey.standings[7][1] = 4;
        IceHockey.standings[25][1] = 9;
        IceHockey.standings[20][1] = 3;
        Phone.press("SELECT");
        assertArrayEquals(new int[] {3, 7, 25, 20}, SeasonScreen.playoffSeeds);
        assertArrayEquals(new int[] {25, 20}, IceHockey.shared_team_id);
        // Winning 1 to 0 at home sets playoffScores[2] to 1 and moves on to week 11.
        playOurGame(new int[] {1, 0});
        assertEquals("the semifinals", 20, Phone.screen());
        assertEquals(11, IceHockey.shared_current_week);
        assertEquals(1, SeasonScreen.playoffScores[2]);

        Phone.press("SELECT", "SELECT");
        // In the final our team is the guest, so the 0 to 1 score set below wins it the cup.
        assertEquals(25, IceHockey.shared_team_id[1]);
        playOurGame(new int[] {0, 1});
        assertEquals("the final", 21, Phone.screen());
        Phone.press("SELECT");
        assertEquals("the season winner", 22, Phone.screen());
        assertEquals(25, IceHockey.seasonCounter);
        assertEquals(won + 1, IceHockey.shared_total_seasons_won);
        Phone.press("SELECT");
        backToTheMainMenu();
    }
}
