import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * The game: start-up, the frame loop with its states (loading, play, scripts), the hero's input,
 * text drawing, the sound player and the callbacks of WorldMap and ScriptInterpreter.
 */
final class Game extends GameScreen {
    static final int LOADING = 20;        // gameState while runLevelStep loads currentMap

    static ScriptInterpreter profile;
    static int gameState = LOADING, nextState = -1, prevState = -1;
    static int savedX = -1, savedY = -1;
    static int repaintDelay, repaintInterval;
    static boolean frozen;
    static String playerName;

    // Sound: channel 0 plays music (ids below 16), channel 1 effects; the id on each, -1 none.
    static int musicId = -1, effectId = -1;
    private static Player[] players = new Player[2];

    // Script callbacks.
    static short[] enteredFrom;
    static int lastValue, lastScore, statusFlags, sfxId, pendingFrame, rowCount, spawnCount, zoom, bonus;
    static int focusIndex = -1, mapHint = -1, mapHint2 = -1;
    static boolean dirtyFlag;
    static int[] resultArray;

    // Sheets and sprites.
    static Unit[] units;
    static Sprite[] unitSprites, hudSprites, cursorSprites;
    static Level[] heroSheets, hudSheets;
    static Level mainHudSheet, hudImageA, hudImageB, hudImageC;
    static Level[][] extraSheets;

    // Level load and state.
    static int currentHero, currentMap;
    static int[] questMarker;
    static byte[] tileOverrides;
    static byte[] saveData = new byte[513];
    static short[] questState;
    static int[] menuState;
    static boolean reloadPending, lowMemory, resetPending, skipLoadingScreen, heroHidden, levelStarted;
    static boolean soundEnabled = true;
    static Object levelResources, levelStrings, levelScript, activeScript;
    static Vector actionQueue = new Vector(), effectQueue = new Vector();
    static int CUR_ITEM, targetIndex, targetType, fadeTimer, scrollOffset, scrollX, scrollY, levelId;
    static int progressPercent, questCounter, barWidth, themeColor, menuIndex, inputMode, saveSlot = -1;
    static int dirtyFlags, genderColumn = 5, heroType, heroGender;
    static int pendingScript = -1, scriptIndex = -1, scriptDelay, scriptStep;
    static boolean scriptRunning;

    private static final String SAVE = "save";
    // Player values that scripts set are kept in WorldMap.playerCounters, which the save holds.
    private static final int GOLD = 3, SCORE = 4, POWER = 5, LAYER = 8, STAGE = 9, LEVELS = 10, ALPHA = 11,
            MODE = 12, ITEMS = 13, TIMER = 14;
    private static byte[][] levelTable;  // per level: tile override triples
    private static boolean wasOnExit;    // the hero stood on an exit last frame
    private static boolean wasSelecting; // a unit or object was selected last frame
    private static boolean pointerTapped;
    static String dialogText;          // the running script's line, and its choices' text ids
    static int[] choices;
    private static int choiceIndex;

    Game(Object midlet, Object display) {
        super(midlet, display);
        profile = new ScriptInterpreter();
        // One cellMask bit per slot: up to 32 units (the hero, NPCs and both spawn groups).
        units = new Unit[32];
        unitSprites = new Sprite[32];
        cursorSprites = new Sprite[] { new Sprite() };
        heroSheets = new Level[2];
        questState = new short[4];
        questMarker = new int[] { -1, 0, -1, -1, 0, 0, 0, 0, 0 };
        menuState = new int[4];
        tileOverrides = new byte[0];
        WorldMap.mapSettings = new byte[16];
        WorldMap.playerCounters = new short[32];
        WorldMap.mapImageWidth = 256;
        WorldMap.mapImageHeight = 256;
        // "/1" is open: unit table, unit info, level table and the two hero sheets.
        WorldMap.loadUnitTable();
        WorldMap.loadUnitInfo();
        levelTable = (byte[][]) GameScreen.readObject(3);
        loadSprite(4, heroSheets, 0, false, false, -1);
        loadSprite(5, heroSheets, 1, false, false, -1);
        WorldMap.loadTileTables(false);
        WorldMap.loadHudSheets(false);
        WorldMap.loadHudImages();
        GameScreen.mergeSegments("/2");
        GameScreen.setSegment(0);
        playerName = GloftNEDA.getText(1);
        // A saved game continues through the restore path of the level load.
        try {
            // With false, opening fails when no save exists, and the empty catch leaves a new
            // game.
            RecordStore store = RecordStore.openRecordStore(SAVE, false);
            byte[] saved = store.getRecord(1);
            store.closeRecordStore();
            // A record shorter than 513 bytes leaves the rest of saveData as it was; a longer one
            // is cut.
            System.arraycopy(saved, 0, saveData, 0, Math.min(saved.length, saveData.length));
            // The map is read from where saveGame writes playerCounters[7]: offset 21 + 2 * 7 =
            // 35.
            currentMap = readShortAt(saveData, 21 + 2 * 7);
            WorldMap.loadingSave = true;
        } catch (Exception e) {
        }
    }

    /** Reads a sprite sheet entry of the open resource into dst[slot]. */
    static void loadSprite(int entry, Level[] dst, int slot, boolean cacheAll, boolean dropData, int unused) {
        Level level = new Level();
        level.load(GameScreen.readEntry(entry), 0);
        for (int p = 0; cacheAll && p < level.paletteCount; p++) level.cacheImages(p, 0, -1, -1);
        if (dropData) level.tileData = null;
        dst[slot] = level;
    }

    void renderFrame() {
        Graphics g = currentGraphics;
        if (gameState == LOADING) {
            WorldMap.runLevelStep(g, currentMap);
            return;
        }
        if (gameState == 21) {
            saveGame();
            WorldMap.startLevelScript();
            // A level script that changed gameState keeps that state; otherwise play resumes.
            if (gameState == 21) gameState = 0;
        }
        // State 93 waits scriptDelay frames before the script runs.
        if (gameState == 93 && --scriptDelay <= 0) {
            gameState = 0;
            scriptRunning = true;
        }
        play(g);
        // A tap counts for one frame only.
        pointerTapped = false;
    }

    /** One frame of play. */
    private static void play(Graphics g) {
        Unit hero = units[0];
        // The hero walks only in state 0 with no script running.
        boolean moved = !scriptRunning && gameState == 0 && moveHero(hero);
        WorldMap.updateUnitsDistance();
        WorldMap.updateActiveSprites();
        WorldMap.spawnTick();
        if (gameState == 0) WorldMap.checkTriggers();
        boolean onExit = WorldMap.checkExitAt(hero.position[0], hero.position[1]);
        // Nothing is selected while on an exit, so fire goes to the exit.
        if (!onExit) WorldMap.selectAt(hero.position[0], hero.position[1]);
        boolean selecting = WorldMap.selectedUnitSlot >= 0 || WorldMap.selectedObjectIdx >= 0;
        if (wasSelecting && !selecting && !onExit) WorldMap.popMessage();
        wasSelecting = selecting;
        followCamera(hero);
        WorldMap.renderWorld(g);
        if (onExit) WorldMap.drawHudSprites(g, null, false, true, false, null);
        WorldMap.drawMessageBar(g);
        drawHints(g);
        if (scriptRunning) {
            stepScript(g);
        } else if (gameState == 0) {
            // Fire takes the exit, and so does walking onto it. Having stood on it since last
            // frame does not, so after a load the hero must step off and back on.
            if (onExit && (keyState[5] < 0 || moved && !wasOnExit)) {
                startTransition(WorldMap.objectRecords[WorldMap.exitObjectIdx][1], 0, 0, -1);
            } else if (keyState[5] < 0 && WorldMap.selectedUnitSlot >= 0) {
                WorldMap.faceUnit(hero, units[WorldMap.selectedUnitSlot], false);
                WorldMap.onUnitTalk(WorldMap.selectedUnitSlot, 1);
            } else if (keyState[5] < 0 && WorldMap.selectedObjectIdx >= 0) {
                WorldMap.faceObject(WorldMap.selectedObjectIdx);
                WorldMap.onObjectUsed(WorldMap.selectedObjectIdx, 1);
            }
        }
        wasOnExit = onExit;
        // Key 19 saves before stopping.
        if (keyState[19] == 1) {
            saveGame();
            GameScreen.stop();
        }
    }

    /** Markers over the units that scripts name as hints, and the timer's seconds in the bar. */
    private static void drawHints(Graphics g) {
        for (int slot = 0; slot < units.length; slot++) {
            Unit u = units[slot];
            if (u != null && u.sprite != null && u.visible && (u.objectId == mapHint || u.objectId == mapHint2)) {
                g.setClip(0, 0, 240, 240);
                drawMarker(g, u.bounds[0] + u.bounds[2] >> 1, u.bounds[1], false, 9);
            }
        }
        int timer = WorldMap.playerCounters[TIMER];
        if (timer > 0) {
            g.setClip(0, 240, 240, 20);
            g.setColor(0xFFFF40);
            // The timer is in ms and rounds up: 1 to 1000 shows 1, 1001 shows 2.
            g.drawString(String.valueOf((timer + 999) / 1000), 236, 243, Graphics.TOP | Graphics.RIGHT);
            // Counts down by the frame's elapsed time and stops at 0.
            WorldMap.playerCounters[TIMER] = (short) Math.max(0, timer - frameElapsed);
        }
    }

    /** Writes the save data (the layout WorldMap.runLevelStep reads back) to the record store. */
    static void saveGame() {
        Unit hero = units[0];
        // Nothing is saved before a level has loaded a hero.
        if (hero == null || !WorldMap.levelLoaded) return;
        // Little-endian layout: name 2-11 padded with 0x81, counters 21-84, 78 interpreter values
        // 85-396, script index 397, hero x 402, y 406, stats from 455, quest state 505-512. It
        // ends at the array's 513 bytes.
        byte[] name = GameScreen.encodeString(playerName);
        for (int i = 0; i < 10; i++) saveData[2 + i] = i < name.length ? name[i] : (byte) 0x81;
        for (int i = 0; i < 32; i++) writeAt(21 + 2 * i, WorldMap.playerCounters[i], 2);
        int[] values = profile.snapshotState();
        for (int i = 0; i < 78; i++) writeAt(85 + 4 * i, values[i], 4);
        writeAt(397, scriptRunning ? scriptIndex : -1, 4);
        writeAt(402, hero.position[0], 4);
        writeAt(406, hero.position[1], 4);
        // One byte per stat, so only the low 8 bits are kept, and statCount must stay at 50 or
        // less to end before 505.
        for (int i = 0; i < Unit.statCount; i++) saveData[455 + i] = (byte) hero.stats[i];
        for (int i = 0; i < 4; i++) writeAt(505 + 2 * i, questState[i], 2);
        try {
            RecordStore store = RecordStore.openRecordStore(SAVE, true);
            // A new store's first record gets id 1, the id the constructor reads and later saves
            // overwrite.
            if (store.getNumRecords() == 0) store.addRecord(saveData, 0, saveData.length);
            else store.setRecord(1, saveData, 0, saveData.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void writeAt(int offset, int value, int size) {
        for (int i = 0; i < size; i++) saveData[offset + i] = (byte) (value >> 8 * i);
    }

    /** Walks the hero with the direction keys; returns whether he moved. */
    private static boolean moveHero(Unit hero) {
        int dx = 0, dy = 0;
        // Each key moves along a diagonal of the map grid. Two keys add, and opposite keys cancel.
        if (keyState[1] > 0) { dx--; dy--; }
        if (keyState[2] > 0) { dx++; dy++; }
        if (keyState[3] > 0) { dx--; dy++; }
        if (keyState[4] > 0) { dx++; dy--; }
        Sprite spr = unitSprites[0];
        if (dx == 0 && dy == 0) {
            // Standing still, the hero faces up with anim 1 and down with anim 0, the sheet's
            // first two animations.
            spr.setAnim(hero.isoDirection[1] < 0 ? 1 : 0);
            return false;
        }
        WorldMap.faceDirection(hero, dx, dy, 3, 2);
        // stats[3] times 4 is in 1/256 cell per second: speed 192 with a 50 ms frame gives 768 *
        // 50 / 1000 = 38. direction then scales that by 1/256.
        int step = (hero.stats[3] << 2) * frameElapsed / 1000;
        int x = hero.position[0], y = hero.position[1];
        int nx = x + (hero.direction[0] * step >> 8), ny = y + (hero.direction[1] * step >> 8);
        // Keeping y is tried first, then keeping x.
        if (WorldMap.isBlockedAt(nx, ny, 0)) {
            // Slides along a wall on the axis that is free.
            if (!WorldMap.isBlockedAt(nx, y, 0)) ny = y;
            else if (!WorldMap.isBlockedAt(x, ny, 0)) nx = x;
            else return false;
        }
        hero.setPosition(nx, ny);
        return true;
    }

    /** Keeps the hero in view, moving at most 22 px a frame so renderWorld's strips stay whole. */
    private static void followCamera(Unit hero) {
        int[] p = new int[2];
        WorldMap.toIsoScreen(hero.position[0], hero.position[1], p);
        // Columns plus rows set the drawn size: 22 px across and 11 down per cell, plus 76. A 16
        // by 16 map gives span 32, so x runs 0-464 and y 0-188.
        int span = WorldMap.mapCols + WorldMap.cellFlags.length / WorldMap.mapCols;
        // The hero sits 120 px from the left and 150 from the top where the map edges allow.
        int x = Math.max(0, Math.min(p[0] - 120, 22 * span - 240));
        int y = Math.max(0, Math.min(p[1] - 150, 11 * span + 76 - 240));
        // -1000 means no camera yet, so it jumps instead of scrolling.
        if (WorldMap.cameraX == -1000) {
            WorldMap.cameraX = x;
            WorldMap.cameraY = y;
            return;
        }
        WorldMap.cameraX += Math.max(-22, Math.min(22, x - WorldMap.cameraX));
        WorldMap.cameraY += Math.max(-22, Math.min(22, y - WorldMap.cameraY));
    }

    static boolean drawLoadingProgress(Graphics g, int step, int total) {
        g.setClip(0, 0, 240, 260);
        g.setColor(0);
        g.fillRect(0, 0, 240, 260);
        g.setColor(0xFFFFFF);
        g.drawRect(19, 139, 201, 11);
        // total must be above 0. The bar is full at step == total, and true comes one step later.
        g.fillRect(20, 140, 200 * Math.min(step, total) / total, 10);
        String label = GloftNEDA.getText(0);
        if (label != null) g.drawString(label, 120, 136, Graphics.BOTTOM | Graphics.HCENTER);
        return step > total;
    }

    static int spriteSetFor(int hero, int map) {
        return map;
    }

    static int saveKeyFor(int hero, int map) {
        return map;
    }

    static int levelIdFor(int hero, int map) {
        return map;
    }

    static byte[] levelDataFor(int id) {
        return levelTable[id];
    }

    /** A level's data is its list of tile overrides (map key, tile type - 1, value). */
    static void applyLevelData(byte[] data) {
        tileOverrides = data;
    }

    /** Map events: nine shorts that replace the quest marker, or nothing to keep it. */
    static void loadMapEvents(byte[] data) {
        // At most nine shorts are read, and fewer replace only the leading entries, so empty data
        // keeps the marker. The short cast turns 65535 back into -1.
        for (int i = 0; i + 1 < data.length && i < 18; i += 2) questMarker[i >> 1] = (short) readShortAt(data, i);
    }

    /** The exit value toward a map: exits name the map they lead to. */
    static int linkedExit(int map, int target) {
        return target;
    }

    /** Leaves through the exit with this id: loads the map it leads to. */
    static void startTransition(int id, int unusedA, int unusedB, int unusedC) {
        for (int i = 0; i < WorldMap.objectCount; i++) {
            short[] rec = WorldMap.objectRecords[i];
            // The first exit with this id and a target of 0 or more wins; others are ignored.
            if (rec[0] == 123 && rec[1] == id && rec[5] >= 0) {
                setRegion(rec[5]);
                return;
            }
        }
    }

    static int readShortAt(byte[] data, int offset) {
        // Unsigned little-endian: FF FF reads as 65535, not -1.
        return data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8;
    }

    static int readIntAt(byte[] data, int offset) {
        return readShortAt(data, offset) | readShortAt(data, offset + 2) << 16;
    }

    /** Load step 0: no script is running or waiting. */
    static void resetState(boolean unused) {
        scriptRunning = false;
        scriptIndex = -1;
        pendingScript = -1;
        dialogText = null;
        choices = null;
    }

    /** Load step 4: the previous map's messages and effects go. */
    static void releaseResources(boolean unusedA, boolean unusedB) {
        WorldMap.messageQueue.removeAllElements();
        effectQueue.removeAllElements();
    }

    static void resetInterface(boolean clearMessages, boolean unusedB, boolean unusedC) {
        menuIndex = -1;
        dialogText = null;
        choices = null;
        if (clearMessages) WorldMap.messageQueue.removeAllElements();
    }

    /** Load step 23: the new map starts with a full redraw and a fade-in. */
    static void initLevel() {
        WorldMap.lastCamX = -10000;
        WorldMap.lastCamY = -10000;
        // A hero who arrives on an exit must step off and back on, or press fire, to leave again.
        wasOnExit = true;
        wasSelecting = false;
        // 500 ms is the full-height value drawEffects starts from.
        fadeTimer = 500;
    }

    static void clearQueue(Vector queue) {
        queue.removeAllElements();
    }

    static void runScript(int id) {
        profile.seek(id);
        scriptIndex = id;
        scriptStep = 0;
        scriptRunning = true;
    }

    /** Shows the running script's line or choices; fire goes on, up and down pick a choice. */
    private static void stepScript(Graphics g) {
        if (scriptStep == 0) {
            scriptStep = 1;
            nextLine(false);
        } else if (keyState[5] < 0) {
            // With choices, fire first moves the script to the chosen child.
            nextLine(choices != null && profile.moveToChild(choiceIndex));
        } else if (choices != null && keyState[1] < 0) {
            // Up and down wrap: up from the first choice goes to the last.
            choiceIndex = (choiceIndex + choices.length - 1) % choices.length;
        } else if (choices != null && keyState[2] < 0) {
            choiceIndex = (choiceIndex + 1) % choices.length;
        }
        if (!scriptRunning) return;
        StringBuffer box = new StringBuffer(dialogText == null ? "" : dialogText);
        for (int i = 0; choices != null && i < choices.length; i++) {
            // \2 and \0 are drawText's colour codes: the picked choice is yellow with a pointer,
            // the others white.
            box.append('\n').append(i == choiceIndex ? "\\2> " : "\\0  ").append(GloftNEDA.getText(choices[i]));
        }
        g.setClip(0, 0, 240, 260);
        drawText(4, 4, 232, 86, box.toString());
    }

    /** Moves the script to its next line with text or choices, or ends it. */
    private static void nextLine(boolean chose) {
        scriptStep++;
        // Steps with neither text nor choices are passed over within the same call.
        while (true) {
            profile.setOutput(4, 0);
            if (!profile.advance()) {
                endScript();
                return;
            }
            int text = profile.getOutput();
            choices = profile.collectValues(4);
            choiceIndex = 0;
            // A text id of 0 or less means no line.
            dialogText = text > 0 ? GloftNEDA.getText(text) : null;
            if (dialogText != null || choices != null) return;
        }
    }

    private static void endScript() {
        // A script that started a map load keeps the LOADING state.
        if (gameState != LOADING) gameState = 0;
        scriptRunning = false;
        scriptIndex = -1;
        dialogText = null;
        choices = null;
    }

    static void drawMarker(Graphics g, int x, int y, boolean selected, int anim) {
        Sprite marker = hudSprites[14];
        marker.setAnim(anim);
        marker.frameSet.setCurrentPalette(selected ? 1 : 0);
        // Sprite positions are 8.8 fixed point.
        marker.x = x << 8;
        marker.y = y << 8;
        marker.draw(g);
        marker.advanceFrame();
        // The marker sheet is shared, so its palette goes back to 0.
        marker.frameSet.setCurrentPalette(0);
    }

    /** Opens the view after a load: two black curtains draw back to the top and bottom. */
    static void drawEffects(Graphics g) {
        if (fadeTimer <= 0) return;
        // At 500 each curtain is 120 px, covering the 240 px view; at 250 each is 60 px.
        int h = 120 * fadeTimer / 500;
        g.setColor(0);
        g.fillRect(0, 0, 240, h);
        g.fillRect(0, 240 - h, 240, h);
        fadeTimer -= frameElapsed;
    }

    /** Top-to-bottom gradient from argbFrom to argbTo; into out (scan wide) when g is null. */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int argbFrom, int argbTo, int unused,
            int[] out, int scan) {
        for (int row = 0; row < h; row++) {
            int argb = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                int a = argbFrom >>> shift & 0xFF, b = argbTo >>> shift & 0xFF;
                // Row 0 gets argbFrom and row h - 1 argbTo, and max(1, ...) keeps h = 1 from
                // dividing by zero. Each channel is handled separately, alpha too, and >>> keeps
                // an alpha above 0x7F positive.
                argb |= (a + (b - a) * row / Math.max(1, h - 1)) << shift;
            }
            if (g != null) {
                g.setColor(argb);
                g.fillRect(x, y + row, w, 1);
            } else {
                for (int col = 0; col < w; col++) out[(y + row) * scan + x + col] = argb;
            }
        }
    }

    static boolean isPointerOver(int x, int y, int w, int h) {
        return savedX >= x && savedX < x + w && savedY >= y && savedY < y + h;
    }

    static boolean isPointerPressed(int x, int y, int w, int h) {
        return pointerTapped && isPointerOver(x, y, w, h);
    }

    static void resetInput() {
        savedX = -1;
        savedY = -1;
        pointerTapped = false;
    }

    protected void pointerPressed(int x, int y) {
        savedX = x;
        savedY = y;
        pointerTapped = true;
    }

    protected void pointerDragged(int x, int y) {
        savedX = x;
        savedY = y;
    }

    protected void pointerReleased(int x, int y) {
        savedX = x;
        savedY = y;
    }

    static void clearMessageBar() {
        currentGraphics.setColor(0x202040);
        currentGraphics.fillRect(0, 240, 240, 20);
    }

    /**
     * Draws text in a box, wrapping words. "\n" breaks a line; a backslash and a digit set the
     * colour (0 white, 2 yellow, 5 cyan, as GloftNEDA.getText writes them), with the mark ^, ~ or >
     * that may follow; a backslash and any other character is a mark. Marks are not drawn.
     */
    static void drawText(int x, int y, int w, int h, String text) {
        Graphics g = currentGraphics;
        g.setColor(0x202040);
        g.fillRect(x, y, w, h);
        if (text == null) return;
        Font font = Font.getDefaultFont();
        int cx = x + 3, cy = y + Math.max(0, (h - font.getHeight()) / 2), colour = 0xFFFFFF;
        // Text taller than two lines starts at the top; otherwise a single line is centred.
        if (h > 2 * font.getHeight()) cy = y + 2;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char code = text.charAt(i + 1);
                if (code == '2') colour = 0xFFFF40;
                else if (code == '5') colour = 0x40FFFF;
                else if (code == '0') colour = 0xFFFFFF;
                i += 2;
                // "\2~" opens a ~ mark in colour 2: the mark itself is not drawn.
                if (code >= '0' && code <= '9' && i < text.length() && "^~>".indexOf(text.charAt(i)) >= 0) i++;
                continue;
            }
            int end = i;
            while (end < text.length() && " \n\\".indexOf(text.charAt(end)) < 0) end++;
            String word = text.substring(i, end);
            // A word wraps only when it is not first on its line, so a word wider than the box is
            // drawn anyway rather than wrapping forever.
            if (c == '\n' || cx + font.stringWidth(word) > x + w - 3 && cx > x + 3) {
                cx = x + 3;
                cy += font.getHeight();
                // The space or newline at a break is dropped, so the new line does not start with
                // it.
                if (c == '\n' || c == ' ') {
                    i++;
                    continue;
                }
            }
            // A space, or a backslash with nothing after it, is drawn as a single character.
            if (end == i) word = String.valueOf(c);
            g.setColor(colour);
            g.drawString(word, cx, cy, Graphics.TOP | Graphics.LEFT);
            cx += font.stringWidth(word);
            i += Math.max(1, word.length());
        }
    }

    // Sound.

    static boolean isMusic(int id) {
        // Ids 0-15 use channel 0, so a new track stops the current track but not an effect.
        return id < 16;
    }

    static boolean isChannelPlaying(boolean music) {
        Player p = players[music ? 0 : 1];
        return p != null && p.getState() == Player.STARTED;
    }

    // Some hosts close a player themselves when it stops (MicroEmulator does, on its sound thread), so a
    // stopped player is closed only once its listener has reported the stop or the end of its clip.
    private static final Vector endedPlayers = new Vector();
    private static final PlayerListener ENDS = new PlayerListener() {
        public void playerUpdate(Player p, String event, Object data) {
            if (!event.equals(END_OF_MEDIA) && !event.equals(STOPPED)) return;
            synchronized (endedPlayers) {
                endedPlayers.addElement(p);
                endedPlayers.notifyAll();
            }
        }
    };

    static void stopChannel(boolean music) {
        int channel = music ? 0 : 1;
        Player p = players[channel];
        if (p != null) {
            // The slot is cleared first, so the channel reads as free even if stopping throws.
            players[channel] = null;
            try {
                p.stop();
                synchronized (endedPlayers) {
                    // Waits at most 3 s, in 50 ms slices, for the listener to report.
                    long end = System.currentTimeMillis() + 3000;
                    while (!endedPlayers.contains(p) && System.currentTimeMillis() < end) endedPlayers.wait(50);
                    // Both the stop and the end of the clip may be reported, so every copy is
                    // removed.
                    while (endedPlayers.removeElement(p)) {}
                }
                p.close();
            } catch (Exception e) {
            }
        }
        if (music) musicId = -1;
        else effectId = -1;
    }

    /** Plays clip id of "/5" on its channel, loops times. */
    static void playClip(int id, int loops) {
        if (!soundEnabled) return;
        boolean music = isMusic(id);
        stopChannel(music);
        try {
            GameScreen.loadResource("/5");
            byte[] clip = GameScreen.readEntry(id);
            GameScreen.closeStream();
            Player p = Manager.createPlayer(new ByteArrayInputStream(clip), "audio/x-wav");
            p.realize();
            // Per MMAPI, -1 loops forever and 0 throws IllegalArgumentException, which the catch
            // swallows.
            p.setLoopCount(loops);
            p.addPlayerListener(ENDS);
            p.start();
            // The slot and id are set only once start succeeds; on failure the channel stays empty
            // with id -1.
            players[music ? 0 : 1] = p;
            if (music) musicId = id;
            else effectId = id;
        } catch (Exception e) {
        }
    }

    static void stopSounds() {
        GloftNEDA.stopAllSounds();
    }

    // Calls of the script interpreter.

    /** What is selected: kind 0 a map, 1 an object record, 4 a unit slot. */
    static void setSelection(int kind, int value) {
        targetType = kind;
        targetIndex = value;
    }

    static void setPower(int v) {
        WorldMap.playerCounters[POWER] = (short) v;
    }

    static void setGold(int v) {
        WorldMap.playerCounters[GOLD] = (short) v;
    }

    static void setScore(int v) {
        WorldMap.playerCounters[SCORE] = (short) v;
    }

    /** The hero's walking speed. */
    static void setSpeed(int v) {
        units[0].stats[3] = v;
    }

    /** A state for the rest of the running script; play takes over again when it ends. */
    static void setState(int v) {
        // prevState keeps the state the script interrupted.
        prevState = gameState;
        gameState = v;
    }

    static void setLayer(int v) {
        WorldMap.playerCounters[LAYER] = (short) v;
    }

    static void setStage(int v) {
        WorldMap.playerCounters[STAGE] = (short) v;
    }

    static void setLevelCount(int v) {
        WorldMap.playerCounters[LEVELS] = (short) v;
    }

    static void setAlpha(int v) {
        WorldMap.playerCounters[ALPHA] = (short) v;
    }

    /** Starts a countdown of v seconds, shown in the message bar. */
    static void setTimer(int v) {
        // Stored as milliseconds in a short, so 33 seconds and above are capped at 32767 ms.
        WorldMap.playerCounters[TIMER] = (short) Math.min(v * 1000, Short.MAX_VALUE);
    }

    /** Plays a music track. */
    static void setTrack(int v) {
        GloftNEDA.playSound(v, 0);
    }

    /** Gives the player item v (one bit of the item set). */
    static void setFlagValue(int v) {
        // Items share one short: ids 0-15 fit, and bit 15 makes the counter negative.
        WorldMap.playerCounters[ITEMS] |= 1 << v;
    }

    static void setMode(int v) {
        WorldMap.playerCounters[MODE] = (short) v;
    }

    static void clearScreen() {
        WorldMap.messageQueue.removeAllElements();
    }

    static void refreshHud(boolean full) {
        WorldMap.markDirty(full, false);
    }

    static void showMessage(int id) {
        WorldMap.messageQueue.addElement("0" + GloftNEDA.getText(id));
    }

    /** Loads a map through runLevelStep, a step a frame. */
    static void setRegion(int map) {
        currentMap = map;
        // stepCounter 0 restarts runLevelStep from its first step.
        WorldMap.stepCounter = 0;
        gameState = LOADING;
    }

    static boolean hasItem(int id) {
        return (WorldMap.playerCounters[ITEMS] & 1 << id) != 0;
    }
}
