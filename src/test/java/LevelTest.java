/*
 * Loads maps 0 and 1 by calling WorldMap.runLevelStep until it reports done, then checks the
 * hero's start cell, the NPC's cell flags and rubble blocking. Loads hero sheet 4 from resource
 * "/1" to check drawn pixels, frame and animation bounds, and hit points. Device.start builds the
 * game only once and then returns it, so all tests share one static game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Level loading through every step, and the sprite sheets' drawing, bounds and collision boxes. */
public class LevelTest {
    @Test
    public void everyMapLoadsThroughEveryStep() throws Exception {
        Device.start();
        Graphics g = Device.screen.getGraphics();
        for (int map = 0; map < 2; map++) {
            // Zeroing stepCounter makes loading begin at its first step; calls also counts the
            // final call, the one that returns true, so 24 means 23 unfinished steps.
            Game.currentMap = map;
            WorldMap.stepCounter = 0;
            int calls = 1;
            while (!WorldMap.runLevelStep(g, map)) calls++;
            assertEquals(24, calls);
            assertEquals(21, Game.gameState);
            assertTrue(WorldMap.levelLoaded);
            // Map 0 starts at the hero record; map 1 is entered at the exit that leads back to 0.
            int[] cell = map == 0 ? new int[] { 4, 8 } : new int[] { 0, 13 };
            // Positions are 8.8 fixed point, so shifting right by 8 gives the cell: the centre of
            // cell 4 is (4 << 8) + 128 = 1152, and 1152 >> 8 = 4.
            assertEquals(cell[0], Game.units[0].position[0] >> 8);
            assertEquals(cell[1], Game.units[0].position[1] >> 8);
            Unit npc = WorldMap.findUnitByObjectId(30);
            assertTrue(npc.visible);
            // cellFlags and cellMask are indexed by row, one mapCols-wide row after another.
            int at = (npc.position[0] >> 8) + (npc.position[1] >> 8) * WorldMap.mapCols;
            assertEquals(0x400, WorldMap.cellFlags[at] & 0x400);
            assertTrue((WorldMap.cellMask[at] & 1 << npc.attributes[6]) != 0);
            // Rubble is blocked by map 0's tile override only.
            int rubble = map == 0 ? 10 + 6 * 16 : 6 + 8 * 16;
            // This index assumes rows of 16 cells: map 0's rubble at column 10, row 6, is index
            // 106. Only the low two flag bits are compared.
            assertEquals(map == 0 ? 1 : 0, WorldMap.cellFlags[rubble] & 3);
        }
    }

    /**
     * Opens "/1" for Game.loadSprite and closes it again, so no other test finds that stream open.
     */
    static Level heroSheet() throws Exception {
        Device.start();
        Level[] sheets = new Level[1];
        GameScreen.loadResource("/1");
        Game.loadSprite(4, sheets, 0, false, false, -1);
        GameScreen.closeStream();
        return sheets[0];
    }

    @Test
    public void framesDrawFlippedAndNot() throws Exception {
        Level level = heroSheet();
        // Palette colours are masked to 24 bits to match Device.pixel, which drops alpha.
        int body = level.palettes[0][1] & 0xFFFFFF, face = level.palettes[0][2] & 0xFFFFFF;
        Graphics g = Device.screen.getGraphics();
        // Frame 0: a 16 x 34 body at (-8, -36) and a 6 x 6 face at (-1, -31).
        for (int t = 0; t < 2; t++) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 260);
            // The 6th argument, t, is the transform. At t 0 the face spans x 49 to 54 and y 69 to
            // 74, so (53, 72) is face. At t 1 the face moves to x 45 to 50, so (53, 72) is body
            // and (46, 72) is face.
            level.drawFrame(g, 0, 0, 50, 100, t, 0, 0);
            assertEquals(t == 0 ? face : body, Device.pixel(53, 72));
            assertEquals(t == 0 ? body : face, Device.pixel(46, 72));
            // The body ends at y 100 - 36 + 34 = 98, so row 101 stays black.
            assertEquals(0, Device.pixel(50, 101));
        }
        // Dropped images are made again from the indexed pixels when drawn.
        level.unload();
        level.drawFrame(g, 1, 50, 150, 0, 0, 0);
        assertEquals(body, Device.pixel(50, 140));
    }

    @Test
    public void drawCallsDrawWhereTheyAreTold() throws Exception {
        Device.start();
        // -65536 is 0xFFFF0000, opaque red.
        Image red = Image.createRGBImage(new int[] { -65536, -65536, -65536, -65536 }, 2, 2, false);
        GameScreen.currentGraphics = Device.screen.getGraphics();
        GameScreen.setColor(0);
        GameScreen.fillRect(0, 0, 240, 260);
        // BOTTOM | RIGHT puts the image's lower right corner at (40, 50), so the 2 x 2 square
        // fills x 38 to 39 and y 48 to 49.
        GameScreen.drawImage(red, 40, 50, Graphics.BOTTOM | Graphics.RIGHT);
        assertEquals(0xFF0000, Device.pixel(39, 49));
        assertEquals(0, Device.pixel(0, 35));
        GameScreen.setColor(0x00FF00);
        GameScreen.fillArc(100, 100, 40, 40, 180, 90); // the lower left quarter
        assertEquals(0x00FF00, Device.pixel(110, 130));
        assertEquals(0, Device.pixel(130, 110));
        // This expects the value at offset 1 of the array, the yellow one, at (200, 200).
        GameScreen.drawRgb(new int[] { 0xFF0000FF, 0xFFFFFF00 }, 1, 2, 200, 200, 1, 1, false);
        assertEquals(0xFFFF00, Device.pixel(200, 200));
        GameScreen.currentGraphics = null;
    }

    @Test
    public void boundsAndCollisionBoxes() throws Exception {
        Level level = heroSheet();
        int[] box = new int[4];
        level.getFrameBounds(box, 0, 0, 100 << 8, 100 << 8, 1, 0, 0, false);
        // Left and right come from the 16 px body centred on x 100; top is 100 - 36 = 64 and
        // bottom is 64 + 34 = 98, all in 8.8.
        assertArrayEquals(new int[] { 92 << 8, 64 << 8, 108 << 8, 98 << 8 }, box);
        // Walking: the second frame is 2 px higher, so the animation's bounds reach 62.
        level.getAnimBounds(box, 2, 100 << 8, 100 << 8);
        assertArrayEquals(new int[] { 92 << 8, 62 << 8, 108 << 8, 98 << 8 }, box);

        // findHit gives whole pixels, with the sprite at (100, 100). Transform 1 mirrors the
        // frame, so the hit point moves from the left edge, 92, to the right edge, 108.
        Sprite sprite = new Sprite(level, 100, 100, null);
        sprite.setAnim(0);
        assertArrayEquals(new int[] { 92, 64 }, sprite.findHit(0));
        sprite.transform = 1;
        assertArrayEquals(new int[] { 108, 64 }, sprite.findHit(0));
        assertNull("the face is not solid", sprite.findHit(1));
    }
}
