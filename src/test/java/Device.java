import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Installs a MicroEmulator device so that Image and Graphics work in a plain JVM, and starts the
 * game as GloftNEDA.startApp does, without its frame thread: tests run frames themselves.
 */
final class Device {
    static Game game;
    static Image screen;

    /**
     * Idempotent and synchronized: every test gets the same Game, so map, flags, units and key
     * state carry over from one test to the next.
     */
    static synchronized Game start() throws Exception {
        if (game != null) return game;
        // A context with no window: the display component drops repaint requests, and resources
        // come from the test classpath.
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            private final DisplayComponent component = new DisplayComponent() {
                public void addDisplayRepaintListener(DisplayRepaintListener l) {}
                public void removeDisplayRepaintListener(DisplayRepaintListener l) {}
                public MutableImage getDisplayImage() { return null; }
                public void repaintRequest(int x, int y, int w, int h) {}
            };
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Device.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // The device must be installed before any Image or Graphics is made, including the game's
        // loading and the screen below.
        DeviceFactory.setDevice(DeviceImpl.create(context, Device.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // Records live only in memory, so a save lasts for this JVM run only.
        final RecordStoreManager records = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return records; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return Device.class.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext c) {}
            public void destroyMIDletContext(MIDletContext c) {}
            public int checkPermission(String permission) { return 0; }
            public boolean platformRequest(String url) { return false; }
        });
        // Must follow setMicroEmulator, since it is given the emulator just set.
        records.init(MIDletBridge.getMicroEmulator());
        GloftNEDA midlet = new GloftNEDA();
        // The Game constructor reads from resource /1, which stays open only around that call.
        GameScreen.loadResource("/1");
        game = new Game(midlet, Display.getDisplay(midlet));
        GameScreen.closeStream();
        // Key states: 1 held, -1 released this frame, 0 up. The tests use indices 1, 2, 4 and 5.
        GameScreen.keyState = new byte[20];
        // A fixed seed makes spawns and other random choices repeat from run to run.
        GameScreen.seedRandom(1);
        // 240 x 260, the size the tests clear and test pixels against.
        screen = Image.createImage(240, 260);
        return game;
    }

    /** Runs frames of 50 ms each, as paint does, on the test's screen. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // 50 ms per frame, so 20 frames are one game second.
            GameScreen.frameElapsed = 50;
            // Graphics is set only for the frame and cleared after it, as paint would.
            GameScreen.currentGraphics = screen.getGraphics();
            game.renderFrame();
            GameScreen.currentGraphics = null;
        }
    }

    /** Loads a map through the game's own loading state, then runs the frames that start it. */
    static void load(int map) {
        Game.setRegion(map);
        // At most 40 frames; stops as soon as the state leaves LOADING.
        for (int i = 0; i < 40 && Game.gameState == Game.LOADING; i++) frames(1);
    }

    /** Loads a map and plays until no script runs, answering each line with fire. */
    static void play(int map) {
        load(map);
        settle();
    }

    /** Runs frames until no script runs or waits, answering each line with fire. */
    static void settle() {
        // A busy round taps fire (two frames). The loop stops at the third idle round, counted
        // overall rather than in a row, or after 200 rounds.
        for (int i = 0, idle = 0; i < 200 && idle < 3; i++) {
            if (Game.scriptRunning || Game.gameState != 0) tap(5);
            else if (++idle < 3) frames(1);
        }
    }

    /** Holds a key for some frames, then releases it. */
    static void hold(int key, int count) {
        hold(new int[] { key }, count);
    }

    static void hold(int[] keys, int count) {
        for (int k : keys) GameScreen.keyState[k] = 1;
        frames(count);
        for (int k : keys) GameScreen.keyState[k] = 0;
    }

    /** A key released this frame, as paint reports a tap, and the frame after it. */
    static void tap(int key) {
        // The second frame, with the key back at 0, lets the game see it cleared.
        GameScreen.keyState[key] = -1;
        frames(1);
        GameScreen.keyState[key] = 0;
        frames(1);
    }

    /** Puts the hero in the middle of a cell. */
    static void place(int c, int r) {
        // Positions are in 1/256 of a cell: cell (4, 8) gives (1152, 2176).
        Game.units[0].setPosition((c << 8) + 128, (r << 8) + 128);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so pixels compare with 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }
}
