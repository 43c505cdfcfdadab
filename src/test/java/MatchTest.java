import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 3: a quick match played on the handset's keys. */
public class MatchTest {

    @BeforeClass
    public static void startAMatch() throws Exception {
        Phone.start();
        Phone.press("SELECT", "SELECT", "SELECT", "SELECT");
        Phone.waitUntil("the match", () -> IceHockey.game != null);
    }

    private static MatchScreen match() {
        return IceHockey.game;
    }

    /** Pauses the match, lets the test arrange it, and continues. */
    private static void arrange(Phone.Action change) throws Exception {
        Phone.waitForPlay();
        Phone.press("SOFT2");
        assertEquals(6, match().subState);
        change.run();
        Phone.press("SELECT");
        assertTrue("play goes on", match().subState != 6);
    }

    /**
     * Gives the puck and control to a skater of the user's team, skating at the goal it shoots at
     * (a skater at a standstill drops back to its idle script), and presses the key meanwhile, so
     * that the test sees the puck in the tick it leaves, before a board or a skater stops it. An
     * opponent at hand may take the puck first, so it tries again.
     */
    private static Skater letGo(String key) throws Exception {
        Skater skater = match().players[1];
        for (int tries = 0; tries < 5; tries++) {
            arrange(() -> {
                MatchScreen.controlledPlayer = skater;
                MatchScreen.puckCarrier = skater;
                skater.heading = Skater.angleBetween(skater.getX(), skater.getY(), 192, skater.side == 0 ? 80 : 528);
                skater.speed = 2 << 16;
            });
            new Thread(() -> {
                try {
                    Phone.press(key);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).start();
            Phone.waitUntil("the puck to leave", () -> MatchScreen.puckCarrier != skater);
            if (MatchScreen.puckCarrier == null) {
                break;
            }
        }
        return skater;
    }

    private static Skater teammate(Skater skater, int index) throws Exception {
        return ((Skater[]) Phone.get(skater, "teammates"))[index];
    }

    @Test
    public void theArrowsAndTheDiagonalKeysSkate() throws Exception {
        assertTrue("skates left", skates("LEFT", -1, 0));
        assertTrue("skates down and right", skates("9", 1, 1));
    }

    /** Holds a key and tells whether the skater in control moved that way; control may pass on meanwhile, so it tries again. */
    private static boolean skates(String key, int dx, int dy) throws Exception {
        for (int tries = 0; tries < 5; tries++) {
            Phone.waitForPlay();
            Skater skater = MatchScreen.controlledPlayer;
            int x = skater.getX(), y = skater.getY();
            Phone.hold(key, 300);
            if (skater == MatchScreen.controlledPlayer && (skater.getX() - x) * dx > 10 && (skater.getY() - y) * dy >= 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void withThePuckFivePassesAndPoundShoots() throws Exception {
        Skater passer = letGo("5");
        assertSame("control goes to the receiver", teammate(passer, 1), MatchScreen.controlledPlayer);
        assertTrue(match().velocity > 0);
        assertTrue("a pass is no shot", !match().cameraFixed);

        Skater shooter = letGo("POUND");
        assertTrue("the camera follows the shot", match().cameraFixed);
        assertSame(shooter, MatchScreen.controlledPlayer);
    }

    @Test
    public void withoutThePuckFiveSwitchesAndPoundPokeChecks() throws Exception {
        boolean switched = false;
        for (int tries = 0; tries < 5 && !switched; tries++) {
            arrange(() -> {
                MatchScreen.controlledPlayer = match().players[1];
                MatchScreen.puckCarrier = match().players[4];
            });
            Skater skater = MatchScreen.controlledPlayer;
            Phone.press("5");
            switched = MatchScreen.controlledPlayer == teammate(skater, 1);
        }
        assertTrue("5 switches to a teammate", switched);

        Skater checker = MatchScreen.controlledPlayer;
        Skater opponent = match().players[5];
        for (int tries = 0; tries < 30 && MatchScreen.puckCarrier != checker; tries++) {
            arrange(() -> {
                MatchScreen.controlledPlayer = checker;
                MatchScreen.puckCarrier = opponent;
                Phone.set(opponent, "posX", checker.getX() + 4 << 16);
                Phone.set(opponent, "posY", checker.getY() << 16);
                opponent.speed = 0;
            });
            Phone.press("POUND");
        }
        assertSame("the poke-check wins the puck", checker, MatchScreen.puckCarrier);
    }

    @Test
    public void aPuckInTheGoalCountsAndTheSkatersLineUpAgain() throws Exception {
        int[] scores = (int[]) Phone.get(match(), "scores");
        int before = scores[0];
        arrange(Phone::puckAtTheTopGoal);
        Phone.waitUntil("the goal", () -> scores[0] == before + 1);
        assertEquals(0, match().scoringTeam);
        assertNull("the puck is dead until the face-off", MatchScreen.puckCarrier);
        Phone.waitUntil("the line-up for the next face-off", () -> match().subState == 1 && (Integer) Phone.get(match(), "phaseStep") == 3);
        for (int i : new int[] {1, 2, 4, 5}) {
            Skater s = match().players[i];
            int[] spot = home(s);
            assertTrue("skater " + i + " at its spot", MatchScreen.squaredDistance(s.getX(), s.getY(), spot[0], spot[1]) < 225);
        }
    }

    private static int[] home(Skater skater) throws Exception {
        return ((int[][]) Phone.get("Skater", "homePositions"))[skater.side * 3 + (Integer) Phone.get(skater, "role")];
    }

    /**
     * A skater turns at most 3 degrees a tick for each pixel of its speed, so its tightest circle
     * has a radius of about 19 px: sent home from 17 px beside its spot, skating away from it at
     * full speed, it comes round on that circle, and the face-off must not wait for it for ever.
     */
    @Test
    public void aSkaterCirclingItsSpotStillLinesUpForTheFaceOff() throws Exception {
        arrange(Phone::puckAtTheTopGoal);
        Phone.waitUntil("the line-up", () -> match().subState == 1 && (Integer) Phone.get(match(), "phaseStep") == 1);
        Phone.press("SOFT2");
        assertEquals("paused in the line-up", 1, Phone.get(match(), "phaseStep"));
        Skater skater = match().players[1];
        int[] spot = home(skater);
        skater.reposition();
        Phone.set(skater, "posX", spot[0] + 17 << 16);
        Phone.set(skater, "posY", spot[1] << 16);
        skater.heading = 0;
        skater.speed = (Integer) Phone.get(skater, "targetSpeed") << 16;
        Phone.press("SELECT");
        Phone.waitForPlay();
    }
}
