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
            if (remover != null) overlapped = true;
            remover = Thread.currentThread();
            try {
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
        Field field = MIDletBridge.class.getDeclaredField("players");
        field.setAccessible(true);
        List original = (List) field.get(null);
        Players players = new Players();
        players.addAll(original);
        field.set(null, players);
        try {
            Device.load(0);
            Device.load(1); // stops map 0's track while it plays
            assertFalse("the game's close and the emulator's own overlapped", players.overlapped);
            assertEquals(12, Game.upperKey);
            File out = new File("target/sound.raw");
            long written = out.length();
            Thread.sleep(600);
            assertTrue(out.length() > written);
        } finally {
            field.set(null, original);
            original.clear();
            original.addAll(players);
        }
    }
}
