import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** Level tracks on the sound device that the build sets up: src/test/alsa.conf writes them to target/sound.raw. */
public class SoundTest {
    /** The emulator's list of open players, noting when two threads remove players at once. */
    static final class Players extends ArrayList {
        volatile Thread remover;
        volatile boolean overlapped;

        public boolean remove(Object player) {
            // Set when another thread is still inside remove.
            if (remover != null) overlapped = true;
            remover = Thread.currentThread();
            try {
                // Widens the window in which a second close would overlap this one.
                Thread.sleep(200); // widens the time in which a second close would overlap this one
            } catch (InterruptedException e) {
            }
            remover = null;
            return super.remove(player);
        }
    }

    @Test
    public void aTrackStoppedWhileItPlaysLetsTheNextOnePlay() throws Exception {
        Device.start();
        // The emulator's static player list is swapped for one that notices overlapping removes.
        Field field = MIDletBridge.class.getDeclaredField("players");
        field.setAccessible(true);
        List original = (List) field.get(null);
        Players players = new Players();
        players.addAll(original);
        field.set(null, players);
        try {
            File out = new File("target/sound.raw");
            out.delete(); // the device writes a new file for each clip it plays
            Device.load(0);
            // Waits up to about 1 s for the track to reach the file.
            for (int i = 0; i < 200 && out.length() == 0; i++) Thread.sleep(5);
            assertTrue("map 0's track was not played", out.length() > 0);
            out.delete();
            GloftNEDA.playSound(12, 0); // stops map 0's track while it plays, as a script's track command does
            assertFalse("the game's close and the emulator's own overlapped", players.overlapped);
            assertEquals(12, Game.musicId);
            // Gives the next track time to start writing.
            Thread.sleep(600);
            assertTrue("map 1's track was not played", out.length() > 0);
        } finally {
            // Restores the original list with the players opened during the test.
            field.set(null, original);
            original.clear();
            original.addAll(players);
        }
    }
}
