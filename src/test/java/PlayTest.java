/*
 * Drives the game only through Device's 50 ms frames: setRegion and frames for loading, play to
 * load a map and run its scripts to rest, hold and tap to press keys, and place to put the hero at
 * a cell's centre. Each test then checks screen pixels, fixed-point positions, the message queue
 * or the unit slots. Game state is static and shared by all tests, so each test loads its map
 * again before it acts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Start-up and play through the game's own frames: loading, drawing, walking, hints, spawns, exits. */
public class PlayTest {
    @Test
    public void firstFramesLoadMap0WithItsBar() throws Exception {
        Device.start();
        Game.setRegion(0);
        // One loading step runs per frame, so 12 frames leave stepCounter at 12.
        Device.frames(12);
        assertEquals(12, WorldMap.stepCounter);
        // Bar 200 px from x 20 at y 140: 11 of 22 steps filled.
        assertEquals(0xFFFFFF, Device.pixel(20 + 99, 145));
        assertEquals(0, Device.pixel(20 + 101, 145));
        // 25 frames in all get past the 24 loading steps that LevelTest counts.
        Device.frames(13);
        assertEquals(93, Game.gameState); // the level start script waits
        assertTrue(WorldMap.levelLoaded);
    }

    @Test
    public void heroIsDrawnWhereHisCellIs() throws Exception {
        Device.start();
        Device.play(0);
        Device.place(4, 8);
        Device.frames(20);
        int[] p = new int[2];
        // toScreenPos turns the 8.8 world position into screen pixels in p; the check expects the
        // hero inside the screen, between y 40 and 240.
        WorldMap.toScreenPos(Game.units[0].position[0], Game.units[0].position[1], p);
        assertTrue(p[0] > 0 && p[0] < 240 && p[1] > 40 && p[1] < 240);
        int body = Game.heroSheets[Game.heroGender].palettes[0][1] & 0xFFFFFF;
        // 20 px above the feet falls inside the body, which spans 36 px up to 2 px above the feet.
        assertEquals(body, Device.pixel(p[0], p[1] - 20));
    }

    @Test
    public void heroWalksUntilWallsAndPeopleStopHim() throws Exception {
        Device.start();
        Device.play(0);
        Device.place(4, 8);
        Device.hold(4, 10); // right: +x, -y
        Unit hero = Game.units[0];
        assertTrue(hero.position[0] > (4 << 8) + 128 && hero.position[1] < (8 << 8) + 128);
        // transform ^ 1 equals 1 only when transform is 0.
        assertEquals(1, Game.unitSprites[0].transform ^ 1); // faces right
        Device.hold(1, 100); // up until the wall
        // 256 + 63 = 319: on both axes he stops at least 63/256 of a cell into column and row 1.
        assertTrue(hero.position[0] >= 256 + 63 && hero.position[1] >= 256 + 63);
        assertFalse(WorldMap.isBlockedAt(hero.position[0], hero.position[1], 0));
        // The NPC of cell (6, 6) stops him at more than half a cell.
        Device.place(6, 8);
        // Holding up from (6, 8) walks him towards the NPC standing at (6, 6).
        Device.hold(1, 40);
        Unit npc = WorldMap.findUnitByObjectId(30);
        int dx = npc.position[0] - hero.position[0], dy = npc.position[1] - hero.position[1];
        // Squared distances avoid a square root: 128 is half of a 256-unit cell.
        assertTrue(dx * dx + dy * dy > 128 * 128);
    }

    @Test
    public void blockingRules() throws Exception {
        Device.start();
        Device.load(0);
        // Each point is the centre of a cell: (c << 8) + 128.
        assertTrue("wall", WorldMap.isBlockedAt((0 << 8) + 128, (5 << 8) + 128, 0));
        assertTrue("water", WorldMap.isBlockedAt((4 << 8) + 128, (3 << 8) + 128, 0));
        assertTrue("rubble by override", WorldMap.isBlockedAt((10 << 8) + 128, (6 << 8) + 128, 0));
        assertTrue("tree", WorldMap.isBlockedAt((10 << 8) + 128, (4 << 8) + 128, 0));
        assertFalse("exit", WorldMap.isBlockedAt((14 << 8) + 128, (0 << 8) + 128, 0));
        assertFalse("grass", WorldMap.isBlockedAt((4 << 8) + 128, (8 << 8) + 128, 0));
    }

    @Test
    public void hintsShowNearPeopleAndObjects() throws Exception {
        Device.start();
        Device.play(0);
        Device.place(6, 7);
        Device.frames(1);
        // Queue entries carry a leading "0" before the text.
        assertEquals("0" + GloftNEDA.getText(235), WorldMap.messageQueue.elementAt(0));
        Device.place(11, 10); // next to the chest of cell (11, 9)
        Device.frames(1);
        // Object 2 is the chest; questMarkerAndACameraJumpBack uses spriteInstances[2] for it too.
        assertEquals(2, WorldMap.selectedObjectIdx);
        assertEquals("0" + GloftNEDA.getText(236), WorldMap.messageQueue.elementAt(0));
        Device.place(4, 12);
        Device.frames(1);
        assertEquals(0, WorldMap.messageQueue.size());
    }

    @Test
    public void randomUnitsComeAndLeave() throws Exception {
        Device.start();
        Device.play(0);
        Device.frames(1);
        int spawned = -1;
        for (int slot = 1; slot < Game.units.length; slot++) {
            Unit u = Game.units[slot];
            // Ids from 32 up mark spawned units (the map's NPC is 30); the loop keeps the last
            // such slot.
            if (u != null && u.objectId >= 32) spawned = slot;
        }
        assertTrue("a unit came to a spawn point", spawned > 0);
        Unit unit = Game.units[spawned];
        assertTrue(unit.visible);
        // At 50 ms per frame, 20 s is 400 frames; two more let the unit go.
        Device.frames(20 * 20 + 2); // stays 20 s
        assertNotSame(unit, Game.units[spawned]);
        assertFalse(unit.isAlive() || unit.visible);
    }

    @Test
    public void spawnedUnitsStandAtTheirGroupsPointWithinTheLimit() throws Exception {
        Device.start();
        Device.play(0);
        boolean[] seen = new boolean[2];
        // 1200 frames of 50 ms are 60 s of play.
        for (int i = 0; i < 1200; i++) {
            Device.frames(1);
            int[] alive = new int[2];
            for (int slot = 1; slot < Game.units.length; slot++) {
                Unit u = Game.units[slot];
                if (u == null || u.objectId < 32 || !u.isAlive()) continue;
                // stats[1] holds the group, 0 or 1, and indexes alive and seen.
                int group = u.stats[1];
                alive[group]++;
                seen[group] = true;
                // Group 0 stands at cell (3, 12) and group 1 at (12, 13).
                assertEquals(group == 0 ? 3 : 12, u.position[0] >> 8);
                assertEquals(group == 0 ? 12 : 13, u.position[1] >> 8);
            }
            assertTrue(alive[0] <= 14 - 2 && alive[1] <= 14 - 1); // hero and NPCs count too
        }
        assertTrue(seen[0] && seen[1]);
    }

    @Test
    public void tappingTheLabelOverTheChestActsAsFire() throws Exception {
        Device.start();
        Device.play(0);
        // With flag 2 clear the chest answers with text 337, as in ScriptTest.
        Game.profile.setFlag(2, false);
        Device.place(10, 8);
        Device.frames(20); // the camera settles
        Sprite label = Game.hudSprites[1];
        // The label's x and y are 8.8, while pointerPressed takes pixels.
        Device.game.pointerPressed(label.x >> 8, label.y >> 8);
        assertTrue(Game.isPointerOver((label.x >> 8) - 1, (label.y >> 8) - 1, 2, 2));
        // The frame after the press reports fire; key 5 is then cleared by hand so the next frame
        // shows the script's line.
        Device.frames(1);
        GameScreen.keyState[5] = 0;
        Device.frames(1);
        assertEquals(GloftNEDA.getText(337), Game.dialogText);
        // After resetInput no point counts as pressed, even over the whole screen.
        Game.resetInput();
        assertFalse(Game.isPointerOver(0, 0, 240, 260));
        // Answers the open line, so no dialogue is left waiting for the next test.
        Device.tap(5);
    }

    @Test
    public void questMarkerAndACameraJumpBack() throws Exception {
        Device.start();
        Device.play(0);
        Device.place(10, 8);
        Device.frames(20); // the camera settles
        javax.microedition.lcdui.Graphics g = GameScreen.currentGraphics = Device.screen.getGraphics();
        // The quest marker stands over its chest, moved by the map events' offsets.
        Game.questMarker[7] = 3;
        Game.questMarker[8] = -4;
        WorldMap.renderWorld(g);
        Game.questMarker[7] = Game.questMarker[8] = 0;
        int[] bnd = WorldMap.spriteInstances[2].getBounds(false);
        // The + binds before >>, so this is (left + right) / 2 / 256, the centre in pixels: 92 <<
        // 8 and 108 << 8 give 100.
        assertEquals((bnd[2] + bnd[0] >> 9) + 3, Game.hudSprites[14].x >> 8);
        assertEquals((bnd[1] >> 8) - 4, Game.hudSprites[14].y >> 8);
        // A jump back of more than 44 px leaves the map buffer as a full redraw there does.
        int x = WorldMap.cameraX, w = WorldMap.mapImage.getWidth(), h = WorldMap.mapImage.getHeight();
        int[][] rgb = new int[2][w * h];
        for (int i = 0; i < 2; i++) {
            // Each pass starts with lastCamX at -10000. Pass 0 renders at x twice; pass 1 renders
            // 60 px further right first, then jumps back 60 px, more than 44, to x.
            WorldMap.lastCamX = -10000;
            WorldMap.cameraX = x + 60 * i;
            WorldMap.renderWorld(g);
            WorldMap.cameraX = x;
            WorldMap.renderWorld(g);
            WorldMap.mapImage.getRGB(rgb[i], 0, w, 0, 0, w, h);
        }
        GameScreen.currentGraphics = null;
        assertArrayEquals(rgb[0], rgb[1]);
    }

    @Test
    public void exitsLeadToTheOtherMapAndBack() throws Exception {
        Device.start();
        Device.play(0);
        Device.place(14, 1);
        // Keys 1 and 4 together for 6 frames.
        Device.hold(new int[] { 1, 4 }, 6); // walks into the exit in the wall, cell (14, 0)
        assertEquals(Game.LOADING, Game.gameState);
        Device.frames(40);
        assertEquals(1, Game.currentMap);
        // Map 1 is entered at cell (0, 13), the exit back to map 0, as LevelTest also checks.
        assertEquals(0, Game.units[0].position[0] >> 8);
        assertEquals(13, Game.units[0].position[1] >> 8);
        Device.settle();
        Device.tap(5); // fire on the exit
        Device.frames(40);
        assertEquals(0, Game.currentMap);
        assertEquals(14, Game.units[0].position[0] >> 8);
        assertEquals(0, Game.units[0].position[1] >> 8);
    }
}
