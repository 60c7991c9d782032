/*
 * Runs scripts and dialogue through Device's frames, answering with fire taps and picking choices
 * with key 2, then checks text ids, flags and items. It also checks text variants from flag 0 and
 * register 25, and continuing from the "save" record store. The last test writes a script file "s"
 * with little-endian helpers and drives a ScriptInterpreter directly: load, seek to an id, advance
 * node by node, list a choice's options with collectValues and take one with moveToChild.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** Scripts and dialogue through the game's frames, text variants, continuing a save, and the interpreter's rules. */
public class ScriptTest {
    @Test
    public void levelStartAndTriggerScriptsRun() throws Exception {
        Device.start();
        Device.load(0);
        Device.frames(1);
        // State 93 is the level start script waiting, as PlayTest also checks.
        assertEquals(93, Game.gameState);
        Device.frames(20);
        assertEquals(GloftNEDA.getText(331), Game.dialogText);
        Device.tap(5);
        // Fire ends the script; the frame after it queues text 332 with the "0" prefix.
        assertFalse(Game.scriptRunning);
        Device.frames(1);
        assertTrue(WorldMap.messageQueue.contains("0" + GloftNEDA.getText(332)));
    }

    @Test
    public void talkPickAChoiceAndUseTheChest() throws Exception {
        Device.start();
        Device.play(0);
        // Clearing flags 0 and 2 keeps the chest locked and no calling chosen yet.
        Game.profile.setFlag(0, false);
        Game.profile.setFlag(2, false);
        Device.place(10, 8); // by the chest: locked until the NPC has spoken
        Device.tap(5);
        assertEquals(GloftNEDA.getText(337), Game.dialogText);
        Device.tap(5);
        Device.place(6, 7);
        Device.tap(5);
        assertEquals(GloftNEDA.getText(333), Game.dialogText);
        // Choices hold text ids, here 334 and 335.
        assertArrayEquals(new int[] { 334, 335 }, Game.choices);
        Device.tap(2); // down: the ranger
        Device.tap(5);
        assertTrue(Game.profile.hasFlag(0));
        assertTrue(Game.dialogText.startsWith("Welcome, lady ranger!"));
        // Taking the second choice sets flag 0 and map hint 31.
        assertEquals(31, Game.mapHint);
        Device.tap(5);
        Device.tap(5);
        assertFalse(Game.scriptRunning);
        Device.place(10, 8);
        Device.tap(5);
        // With flag 0 set and register 25 at 0, the chest gives a bow, the v 2 case of the next
        // test.
        assertEquals("You open the chest: a bow!", Game.dialogText); // heroine, no companion
        assertTrue(Game.hasItem(1));
        Device.tap(5);
        Device.place(6, 7);
        Device.tap(5);
        assertEquals(GloftNEDA.getText(340), Game.dialogText);
        Device.tap(5);
    }

    @Test
    public void textFollowsFlag0AndRegister25() throws Exception {
        Device.start();
        GameScreen.loadDataSet("/4", 0);
        Game.playerName = "Ann";
        String[] finds = { "an old sword", "a lantern", "a bow", "a map" };
        // v picks the case: flag 0 is set for v 2 and 3, and register 25 is v % 2. So v 0 gives
        // the sword and v 3 the map.
        for (int v = 0; v < 4; v++) {
            Game.profile.setFlag(0, v >= 2);
            Game.profile.setValue(25, v % 2);
            // Caches are reset so each getText uses the flag and register just set.
            GameScreen.resetCaches();
            assertEquals("You open the chest: " + finds[v] + "!", GloftNEDA.getText(338));
            // The number after the first escape follows flag 0: 2 without it, 5 with it.
            assertEquals((v < 2 ? "Welcome, sir knight" : "Welcome, lady ranger") + "! The \\^\\" + (v < 2 ? 2 : 5)
                    + "chest\\^\\0 by the well is yours.", GloftNEDA.getText(336));
        }
        Game.profile.setFlag(0, false);
        GameScreen.resetCaches();
        assertEquals("Welcome to the village, \\^\\5Ann\\0\\^. Version 0.0.0.", GloftNEDA.getText(331));
    }

    @Test
    public void quittingSavesAndTheNextStartContinues() throws Exception {
        Device.start();
        Device.play(0);
        Device.place(9, 10);
        Game.profile.setFlag(0, true);
        Game.profile.setValue(7, 42);
        Game.playerName = "Kim";
        GloftNEDA.instance = null;
        // With instance null, destroyApp(true) on a new midlet writes the save that the restart
        // reads.
        new GloftNEDA().destroyApp(true);
        // Start again: the constructor finds the save and loads its map through the restore path.
        Game.profile.resetAll();
        Game.playerName = null;
        GameScreen.loadResource("/1");
        // "/1" is opened around the Game constructor, as Device.start does.
        Device.game = new Game(new GloftNEDA(), javax.microedition.lcdui.Display.getDisplay(new GloftNEDA()));
        GameScreen.closeStream();
        assertTrue(WorldMap.loadingSave);
        Game.setRegion(Game.currentMap);
        // 24 frames run the 24 loading steps counted in LevelTest.
        Device.frames(24);
        assertEquals(21, Game.gameState);
        assertEquals(0, Game.currentMap);
        assertEquals(9, Game.units[0].position[0] >> 8);
        assertEquals(10, Game.units[0].position[1] >> 8);
        assertEquals("Kim", Game.playerName);
        assertTrue(Game.profile.hasFlag(0));
        assertEquals(42, Game.profile.getValue(7));
        // Flag 0 came back from the save, giving hero type 6.
        assertEquals(6, Game.heroType); // the heroine
        Game.profile.setFlag(0, false);
        // Deleting the record store keeps later starts from continuing this save.
        javax.microedition.rms.RecordStore.deleteRecordStore("save");
    }

    // ---- The interpreter's rules, on a script the test writes ----

    static ByteArrayOutputStream out = new ByteArrayOutputStream();

    static void u8(int... v) { for (int x : v) out.write(x); }
    static void u16(int... v) { for (int x : v) { out.write(x); out.write(x >> 8); } }
    /**
     * Little-endian: i32(0x12345678) writes 78 56 34 12.
     */
    static void i32(int... v) { for (int x : v) { u16(x); u16(x >> 16); } }
    /**
     * Keeps the sign bit and the low 28 bits and sets bit 28: lit(7) is 0x10000007.
     */
    static int lit(int v) { return v & 0x8FFFFFFF | 0x10000000; }
    /**
     * Count n from bit 16 and k in the low 16 bits: call(4, 1) is 0x60010004.
     */
    static int call(int k, int n) { return 0x60000000 | n << 16 | k; }

    /**
     * Id 1: node 0 (bonus call 13), node 1 (text 7, jump to id jump). Id 2: node 2 (bonus call 23)
     * passes through to node 3, a choice (text 8) of node 4 (if flag 1; text 9, sets flag 3),
     * node 5 (text 10) and node 6 (never: FALSE). Id 3: node 3.
     */
    static void writeScript(int jump) throws Exception {
        out.reset();
        // 7 matches the seven nodes, 0 to 6, whose entry counts follow.
        u16(-1, 7);
        // These counts add up to 12 entries, one per count on the next line.
        u8(2, 1, 2, 4, 1, 1, 1);                 // entries per node
        // These add up to 11, one per array in conds.
        u8(1, 0, 2, 1, 0, 1, 1, 0, 1, 2, 1, 1); // conditions per entry
        int[][] conds = {
            { call(13, 0) },
            { lit(7), call(4, 1) }, { lit(jump), call(39, 1) }, { call(23, 0) },
            { lit(8), call(4, 1) }, { 0x20000001, 1, 0x40000000 | 19 }, { 0 },
            { lit(9), call(4, 1) }, { 0x20000003, 1, 0x40000000 | 14 },
            { lit(10), call(4, 1) }, { lit(11), call(4, 1) },
        };
        for (int[] c : conds) u8(c.length);
        u8(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        for (int[] c : conds) i32(c);
        // Node 0 links to 1, node 2 to 3, and node 3 to its choices 4, 5 and 6.
        u16(1, 3, 4, 5, 6);                       // links of nodes 0, 2, 3
        // Three ids with the node each starts at: id 1 at node 0, id 2 at node 2, id 3 at node 3.
        u8(3);
        i32(1); u16(0);
        i32(2); u16(2);
        i32(3); u16(3);
        byte[] script = out.toByteArray();
        out.reset();
        u16(1, 1, 0);
        // Offsets count from the file's start: a 6-byte header plus two i32 puts the entry at 14,
        // and its lead byte 9, which readEntry drops, ends it at 15 + script.length.
        i32(14, 15 + script.length);
        File dir = new File(ScriptTest.class.getResource("/").toURI());
        try (FileOutputStream f = new FileOutputStream(new File(dir, "s"))) {
            f.write(out.toByteArray());
            f.write(9);
            f.write(script);
        }
    }

    @Test
    public void conditionsChoicesJumpsAndBonuses() throws Exception {
        writeScript(2);
        Game.enteredFrom = null;
        ScriptInterpreter si = new ScriptInterpreter();
        si.load("/s", 0);
        // The first advance below is expected to leave register 0 at 5 and register 37 at 75.
        si.setValue(51, 5);
        si.setValue(53, 1);
        assertNull("no choice to weigh", si.evaluateChildren(0, new int[0]));
        si.seek(1);
        assertTrue(si.advance());
        assertEquals("bonus with writes", 5, si.getValue(0));
        assertEquals(75, si.getValue(37));
        assertTrue(si.advance());
        assertEquals(7, si.getOutput());
        // The chain ends: the pending jump to id 2 passes node 2 once and stops at the choice node 3.
        assertTrue(si.advance());
        assertEquals(8, si.getOutput());
        assertEquals(6, si.getValue(0));
        assertFalse("a choice is left with moveToChild", si.advance());
        // Only 10 is listed while flag 1 is clear; node 6's FALSE condition never lists 11.
        assertArrayEquals(new int[] { 10 }, si.collectValues(4));
        si.setFlag(1, true);
        // Seeking id 2 enters node 2 again, so its bonus runs once more.
        si.seek(2);
        assertTrue(si.advance());
        assertArrayEquals(new int[] { 9, 10 }, si.collectValues(4));
        assertFalse("listing choices stores no writes", si.hasFlag(3));
        // Choosing node 4 applies its write, flag 3, and outputs its text 9.
        assertTrue(si.moveToChild(0));
        assertTrue(si.hasFlag(3));
        assertEquals(9, si.getOutput());
        // Node 4 has no links, so the chain ends here.
        assertFalse(si.advance());
        assertEquals("seek(2) ran node 2's bonus once more", 7, si.getValue(0));
        // A jump to a node that stops is entered there.
        writeScript(3);
        si.load("/s", 0);
        si.seek(1);
        si.advance();
        si.advance();
        // With jump 3 the jump lands directly on choice node 3, so the third advance stops there
        // with text 8.
        assertTrue(si.advance());
        assertEquals(8, si.getOutput());
    }
}
