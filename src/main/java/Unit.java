import javax.microedition.lcdui.Graphics;

/**
 * A character on the map: the hero in slot 0, NPCs and spawned units in the other slots of
 * Game.units. Fields of the unit table (WorldMap.unitTable) by type: 0 group, 1 palette,
 * 2 speed (1/256 cell per second, divided by 4), 3 seconds a spawned unit stays.
 */
final class Unit {
    static int statCount = 5;           // stats: 0 type, 1 group, 2 palette, 3 speed, 4 stay
    static byte[] activeGroups = new byte[2];
    static long messageTimer;

    int[] position = new int[2];        // 8.8 grid
    int[] direction = new int[2];
    int[] isoDirection = new int[2];
    int[] stats;
    byte[] attributes;
    int[] bounds = new int[4];
    boolean visible, placed;
    int distance;
    Sprite sprite;
    Object path;
    short[] origin;
    short objectId, scriptId, talkId;

    private int anim, flip;             // animation kept until the sprite exists
    private final boolean persistent;
    private int stayMillis = -1;        // time left for a spawned unit, -1 none

    Unit(int unused, int slot, int type, boolean unusedB, boolean persistent) {
        this.persistent = persistent;
        // At least two entries, so stats[0] (type) and stats[1] (group) exist even if statCount is
        // lowered.
        stats = new int[Math.max(2, statCount)];
        attributes = new byte[22];
        attributes[4] = -1;
        attributes[5] = (byte) slot;
        attributes[6] = (byte) slot;
        attributes[18] = -1;
        attributes[20] = 1;
        attributes[21] = -1;
        direction[1] = 256;
        if (type >= 1) {
            setType(type);
            // Sheet 4 + 2 * group is turned back into the group in initSprite: group 3 gives sheet
            // 10, heroSheets[3].
            initSprite(4 + (stats[1] << 1), slot, true);
        }
    }

    /** A unit record without a type of its own stands as type 1. */
    void initDefaults() {
        setType(1);
        initSprite(4 + (stats[1] << 1), attributes[6] & 0xFF, true);
    }

    void setType(int type) {
        attributes[2] = (byte) type;
        stats[0] = type;
        // Table fields 0 .. length - 2 fill stats 1 onward; stats[0] keeps the type.
        for (int field = 0; field + 1 < stats.length; field++) {
            stats[field + 1] = WorldMap.unitTable[WorldMap.getUnitFieldOffset(type, field) + 1] & 0xFF;
        }
    }

    /** Sheet 4 + 2 * group selects Game.heroSheets[group]. */
    void initSprite(int sheet, int slot, boolean unused) {
        attributes[5] = (byte) slot;
        sprite = Game.unitSprites[slot] = new Sprite(Game.heroSheets[(sheet - 4) >> 1], 0, 0, null);
        sprite.setAnim(anim);
        sprite.transform = flip;
    }

    void setAnimation(int anim, int flip) {
        this.anim = anim;
        // Only bit 0 is kept, so a unit can mirror in x but never in y.
        this.flip = flip & 1;
        if (sprite != null) {
            sprite.setAnim(anim);
            sprite.transform = this.flip;
        }
    }

    /** Moves the unit, keeping its bit in WorldMap.cellMask and the cell's 0x400 flag current. */
    void setPosition(int x, int y) {
        // The old cell is cleared before position changes, otherwise its bit would stay behind.
        release();
        position[0] = x;
        position[1] = y;
        int cell = cellAt(x, y);
        if (cell >= 0) {
            WorldMap.cellMask[cell] |= 1 << (attributes[6] & 0xFF);
            WorldMap.cellFlags[cell] |= 0x400;
        }
    }

    /** Takes the unit out of its cell. */
    void release() {
        int cell = cellAt(position[0], position[1]);
        if (cell >= 0) {
            WorldMap.cellMask[cell] &= ~(1 << (attributes[6] & 0xFF));
            // Several units can share a cell, so 0x400 is cleared only when no unit bit is left.
            if (WorldMap.cellMask[cell] == 0) WorldMap.cellFlags[cell] &= ~0x400;
        }
    }

    private static int cellAt(int x, int y) {
        if (WorldMap.cellMask == null || WorldMap.cellFlags == null || x < 0 || y < 0) return -1;
        // Uses the whole-cell part of 8.8 values: x 0x0340, y 0x0210 with 10 columns is cell 23.
        int cell = (x >> 8) + (y >> 8) * WorldMap.mapCols;
        // An x past the last column is rejected rather than wrapping into the next row.
        return (x >> 8) < WorldMap.mapCols && cell < WorldMap.cellMask.length ? cell : -1;
    }

    boolean isAlive() {
        return attributes[20] != 0;
    }

    /** Shows a unit placed at a spawn point; it leaves after its stay. */
    void spawnAt(int unused, int slot, boolean show, int unusedSlot) {
        visible = show;
        placed = true;
        // Stay is in seconds; a stay of 0 ends the unit on the next update.
        stayMillis = stats[4] * 1000;
    }

    void update() {
        // Persistent units never expire, and -1 means no stay was started.
        if (stayMillis >= 0 && !persistent) {
            stayMillis -= GameScreen.frameElapsed;
            if (stayMillis < 0) {
                release();
                visible = false;
                attributes[20] = 0;
            }
        }
    }

    /** Draws the unit where its cell is on screen and keeps its sprite's view position current. */
    void draw(Graphics g, boolean overlayPass) {
        if (overlayPass || !visible || sprite == null) return;
        int[] screen = new int[2];
        WorldMap.toScreenPos(position[0], position[1], screen);
        // Sprite coordinates are in 1/256 px; bounds below are shifted back to whole pixels.
        sprite.x = screen[0] << 8;
        sprite.y = screen[1] << 8;
        // Palette is state of the sheet, which units of a group share, so it is set before each
        // draw.
        sprite.frameSet.setCurrentPalette(stats[2]);
        sprite.draw(g);
        int[] box = sprite.getBounds(false);
        for (int i = 0; i < 4; i++) bounds[i] = box[i] >> 8;
        WorldMap.drawUnitOverlaps(g, this);
    }

    void setField(int index, int value) {
        attributes[index] = (byte) value;
    }

    /** Shows (or hides) every unit that is present on the map. */
    static void resetAll(boolean show) {
        // Slot 0, the hero, is never changed here, and dead units stay hidden.
        for (int slot = 1; slot < Game.units.length; slot++) {
            if (Game.units[slot] != null && Game.units[slot].isAlive()) Game.units[slot].visible = show;
        }
    }

    static boolean animationsEnabled() {
        return activeGroups[0] != 0 || activeGroups[1] != 0;
    }
}
