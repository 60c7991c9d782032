import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftNEDA extends MIDlet {
    static GloftNEDA instance;
    static Game canvas = null;

    private static String versionName = "0.0.0";
    private static byte[] textBuffer = new byte[1024];

    public final void startApp() {
        // A second startApp after a pause finds the canvas already built and does nothing, keeping
        // the first setup.
        if (canvas != null) return;
        try {
            GameScreen.loadResource("/1");

            canvas = new Game(this, Display.getDisplay(this));
            canvas.startGameThread();
            instance = this;

            // The resource stream is closed only after the canvas has started, since start-up may
            // still read from it.
            GameScreen.closeStream();

            String v = getAppProperty("MIDlet-Version");
            // Keeps the default version when the descriptor lacks one; {V} in text shows this
            // value.
            if (v != null) versionName = v;
        } catch (Exception e) {
        }
    }

    public final void pauseApp() {}
    public final void destroyApp(boolean unconditional) {
        Game.saveGame();
    }

    static void freeSheet(Level level) {
        level.unload();
        System.gc();
    }

    static void packSheet(Level level) {
        level.compact();
        System.gc();
    }

    static void cacheSheet(Level level) {
        level.tileData = null;
    }

    /**
     * Mutates and returns the caller's point array on a hit; returns null when fewer than skip+1
     * solid boxes exist, leaving point already shifted by the frame offset.
     */
    static int[] scanCollision(Level level, int anim, int frame, int[] point, int flag, int skip) {
        int shapeBase = level.getBase(anim, frame);
        int frameIndex = level.animStart[anim] + frame;

        // Seed starting point with mirror offset.
        // Mirrored sprites subtract the base dx; normal sprites add it.
        if ((flag & 1) != 0) point[0] -= level.getDx(frameIndex);
        else                  point[0] += level.getDx(frameIndex);
        if ((flag & 2) != 0) point[1] -= level.getDy(frameIndex);
        else                  point[1] += level.getDy(frameIndex);

        // Walk the boxes; return the first solid box that survives the skip counter.
        int count = level.getCount(shapeBase);
        for (int k = 0; k < count; k++) {
            int box = level.getBoxIndex(shapeBase, k);
            if (level.solid[box] != 0) {
                // Only solid boxes count toward skip, so skip picks the skip-th solid box and
                // non-solid boxes are passed over without using it up.
                if (skip == 0) {
                    // Box-relative offsets flip-adjust relative to the base point.
                    if ((flag & 1) != 0) point[0] -= level.getBoxX(shapeBase, k);
                    else                  point[0] += level.getBoxX(shapeBase, k);
                    if ((flag & 2) != 0) point[1] -= level.getBoxY(shapeBase, k);
                    else                  point[1] += level.getBoxY(shapeBase, k);
                    return point;
                }
                skip--;
            }
        }
        return null;
    }

    /** Decode a text entry, splicing in dynamic substitutions and markup. */
    static String getText(int id) {
        // The hero's gender (flag 0) picks colours and [A|B] texts; value 25 names the companion.
        int gender = Game.profile.hasFlag(0) ? 1 : 0;
        int firstCompanion = Game.profile.getValue(25) == 0 ? 1 : 0;
        byte caretOpen = 0;   // open/closed state of ^..^
        byte tildeOpen = 0;   // open/closed state of ~..~
        byte angleOpen = 0;   // open/closed state of >..>

        try {
            String str = GameScreen.getString(id);
            if (str != null) return str;

            byte[] buffer = GameScreen.entryData[GameScreen.stringGroup];
            int span = GameScreen.stringEnd - GameScreen.stringStart;
            // An empty span yields null rather than an empty string, and nothing is cached for it.
            if (span == 0) return null;

            byte[] buf = textBuffer;
            // A markup byte grows into at most 5 output bytes, and each 3-byte {N} or {V} adds the
            // name or version on top; the buffer only ever grows and is reused by later calls.
            int size = span * 5
                    + span / 3 * ((Game.playerName == null ? 0 : Game.playerName.length()) + versionName.length());
            if (size > buf.length) {
                buf = new byte[size];
                textBuffer = buf;
            }

            int write = 0;
            int read = GameScreen.stringStart;
            while (read < GameScreen.stringEnd) {
                if (buffer[read] == '^') {
                    buf[write++] = '\\';
                    buf[write++] = '^';
                    buf[write++] = '\\';
                    // Each marker toggles its own open state, so markers must come in pairs within
                    // an entry or the highlight runs on to the end.
                    if (caretOpen != 0) {
                        buf[write++] = '0';
                        caretOpen = 0;
                    } else {
                        buf[write++] = gender != 0 ? (byte)'5' : (byte)'2';
                        caretOpen = 1;
                    }
                } else if (buffer[read] == '~') {
                    if (tildeOpen != 0) {
                        buf[write++] = '\\'; buf[write++] = '~'; buf[write++] = '\\'; buf[write++] = '0';
                        tildeOpen = 0;
                    } else {
                        buf[write++] = '\\'; buf[write++] = (gender != 0 ? (byte)'2' : (byte)'5');
                        buf[write++] = '~'; buf[write++] = '\\'; buf[write++] = (gender != 0 ? (byte)'5' : (byte)'2');
                        tildeOpen = 1;
                    }
                } else if (buffer[read] == '>') {
                    if (angleOpen != 0) {
                        buf[write++] = '\\'; buf[write++] = '>'; buf[write++] = '\\'; buf[write++] = '0';
                        angleOpen = 0;
                    } else {
                        buf[write++] = '\\'; buf[write++] = (gender != 0 ? (byte)'2' : (byte)'5');
                        buf[write++] = '>'; buf[write++] = '\\'; buf[write++] = (gender != 0 ? (byte)'5' : (byte)'2');
                        angleOpen = 1;
                    }
                } else if (buffer[read] == '{') {
                    int start = read;
                    while (buffer[read] != '}') read++;
                    int end = read;
                    // Only single-letter tokens such as {N} or {V} are expanded; longer brace
                    // contents are dropped from the output.
                    if (end - start == 2) {
                        if (buffer[start + 1] == 'N' || buffer[start + 1] == 'n') {
                            // {N}: inserts the placeholder text, highlighted
                            byte[] sub = GameScreen.encodeString(Game.playerName);
                            buf[write++] = '\\'; buf[write++] = '^'; buf[write++] = '\\';
                            buf[write++] = gender != 0 ? (byte)'2' : (byte)'5';
                            for (int k = 0; k < sub.length; k++) buf[write++] = sub[k];
                            buf[write++] = '\\'; buf[write++] = '0'; buf[write++] = '\\'; buf[write++] = '^';
                        }
                        if (buffer[start + 1] == 'V' || buffer[start + 1] == 'v') {
                            byte[] vsub = GameScreen.encodeString(versionName);
                            for (int k = 0; k < vsub.length; k++) buf[write++] = vsub[k];
                        }
                    }
                } else if (buffer[read] == '[') {
                    int blockStart;
                    int blockEnd;

                    boolean doubled = buffer[read + 1] == '[';
                    if (doubled) {
                        // Alternate syntax: [[A|B|C|D]] — select by [firstCompanion | gender].
                        read++;
                        int index;
                        byte open;
                        byte close;

                        index = 0;
                        open = 0;
                        close = 0;
                        // With gender 0 and firstCompanion 1 the first block after "[[" is taken;
                        // otherwise the choice is the second or third "|"-delimited block, e.g.
                        // gender 1 and firstCompanion 0 skips two "|" and ends at "]".
                        if (gender == 0 && firstCompanion != 0) { open = '['; close = '|'; }
                        else if (gender == 0 && firstCompanion == 0) { open = '|'; close = '|'; }
                        else if (gender != 0 && firstCompanion != 0) { open = '|'; close = '|'; index = 1; }
                        else if (gender != 0 && firstCompanion == 0) { open = '|'; close = ']'; index = 2; }

                        // Post-decrement means the loop stops on the (index+1)-th occurrence of
                        // open, so index 2 passes over two matches first.
                        while (!(buffer[read] == open && index-- <= 0)) {
                            read++;
                        }
                        blockStart = ++read;
                        while (buffer[read] != close) {
                            read++;
                        }
                        blockEnd = read;
                    } else {
                        // Single-bracket form [A|B]: A is chosen when gender is 0, B otherwise.
                        byte open = (byte) (gender == 0 ? '[' : '|');
                        byte close = (byte) (gender == 0 ? '|' : ']');
                        while (buffer[read] != open) read++;
                        blockStart = ++read;
                        while (buffer[read] != close) read++;
                        blockEnd = read;
                    }

                    // Re-emit the selected block's contents, converting markup.
                    for (int k = blockStart; k < blockEnd; k++) {
                        if (buffer[k] == '^') {
                            buf[write++] = '\\';
                            buf[write++] = '^';
                            buf[write++] = '\\';
                            if (caretOpen != 0) { buf[write++] = '0'; caretOpen = 0; }
                            else { buf[write++] = gender != 0 ? (byte)'5' : (byte)'2'; caretOpen = 1; }
                        } else if (buffer[k] == '~') {
                            buf[write++] = '\\'; buf[write++] = '~'; buf[write++] = '\\';
                            if (tildeOpen != 0) { buf[write++] = '0'; tildeOpen = 0; }
                            else { buf[write++] = gender != 0 ? (byte)'5' : (byte)'2'; tildeOpen = 1; }
                        } else if (buffer[k] == '>') {
                            buf[write++] = '\\'; buf[write++] = '>'; buf[write++] = '\\';
                            if (angleOpen != 0) { buf[write++] = '0'; angleOpen = 0; }
                            else { buf[write++] = gender != 0 ? (byte)'5' : (byte)'2'; angleOpen = 1; }
                        } else {
                            buf[write++] = buffer[k];
                        }
                    }

                    // Skip rest of block, and the second ']' of the double-bracket form.
                    while (buffer[read] != ']') read++;
                    if (doubled) read++;
                } else {
                    buf[write++] = buffer[read];
                }
                read++;
            }

            // Result is cached under the current string index and group, so the next lookup for
            // this entry returns it from getString and skips the markup pass.
            str = GameScreen.decodeString(buf, 0, write);
            GameScreen.cacheString(str, GameScreen.stringIndex, GameScreen.stringGroup);
            return str;
        } catch (Exception e) {
            return null;
        }
    }

    static void reset() {
        Game.stopSounds();
    }

    /** Stops both channels: music, then effects. */
    static void stopAllSounds() {
        Game.stopChannel(true);
        Game.stopChannel(false);
    }

    /** Plays clip id, loops times; a loop count of 0 plays it once. */
    static void playSound(int id, int loops) {
        // Zero is replaced so the loop count passed on is never zero.
        if (loops == 0) loops = 1;
        Game.playClip(id, loops);
    }

    /** True when clip id is the one on its channel and that channel is playing. */
    static boolean isPlaying(int id) {
        boolean music = Game.isMusic(id);
        int current = music ? Game.musicId : Game.effectId;
        // An id that is not the current one on its channel is ignored and reports false.
        if (current != id) return false;
        return Game.isChannelPlaying(music);
    }

    /** Stops the channel of clip id if that clip is the one on it. */
    static void stopSound(int id) {
        boolean music = Game.isMusic(id);
        int current = music ? Game.musicId : Game.effectId;
        if (current != id) return;
        Game.stopChannel(music);
    }
}
