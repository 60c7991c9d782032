/*
 * Base canvas for a MIDP game that runs a frame loop, turns key events into per-frame key states
 * and reads packed game resources. The thread started by startGameThread keeps repainting; paint
 * copies keyStatus into keyState, measures frameElapsed and calls the subclass's renderFrame with
 * currentGraphics set, so the static draw wrappers work only inside it. Helpers provide
 * fixed-point math with 8 fractional bits, angles of 256 units per turn, and a seeded random
 * generator. Resources are read through one shared dataStream whose streamPos must track every
 * byte, so that seekEntry can find entries by offset across chunk files. Text lives in two banks
 * of offset tables and byte data, and decoded strings are held in a cache bounded by a 20-slot
 * ring.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Subclasses supply renderFrame, which paint calls once per rendered frame; almost all state is
 * static, so every instance shares the key, timing, resource and string state.
 */
public abstract class GameScreen extends Canvas implements Runnable {

    /**
     * Non-null only while renderFrame runs; the draw wrappers below use it without a check.
     */
    public static Graphics currentGraphics = null; // Current graphics context for drawing methods

    static boolean paused; // Whether the game is currently paused
    /**
     * At -1 startGameThread may start a thread; run loops while it is 0 or more, and stop sets it
     * back to -1 to end the loop.
     */
    static int runState; // Current run state (-1 = stopped, 0+ = running)

    private static long frameTime; // Current frame timestamp in milliseconds
    private static long lastPaintMillis; // Timestamp of the last paint call

    static boolean restoring; // Flag indicating the app is restoring from a paused state

    private static Display display; // Reference to the MIDP display device
    private static boolean drawing; // Flag indicating whether a draw cycle is in progress

    private static MIDlet midlet; // Reference to the MIDlet that hosts this canvas

    private static int frameDelay = 50; // Target delay between frames in milliseconds

    private long lastFrameTick; // Timestamp of the last frame update
    static int frameElapsed; // Milliseconds elapsed since the last frame started
    private static long lastTick; // Timestamp used for frame timing calculations
    private static int totalElapsed; // Total accumulated elapsed time since startup
    static int frameCount; // Total number of frames rendered
    static byte[] keyState; // Current frame-relative key state array
    /**
     * Per slot: 0 means up, a positive value counts frames held (capped at 126), and a negative
     * value means released since the last frame; paint copies it into keyState before advancing
     * it.
     */
    static byte[] keyStatus; // Raw key status array used internally
    private static Hashtable keyMap; // Hashtable mapping key codes to logical key values
    private static Hashtable extraKeyMap; // Hashtable for extra auxiliary key mappings

    private static Random random; // Shared random number generator instance

    private static int[] sineTable; // Lookup table for fixed point sine values
    private static int quarterAngle = angleToFixed(90); // Fixed point quarter turn angle (0.25 turn)
    private static int halfAngle = angleToFixed(180); // Fixed point half turn angle (0.5 turn)
    private static int threeQuarterAngle = angleToFixed(270); // Fixed point three quarter turn angle (0.75 turn)
    private static int fullAngle = angleToFixed(360); // Fixed point full turn angle (1.0 turn)

    private static String resourceName; // Name of the currently open resource
    private static InputStream dataStream; // Current input stream used for reading entries
    private static int streamPos; // Current read position in the active data stream
    private static short entryCount; // Total number of entries in the loaded resource
    private static int[] chunkEntryOffsets; // Offsets table for entries in the current chunk
    private static short chunkCount; // Number of chunks in the current resource
    private static short[] chunkStarts; // Table of chunk start entry indexes
    private static int chunkIndex; // Index of the currently active chunk
    private static byte[] skipBuffer; // Reusable buffer used when skipping sections of data

    private static byte[][] preloadedBlocks; // Preloaded raw data blocks for fast access
    private static int objectBytesRead = 0; // Number of bytes read while reading an object graph

    static int[] entryCounts = new int[2]; // Entry counts for the two string bank slots
    static byte[][] entryData = new byte[2][]; // Raw data buffers for the two string bank slots
    private static int[][] entryOffsets = new int[2][]; // Offset tables for the two bank slots
    private static String[][] entryStrings = new String[2][]; // Cached string references for each bank slot
    private static int[] sourceIndexes = {0, 1, 2}; // Source resource indexes for segment reads
    /**
     * getString adds the value for the active segment to bank 0 ids, so with segment 1 id 10 reads
     * merged entry 258.
     */
    private static int[] segmentOffsets = {0, 248, 307}; // Offset bases used when reading the merged text table
    static int stringStart; // Start offset of the requested string in the data buffer
    static int stringEnd; // End offset of the requested string in the data buffer
    static int stringIndex; // Index of the requested string within its bank
    static int stringGroup; // Bank slot used by the requested string
    static int segment = -1; // Currently active segment index for grouped reads
    static int dataSet = -1; // Currently active dataset index
    private static int charBufferSize = 1000; // Initial capacity of the reusable character buffer
    private static char[] charBuffer = new char[charBufferSize]; // Reusable character buffer for decoding strings

    private static int[] recentIndexes = new int[20]; // Indexes of the most recently cached strings
    private static int[] recentGroups = new int[20]; // Banks corresponding to the recently cached strings
    private static int recentCursor = 0; // Write cursor for the recent string cache

    /**
     * Starts with runState -1 so startGameThread may start the loop, and with drawing true so
     * paint renders nothing until run clears it.
     */
    public GameScreen(Object midletObj, Object displayObj) {
        runState = -1;
        drawing = true;
        midlet = (MIDlet) midletObj;
        display = (Display) displayObj;
        showOnDisplay();
        extraKeyMap = new Hashtable();
        keyMap = new Hashtable();
        // Keys 48 to 57, 35 and 42 are the character codes of the digit, '#' and '*' keys; keyMap
        // is searched before extraKeyMap in lookupKey.
        keyMap.put(new Integer(48), new Integer(6));
        keyMap.put(new Integer(49), new Integer(7));
        keyMap.put(new Integer(50), new Integer(1));
        keyMap.put(new Integer(51), new Integer(9));
        keyMap.put(new Integer(52), new Integer(3));
        keyMap.put(new Integer(53), new Integer(5));
        keyMap.put(new Integer(54), new Integer(4));
        keyMap.put(new Integer(55), new Integer(13));
        keyMap.put(new Integer(56), new Integer(2));
        keyMap.put(new Integer(57), new Integer(15));
        keyMap.put(new Integer(35), new Integer(17));
        keyMap.put(new Integer(42), new Integer(16));
        keyMap.put(new Integer(-6), new Integer(18));
        keyMap.put(new Integer(-7), new Integer(19));
        extraKeyMap.put(new Integer(-5), new Integer(5));
        extraKeyMap.put(new Integer(-1), new Integer(1));
        extraKeyMap.put(new Integer(-2), new Integer(2));
        extraKeyMap.put(new Integer(-3), new Integer(3));
        extraKeyMap.put(new Integer(-4), new Integer(4));
        // Both timing baselines start now, so the first frame's elapsed time is measured from
        // construction rather than from zero.
        long currentTime = System.currentTimeMillis();
        lastTick = currentTime;
        lastFrameTick = currentTime;
    }

    /**
     * Does nothing while a loop is running. The key arrays must exist before the thread starts,
     * because paint and the key handlers index them without a null check.
     */
    protected final void startGameThread() {
        if (runState >= 0) {
            return;
        }
        keyState = new byte[20];
        keyStatus = new byte[20];
        seedRandom(System.currentTimeMillis());
        runState = 0;
        new Thread(this).start();
    }

    public void hideNotify() {
    }

    public void showNotify() {
    }

    public void sizeChanged(int width, int height) {
    }

    /**
     * Makes this canvas current only when it is not already, then switches to full screen; used at
     * construction, when the loop starts, and on resume after a long gap.
     */
    private void showOnDisplay() {
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        setFullScreenMode(true);
    }

    /**
     * Only marks the loop to end; run sees it at its next check, then frees the key arrays and
     * preloaded blocks and destroys the MIDlet.
     */
    protected static void stop() {
        runState = -1;
    }

    /**
     * Each pass requests a paint, waits for it with serviceRepaints, then sleeps out the rest of
     * frameDelay.
     */
    public void run() {
        try {
            showOnDisplay();
            drawing = false;
            while (runState >= 0) {
                if (!paused) {
                    repaint();
                    serviceRepaints();
                    long currentTime = System.currentTimeMillis();
                    // Clamping to now keeps the wait sane if the clock moves backwards. Example:
                    // with frameDelay 50 and a paint that took 30 ms, it sleeps 20 ms.
                    lastFrameTick = Math.min(lastFrameTick, currentTime);
                    if (currentTime - lastFrameTick < frameDelay) {
                        Thread.sleep(frameDelay - (currentTime - lastFrameTick));
                    }
                    lastFrameTick = System.currentTimeMillis();
                } else {
                    // While paused no frames are painted; the clamp keeps lastFrameTick from being
                    // ahead of the clock.
                    lastFrameTick = Math.min(lastFrameTick, System.currentTimeMillis());
                    Thread.yield();
                }
            }
        } catch (Exception e) {
            // Any exception, including an interrupted sleep, ends the loop the same way stop does.
            runState = -1;
        }
        // Cleanup runs once after the loop exits, whether through stop or an exception.
        keyState = null;
        keyStatus = null;
        preloadedBlocks = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    public void paint(Graphics g) {
        // In this single combination of states only the paint timestamp is refreshed, so the
        // long-gap resume check below is skipped.
        if (Game.gameState == 22 && runState == 9) {
            lastPaintMillis = System.currentTimeMillis();
        } else {
            long lastPaintInterval = System.currentTimeMillis() - lastPaintMillis;
            lastPaintMillis = System.currentTimeMillis();
            // A gap of more than 3 s since the previous paint is treated as the app coming back;
            // for example a paint 4000 ms after the last one enters this block.
            if (lastPaintInterval > 3000L && lastPaintMillis != 0L) {
                paused = true;
                clearKeys();
                int savedX = Game.savedX;
                int savedY = Game.savedY;
                // resetInput may set savedX to -1; a position saved before the reset is put back
                // so it survives the resume.
                Game.resetInput();
                if (Game.savedX == -1 && savedX != -1) {
                    Game.savedX = savedX;
                    Game.savedY = savedY;
                }
                // paused was set just above, so this block always runs here: it resets every
                // timing baseline to now so the next frameElapsed starts near 0 instead of
                // covering the whole gap, shows the canvas again and flags restoring, which is
                // cleared after the next rendered frame.
                if (paused) {
                    long currentTime = System.currentTimeMillis();
                    frameTime = currentTime;
                    lastTick = currentTime;
                    lastFrameTick = currentTime;
                    paused = false;
                    showOnDisplay();
                    restoring = true;
                    Game.repaintDelay = 5;
                    Game.repaintInterval = 20;
                    clearKeys();
                }
            }
        }
        // drawing guards against rendering twice at once, for example if paint is re-entered while
        // renderFrame runs.
        if (!paused && !drawing) {
            drawing = true;
            // Trace for one press of a slot below 18: keyStatus 1 gives keyState 1, then the
            // status counts 2, 3 and so on while held; after release it is negative, so the next
            // frame sees a negative keyState once and the slot returns to 0.
            for (int keyIndex = 0; keyIndex < 20; keyIndex++) {
                keyState[keyIndex] = keyStatus[keyIndex];
                if (keyStatus[keyIndex] != 0) {
                    if (keyStatus[keyIndex] < 0) {
                        keyStatus[keyIndex] = 0;
                    } else if (keyStatus[keyIndex] < 126) {
                        keyStatus[keyIndex]++;
                        // Slots 18 and 19 are negated right after their first held frame, so they
                        // report held for one frame and released on the next even while still
                        // down.
                        if (keyIndex >= 18) {
                            keyStatus[keyIndex] = (byte) (-keyStatus[keyIndex]);
                        }
                    }
                }
            }
            long currentTimeMillis = System.currentTimeMillis();
            frameTime = currentTimeMillis;
            // Elapsed time is clamped to 0..1000 ms; a 1500 ms stall yields 1000, and a clock step
            // backwards yields 0.
            frameElapsed = (int) (currentTimeMillis - lastTick);
            if (frameElapsed < 0) {
                frameElapsed = 0;
            }
            if (frameElapsed > 1000) {
                frameElapsed = 1000;
            }
            lastTick = frameTime;
            totalElapsed += frameElapsed;
            frameCount++;
            // Exceptions from renderFrame are printed and swallowed, so the flags below still
            // reset and the loop keeps going.
            try {
                currentGraphics = g;
                renderFrame();
                currentGraphics = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            restoring = false;
            drawing = false;
        }

        Font.getFont(0, 1, 8);
        // Resets the clip to a 240 by 260 area after every paint, rendered or not.
        g.setClip(0, 0, 240, 260);
    }

    /**
     * Ignores repeat presses of a key already held. A key released but not yet seen by a frame
     * (negative) restarts at 1, so the frame sees it as held rather than released. Unmapped codes
     * resolve to slot 0.
     */
    protected void keyPressed(int keyCode) {
        byte gameKey = lookupKey(keyCode);
        if (keyStatus[gameKey] > 0) {
            return;
        }
        if (keyStatus[gameKey] < 0) {
            keyStatus[gameKey] = 0;
        }
        if (keyStatus[gameKey] < 126) {
            keyStatus[gameKey]++;
        }
    }

    /**
     * Negating keeps the held count's size; a slot that is not positive is left unchanged.
     */
    protected void keyReleased(int keyCode) {
        byte gameKey = lookupKey(keyCode);
        if (keyStatus[gameKey] > 0) {
            keyStatus[gameKey] = (byte) (-keyStatus[gameKey]);
        }
    }

    /**
     * Replaces any existing mapping for sourceKey in the chosen table; because keyMap is checked
     * first, a code present in both tables resolves through keyMap.
     */
    public static void mapKey(boolean extra, int sourceKey, int targetKey) {
        Integer sourceKeyObj = new Integer(sourceKey);
        Hashtable targetMap;
        if (extra) {
            targetMap = extraKeyMap;
        } else {
            targetMap = keyMap;
        }
        if (targetMap.get(sourceKeyObj) != null) {
            targetMap.remove(sourceKeyObj);
        }
        targetMap.put(sourceKeyObj, new Integer(targetKey));
    }

    /**
     * Returns 0 for unmapped codes, so they all drive key slot 0. Example: code 50 maps to slot 1
     * through keyMap.
     */
    private static byte lookupKey(int rawKey) {
        Integer keyObj = new Integer(rawKey);
        Integer mapped = (Integer) keyMap.get(keyObj);
        if (mapped != null) {
            return (byte) mapped.intValue();
        }
        mapped = (Integer) extraKeyMap.get(keyObj);
        if (mapped != null) {
            return (byte) mapped.intValue();
        }
        return 0;
    }

    /**
     * Does nothing before startGameThread allocates the arrays.
     */
    public static void clearKeys() {
        if (keyState != null && keyStatus != null) {
            for (int i = 0; i < 20; i++) {
                keyState[i] = 0;
                keyStatus[i] = 0;
            }
        }
    }

    /**
     * Clears one slot in both arrays, so the key counts as up in this frame's snapshot and in the
     * raw state.
     */
    public static void clearKey(int key) {
        keyState[key] = 0;
        keyStatus[key] = 0;
    }

    /**
     * Reads keyState, the snapshot taken at the start of this frame, not the live keyStatus.
     */
    public static boolean isKeyHeld(int key) {
        if (keyState[key] > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the lowest slot whose snapshot is negative, meaning released before this frame, or
     * -1 if there is none.
     */
    public static int findFirstTapped() {
        for (int keyIndex = 0; keyIndex < 20; keyIndex++) {
            if (keyState[keyIndex] < 0) {
                return keyIndex;
            }
        }
        return -1;
    }

    /**
     * Same test as findFirstTapped: the lowest slot with a negative snapshot, or -1.
     */
    public static int findFirstReleased() {
        for (int keyIndex = 0; keyIndex < 20; keyIndex++) {
            if (keyState[keyIndex] < 0) {
                return keyIndex;
            }
        }
        return -1;
    }

    /**
     * True only on the one frame after a release, when the snapshot is negative.
     */
    public static boolean isKeyTapped(int key) {
        if (keyState[key] < 0) {
            return true;
        }
        return false;
    }

    /**
     * Same negative-snapshot test as isKeyTapped.
     */
    public static boolean isKeyReleased(int key) {
        if (keyState[key] < 0) {
            return true;
        }
        return false;
    }

    /**
     * Entry 3 of the resource must hold a one-dimensional int array; entry 4 is read and its value
     * dropped, then the stream is closed, which resets streamPos.
     */
    static void loadSineTable(String resourcePath, int unusedArg1, int unusedArg2) {
        loadResource(resourcePath);
        sineTable = (int[]) readObject(3);
        readObject(4);
        closeStream();
    }

    /**
     * Creates the generator on first use and reseeds it afterwards; startGameThread seeds it with
     * the clock.
     */
    final static void seedRandom(long seed) {
        if (random == null) {
            random = new Random(seed);
            return;
        }
        random.setSeed(seed);
    }

    /**
     * When max is greater than min the result lies from min up to max - 1; when they are equal it
     * is max. Example: min 2, max 5 and a random 7 give 2 + 7 % 3 = 3.
     */
    static int randomRange(int min, int max) {
        if (max != min) {
            int value = random.nextInt();
            if (value < 0) {
                value = -value;
            }
            return min + (value % (max - min));
        }
        return max;
    }

    /**
     * Converts degrees to the 256-per-turn scale with truncation; 90 gives 23040 / 360 = 64, and
     * 45 gives 32.
     */
    private static int angleToFixed(int degrees) {
        return (degrees << 8) / 360;
    }

    /**
     * Angles use 256 units per turn, so 90 degrees is 64, 180 is 128 and 270 is 192. The masks
     * work because 256 is a power of two. The lookup is done as a cosine of (64 - angle), so angle
     * 0 reads sineTable[64]. The table must hold indexes 0 to 64, and loadSineTable must have run
     * first.
     */
    static int sine(int angle) {
        // Example: angle 160 gives phase |64 - 160| = 96, which lies between 64 and 128, so the
        // result is -sineTable[32].
        int phase = quarterAngle - angle;
        if (phase < 0) {
            phase = -phase;
        }
        // Masking removes whole turns; for example phase 300 becomes 44.
        phase &= fullAngle - 1;
        if (phase <= quarterAngle) {
            return sineTable[phase];
        }
        if (phase < halfAngle) {
            return -sineTable[halfAngle - phase];
        }
        if (phase <= threeQuarterAngle) {
            return -sineTable[phase - halfAngle];
        }
        return sineTable[fullAngle - phase];
    }

    /**
     * Digit-by-digit square root: bit walks from 2^15 down to 1 with shift as its exponent, and
     * trial is (2 * result + bit) * bit, the growth of result squared if bit is added. For inputs
     * below 2^32 this gives the floor of the root; 100 gives 10 and 99 gives 9.
     */
    static int integerSqrt(long value) {
        long result = 0, bit = 32768, shift = 15;
        do {
            long trial = ((result << 1) + bit) << shift--;
            if (value >= trial) {
                value -= trial;
                result += bit;
            }
            bit >>= 1;
        } while (bit > 0);
        return (int)result;
    }

    /**
     * Values carry 8 fractional bits, so 256 is 1.0; the long product avoids overflow and adding
     * 128 rounds to nearest. Example: 384 (1.5) times 512 (2.0) is 196608, plus 128, shifted by 8
     * gives 768 (3.0).
     */
    static int fixedMul(int val1, int val2) {
        return (int) ( (val1 * (long) val2 + 128) >> 8);
    }

    /**
     * Doubling before the division and halving after adding 1 rounds to nearest for positive
     * results. Example: 256 (1.0) over 768 (3.0): 131072 / 768 = 170, plus 1 is 171, halved is 85,
     * about 0.33. A zero divisor throws ArithmeticException.
     */
    static int fixedDiv(int dividend, int divisor) {
        return (int) ((((long) dividend << 8) * 2 / divisor + 1)) >> 1;
    }

    static int fixedHypot(int xVal, int yVal) {
        // The sum of squares is taken in long and shifted back to 8 fractional bits with rounding;
        // 768 (3.0) and 1024 (4.0) give 6400, which is 25.0. Zero and 256 (1.0) are their own
        // roots, so they return at once.
        long distSquared = ((xVal * (long) xVal) + (yVal * (long) yVal) + 128) >> 8;
        if (distSquared == 0 || distSquared == 256) {
            return (int) distSquared;
        }

        // Sums at or above Integer.MAX_VALUE take a separate long-based digit-by-digit loop
        // instead of the int path below.
        if (distSquared >= Integer.MAX_VALUE) {
            long q = distSquared;
            int r = 0;
            int bit = 0x40000000;
            int shift = 22;
            int lastShift;
            do {
                long trial = (long) (r + r + bit) << shift;
                if (q >= trial) {
                    r += bit;
                    q -= trial;
                }
                bit >>= 1;
                lastShift = shift--;
            } while (lastShift >= 0);
            return r;
        }

        int q = (int) distSquared;
        if (q == 0 || q == 1 << 8) {
            return q;
        }

        // Bit-by-bit root in which the remainder is doubled each pass instead of the bit being
        // quartered, so bit only halves per step, from 2^30 down to 256.
        long r = q, result = 0;
        for (long bit = 1 << 30; bit >= 256; bit >>= 1) {
            long trial = result + bit;
            if (r >= trial) {
                r -= trial;
                result = trial + bit;
            }
            r <<= 1;
        }
        return (int) (result >> 12);
    }

    static final int absolute(int value) {
        return Math.abs(value);
    }

    /**
     * Layout: a little-endian short entry count, a short chunk count, one short first-entry index
     * per chunk, then chunk 0's offset table. The same name is not reopened even if its stream was
     * closed; seekEntry clears resourceName to force a real reload.
     */
    static void loadResource(String resourcePath) {
        if (resourceName != null && resourcePath.compareTo(resourceName) == 0) {
            return;
        }
        closeStream();
        resourceName = resourcePath;
        dataStream = openStream(resourceName);
        entryCount = (short) readShort();
        chunkCount = (short) readShort();
        chunkStarts = new short[chunkCount];
        for (int i = 0; i < chunkCount; i++) {
            chunkStarts[i] = (short) readShort();
        }
        chunkIndex = 0;
        loadChunk();
    }

    private static InputStream openStream(String resourcePath) {
        return GameScreen.class.getResourceAsStream(resourcePath);
    }

    /**
     * Reads the active chunk's entry count plus one int offsets, so entry i spans offsets i to i +
     * 1. Example: 10 entries with chunk starts {0, 4}: chunk 0 holds 4 entries and reads 5
     * offsets, chunk 1 holds 6 and reads 7. Offsets are byte positions from the start of the
     * chunk's stream, as streamPos counts them.
     */
    private static void loadChunk() {
        int chunkEntryCount;
        if (chunkIndex == chunkCount - 1) {
            chunkEntryCount = entryCount - chunkStarts[chunkIndex];
        } else {
            chunkEntryCount = chunkStarts[chunkIndex + 1] - chunkStarts[chunkIndex];
        }
        chunkEntryOffsets = new int[chunkEntryCount + 1];
        for (int i = 0; i < chunkEntryCount + 1; i++) {
            chunkEntryOffsets[i] = readInt();
        }
    }

    /**
     * Leaves resourceName, chunkIndex and the offset tables in place so seekEntry can reopen the
     * same chunk later; streamPos goes back to 0 to match a fresh stream.
     */
    static void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = null;
        }
        streamPos = 0;
        System.gc();
    }

    /**
     * Positions dataStream at an entry and returns its length minus the leading byte it consumes.
     * Chunk 0 lives in the named resource and chunk n in the resource named with "." and n
     * appended.
     */
    static int seekEntry(int entryIndex) {
        int targetChunk = chunkCount - 1;
        // Picks the last chunk starting at or before the entry; with starts {0, 100, 200}, entry
        // 150 selects chunk 1.
        while (targetChunk >= 0 && chunkStarts[targetChunk] > entryIndex) {
            targetChunk--;
        }

        // Switching chunks reopens the stream and reloads the offset table; chunk 0 goes through
        // loadResource, which rereads the file header.
        if (chunkIndex != targetChunk) {
            chunkIndex = targetChunk;
            closeStream();
            if (chunkIndex == 0) {
                String resourceToOpen = resourceName;
                resourceName = null;
                loadResource(resourceToOpen);
            } else {
                dataStream = openStream(resourceName + "." + chunkIndex);
                loadChunk();
            }
        } else if (dataStream == null) {
            if (chunkIndex == 0) {
                String resourceToOpen = resourceName;
                resourceName = null;
                loadResource(resourceToOpen);
            } else {
                dataStream = openStream(resourceName + "." + chunkIndex);
            }
        }

        int indexInChunk = entryIndex - chunkStarts[chunkIndex];
        int entryStart = chunkEntryOffsets[indexInChunk];
        int entryLength = chunkEntryOffsets[indexInChunk + 1] - chunkEntryOffsets[indexInChunk];
        // Streams only move forward, so a target behind streamPos means reopening at 0 and
        // skipping the whole distance, while a target ahead is reached by skipping the gap.
        if (streamPos != entryStart) {
            int skipAmount;
            if (streamPos > entryStart) {
                closeStream();
                if (chunkIndex == 0) {
                    dataStream = openStream(resourceName);
                } else {
                    dataStream = openStream(resourceName + "." + chunkIndex);
                }
                skipAmount = entryStart;
            } else {
                skipAmount = entryStart - streamPos;
            }
            skipBytes(skipAmount);
        }

        // A zero-length entry consumes nothing and returns 0.
        if (entryLength > 0) {
            readByte(); // Skip the first byte of every entry
            entryLength--;
        }

        return entryLength;
    }

    /**
     * Reads the entry's bytes after its leading byte; the array length is the value seekEntry
     * returned.
     */
    static byte[] readEntry(int entryIndex) {
        int entryLength = seekEntry(entryIndex);
        byte[] bytes = new byte[entryLength];
        readFully(bytes, 0, bytes.length);
        return bytes;
    }

    /**
     * Discards bytes by reading them into a shared 256-byte buffer in pieces; 600 bytes are read
     * as 256, 256, then 88.
     */
    static void skipBytes(int byteCount) {
        if (byteCount == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        int remaining = byteCount;
        while (remaining > 256) {
            readFully(skipBuffer, 0, 256);
            remaining -= 256;
        }
        if (remaining > 0) {
            readFully(skipBuffer, 0, remaining);
        }
    }

    /**
     * streamPos advances on every call, even when the read throws; it has to match the stream
     * because seekEntry compares it to entry offsets.
     */
    static int readByte() {
        int byteValue = 0;
        try {
            byteValue = dataStream.read();
        } catch (Exception e) {
        }
        streamPos++;
        return byteValue;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234. Java evaluates the left read first, so the
     * byte order is fixed.
     */
    static int readShort() {
        return (readByte() & 0xFF) | ((readByte() & 0xFF) << 8);
    }

    /**
     * Four bytes, least significant first.
     */
    static int readInt() {
        return (readByte() & 0xFF) | ((readByte() & 0xFF) << 8) | (((readByte() & 0xFF) << 16) | ((readByte() & 0xFF) << 24));
    }

    /**
     * streamPos advances by the requested length, not by what the loop counted.
     */
    static int readFully(byte[] buffer, int offset, int length) {
        int bytesRead = 0;
        int remaining = length;
        int read = 0;
        try {
            while (remaining > 0) {
                read = dataStream.read(buffer, bytesRead, remaining);
                remaining -= read;
                bytesRead += read;
            }
        } catch (Exception e) {
        }
        streamPos += length;
        return length;
    }

    /**
     * readValue reads straight from dataStream through the counting readers, which leave streamPos
     * alone, so the counted total is added afterwards to keep later seeks correct.
     */
    static Object readObject(int entryIndex) {
        seekEntry(entryIndex);
        objectBytesRead = 0;
        Object result = readValue(dataStream);
        streamPos += objectBytesRead;
        return result;
    }

    /**
     * Runs only once. It reads a byte count, then blocks each prefixed by a one-byte size, so at
     * most 255 blocks of up to 255 bytes. The entry stream in use and its read position are
     * restored afterwards.
     */
    static void preloadBlocks(String blocksPath) {
        if (preloadedBlocks != null) {
            return;
        }
        // The byte readers use the shared dataStream and streamPos, which is why both are pointed
        // at the blocks file for the duration.
        InputStream savedStream = dataStream;
        int savedPos = streamPos;
        dataStream = openStream(blocksPath);
        int blockCount = readByte();
        preloadedBlocks = new byte[blockCount][];
        for (int i = 0; i < blockCount; i++) {
            int blockSize = readByte();
            preloadedBlocks[i] = new byte[blockSize];
            readFully(preloadedBlocks[i], 0, blockSize);
        }
        try {
            dataStream.close();
        } catch (Exception e) {
        }
        dataStream = savedStream;
        streamPos = savedPos;
    }

    static int getEntryCount() {
        return entryCount;
    }

    /**
     * These wrappers use currentGraphics, which paint sets only around renderFrame, so they work
     * only from inside renderFrame.
     */
    final static void setColor(int color) {
        currentGraphics.setColor(color);
    }

    final static void setClip(int x, int y, int w, int h) {
        currentGraphics.setClip(x, y, w, h);
    }

    final static void drawLine(int x1, int y1, int x2, int y2) {
        currentGraphics.drawLine(x1, y1, x2, y2);
    }

    final static void fillRect(int x, int y, int width, int height) {
        currentGraphics.fillRect(x, y, width, height);
    }

    final static void drawRect(int x, int y, int width, int height) {
        currentGraphics.drawRect(x, y, width, height);
    }

    final static void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        currentGraphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * Exceptions are swallowed, so a failed image draw is skipped silently; drawRgb below behaves
     * the same.
     */
    final static void drawImage(Image img, int x, int y, int anchor) {
        try {
        currentGraphics.drawImage(img, x, y, anchor);
        } catch (Exception e) {

        }
    }

    final static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        currentGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    final static void drawRgb(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        try {
            currentGraphics.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
        } catch (Exception e) {
        }
    }

    /**
     * Header byte: the top four bits give the stored element width (0 byte, 1 short, otherwise
     * int), bit 3 picks a two-byte length over a one-byte one, and the low three bits give the
     * array kind. Example: 0x2A means int elements, a two-byte length, and kind 2, an int[].
     */
    private static Object readValue(InputStream stream) {
        Object value = null;
        try {
            int header = readCountedByte(stream);
            int elementType = header >> 4;
            int arrayType = header & 7;
            int arrayLength;
            if ((header & 8) != 0) {
                arrayLength = readCountedShort(stream);
            } else {
                arrayLength = readCountedByte(stream);
            }
            switch (arrayType) {
                case 0: {
                    byte[] byteArray = new byte[arrayLength];
                    for (int i = 0; i < arrayLength; i++) {
                        byteArray[i] = (byte) readCountedByte(stream);
                    }
                    value = byteArray;
                    break;
                }
                case 1: {
                    short[] shortArray = new short[arrayLength];
                    if (elementType == 0) {
                        for (int i = 0; i < arrayLength; i++) {
                            // Byte-wide values are sign-extended into the wider array; the int
                            // case below does the same for bytes and shorts.
                            shortArray[i] = (byte) readCountedByte(stream);
                        }
                    } else {
                        for (int i = 0; i < arrayLength; i++) {
                            shortArray[i] = (short) readCountedShort(stream);
                        }
                    }
                    value = shortArray;
                    break;
                }
                case 2: {
                    int[] intArray = new int[arrayLength];
                    if (elementType == 0) {
                        for (int i = 0; i < arrayLength; i++) {
                            intArray[i] = (byte) readCountedByte(stream);
                        }
                    } else if (elementType == 1) {
                        for (int i = 0; i < arrayLength; i++) {
                            intArray[i] = (short) readCountedShort(stream);
                        }
                    } else {
                        for (int i = 0; i < arrayLength; i++) {
                            intArray[i] = readCountedInt(stream);
                        }
                    }
                    value = intArray;
                    break;
                }
                // Kinds 3 to 7 are arrays of arrays: kind & 3 gives byte for 0, short for 1 and
                // int for 2 or 3, and element type 2 makes a two-dimensional array, any other a
                // three-dimensional one; each element is read recursively with its own header.
                default: {
                    Object[] objectArray;
                    switch (arrayType & 3) {
                        case 0:
                            if (elementType == 2) {
                                objectArray = new byte[arrayLength][];
                            } else {
                                objectArray = new byte[arrayLength][][];
                            }
                            break;
                        case 1:
                            if (elementType == 2) {
                                objectArray = new short[arrayLength][];
                            } else {
                                objectArray = new short[arrayLength][][];
                            }
                            break;
                        default:
                            if (elementType == 2) {
                                objectArray = new int[arrayLength][];
                            } else {
                                objectArray = new int[arrayLength][][];
                            }
                            break;
                    }
                    for (int i = 0; i < arrayLength; i++) {
                        objectArray[i] = readValue(stream);
                    }
                    value = objectArray;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Counts only bytes actually returned; an end-of-stream -1 is passed back but not counted.
     */
    private static int readCountedByte(InputStream stream) throws IOException {
        int byteValue = stream.read();
        if (byteValue >= 0) {
            objectBytesRead++;
        }
        return byteValue;
    }

    private static int readCountedShort(InputStream stream) throws IOException {
        return (readCountedByte(stream) & 0xFF) | ((readCountedByte(stream) & 0xFF) << 8);
    }

    private static int readCountedInt(InputStream stream) throws IOException {
        return (readCountedByte(stream) & 0xFF) | ((readCountedByte(stream) & 0xFF) << 8) | (((readCountedByte(stream) & 0xFF) << 16) | ((readCountedByte(stream) & 0xFF) << 24));
    }

    /**
     * Adds the requested length to objectBytesRead whatever the loop managed.
     */
    private static int readFullyFrom(InputStream inputStream, byte[] buffer, int offset, int length) {
        int bytesRead = 0;
        int remaining = length;
        int read = 0;
        try {
            while (remaining > 0) {
                read = inputStream.read(buffer, bytesRead, remaining);
                remaining -= read;
                bytesRead += read;
            }
        } catch (Exception e) {
        }
        objectBytesRead += length;
        return length;
    }

    /**
     * Layout: an int count n, then n int end offsets (offset 0 is implicit), then the string
     * bytes, sized by the last offset. Returns the bytes consumed: with n 3 and offsets 5, 9, 12
     * it reads 12 data bytes and returns 12 + (3 + 1) * 4 = 28. The reads bypass streamPos, so
     * callers must add the result or close the stream.
     */
    private static int readEntryTable(InputStream stream, int group) {
        try {
            entryCounts[group] = readCountedInt(stream);
            entryOffsets[group] = new int[entryCounts[group] + 1];
            for (int i = 1; i < entryCounts[group] + 1; i++) {
                entryOffsets[group][i] = readCountedInt(stream);
            }
            entryData[group] = new byte[entryOffsets[group][entryCounts[group]]];
            readFullyFrom(stream, entryData[group], 0, entryData[group].length);
        } catch (Exception e) {
        }
        return entryData[group].length + (entryCounts[group] + 1 << 2);
    }

    /**
     * Rebuilds bank 1 from one entry: clears the old bank and every cached string, reads the
     * table, and closes the stream so that streamPos, which the table read did not advance,
     * restarts at 0 with the next open. Records the entry as dataSet and selects segment 0.
     */
    static void loadDataSet(String resourcePath, int entryIndex) {
        clearGroup(1);
        loadResource(resourcePath);
        seekEntry(entryIndex);
        readEntryTable(dataStream, 1);
        closeStream();
        allocateStrings(1);
        dataSet = entryIndex;
        segment = 0;
    }

    /**
     * Reads entries 0, 1 and 2 using bank 0 as scratch, then joins them into one bank 0 table
     * whose ids continue across segments.
     */
    static void mergeSegments(String resourcePath) {
        int[] segmentIndices = sourceIndexes;
        loadResource(resourcePath);
        int[] counts = new int[segmentIndices.length];
        int[][] offsets = new int[segmentIndices.length][];
        byte[][] data = new byte[segmentIndices.length][];
        for (int i = 0; i < segmentIndices.length; i++) {
            seekEntry(segmentIndices[i]);
            // Adding the consumed size keeps streamPos in step so the next seekEntry skips
            // correctly.
            streamPos += readEntryTable(dataStream, 0);
            counts[i] = entryCounts[0];
            offsets[i] = entryOffsets[0];
            data[i] = entryData[0];
        }
        entryCounts[0] = counts[0];
        // Each later segment's offsets move up by the previous segment's final offset, which has
        // already moved, so the shifts add up. Example: after a first segment of 10 bytes, a
        // segment with offsets 0, 3, 5, 7 becomes 0, 13, 15, 17; index 0 stays unshifted.
        for (int i = 1; i < segmentIndices.length; i++) {
            for (int j = 1; j < counts[i] + 1; j++) {
                offsets[i][j] += offsets[i - 1][counts[i - 1]];
            }
            entryCounts[0] += counts[i];
        }
        entryOffsets[0] = new int[entryCounts[0] + 1];
        int i = 0;
        int offsetPos = 0;
        // The first segment copies all its offsets including the leading 0; later ones skip their
        // unshifted index 0, whose place already holds the previous segment's end.
        do {
            if (i == 0) {
                System.arraycopy(offsets[i], 0, entryOffsets[0], offsetPos, counts[i] + 1);
            } else {
                System.arraycopy(offsets[i], 1, entryOffsets[0], offsetPos + 1, counts[i]);
            }
            offsetPos += counts[i];
            i++;
        } while (i < segmentIndices.length);
        // Data blocks are appended in segment order, matching the shifted offsets.
        entryData[0] = new byte[entryOffsets[0][entryCounts[0]]];
        int part = 0;
        int bytePos = 0;
        do {
            System.arraycopy(data[part], 0, entryData[0], bytePos, data[part].length);
            bytePos += data[part].length;
            part++;
        } while (part < segmentIndices.length);
        // The bank 0 string cache is replaced by an empty array sized to the merged count.
        allocateStrings(0);
    }

    static void setSegment(int segmentId) {
        segment = segmentId;
    }

    /**
     * Ids below 331 address bank 0 shifted by the active segment's value; others address bank 1
     * after subtracting 331, so 340 reads bank 1 entry 9. When dataSet is 3, every id reads bank 1
     * unchanged. A cached string is returned; otherwise the result is null and the entry's byte
     * range and location are left in stringStart, stringEnd, stringIndex and stringGroup for the
     * caller to decode with decodeString and store with cacheString.
     */
    static String getString(int stringId) {
        int group;
        if (stringId < 331) {
            group = 0;
        } else {
            group = 1;
        }
        if (dataSet == 3) {
            group = 1;
        } else if (group == 0) {
            // segment must be 0 or more here; loadDataSet sets it to 0 and clearGroup sets it to
            // -1.
            stringId += segmentOffsets[segment];
        } else {
            stringId -= 331;
        }
        if (entryStrings != null) {
            if (entryStrings[group][stringId] == null) {
                // An out-of-range offset leaves the previous string fields in place; null is
                // returned either way.
                try {
                    stringStart = entryOffsets[group][stringId];
                    stringEnd = entryOffsets[group][stringId + 1];
                    stringIndex = stringId;
                    stringGroup = group;
                } catch (Exception e) {
                }
                return null;
            }
            return entryStrings[group][stringId];
        }
        return null;
    }

    /**
     * Maps each byte to the char of the same unsigned value, 0 to 255, so byte 0xE9 becomes char
     * 233. The shared buffer grows to the longest length seen and is never shrunk.
     */
    static String decodeString(byte[] data, int offset, int length) {
        if (data == null) {
            return null;
        }
        if (charBufferSize < length) {
            charBufferSize = length;
            charBuffer = new char[charBufferSize];
        }
        for (int i = 0; i < length; i++) {
            charBuffer[i] = (char) (data[i + offset] & 0xFF);
        }
        return new String(charBuffer, 0, length);
    }

    /**
     * Keeps the low 8 bits of each char, the inverse of decodeString for chars up to 255; char 233
     * becomes byte -23.
     */
    static byte[] encodeString(String value) {
        if (value == null) {
            return null;
        }
        int len = value.length();
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) (value.charAt(i) & 0xFF);
        }
        return bytes;
    }

    /**
     * Slots start null and fill through cacheString.
     */
    private static void allocateStrings(int group) {
        entryStrings[group] = new String[entryCounts[group]];
    }

    /**
     * Empties bank 1 only, then clears every cached string in both banks and the recent ring, and
     * marks no segment as active.
     */
    static void clearGroup(int group) {
        if (entryStrings[1] != null) {
            for (int i = 0; i < entryCounts[1]; i++) {
                entryStrings[1][i] = null;
            }
            entryStrings[1] = null;
        }
        entryOffsets[1] = null;
        entryData[1] = null;
        entryCounts[1] = 0;
        resetCaches();
        segment = -1;
    }

    /**
     * The 20-slot ring bounds how many decoded strings stay cached: storing the 21st string nulls
     * the one stored 20 calls earlier. Ring slots hold -1 after resetCaches and are skipped while
     * they do.
     */
    static void cacheString(String str, int id, int group) {
        if (recentIndexes[recentCursor] != -1) {
            entryStrings[recentGroups[recentCursor]][recentIndexes[recentCursor]] = null;
        }
        entryStrings[group][id] = str;
        recentIndexes[recentCursor] = id;
        recentGroups[recentCursor] = group;
        recentCursor++;
        if (recentCursor >= 20) {
            recentCursor = 0;
        }
    }

    /**
     * The string arrays themselves are kept; only their contents are nulled.
     */
    static void resetCaches() {
        for (int i = 0; i < 20; i++) {
            recentIndexes[i] = -1;
            recentGroups[i] = -1;
        }
        recentCursor = 0;
        for (int i = 0; i < entryStrings.length; i++) {
            if (entryStrings[i] != null) {
                for (int j = 0; j < entryStrings[i].length; j++) {
                    entryStrings[i][j] = null;
                }
            }
        }
    }

    /**
     * Called from paint once per rendered frame with currentGraphics set, after keyState and
     * frameElapsed have been updated.
     */
    abstract void renderFrame();
}
