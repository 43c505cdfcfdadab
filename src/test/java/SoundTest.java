import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Set;
import java.util.TreeSet;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 10: the match sounds. The suite runs in MicroEmulator's own MIDlet class loader, which
 * serves the sound files to the game. MicroEmulator's MIDI players report no start, only the end
 * of a sound they played, and close then, so each test starts the game afresh and notes which
 * sounds played through.
 */
public class SoundTest {

    private static final Set<Integer> played = new TreeSet<Integer>();

    @BeforeClass
    public static void start() throws Exception {
        Phone.startSuite();
    }

    /** Starts the game again, with new players, and listens to them. */
    private static void listen() throws Exception {
        Phone.restart();
        synchronized (played) {
            played.clear();
        }
        Object[] sounds = (Object[]) Phone.get(Phone.midlet(), "sounds");
        for (int i = 0; i < sounds.length; i++) {
            assertNotNull("sound " + i, sounds[i]);
            final int id = i;
            ((Player) sounds[i]).addPlayerListener(new PlayerListener() {
                public void playerUpdate(Player player, String event, Object data) {
                    if (event == PlayerListener.END_OF_MEDIA) {
                        synchronized (played) {
                            played.add(id);
                        }
                    }
                }
            });
        }
    }

    private static Set<Integer> played() {
        synchronized (played) {
            return new TreeSet<Integer>(played);
        }
    }

    private static Object match() throws Exception {
        return Phone.match();
    }

    private static int subState() throws Exception {
        return (Integer) Phone.get(match(), "subState");
    }

    /** A quick game of periods of no length, tied, so it runs to overtime and its result. */
    private static void playTiedGame() throws Exception {
        Phone.set("IceHockey", "shared_option_periodlen", 2);
        Phone.press("SELECT", "SELECT", "SELECT", "SELECT");
        for (int period = 1; period < 4; period++) {
            final int p = period;
            Phone.waitUntil("the end of period " + p, () -> Phone.screen() == 24 && (Integer) Phone.get("IceHockey", "shared_current_period") == p);
            Phone.press("SELECT");
        }
        Phone.waitUntil("the result", () -> Phone.screen() == 16);
        Phone.press("SELECT");
        Phone.waitForMenu();
    }

    @Test
    public void withSoundOnTheMatchSoundsPlay() throws Exception {
        listen();
        Phone.set("IceHockey", "shared_option_sound", 0);
        playTiedGame();
        assertEquals("face-off, siren and overtime", "[1, 2, 3]", played().toString());

        Phone.set("IceHockey", "shared_option_periodlen", 0);
        Phone.press("SELECT", "SELECT", "SELECT", "SELECT");
        Phone.waitForPlay();
        Phone.press("SOFT2");
        Phone.puckAtTheTopGoal();
        Phone.press("SELECT");
        Phone.waitUntil("the goal", () -> subState() == 3);
        Phone.waitUntil("the goal sound", () -> played().contains(0));
        Phone.press("SOFT2", "DOWN", "SELECT", "SELECT");
        Phone.waitForMenu();
    }

    @Test
    public void withSoundOffNonePlays() throws Exception {
        listen();
        Phone.set("IceHockey", "shared_option_sound", 1);
        playTiedGame();
        assertEquals("[]", played().toString());
    }
}
