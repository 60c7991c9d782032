/*
 * Holds all state for one loaded isometric map as static fields, and runs the per-frame map work.
 * loadTileTables reads the shared tile, palette and footprint tables, and runLevelStep must come
 * after it because it reads mapLayerTable and paletteData. runLevelStep then loads a map in
 * numbered stages, one stage per call. The stages read the map's object records into
 * objectRecords, grouped into prop, unit and marker index ranges, and then build sprites, per-cell
 * flags and occupant lists. renderWorld draws the ground into a wrapping off-screen image, and
 * draws animated objects, units and the hero live on top. The rest of the class converts between
 * 8.8 grid positions and map pixels, picks targets, fires script records, queues bar messages and
 * spawns units on a timer.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldMap
{

	/**
	 * The music track to play after the load, stored one higher than the track number, or -1 for
	 * none. runLevelStep sets it at step 18 and plays pendingTrack - 1 when the load finishes.
	 */
	static int pendingTrack;

	/**
	 * Set true when runLevelStep finishes a load. Nothing in this file sets it back to false.
	 */
	static boolean levelLoaded = false;
	static int currentIndex = -1;

	/**
	 * One short array per map record. Field 0 is the kind, field 1 the id, and fields 2 and 3 the
	 * position in map pixels. What the later fields mean depends on the kind. There is room for
	 * 225 records.
	 */
	static short[][] objectRecords;
	/**
	 * Indexed like objectRecords. Only prop records that are not disabled get a Sprite, at load
	 * step 10.
	 */
	static Sprite[] spriteInstances;
	/**
	 * Slot 0 holds the base tile sheet, slot 1 the overlay tile sheet and slot 2 the border
	 * frames. Prop kind k uses slot k + 3, so kinds 0-116 fill slots 3-119.
	 */
	private static Level[] spriteSheets;

	/**
	 * First and last record index of the prop kinds (below 117). An end of -1 means there are
	 * none.
	 */
	private static int propStart;
	private static int propEnd;

	/**
	 * First and last record index of the unit kinds 117-120, as isUnitKind defines them.
	 */
	private static int unitRecStart;
	private static int unitRecEnd;

	/**
	 * First and last record index of the kind 121 records, which findMarker and findNearestMarker
	 * scan.
	 */
	private static int markerStart;
	private static int markerEnd;

	/**
	 * Number of records read at step 7. It is also the length of the per-record arrays built at
	 * steps 9 and 23.
	 */
	static int objectCount;
	/**
	 * 256 occupant slots of four bytes each, holding object record indices read with & 0xFF. -1
	 * marks an empty entry. A cell whose flag has low bits 2 names its slot in flag bits 2-9.
	 */
	private static byte[] cellOccupants;
	/**
	 * One entry per cell. The low two bits mean: 0 free, 1 blocked, 2 objects listed in
	 * cellOccupants. Bits 2-9 hold the occupant slot, and 0x400 marks a cell holding at least one
	 * unit, with cellMask telling which.
	 */
	static short[] cellFlags;
	/**
	 * One 32-bit mask per cell. Bit n set means Game.units[n] stands there. Only consulted where
	 * the cell's flag has 0x400.
	 */
	static int[] cellMask;
	/**
	 * Width and height in bytes 0 and 1, then one byte per cell, row by row. The low nibble is the
	 * tile type, 0 for none or 1-15 for an entry of the palette set. After step 8 the high nibble
	 * of the base layer holds border variant + 1.
	 */
	private static byte[] tileLayer = null;
	private static byte[] overlayLayer = null;
	/**
	 * Taken from the base layer's header at step 6 and read as signed bytes. mapCols and mapRows
	 * hold the same header bytes read unsigned.
	 */
	private static int tileCols = -1;
	private static int tileRows = -1;
	static int mapCols;
	private static int mapRows;
	private static int tileOffsetY;

	/**
	 * Graphics that renderMapRegion and drawHero draw on. renderWorld points it at mapGraphics at
	 * the start of each frame, and the live unit pass switches it to the screen Graphics before
	 * drawing the hero.
	 */
	private static Graphics targetGraphics;

	/**
	 * 90 bytes per palette set. The first 45 bytes are 15 base entries of (module, palette, kind).
	 * The next 45 are 15 overlay entries of (module, palette, lift). A module of 255 means no
	 * image.
	 */
	private static byte[] paletteData;
	/**
	 * Three bytes per map: base layer index, overlay layer index and palette set index, read at
	 * step 6.
	 */
	private static byte[] mapLayerTable;
	private static byte[][] layerData;
	/**
	 * Off-screen buffer that holds the ground, the overlay and the static props. It is created
	 * once at step 5 and dropped only by clearLevelState in low-memory mode.
	 */
	static Image mapImage;
	/**
	 * These rotate a grid vector by 45 degrees at half length: iso x = (gx - gy) / 2 and iso y =
	 * (gx + gy) / 2. One cell step in x (256) becomes 128 and 128, which toIsoScreen scales to 22
	 * px across and 11 px down.
	 */
	static int[] isoScaleX = { 128, 128 };
	static int[] isoScaleY = { -128, 128 };
	private static int baseLayerIdx;
	private static int overlayLayerIdx;
	private static int paletteSetIdx;
	/**
	 * The four corners of a drawn rectangle, in cells, as renderMapRegion computes them. They are
	 * reused on every call so no arrays are allocated per frame.
	 */
	private static int[] cornerTop;
	private static int[] cornerRight;
	private static int[] cornerBottom;
	private static int[] cornerLeft;
	/**
	 * Per-row column bounds in 8.8, filled by renderMapRegion. 32 entries cap the number of grid
	 * rows one region may span.
	 */
	private static int[] edgeLeft;
	private static int[] edgeRight;
	/**
	 * The destination rectangle of the current renderMapRegion call. drawImageClipped and
	 * drawPixelsClipped test against it.
	 */
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	/**
	 * Record indices of the single-frame props that meet the buffer this frame, filled by
	 * renderWorld. Layer 2 and redrawCoveringObjects read them back.
	 */
	private static byte[] visibleIndices;
	private static int visibleCount;
	/**
	 * Top-left of the view in map pixels. lastCamX and lastCamY hold the camera position the
	 * buffer was last drawn for.
	 */
	static int cameraX;
	static int cameraY;
	/**
	 * Starting far from any camera position makes the first renderWorld call take its full-redraw
	 * path, since the jump is over 44 px.
	 */
	static int lastCamX = -10000;
	static int lastCamY = -10000;
	/**
	 * Per-tile-type copies of paletteData for the current palette set, made at step 23 so the
	 * renderer can index them directly by tile type - 1.
	 */
	private static byte[] baseModules;
	private static byte[] basePalettes;
	private static byte[] overlayModules;
	private static byte[] overlayPalettes;
	private static byte[] overlayLifts;
	private static byte[] baseKinds;
	/**
	 * Footprint nibbles per record for its animation. They are filled only for enabled props at
	 * step 23 and stay 0 for all other records.
	 */
	private static byte[] objectSpanW;
	private static byte[] objectSpanH;
	/**
	 * Four shorts per record: left, top, right and bottom of the prop sprite in map pixels.
	 */
	static short[] objectBounds;

	/**
	 * Set while a saved game is being restored. Step 8 then reads the save data, and the progress
	 * bar counts out of 30. It is cleared when the load finishes.
	 */
	static boolean loadingSave;
	static boolean forceRedraw;

	static int mapImageWidth;
	static int mapImageHeight;

	private static int lastSelectedCell;

	static Graphics mapGraphics;

	/**
	 * 18 ARGB colours. Entries 2-17 come from the tables resource and entries 0 and 1 are fixed at
	 * -1.
	 */
	private static int[] paletteColors;
	/**
	 * Byte offset of the current palette set in paletteData, which is the set index times 90.
	 */
	private static int paletteOffset;

	/**
	 * 117 footprint entries, one per prop kind, in one array. footprintOffsets gives where each
	 * entry starts.
	 */
	private static byte[] footprintData = null;
	private static short[] footprintOffsets = null;

	/**
	 * The map index passed to runLevelStep, set at step 1. placeMapUnits compares unit origins
	 * against it.
	 */
	static int loadedMap;

	/**
	 * Slot of the closest living unit that has a sprite, or -1. updateUnitsDistance sets it every
	 * call.
	 */
	static int nearestUnitIdx;
	/**
	 * Current target: an object record index or a unit slot, with -1 for none. selectAt keeps at
	 * most one of the two set.
	 */
	static int selectedObjectIdx;
	static int selectedUnitSlot;
	private static int selectTimer;
	static int selectionMode;
	static int[] pathTemp;

	/**
	 * Per-type unit field table, decoded by getUnitFieldOffset.
	 */
	static byte[] unitTable;
	/**
	 * One header byte, then six bytes per unit type. Byte 2 is the partner animation, byte 3 the
	 * pairing gap in percent, and byte 4 the effect animation. 255 means none.
	 */
	static byte[] unitInfo;
	static int exitObjectIdx;
	/**
	 * Bar messages. Each string carries a one-character prefix that drawMessageBar strips before
	 * drawing.
	 */
	static Vector messageQueue;
	/**
	 * Cleared by updateUnitsDistance and set after the selected object's highlight is drawn.
	 */
	private static boolean highlightDrawn;
	/**
	 * 16 settings copied at step 7 from the kind 124 and 125 records. Entry 15 picks the view tint
	 * in renderWorld.
	 */
	static byte[] mapSettings;
	/**
	 * Counters restored from save data. Entry 7 holds the current map, and entries 25, 26 and 31
	 * are read by placeMapUnits and checkExitAt.
	 */
	static short[] playerCounters;
	/**
	 * The load step runLevelStep performs next. It increments after every call.
	 */
	static int stepCounter;
	private static String lastMessage;
	private static byte[] usedTileTypes;
	private static int previousMap;
	/**
	 * Music track per map, read at step 18 with Game.currentMap as the index.
	 */
	private static byte[] mapTracks;

	/**
	 * Cached 240 x 240 tint overlay. It is built on first use in renderWorld and dropped at step
	 * 23.
	 */
	private static int[] tintPixels;
	/**
	 * Search cursor shared by every findNextObject caller.
	 */
	private static int lastFoundIdx;
	/**
	 * The kind 501 records, with the unit each one names and whether it matched on the last
	 * checkTriggers call.
	 */
	private static short[][] triggerRecords;

	private static Unit[] triggerUnits;
	private static boolean[] triggerActive;

	/**
	 * Units currently spawned in groups A and B. This is compared against spawnCapacityA and
	 * spawnCapacityB, which are 14 minus the units present at load, or -1 when the group has no
	 * spawn points.
	 */
	private static int spawnedCountA;
	private static int spawnedCountB;
	private static int spawnCapacityA;
	private static int spawnCapacityB;
	/**
	 * Record indices of the type 38 (A) and type 39 (B) spawn points. They stay null when the map
	 * has none.
	 */
	private static int[] spawnIdxA;
	private static int[] spawnIdxB;
	/**
	 * Unit slot of each spawned unit, with -1 marking a free entry.
	 */
	private static byte[] spawnedSlotsA;
	private static byte[] spawnedSlotsB;
	/**
	 * Unit types that may spawn in each group. buildSpawnLists builds these once and keeps them
	 * across levels.
	 */
	private static byte[] spawnTypesA;
	private static byte[] spawnTypesB;
	/**
	 * Counts down by GameScreen.frameElapsed. spawnTick acts when it goes below zero, and resets
	 * it to 5000.
	 */
	private static long spawnTimer;

	static
	{
		// Creates the work arrays and sets the starting cursors. previousMap -1 means no earlier
		// map, so step 7 places the hero at the kind 119 start record and not at an exit.
		cornerTop = new int[] { 0, 0 };
		cornerRight = new int[] { 0, 0 };
		cornerBottom = new int[] { 0, 0 };
		cornerLeft = new int[] { 0, 0 };
		edgeLeft = new int[32];
		edgeRight = new int[32];
		visibleIndices = new byte[96];
		lastSelectedCell = -1;
		pathTemp = new int[] { 0, 0 };
		messageQueue = new Vector<>();
		lastMessage = null;
		previousMap = -1;
		mapTracks = new byte[] { 7, 0xc, 0xb, 2, 10, 0xd, 0xe, 3 };
		lastFoundIdx = -1;
	}

	static void loadTileTables(boolean unused)
	{
		// A new array replaces every sheet slot, so this must run before any map load and not
		// between loads.
		spriteSheets = new Level[127];
		try
		{
			// Entry 0 of this resource is the border frame sheet (slot 2). Entries 1 and 3-5 are
			// the tables below.
			GameScreen.loadResource("/10");
			Game.loadSprite(0, spriteSheets, 2, false, false, -1);
			GameScreen.seekEntry(1);
			// The first byte is the number of palette sets, each 90 bytes. Step 6 reads entry 2 of
			// the same resource.
			paletteData = new byte[(GameScreen.readByte()) * 90];
			GameScreen.readFully(paletteData, 0, paletteData.length);
			GameScreen.seekEntry(3);
			mapLayerTable = new byte[(GameScreen.readByte()) * 3];
			GameScreen.readFully(mapLayerTable, 0, mapLayerTable.length);
			GameScreen.seekEntry(4);
			paletteColors = new int[18];
			for (int colorIdx = 2; colorIdx < 18; colorIdx++)
			{
				int red = GameScreen.readByte();
				int green = GameScreen.readByte();
				int blue = GameScreen.readByte();
				// Red 0x12, green 0x34 and blue 0x56 give 0xFF123456, always fully opaque.
				paletteColors[colorIdx] = 0xFF000000 | (red << 16) | (green << 8) | blue;
			}
			// Slots 0 and 1 are not in the data. -1 is opaque white.
			paletteColors[0] = -1;
			paletteColors[1] = -1;
			footprintData = GameScreen.readEntry(5);
			footprintOffsets = new short[117];
			int offset = 0;
			// Each of the 117 entries is a length byte, that many footprint bytes, a second length
			// byte and that many tail bytes. Only the start offsets are kept, for readFootprint.
			for (int entry = 0; entry < 117; entry++)
			{
				// Entry offsets go up to about 65000 in a short. readFootprint reads them back as
				// a signed short.
				footprintOffsets[entry] = (short) offset;
				int lenA = footprintData[offset++] & 0xFF;
				offset += lenA;
				int lenB = footprintData[offset++] & 0xFF;
				offset += lenB;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Loads the HUD sheets 0-6 of "/12" and builds the HUD sprites used elsewhere: 0 hero marker,
	 * 1 cursor, 4 message bar and 10 hero effect. Slots 5, 15 and 16 of the 19 are left null.
	 */
	static void loadHudSheets(boolean unused)
	{
		Game.hudSheets = new Level[8];
		Game.hudSprites = new Sprite[19];
		GameScreen.loadResource("/12");
		for (int sheet = 0; sheet <= 6; sheet++)
		{
			Game.loadSprite(sheet, Game.hudSheets, sheet, true, true, 1);
		}
		GameScreen.closeStream();
		Game.mainHudSheet = Game.hudSheets[1];
		Game.hudSprites[4] = new Sprite(Game.hudSheets[6], 0, 0, null);
		Game.hudSprites[0] = new Sprite(Game.hudSheets[0], 0, 0, null);
		Game.hudSprites[1] = new Sprite(Game.hudSheets[0], 0, 0, null);
		Game.hudSprites[8] = new Sprite(Game.hudSheets[0], 0, 0, null);
		// An animIndex of -1 leaves these sprites with no animation until one is set.
		Game.hudSprites[8].animIndex = -1;
		Game.hudSprites[9] = new Sprite(Game.hudSheets[0], 0, 0, null);
		Game.hudSprites[9].animIndex = -1;
		Game.hudSprites[10] = new Sprite(Game.hudSheets[0], 0, 0, null);
		Game.hudSprites[11] = new Sprite(Game.hudSheets[0], 0, 0, null);
		Game.hudSprites[12] = new Sprite(Game.hudSheets[2], 0, 0, null);
		Game.hudSprites[13] = new Sprite(Game.hudSheets[3], 0, 0, null);
		Game.hudSprites[14] = new Sprite(Game.hudSheets[0], 0, 0, null);
		Game.hudSprites[17] = new Sprite(Game.hudSheets[4], 0, 0, null);
		Game.hudSprites[6] = new Sprite(Game.hudSheets[6], 0, 0, null);
		Game.hudSprites[7] = new Sprite(Game.hudSheets[6], 0, 0, null);
		Game.hudSprites[2] = new Sprite(Game.hudSheets[6], 0, 0, null);
		// Passes sprite 2 as the last constructor argument, so sprite 2 must be built first.
		Game.hudSprites[3] = new Sprite(Game.hudSheets[6], 0, 0, Game.hudSprites[2]);
		Game.hudSprites[18] = new Sprite(Game.hudSheets[5], 0, 0, null);
	}

	/**
	 * Builds three HUD image sets from entries 0-2 of "/3", sharing the data object in entry 3,
	 * and then caches their images. The stream is closed before caching.
	 */
	static void loadHudImages()
	{
		GameScreen.loadResource("/3");
		Game.hudImageA = new Level();
		Game.hudImageA.load(GameScreen.readEntry(0), 0);
		Game.hudImageB = new Level();
		Game.hudImageB.load(GameScreen.readEntry(1), 0);
		Game.hudImageC = new Level();
		Game.hudImageC.load(GameScreen.readEntry(2), 0);
		Game.hudImageA.drawMode = 3;
		Game.hudImageB.drawMode = 3;
		Game.hudImageC.drawMode = 3;
		byte[] hudBytes = (byte[]) GameScreen.readObject(3);
		Game.hudImageA.setSharedData(hudBytes);
		Game.hudImageB.setSharedData(hudBytes);
		Game.hudImageC.setSharedData(hudBytes);
		GameScreen.closeStream();
		cacheHudImages();
	}

	/**
	 * Caches the HUD images for the palettes that profile flag 0 selects. Set A gets palettes 0, 1
	 * and 2, or 5 in place of 2. Sets B and C get palette 1, or 0 when the flag is set. Step 0 of
	 * a load drops the images and calls this again.
	 */
	private static void cacheHudImages()
	{
		Game.hudImageA.cacheImages(0, 0, -1, -1);
		Game.hudImageA.cacheImages(1, 0, -1, -1);
		Game.hudImageA.cacheImages(!Game.profile.hasFlag(0) ? 2 : 5, 0, -1, -1);
		Game.hudImageB.cacheImages(!Game.profile.hasFlag(0) ? 1 : 0, 0, -1, -1);
		Game.hudImageC.cacheImages(!Game.profile.hasFlag(0) ? 1 : 0, 0, -1, -1);
	}

	/**
	 * Reads one palette entry of the open resource into level.palettes. The entry holds a colour
	 * count, a palette count, then that many palettes of 16-bit little-endian colours. Any
	 * exception is swallowed, so a bad entry leaves the palettes partly filled.
	 */
	static void loadPalettes(int entry, Level level, boolean unused)
	{
		try
		{
			GameScreen.seekEntry(entry);
			int colourCount = GameScreen.readByte();
			int paletteCount = GameScreen.readByte();
			level.paletteCount = paletteCount;
			// The array is reused when it is long enough. paletteCount keeps the real number,
			// because a reused array may be longer.
			if (level.palettes == null || level.palettes.length < paletteCount)
			{
				level.palettes = new int[paletteCount][];
			}
			// One palette's worth of bytes, reused for every palette.
			byte[] paletteBytes = new byte[(colourCount << 1)];
			for (int pal = 0; pal < paletteCount; pal++)
			{
				GameScreen.readFully(paletteBytes, 0, colourCount << 1);
				level.palettes[pal] = new int[colourCount];
				for (int px = 0; px < colourCount; px++)
				{
					int[] colours = level.palettes[pal];
					// 16-bit ARGB1555 colour expanded to 32-bit ARGB
					int word = paletteBytes[px << 1] & 0xFF | (paletteBytes[(px << 1) + 1] & 0xFF) << 8;
					// Each 5-bit channel c becomes c * 255 / 31, so 16 becomes 131, and bit 15
					// gives alpha 0 or 255. Word 0x801F is opaque blue, 0xFF0000FF.
					colours[px] = (word >> 15 & 1) * 255 << 24 | ((word >> 10) & 0x1F) * 255 / 31 << 16
							| ((word >> 5) & 0x1F) * 255 / 31 << 8 | (word & 0x1F) * 255 / 31;
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Drops the per-map object, cell and tile arrays and the prop sprites. Step 4 of runLevelStep
	 * calls it before the next map's data is read.
	 */
	static void releaseLevelData()
	{
		// With cellFlags null, the next buildCellFlags carries no 0x400 unit bits over from the
		// old map.
		cellFlags = null;
		cellMask = null;
		cellOccupants = null;
		// Quest entries 0 and 1 reset to -1. Entries 2 and 3 are left to a later save restore.
		Game.questState[0] = -1;
		Game.questState[1] = -1;
		if (spriteInstances != null)
		{
			for (int i1 = 0; i1 < spriteInstances.length; i1++)
			{
				spriteInstances[i1] = null;
			}
		}
		spriteInstances = null;
		if (spriteSheets != null)
		{
			// Slots 3 and up (prop kinds) are dropped. Slots 0-2 are handed to freeSheet but keep
			// their objects: slot 2 is loaded only by loadTileTables, and slots 0 and 1 are
			// reloaded in place at load steps 14 and 16.
			for (int i1 = 3; i1 < spriteSheets.length; i1++)
			{
				spriteSheets[i1] = null;
			}
			if (spriteSheets[0] != null)
			{
				GloftNEDA.freeSheet(spriteSheets[0]);
			}
			if (spriteSheets[1] != null)
			{
				GloftNEDA.freeSheet(spriteSheets[1]);
			}
			if (spriteSheets[2] != null)
			{
				GloftNEDA.freeSheet(spriteSheets[2]);
			}
		}
		baseModules = null;
		basePalettes = null;
		overlayModules = null;
		overlayPalettes = null;
		overlayLifts = null;
		baseKinds = null;
		objectSpanW = null;
		objectSpanH = null;
		objectBounds = null;
		objectRecords = null;
		cellFlags = null;
		cellMask = null;
		cellOccupants = null;
		tileLayer = null;
		overlayLayer = null;
	}

	/**
	 * Resets game state and per-level references at step 0 of a load. spawnTypesA and spawnTypesB
	 * are not cleared, so buildSpawnLists keeps them from the previous map.
	 */
	static void clearLevelState()
	{
		Game.resetState(true);
		// Only a positive pending track is dropped here, and a garbage collection is asked for.
		if (pendingTrack > 0)
		{
			pendingTrack = -1;
			System.gc();
		}
		if (Game.reloadPending)
		{
			try
			{
				GameScreen.loadDataSet("/4", Game.spriteSetFor(Game.currentHero, Game.currentMap));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			System.gc();
		}
		// In low-memory mode the map buffer is freed, and step 5 creates it again.
		if (Game.lowMemory)
		{
			mapImage = null;
			mapGraphics = null;
			System.gc();
		}
		Game.levelResources = null;
		Game.levelStrings = null;
		Game.levelScript = null;
		// Spawn arrays must be null before collectSpawnPoints, whose first pass only counts when
		// the arrays are null.
		spawnIdxA = null;
		spawnIdxB = null;
		spawnedSlotsA = null;
		spawnedSlotsB = null;
		spawnedCountA = 0;
		spawnedCountB = 0;
		spawnCapacityA = 0;
		spawnCapacityB = 0;
		Game.heroHidden = false;
		Game.profile.setFlag(16, false);
		Game.activeScript = null;
		Game.CUR_ITEM = -1;
		Game.clearQueue(Game.actionQueue);
		Game.clearQueue(Game.effectQueue);
		Game.targetIndex = -1;
		Game.targetType = -1;
		if (Game.fadeTimer != 0)
		{
			Game.fadeTimer = 0;
		}
		Game.scrollOffset = 0;
	}

	/**
	 * Performs the load step numbered stepCounter, draws the progress bar and advances the
	 * counter, so it is called once per frame until it returns true. Steps 20 and 22 do nothing.
	 * The counter is reset to 0 only on the restoring path below, so a caller starting a new load
	 * must set it to 0. On the finishing call it also starts music, spawning and any queued exit
	 * transition.
	 */
	static boolean runLevelStep(Graphics graphics, int map)
	{
		boolean finished = false;
		if (GameScreen.restoring)
		{
			boolean skipRestore = false;
			if (loadingSave)
			{
				// Restoring a save (loadingSave) shows progress offset by 8 out of 30, while a
				// plain load counts 22 steps.
				if (stepCounter + 8 <= 30)
				{
					skipRestore = true;
				}
			}
			else if (stepCounter <= 22)
			{
				skipRestore = true;
			}
			// Both tests come down to stepCounter <= 22, because 22 + 8 = 30. A restore during a
			// load therefore restarts it at step 0 and returns without doing any step.
			if (skipRestore)
			{
				stepCounter = 0;
				if (!Game.skipLoadingScreen)
				{
					if (loadingSave)
					{
						Game.drawLoadingProgress(graphics, stepCounter + 8, 30);
					}
					else
					{
						Game.drawLoadingProgress(graphics, stepCounter, 22);
					}
				}
				else
				{
					graphics.setClip(0, 0, 240, 260);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 260);
				}
				return false;
			}
		}
		Unit heroUnit = Game.units[0];
		// runState 21 marks a cutscene load. Steps 12 and 13 then skip unit reset and placement.
		boolean isCutscene = GameScreen.runState == 21;
		switch (stepCounter)
		{
		case 0:
			clearLevelState();
			// Images are dropped and cached again because profile flag 0, which picks the HUD
			// palettes, may have changed.
			Game.hudImageA.images = null;
			Game.hudImageB.images = null;
			Game.hudImageC.images = null;
			cacheHudImages();
			break;
		case 1:
			playerCounters[7] = (byte) map;
			loadedMap = map;
			if (Game.resetPending)
			{
				Game.resetInterface(true, false, false);
			}
			Game.resetPending = false;
			if (Game.lowMemory)
			{
				GameScreen.clearGroup(1);
			}
			break;
		case 2:
			lastSelectedCell = -1;
			break;
		case 3:
			// releaseUnits reads each unit's sprite, so it runs before the sprite and unit slots
			// are cleared. Slot 0 is refilled with a fresh hero Unit that the later steps fill in.
			Level.releaseCache();
			releaseUnits();
			Level.resetCache();
			for (int slot = 0; slot < Game.unitSprites.length; slot++)
			{
				Game.unitSprites[slot] = null;
			}
			for (int slot = 0; slot < Game.units.length; slot++)
			{
				Game.units[slot] = null;
			}
			Game.units[0] = new Unit(-1, 0, 0, false, false);
			break;
		case 4:
			releaseLevelData();
			tileLayer = null;
			overlayLayer = null;
			layerData = null;
			// Step 4 frees the old map's data before step 5 collects garbage and step 6 reads the
			// new layers.
			Game.releaseResources(false, false);
			break;
		case 5:
			for (int gcPass = 0; gcPass < 5; gcPass++)
			{
				System.gc();
			}
			if (mapImage == null)
			{
				mapImage = Image.createImage(mapImageWidth, mapImageHeight);
				mapGraphics = mapImage.getGraphics();
			}
			break;
		case 6:
		{
			Game.applyLevelData(Game.levelDataFor(Game.levelIdFor(Game.currentHero, Game.currentMap)));
			// Three table bytes per map. Map 4, for example, reads bytes 12, 13 and 14.
			int entryIdx = map * 3;
			baseLayerIdx = mapLayerTable[entryIdx];
			overlayLayerIdx = mapLayerTable[entryIdx + 1];
			paletteSetIdx = mapLayerTable[entryIdx + 2];

			GameScreen.loadResource("/10");
			GameScreen.seekEntry(2);
			int layerCount = GameScreen.readByte();
			layerData = new byte[layerCount][];
			// Layers are stored back to back, so every layer up to the overlay layer is read or
			// skipped. Only the base and overlay layers are kept, which requires baseLayerIdx <=
			// overlayLayerIdx.
			for (int layer = 0; layer <= overlayLayerIdx; layer++)
			{
				int layerW = GameScreen.readByte();
				int layerH = GameScreen.readByte();
				// Two cells per packed byte. When width times height is odd, the last cell is not
				// written and stays 0 (no tile).
				int half = (layerW * layerH) >> 1;
				if (layer == baseLayerIdx || layer == overlayLayerIdx)
				{
					int pos = 0;
					// Two extra bytes for the width and height header, which every cell index
					// skips with + 2.
					layerData[layer] = new byte[layerW * layerH + 2];
					layerData[layer][pos++] = (byte) layerW;
					layerData[layer][pos++] = (byte) layerH;
					// each byte packs two tiles, high nibble first
					for (int k = 0; k < half; k++)
					{
						int packed = GameScreen.readByte() & 0xFF;
						layerData[layer][pos++] = (byte) ((packed >> 4) & 0xF);
						layerData[layer][pos++] = (byte) (packed & 0xF);
					}
				}
				else
				{
					GameScreen.skipBytes(half);
				}
			}
			GameScreen.closeStream();
			tileLayer = layerData[baseLayerIdx];
			overlayLayer = layerData[overlayLayerIdx];
			tileCols = tileLayer[0];
			tileRows = tileLayer[1];
			// Palette set 2 starts at byte 180 of paletteData.
			paletteOffset = paletteSetIdx * 90;
			int mapW = layerData[baseLayerIdx][0] & 0xFF;
			int mapH = layerData[baseLayerIdx][1] & 0xFF;
			mapCols = mapW;
			mapRows = mapH;
			// With both scales at 128 this is (mapW + mapH) * 11, so a 40 x 40 map gives 880 + 65
			// = 945.
			tileOffsetY = (mapH * isoScaleX[1] + mapW * isoScaleY[1]) * 22 >> 8;
			tileOffsetY += 65;
			break;
		}
		case 7:
		{
			GameScreen.loadResource("/15");
			int bytesLeft = 0;
			try
			{
				// The entry's size in bytes, which the record loop counts down. If the seek fails
				// it stays 0 and no records are read.
				bytesLeft = GameScreen.seekEntry(map);
			}
			catch (Exception e1)
			{
				System.out.println(new StringBuffer().append("ERROR: Missing Layer/Cinematic for mapIndex ")
						.append(map).append(" in data.ini").toString());
			}
			objectRecords = new short[225][];
			short[] record = new short[4];
			objectCount = 0;
			// Each range records the first and last index of one kind, and an end of -1 makes
			// loops over it run zero times. Loops over propStart..propEnd treat every record
			// inside as a prop record, so the file keeps those records together.
			propEnd = unitRecEnd = markerEnd = -1;
			propStart = unitRecStart = markerStart = 0;
			int recLen;
			while (bytesLeft > 0)
			{
				// A record is four header shorts (kind, id, x, y), a count n, then n more shorts.
				// It is stored as n + 4 shorts without the count.
				for (int hi = 0; hi < 4; hi++)
				{
					record[hi] = (short) GameScreen.readShort();
				}
				recLen = GameScreen.readShort() + 4;
				short[] rec = new short[recLen];
				objectRecords[objectCount] = rec;
				for (int hi = 0; hi < 4; hi++)
				{
					rec[hi] = record[hi];
				}
				for (int hi = 4; hi < recLen; hi++)
				{
					rec[hi] = (short) GameScreen.readShort();
				}
				// For v >= 0 this leaves v unchanged. For negative values, truncation moves them
				// one toward zero, so -3 becomes -2.
				rec[2] = (short) ((rec[2] * 100 + 50) / 100);
				rec[3] = (short) ((rec[3] * 100 + 50) / 100);
				short kind = rec[0];
				if (isUnitKind(kind))
				{
					if (unitRecEnd < 0)
					{
						unitRecStart = objectCount;
						unitRecEnd = objectCount;
					}
					else
					{
						if (objectCount > unitRecEnd)
						{
							unitRecEnd = objectCount;
						}
					}
				}
				else if (isPropKind(kind))
				{
					if (propEnd < 0)
					{
						propStart = objectCount;
						propEnd = objectCount;
					}
					else
					{
						if (objectCount > propEnd)
						{
							propEnd = objectCount;
						}
					}
				}
				else
				{
					if (kind == 121)
					{
						if (markerEnd < 0)
						{
							markerStart = objectCount;
							markerEnd = objectCount;
						}
						else
						{
							if (objectCount > markerEnd)
							{
								markerEnd = objectCount;
							}
						}
					}
				}
				objectCount++;
				// Bytes used are 2 * (4 + 1 + n). With n = 10, recLen is 14 and 30 bytes are used.
				bytesLeft -= (recLen + 1) << 1;
			}

			GameScreen.closeStream();
			// The map must hold a kind 124, a kind 125 and a kind 119 record after the props,
			// since their indices are used without a -1 check.
			int idxA = findObjectIndex(124, -1);
			short[] statsRec = objectRecords[idxA];
			// mapSettings 0-7 come from fields 5-12 of the 124 record, and 8-15 from fields 4-11
			// of the 125 record.
			for (int i4 = 0; i4 < 8; i4++)
			{
				mapSettings[i4] = (byte) statsRec[i4 + 5];
			}
			int idxB = findObjectIndex(125, -1);
			short[] statsRec2 = objectRecords[idxB];
			for (int i4 = 8; i4 < 16; i4++)
			{
				mapSettings[i4] = (byte) statsRec2[i4 - 8 + 4];
			}
			int idxC = findObjectIndex(119, -1);
			// The kind 119 record gives the hero's start position and id. The exit search below
			// may replace the position.
			toWorldGrid(objectRecords[idxC][2], objectRecords[idxC][3], Game.units[0].position);
			Game.units[0].objectId = objectRecords[idxC][1];
			Game.units[0].placed = false;

			// Coming from another map, the hero starts at the centre of the cell of the kind 123
			// record whose field 5 names that map.
			if (previousMap >= 0)
			{
				for (int i4 = propEnd + 1; i4 < objectCount; i4++)
				{
					if (objectRecords[i4][0] == 123 && objectRecords[i4][5] == previousMap)
					{
						getObjectCellCentre(i4, Game.units[0].position);
						break;
					}
				}
			}
			GameScreen.loadResource("/11");
			byte[] eventData = GameScreen.readEntry(map);
			GameScreen.closeStream();
			// Map events come from entry map of "/11".
			Game.loadMapEvents(eventData);
			break;
		}
		case 8:
			if (loadingSave)
			{
				for (int i2 = 0; i2 < 32; i2++)
				{
					// Save data layout as read here: name bytes from 2 (ending at -127, up to 10),
					// 32 counters from 21, 78 profile ints from 85, script at 397, position at 402
					// and 406, stats from 455 and quest state from 505.
					playerCounters[i2] = (short) Game.readShortAt(Game.saveData, (21 + (i2 << 1)));
				}
				int[] profileValues = new int[312];
				for (int i2 = 0; i2 < 78; i2++)
				{
					profileValues[i2] = Game.readIntAt(Game.saveData, (85 + (i2 << 2)));
				}
				Game.profile.loadValues(profileValues);
				Game.themeColor = Game.profile.hasFlag(0) ? 16157350 : 10537208;
				Game.barWidth = 80;
				Game.profile.setValue(3, 0);
				Game.profile.setValue(2, 0);
				int nameLen;
				for (nameLen = 0; nameLen < 10; nameLen++)
				{
					if (Game.saveData[nameLen + 2] == -127)
					{
						break;
					}
				}
				Game.playerName = GameScreen.decodeString(Game.saveData, 2, nameLen);
				for (int i3 = 0; i3 < Unit.statCount; i3++)
				{
					// Stats 5, 7, 9 and 11 are read as unsigned bytes (0-255). The other stats are
					// read signed.
					if (i3 < 4 || i3 > 12 || (i3 - 4) % 2 != 1)
					{
						heroUnit.stats[i3] = Game.saveData[(i3 + 455)];
					}
					else
					{
						heroUnit.stats[i3] = Game.saveData[i3 + 455] & 0xFF;
					}
				}
				for (int i3 = 0; i3 < 4; i3++)
				{
					Game.questState[i3] = (short) Game.readShortAt(Game.saveData, (505 + (i3 << 1)));
				}
				Game.pendingScript = Game.readIntAt(Game.saveData, 397);
				heroUnit.position[0] = Game.readIntAt(Game.saveData, 402);
				heroUnit.position[1] = Game.readIntAt(Game.saveData, 406);
				Game.menuState[2] = 1;
				Game.menuState[3] = 0;
			}
			// pick a border variant for every tile from its neighbours
			for (int row = 0; row < tileRows; row++)
			{
				for (int col = 0; col < tileCols; col++)
				{
					// The + 2 skips the layer header. Left and upper neighbours already carry
					// their variant in the high nibble, so every read below masks with 0xF.
					int cellIdx = col + 2 + row * tileCols;
					int nbRight = 0;
					int nbLeft = 0;
					int nbDown = 0;
					int variant;
					if (col < tileCols - 1)
					{
						nbRight = tileLayer[cellIdx + 1] & 0xF;
					}
					if (col > 0)
					{
						nbLeft = tileLayer[cellIdx - 1] & 0xF;
					}
					if (row < tileRows - 1)
					{
						nbDown = tileLayer[cellIdx + tileCols] & 0xF;
					}
					int tileType = tileLayer[cellIdx] & 0xF;
					variant = -1;
					if (tileType != 0)
					{
						// Byte 2 of the tile's base entry is its kind. Kinds 1 and 2 choose
						// variants 5-9, tile types 14 and 15 choose fixed variants, and the rest
						// choose by neighbour count.
						int kind = paletteData[paletteOffset + (tileType - 1) * 3 + 2] & 0xFF;
						if (kind == 1)
						{
							if (nbDown == 0)
							{
								variant = 5;
							}
							else
							{
								variant = 6;
							}
							if (col > 0)
							{
								int leftTile = tileLayer[cellIdx - 1] & 0xF;
								if (leftTile > 0)
								{
									int leftKind = paletteData[paletteOffset + (leftTile - 1) * 3 + 2] & 0xFF;
									if (leftKind == 2)
									{
										variant = 9;
									}
								}
							}
						}
						else if (kind == 2)
						{
							if (nbRight == 0)
							{
								variant = 7;
							}
							else
							{
								variant = 8;
							}
						}
						else if (tileType >= 14)
						{
							if (tileType == 14)
							{
								variant = 4;
							}
							else if (tileType == 15)
							{
								variant = 3;
							}
						}
						else
						{
							int neighbours = countNeighbourTiles(col, row);
							if (neighbours == 2)
							{
								variant = 0;
							}
							else if (neighbours == 3)
							{
								if (nbRight == 0 && nbLeft != 0)
								{
									variant = 2;
								}
								else
								{
									variant = 1;
								}
							}
						}
					}
					// -1 stores as 0, meaning no border. A kind 2 tile with no right neighbour
					// gets variant 7 and stores 8. renderMapRegion subtracts one and draws border
					// frame 7.
					variant++;
					tileLayer[cellIdx] = (byte) (tileType | (variant << 4));
				}
			}
			break;
		case 9:
		{
			if (loadingSave)
			{
				playerCounters[2] = Game.saveData[23];
			}
			spriteInstances = new Sprite[objectCount];
			// One flag per prop kind, set for kinds that still have an enabled record, so only
			// those sheets are loaded.
			byte[] usedKinds = new byte[117];
			// Prop records whose field 10 is 2 or more are dropped (field 6 = -127) and their
			// sheets are not loaded. Kinds still in use are flagged once each.
			for (int r1 = propStart; r1 <= propEnd; r1++)
			{
				short recKind = objectRecords[r1][0];
				int prob = objectRecords[r1][10] - 2;
				if (prob < 0)
				{
					usedKinds[recKind] = 1;
				}
				else
				{
					objectRecords[r1][6] = -127;
				}
			}
			int perSet = -1;
			for (int set = 0; set < 4; set++)
			{
				if (set == 0)
				{
					GameScreen.loadResource("/18");
				}
				else if (set == 1)
				{
					GameScreen.loadResource("/19");
				}
				else if (set == 2)
				{
					GameScreen.loadResource("/20");
				}
				else
				{
					GameScreen.loadResource("/21");
				}
				if (set == 0)
				{
					perSet = GameScreen.getEntryCount();
				}
				// The four files hold consecutive kinds, perSet (the first file's entry count) per file.
				// With perSet 30, item 5 of the third file is kind 65 and goes to sheet slot 68.
				for (int item = 0; item < GameScreen.getEntryCount(); item++)
				{
					// perSet comes from the first file. Every file is assumed to hold that many
					// kinds, and kinds from 117 up are ignored.
					int kind = item + set * perSet;
					if (kind < 117 && usedKinds[kind] == 1)
					{
						Game.loadSprite(item, spriteSheets, kind + 3, false, false, -1);
						Level lvl = spriteSheets[kind + 3];
						if (lvl.palettes != null)
						{
							// first colour of each palette becomes transparent
							for (int pal = 0; pal < lvl.palettes.length; pal++)
							{
								if (lvl.palettes[pal] != null)
								{
									lvl.palettes[pal][0] = 0;
								}
							}
						}
					}
				}
				GameScreen.closeStream();
			}
			break;
		}
		case 10:
			for (int r1 = propStart; r1 <= propEnd; r1++)
			{
				short recKind = objectRecords[r1][0];

				// Records disabled at step 9 get no sprite. Every later loop over props tests
				// field 6 for -127.
				if (objectRecords[r1][6] != -127)
				{
					short recX = objectRecords[r1][2];
					short recY = objectRecords[r1][3];

					Level lvl = spriteSheets[recKind + 3];
					spriteInstances[r1] = new Sprite(lvl, recX, recY, null);
					Sprite spr = spriteInstances[r1];

					short animA = objectRecords[r1][4];
					short paletteField = objectRecords[r1][5];

					// Writes the record's own field 4 back unchanged.
					objectRecords[r1][4] = animA;
					spr.setAnim(animA);

					if (objectRecords[r1][9] == 1)
					{
						spr.transform = 1;
					}
					int frameCountHere = spr.frameSet.animFrameCounts[spr.animIndex] & 0xFF;
					spr.frameTick = 0;
					// Starting frames differ by x position. With 4 frames, a prop at x 130 starts
					// on frame 2.
					spr.frameIndex = recX % frameCountHere;
					short palette = paletteField;
					// A negative palette field picks palette 0 and a random animation. Both are
					// written back into the record, so later draws and footprint lookups, which
					// read field 4, see the same animation.
					if (paletteField < 0)
					{
						palette = 0;
						objectRecords[r1][5] = 0;
						int randAnim = GameScreen.randomRange(0, spr.frameSet.animFrameCounts.length);
						objectRecords[r1][4] = (short) randAnim;
						spr.setAnim(randAnim);
					}
					else
					{
						objectRecords[r1][5] = palette;
					}
					// Caches the palette's images only if that palette has none yet. Props of one
					// kind that share a palette cache it once.
					if (lvl.images == null || lvl.images.length == 0 || lvl.images[palette] == null)
					{
						lvl.cacheImages(palette, 0, -1, -1);
					}
				}
			}

			for (int i2 = 3; i2 < spriteSheets.length; i2++)
			{
				if (spriteSheets[i2] != null)
				{
					GloftNEDA.cacheSheet(spriteSheets[i2]);
				}
			}
			break;
		case 11:
			cellMask = new int[mapCols * mapRows];
			buildCellFlags(map);
			// Skips a hero at positions where x equals -y, such as (0, 0). Otherwise the hero's
			// cell gets the unit bit and the hero's slot bit. Grid (1280, 2560) on a 40-column map
			// is cell 5 + 10 * 40 = 405.
			if (Game.units[0].position[0] != -Game.units[0].position[1])
			{
				int occupantFlag = 1 << (Game.units[0].attributes[6] & 0xFF);

				int cellPos = (Game.units[0].position[0] >> 8) + (Game.units[0].position[1] >> 8) * mapCols;
				if (cellPos >= 0 && cellPos < cellMask.length)
				{
					cellFlags[cellPos] |= 0x400;
					cellMask[cellPos] |= occupantFlag;
				}
			}
			break;
		case 12:
		{
			// Profile flag 0 selects the hero type, hero gender and which record field (6 or 5)
			// holds a unit's type for placeMapUnits, spawnUnit and spawnTypeA/B.
			if (Game.profile.hasFlag(0))
			{
				Game.genderColumn = 6;
				if (Game.currentHero == 66)
				{
					Game.heroType = 53;
				}
				else
				{
					Game.heroType = 6;
				}
				Game.units[0].setType(Game.heroType);
				Game.units[0].stats[1] = 1;
			}
			else
			{
				Game.genderColumn = 5;
				if (Game.currentHero == 66)
				{
					Game.heroType = 52;
				}
				else
				{
					Game.heroType = 1;
				}
				Game.units[0].setType(Game.heroType);
				Game.units[0].stats[1] = 0;
			}
			Game.heroGender = Game.units[0].stats[1];
			// (sheetIdx - 4) / 2 is the gender, 0 or 1, matching the 4 + gender * 2 used in
			// placeMapUnits.
			int sheetIdx = 4 + (Game.heroGender << 1);
			Game.unitSprites[0] = new Sprite(Game.heroSheets[(sheetIdx - 4) / 2], 0, 0, null);
			if (!isCutscene)
			{
				Unit.resetAll(false);
			}
			break;
		}
		case 13:
			if (!isCutscene)
			{
				// placeMapUnits runs first, so collectTriggers can look up units by object id.
				placeMapUnits();
				collectTriggers();
			}
			break;
		case 14:
		{
			GameScreen.loadResource("/13");
			// The base tile sheet goes in slot 0. Only the tile types that occur on this map are
			// marked, for step 15 to cache.
			Game.loadSprite(0, spriteSheets, 0, false, false, 256);
			loadPalettes(1, spriteSheets[0], false);
			GameScreen.closeStream();
			usedTileTypes = new byte[16];
			int cellTotal = tileCols * tileRows;
			for (int ci = 0; ci < cellTotal; ci++)
			{
				int cellType = tileLayer[ci + 2] & 0xF;
				if (cellType > 0)
				{
					// Tile type t, from 1 to 15, marks entry t - 1.
					cellType--;
					usedTileTypes[cellType] = 1;
				}
			}
			break;
		}
		case 15:
			for (int i2 = 0; i2 < 15; i2++)
			{
				if (usedTileTypes[i2] != 0)
				{
					// A palette of 255 falls back to palette 0. A module of 255 has no image and
					// is not cached.
					int palette = paletteData[paletteOffset + i2 * 3 + 1] & 0xFF;
					int module = paletteData[paletteOffset + i2 * 3] & 0xFF;
					if (palette == 255)
					{
						palette = 0;
					}
					if (module != 255)
					{
						spriteSheets[0].cacheImages(palette, module, module, -1);
					}
				}
			}
			usedTileTypes = null;
			GloftNEDA.cacheSheet(spriteSheets[0]);
			// Step 15 is only reached after step 14 has filled usedTileTypes.
			GloftNEDA.packSheet(spriteSheets[0]);
			break;
		case 16:
		{
			GameScreen.loadResource("/14");
			// The overlay sheet goes in slot 1, with its tile types taken from the overlay layer.
			// Step 17 caches them from the second half of the palette set (+45).
			Game.loadSprite(0, spriteSheets, 1, false, false, 128);
			loadPalettes(1, spriteSheets[1], false);
			GameScreen.closeStream();
			usedTileTypes = new byte[16];
			int cellTotal = tileCols * tileRows;
			for (int ci = 0; ci < cellTotal; ci++)
			{
				int cellType = overlayLayer[ci + 2] & 0xF;
				if (cellType > 0)
				{
					cellType--;
					usedTileTypes[cellType] = 1;
				}
			}
			break;
		}
		case 17:
			for (int i2 = 0; i2 < 15; i2++)
			{
				if (usedTileTypes[i2] != 0)
				{
					int palette = paletteData[paletteOffset + 45 + i2 * 3 + 1] & 0xFF;
					int module = paletteData[paletteOffset + 45 + i2 * 3] & 0xFF;
					if (palette == 255)
					{
						palette = 0;
					}
					if (module != 255)
					{
						spriteSheets[1].cacheImages(palette, module, module, -1);
					}
				}
			}
			GloftNEDA.cacheSheet(spriteSheets[1]);
			GloftNEDA.packSheet(spriteSheets[1]);
			break;
		case 18:
		{
			// A negative table entry means no track.
			byte track = mapTracks[Game.currentMap];
			if (track >= 0)
			{
				System.gc();
				// The track is stored one higher, and playback at the end plays pendingTrack - 1.
				// mapTracks is indexed by currentMap, so only maps 0-7 are covered.
				pendingTrack = track + 1;
			}
			else
			{
				pendingTrack = -1;
			}
			break;
		}
		case 19:
			try
			{
				GameScreen.loadDataSet("/4", Game.spriteSetFor(Game.currentHero, Game.currentMap));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		case 21:
		{
			Game.profile.load("/16", Game.saveKeyFor(Game.currentHero, Game.currentMap));
			Game.profile.setValue(38, Game.profile.getValue(38));
			// Value 1 is the divisor below, so a value of 0 or less becomes 100. With values 30
			// and 120 the progress is 25.
			if (Game.profile.getValue(1) <= 0)
			{
				Game.profile.setValue(1, 100);
			}
			Game.progressPercent = 100 * Game.profile.getValue(0) / Game.profile.getValue(1);
			Game.barWidth = 80;
			Game.profile.setValue(3, 0);
			Game.profile.setValue(2, 0);
			Game.questCounter = Game.profile.getValue(37);
			break;
		}
		case 23:
			tintPixels = null;
			// Copies the 15 base and 15 overlay entries of the palette set into per-type tables
			// for the renderer.
			baseModules = new byte[15];
			basePalettes = new byte[15];
			overlayModules = new byte[15];
			overlayPalettes = new byte[15];
			overlayLifts = new byte[15];
			baseKinds = new byte[15];
			for (int i2 = 0; i2 < 15; i2++)
			{
				baseModules[i2] = paletteData[paletteOffset + i2 * 3];
				basePalettes[i2] = paletteData[paletteOffset + i2 * 3 + 1];
				overlayModules[i2] = paletteData[paletteOffset + 45 + i2 * 3];
				overlayPalettes[i2] = paletteData[paletteOffset + 45 + i2 * 3 + 1];
				overlayLifts[i2] = paletteData[paletteOffset + 45 + i2 * 3 + 2];
				baseKinds[i2] = paletteData[paletteOffset + i2 * 3 + 2];
			}
			objectSpanW = new byte[objectCount];
			objectSpanH = new byte[objectCount];
			objectBounds = new short[objectCount << 2];
			Game.initLevel();
			Game.levelId = Game.levelIdFor(Game.currentHero, Game.currentMap);
			Game.levelStarted = false;
			for (int r1 = propStart; r1 <= propEnd; r1++)
			{
				short[] rec = objectRecords[r1];
				Sprite spr = spriteInstances[r1];
				if (rec[6] != -127)
				{
					// Footprint nibbles for the record's animation. objectSpanW takes the high
					// nibble and is read by getObjectSpan.
					objectSpanW[r1] = (byte) readFootprint(rec[0], 1, rec[4]);
					objectSpanH[r1] = (byte) readFootprint(rec[0], 2, rec[4]);
					// Moves the sprite to the record's position in 8.8, so getBounds returns
					// map-pixel bounds once shifted down by 8.
					spr.x = rec[2] << 8;
					spr.y = rec[3] << 8;
					int[] bounds = spr.getBounds(false);
					objectBounds[(r1 << 2)] = (short) (bounds[0] >> 8);
					objectBounds[(r1 << 2) + 1] = (short) (bounds[1] >> 8);
					objectBounds[(r1 << 2) + 2] = (short) (bounds[2] >> 8);
					objectBounds[(r1 << 2) + 3] = (short) (bounds[3] >> 8);
				}
			}
			// No exit, target or unit is selected at the start.
			exitObjectIdx = -1;
			selectedUnitSlot = -1;
			selectedObjectIdx = -1;
			break;
		default:
			break;
		}
		if (!Game.skipLoadingScreen)
		{
			if (loadingSave)
			{
				finished = Game.drawLoadingProgress(graphics, stepCounter + 8, 30);
			}
			else
			{
				finished = Game.drawLoadingProgress(graphics, stepCounter, 22);
			}
		}
		else
		{
			graphics.setClip(0, 0, 240, 260);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 260);
		}
		if (finished)
		{
			if (Game.profile.hasFlag(0))
			{
				GloftNEDA.getText(7);
				GloftNEDA.getText(8);
			}
			else
			{
				GloftNEDA.getText(13);
				GloftNEDA.getText(14);
			}
			Game.gameState = 21;
			Game.nextState = -1;
			Game.prevState = -1;
			Game.menuIndex = -1;
			Game.inputMode = 3;
			levelLoaded = true;
			// 2047 sets dirty bits 0-10.
			Game.dirtyFlags |= 2047;
			previousMap = Game.currentMap;
			cameraX = -1000;
			cameraY = -1000;
			Game.scrollX = 0;
			Game.scrollY = 0;
			if (Game.saveSlot == -1)
			{
				Game.saveSlot = 0;
			}
			// previousMap now holds this map, so a later load places the hero at the exit leading
			// back here.
			Game.setSelection(0, previousMap);
			if (lastSelectedCell >= 0)
			{
				lastSelectedCell = -1;
			}
			GameScreen.closeStream();
			// pendingTrack holds the track + 1, so 0 would be track -1. Only values other than -1
			// are played, and only with sound on.
			if (pendingTrack != -1 && Game.soundEnabled)
			{
				GloftNEDA.stopAllSounds();
				GloftNEDA.playSound(pendingTrack - 1, 0);
			}
			// collectSpawnPoints needs the unit records from step 7, and initSpawnSlots needs the
			// units placed at step 13.
			collectSpawnPoints();
			initSpawnSlots();
			spawnedCountA = 0;
			spawnedCountB = 0;
			spawnTimer = -1L;
			// -1 keeps spawnedCountA < spawnCapacityA false, so spawnTick never spawns for a group
			// without spawn points.
			if (spawnIdxA == null)
			{
				spawnCapacityA = -1;
			}
			if (spawnIdxB == null)
			{
				spawnCapacityB = -1;
			}
			buildSpawnLists();

			// With a quest marker for another map, the exit record whose field 5 is the linked
			// exit starts a transition at once.
			if (!Game.skipLoadingScreen && Game.questMarker[3] >= 0 && map != Game.questMarker[3])
			{
				int exitTarget = Game.linkedExit(map, Game.questMarker[3]);
				for (int i4 = propEnd + 1; i4 < objectCount; i4++)
				{
					if (objectRecords[i4][0] == 123 && objectRecords[i4][5] == exitTarget)
					{
						Game.startTransition(objectRecords[i4][1], 0, 0, -1);
						break;
					}
				}
			}
			loadingSave = false;
		}
		// Also advances on the finishing call, so stepCounter ends one past the last step drawn.
		stepCounter++;
		return finished;
	}

	/**
	 * Builds cellFlags and cellOccupants for the map. Each cell first gets a flag from its base
	 * tile, with per-map overrides. Then every enabled object is registered in each cell of its
	 * footprint, and each object's anchor cell is saved in record fields 6 and 7. The 0x400 unit
	 * bits of an existing cellFlags are kept.
	 */
	static void buildCellFlags(int map)
	{
		byte[] cellBytes = layerData[baseLayerIdx];
		short[] flags = new short[mapCols * mapRows];
		cellOccupants = new byte[1024];
		for (int row = 0; row < mapRows; row++)
		{
			for (int col = 0; col < mapCols; col++)
			{
				int flagBits = 0;
				int tileType = cellBytes[col + 2 + row * mapCols] & 0xF;
				byte overrideValue = 0;
				int match;
				// Game.tileOverrides holds triples of (map, tile type - 1, value). Only a matching
				// triple with value 1 ends the loop early.
				for (match = 0; match < Game.tileOverrides.length / 3; match++)
				{
					if (Game.tileOverrides[match * 3] == map && Game.tileOverrides[match * 3 + 1] + 1 == tileType)
					{
						overrideValue = Game.tileOverrides[match * 3 + 2];
						if (overrideValue == 1)
						{
							break;
						}
					}
				}
				// A loop that ended early gives flag 3: blocked, but objects may still register,
				// and it becomes 1 at the end. With no such override, a cell with no tile, or with
				// a tile whose kind byte is non-zero, is blocked (1).
				if (match != Game.tileOverrides.length / 3)
				{
					if (overrideValue == 1)
					{
						flagBits = 3;
					}
				}
				else if (tileType == 0 || (paletteData[paletteOffset + (tileType - 1) * 3 + 2] & 0xFF) != 0)
				{
					flagBits = 1;
				}
				flags[col + row * mapCols] = (short) flagBits;
			}
		}
		int occCount = 0;
		for (int k = 0; k < cellOccupants.length; k++)
		{
			cellOccupants[k] = -1;
		}
		for (int obj = 0; obj < objectCount; obj++)
		{
			short kind = objectRecords[obj][0];
			// Kinds 117 and up have no footprint table and take a single cell at a fixed offset.
			// Disabled prop records (field 6 = -127) are left out.
			boolean special = kind >= 117;
			if (!special && objectRecords[obj][6] == -127)
			{
				continue;
			}
			int spanW = -1;
			int spanH = -1;
			if (!special)
			{
				short animKey = objectRecords[obj][4];
				spanW = readFootprint(kind, 1, animKey);
				spanH = readFootprint(kind, 2, animKey);
			}
			// Spans above 12 are treated as a single cell.
			if (spanW > 12 || special)
			{
				spanW = 1;
				spanH = 1;
			}
			boolean mirrored = !special && objectRecords[obj][9] == 1;
			int[] cell = { 0, 0 };
			short startX;
			short startY;
			// Fields 6 and 7 are reused as the cell when both are set and field 10 is not -2, and
			// field 10 then becomes -1. Otherwise the cell is derived from the pixel position, and
			// field 10 is set to -2 so later builds derive it again.
			if (!special && objectRecords[obj][10] != -2)
			{
				startX = objectRecords[obj][6];
				startY = objectRecords[obj][7];
			}
			else
			{
				startX = -1;
				startY = -1;
			}
			if (special || startX == -1 || startY == -1)
			{
				if (!special)
				{
					objectRecords[obj][10] = -2;
				}
				int gx = objectRecords[obj][2];
				int gy = objectRecords[obj][3];
				if (special)
				{
					gx += 22;
					gy -= 11;
				}
				else if (mirrored)
				{
					// Non-special objects are nudged 11 px toward their footprint side (left when
					// mirrored) before conversion.
					gx -= 11;
				}
				else
				{
					gx += 11;
				}
				toWorldGrid(gx, gy, cell);
				cell[0] >>= 8;
				cell[1] >>= 8;
			}
			else
			{
				cell[0] = objectRecords[obj][6];
				cell[1] = objectRecords[obj][7];
				if (!special)
				{
					objectRecords[obj][10] = -1;
				}
			}
			if (!special)
			{
				objectRecords[obj][6] = (short) cell[0];
				objectRecords[obj][7] = (short) cell[1];
			}
			// Negative cells are moved to 0, but fields 6 and 7 above keep the values before this
			// adjustment.
			if (cell[0] < 0)
			{
				cell[0] = 0;
			}
			if (cell[1] < 0)
			{
				cell[1] = 0;
			}
			if (mirrored)
			{
				int tmp = spanW;
				spanW = spanH;
				spanH = tmp;
			}
			// The footprint runs spanH cells toward +x and spanW cells toward -y. With spanW 2 and
			// spanH 1, cell (5, 5) covers (5, 5) and (5, 4). When mirrored, the spans swap and the
			// directions turn to -x and +y.
			for (int dy = 0; dy < spanH; dy++)
			{
				for (int dx = 0; dx < spanW; dx++)
				{
					int cx;
					int cy;
					if (mirrored)
					{
						cx = cell[0] - dy;
						cy = cell[1] + dx;
					}
					else
					{
						cx = cell[0] + dy;
						cy = cell[1] - dx;
					}
					if (cx < 0 || cx >= mapCols || cy < 0 || cy >= mapRows)
					{
						continue;
					}
					int occSlot;
					short flagHere;
					// a cell holds up to four object indices in cellOccupants
					if (((flagHere = flags[cx + cy * mapCols]) & 0x3) == 2)
					{
						// A cell that already has a slot reuses it. Otherwise a new slot is
						// numbered, and bits 2-9 cap slots at 255.
						occSlot = (flagHere & 0x3FC) >> 2;
						for (int q = 0; q < 4; q++)
						{
						}
					}
					else
					{
						occSlot = occCount++;
					}
					// A fifth object in the same cell finds no empty entry and is not recorded.
					for (int q = 0; q < 4; q++)
					{
						if (cellOccupants[(occSlot << 2) + q] == -1)
						{
							cellOccupants[(occSlot << 2) + q] = (byte) obj;
							break;
						}
					}
					short flagNow;
					// Cells already marked blocked (1) keep their flag, so objects there are
					// listed in a slot that the flag does not name.
					if ((flagNow = flags[cx + cy * mapCols]) != 1 && flagNow != 0x800)
					{
						flags[cx + cy * mapCols] = (short) (2 | occSlot << 2);
					}
				}
			}
		}
		// Override cells (3) become plain blocked, and each cell keeps the unit bit from the
		// previous cellFlags.
		for (int k = 0; k < flags.length; k++)
		{
			if (flags[k] == 3)
			{
				flags[k] = 1;
			}
			int keepBit = 0;
			if (cellFlags != null)
			{
				keepBit = cellFlags[k] & 0x400;
			}
			flags[k] = (short) (keepBit | flags[k]);
		}
		cellFlags = flags;
	}

	/**
	 * Returns the first non-prop record of the given kind, or -1. A subKind other than -1 must
	 * also match field 4.
	 */
	static int findObjectIndex(int kind, int subKind)
	{
		for (int i3 = propEnd + 1; i3 < objectCount; i3++)
		{
			if (objectRecords[i3][0] == kind)
			{
				if (subKind == -1)
				{
					return i3;
				}
				if (objectRecords[i3][4] == subKind)
				{
					return i3;
				}
			}
		}
		return -1;
	}

	/**
	 * Converts the record's anchor (+22, -11 px) to grid, then snaps it to the centre of that
	 * cell. Grid (1300, 900) becomes (1407, 895).
	 */
	static void getObjectCellCentre(int idx, int[] pos)
	{
		toWorldGrid(objectRecords[idx][2] + 22, objectRecords[idx][3] - 11, pos);
		pos[0] &= -256;
		pos[1] &= -256;
		pos[0] += 127;
		pos[1] += 127;
	}

	static void moveUnitToObject(int idx, Unit unit)
	{
		int[] pos = new int[2];
		pos[0] = unit.position[0];
		pos[1] = unit.position[1];
		// getObjectCellCentre overwrites both entries of pos.
		getObjectCellCentre(idx, pos);
		unit.setPosition(pos[0], pos[1]);
	}

	/**
	 * Map pixels minus the camera, so the result is in view pixels.
	 */
	static void toScreenPos(int gx, int gy, int[] pos)
	{
		toIsoScreen(gx, gy, pos);
		pos[0] -= cameraX;
		pos[1] -= cameraY;
	}

	// grid position (8.8 fixed point) to isometric map pixels
	static void toIsoScreen(int gx, int gy, int[] pos)
	{
		// Column 0 starts at the horizontal middle of the map image, tileRows * 22 px in.
		int originX = tileRows * 44 / 2;
		int isoX = gx * isoScaleX[0] + gy * isoScaleY[0] >> 8;
		int isoY = gx * isoScaleX[1] + gy * isoScaleY[1] >> 8;
		isoX *= 44;
		isoY *= 22;
		isoX >>= 8;
		isoY >>= 8;
		// Grid (512, 256), which is cell (2, 1), gives iso (128, 384), then (22, 33) px, and so
		// lands at (originX + 22, 87).
		pos[0] = isoX + originX;
		pos[1] = isoY + 54;
	}

	// isometric map pixels to grid position (8.8 fixed point)
	static void toWorldGrid(int sx, int sy, int[] pos)
	{
		int originX = tileRows * 44 / 2 << 8;
		int px = sx << 8;
		int py = sy << 8;
		// The inverse of toIsoScreen. 13824 is the 54 px top margin in 8.8. Pixel (originX + 22,
		// 87) gives 5632 / 44 = 128 and 8448 / 22 = 384, so grid (512, 256).
		pos[0] = (px - originX) / 44 + (py - 13824) / 22;
		pos[1] = (py - 13824) / 22 - (px - originX) / 44;
	}

	private static void moveUnitToGrid(int px, int py, Unit unit)
	{
		int[] pos = new int[2];
		pos[0] = unit.position[0];
		pos[1] = unit.position[1];
		toWorldGrid(px, py, pos);
		unit.setPosition(pos[0], pos[1]);
	}

	/**
	 * The record's anchor point, offset (+22, -11), in view pixels.
	 */
	static int[] getObjectCameraPos(int idx)
	{
		int[] pos = new int[2];
		pos[0] = objectRecords[idx][2] + 22 - cameraX;
		pos[1] = objectRecords[idx][3] - 11 - cameraY;
		return pos;
	}

	/**
	 * Counts the four edge neighbours inside the layer that hold any tile.
	 */
	private static int countNeighbourTiles(int col, int row)
	{
		int count = 0;
		int[][] offsets = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
		for (int d = 0; d < 4; d++)
		{
			int nc = col + offsets[d][0];
			int nr = row + offsets[d][1];
			if (nc >= 0 && nc < tileCols && nr >= 0 && nr < tileRows)
			{
				int cellVal = tileLayer[nc + 2 + nr * tileCols] & 0xFF;
				if ((cellVal & 0xF) != 0)
				{
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Tests the four corners of a 126-unit square around the point. It reports blocked if any
	 * corner's cell is blocked, or has a unit other than the hero within 128 units, or has a
	 * blocking object.
	 */
	static boolean isBlockedAt(int x, int y, int z)
	{
		int c1 = getCellFlags(x - 63, y - 63);
		int c2 = getCellFlags(x + 63, y - 63);
		int c3 = getCellFlags(x + 63, y + 63);
		int c4 = getCellFlags(x - 63, y + 63);
		if (c1 == 1 || isCellObstructed(c1, x, y, 0, true))
		{
		}
		else if (c2 == 1 || isCellObstructed(c2, x, y, 0, true))
		{
		}
		else if (c3 == 1 || isCellObstructed(c3, x, y, 0, true))
		{
		}
		else if (c4 == 1 || isCellObstructed(c4, x, y, 0, true))
		{
		}
		else
		{
			return false;
		}
		return true;
	}

	/**
	 * Points outside the map count as blocked (1).
	 */
	static int getCellFlags(int px, int py)
	{
		if (px >= 0 && px < mapCols << 8 && py >= 0 && py < mapRows << 8)
		{
			return cellFlags[(px >> 8) + (py >> 8) * mapCols];
		}
		return 1;
	}

	/**
	 * Returns the lowest unit slot marked in the cell, or -1 when the point is outside the map or
	 * the cell has no unit bit. A mask of 0b1010 gives slot 1.
	 */
	private static int getOccupantAt(int px, int py)
	{
		if (px < 0 || px >= mapCols << 8 || py < 0 || py >= mapRows << 8)
		{
			return -1;
		}
		int cx = px >> 8;
		int cy = py >> 8;
		if ((cellFlags[cx + cy * mapCols] & 0x400) == 0)
		{
			return -1;
		}
		int mask = cellMask[cx + cy * mapCols];
		for (int bit = 0; bit < 32; bit++)
		{
			if ((mask & 1 << bit) != 0)
			{
				return bit;
			}
		}
		return -1;
	}

	static boolean isCellObstructed(int flags, int px, int py, int ignore, boolean checkDistance)
	{
		// Returns true when the point is obstructed. That is a unit other than ignore within 128
		// (16384 = 128 * 128) when checkDistance is set, any other unit otherwise, or an object with
		// a footprint nibble below 13. Kinds 117 and up never obstruct.
		if ((flags & 0x400) != 0)
		{
			// When a cell carries units, a point with a -1 coordinate counts as obstructed.
			if (px == -1 || py == -1)
			{
				return true;
			}
			// Indexes the cell of (px, py) directly, so the point must lie inside the map.
			int mask = cellMask[(px >> 8) + (py >> 8) * mapCols];
			for (int bit = 0; bit < 32; bit++)
			{
				if ((mask & 1 << bit) == 0 || ignore == bit)
				{
					continue;
				}
				if (!checkDistance)
				{
					return true;
				}
				Unit other = Game.units[bit];
				int dx = other.position[0] - px;
				int dy = other.position[1] - py;
				if (dx * dx + dy * dy <= 16384)
				{
					return true;
				}
			}
		}
		if ((flags & 0x3) == 2)
		{
			int occSlot = (flags & 0x3FC) >> 2;
			for (int q = 0; q < 4; q++)
			{
				byte occ;
				if ((occ = cellOccupants[(occSlot << 2) + q]) == -1)
					continue;
				int objIdx = occ & 0xFF;
				if (objectRecords[objIdx][0] >= 117)
				{
					continue;
				}
				if (readFootprint(objectRecords[objIdx][0], 1, objectRecords[objIdx][4]) < 13)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Callers pass anchor 20, which equals Graphics.TOP | Graphics.LEFT, the anchor actually used.
	 */
	private static void drawImageClipped(Graphics graphics, Image image, int x, int y, int w, int h,
			int anchor)
	{
		if (rectOverlaps(x, y, w, h, clipX, clipY, clipX + clipW, clipY + clipH))
		{
			// Drawing is skipped when the image misses the stored clip.
			graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static void drawPixelsClipped(Graphics graphics, int[] pixels, int x, int y, int w, int h)
	{
		if (rectOverlaps(x, y, w, h, clipX, clipY, clipX + clipW, clipY + clipH))
		{
			Level.drawPixels(graphics, pixels, 0, w, x, y, w, h, true);
		}
	}

	/**
	 * Reads a module's pixels under another palette, then restores the level's palette so later
	 * draws are unaffected.
	 */
	private static int[] readModulePixels(Level lvl, int palette, int module)
	{
		int savedPalette = lvl.getCurrentPalette();
		lvl.setCurrentPalette(palette);
		int[] data = lvl.getFramePixels(module);
		lvl.setCurrentPalette(savedPalette);
		return data;
	}

	/**
	 * The first rectangle is given by position and size, the second by its two corners. A
	 * rectangle that ends exactly at x2 still counts as overlapping, but one starting at x3 does
	 * not.
	 */
	private static boolean rectOverlaps(int x1, int y1, int w1, int h1, int x2, int y2, int x3, int y3)
	{
		if (x1 >= x3)
		{
			return false;
		}
		if (x1 + w1 < x2)
		{
			return false;
		}
		if (y1 >= y3)
		{
			return false;
		}
		if (y1 + h1 < y2)
		{
			return false;
		}
		return true;
	}

	/**
	 * Both rectangles are given by corners. Touching at the low edge counts, and starting at the
	 * far edge does not.
	 */
	static boolean rectsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
	{
		if (x1 >= x4)
		{
			return false;
		}
		if (x2 < x3)
		{
			return false;
		}
		if (y1 >= y4)
		{
			return false;
		}
		if (y2 < y3)
		{
			return false;
		}
		return true;
	}

	// layers 0-2 are drawn into the map image, layer 3 (objects and units) directly to g
	private static void renderMapRegion(Graphics g, int layer, int worldX, int worldY, int w, int h, int dstX,
			int dstY)
	{
		targetGraphics.getClipWidth();
		targetGraphics.getClipHeight();
		// Clip and stored clip cover the destination rectangle only. The scan area below is
		// larger, so tiles whose images reach in from outside are drawn but cut at the edge.
		targetGraphics.setClip(dstX, dstY, w, h);
		clipX = dstX;
		clipY = dstY;
		clipW = w;
		clipH = h;
		// For the buffer layers, the scanned area grows 44 px right and 87 px down. Tiles anchored
		// below the region, whose images rise from their anchor, are still visited.
		if (layer < 3)
		{
			h += 87;
			w += 44;
		}
		int spanW = w;
		int spanH = h;
		// Never less than one cell diamond (44 x 22 px).
		if (spanW < 44)
		{
			spanW = 44;
		}
		if (spanH < 22)
		{
			spanH = 22;
		}
		if (layer == 0)
		{
			targetGraphics.setColor(0);
			targetGraphics.fillRect(dstX, dstY, w, h);
		}
		// The screen rectangle becomes a quadrilateral in grid space. cornerRight, the top-right
		// pixel, has the smallest row and cornerLeft the largest, and rows runs between them.
		toWorldGrid(worldX, worldY, cornerTop);
		toWorldGrid(worldX + spanW, worldY, cornerRight);
		toWorldGrid(worldX + spanW, worldY + spanH, cornerBottom);
		toWorldGrid(worldX, worldY + spanH, cornerLeft);
		cornerTop[0] = cornerTop[0] >> 8;
		cornerTop[1] = cornerTop[1] >> 8;
		cornerRight[0] = cornerRight[0] >> 8;
		cornerRight[1] = cornerRight[1] >> 8;
		cornerBottom[0] = cornerBottom[0] >> 8;
		cornerBottom[1] = cornerBottom[1] >> 8;
		cornerLeft[0] = cornerLeft[0] >> 8;
		cornerLeft[1] = cornerLeft[1] >> 8;
		int rows = cornerLeft[1] - cornerRight[1] + 1;
		// Column change per row along each side of the quadrilateral, in 8.8. The right edge
		// follows right-to-bottom then bottom-to-left, and the left edge follows right-to-top then
		// top-to-left.
		int slopeRightTop = (cornerTop[0] - cornerRight[0] << 8) / (cornerTop[1] - cornerRight[1]);
		int slopeRightBottom = (cornerBottom[0] - cornerRight[0] << 8) / (cornerBottom[1] - cornerRight[1]);
		int slopeTopLeft = (cornerLeft[0] - cornerTop[0] << 8) / (cornerLeft[1] - cornerTop[1]);
		int slopeBottomLeft = (cornerLeft[0] - cornerBottom[0] << 8) / (cornerLeft[1] - cornerBottom[1]);
		for (int r = 0; r < rows; r++)
		{
			int ry;
			if ((ry = r + cornerRight[1]) < cornerBottom[1])
			{
				edgeRight[r] = (cornerRight[0] << 8) + (ry - cornerRight[1]) * slopeRightBottom;
			}
			else
			{
				edgeRight[r] = (cornerBottom[0] << 8) + (ry - cornerBottom[1]) * slopeBottomLeft;
			}
			if (ry < cornerTop[1])
			{
				edgeLeft[r] = (cornerRight[0] << 8) + (ry - cornerRight[1]) * slopeRightTop;
			}
			else
			{
				edgeLeft[r] = (cornerTop[0] << 8) + (ry - cornerTop[1]) * slopeTopLeft;
			}
		}
		if (layer == 2)
		{
			// Props are drawn in destination space by adding the offset from map pixels to this
			// region's buffer position. Dirty sprites are left to the live pass.
			int offX = dstX - worldX;
			int offY = dstY - worldY;
			for (int vi = 0; vi < visibleCount; vi++)
			{
				int idx = visibleIndices[vi] & 0xFF;
				if (rectsIntersect(objectBounds[(idx << 2)] + offX, objectBounds[(idx << 2) + 1] + offY,
						objectBounds[(idx << 2) + 2] + offX, objectBounds[(idx << 2) + 3] + offY, clipX, clipY,
						clipX + clipW, clipY + clipH))
				{
					Sprite spr = spriteInstances[idx];
					short[] rec = objectRecords[idx];
					if (!spr.dirty)
					{
						spr.x = offX + rec[2] << 8;
						spr.y = offY + rec[3] << 8;
						spr.frameSet.setCurrentPalette(rec[5]);
						spr.draw(targetGraphics);
					}
				}
			}
			return;
		}
		byte[] layerBytes = layer == 0 ? tileLayer : overlayLayer;
		int originX = tileRows * 44 / 2;
		// The screen position of cell (col, row) follows toIsoScreen: x = originX + (col - row) * 22
		// and y = 54 + (col + row) * 11, moved into destination space. The -22 and +22 put sx on
		// the diamond's left corner and sy on its bottom; images are drawn from (sx, sy - height).
		int baseX = originX + (dstX - worldX - 22);
		int baseY = 54 + (dstY - worldY + 22);
		Image[][] images = null;
		Level lvlSrc = null;
		boolean hasImages = true;
		if (layer == 0)
		{
			images = spriteSheets[0].images;
			lvlSrc = spriteSheets[0];
		}
		else if (layer == 1)
		{
			images = spriteSheets[1].images;
			lvlSrc = spriteSheets[1];
		}
		// Without cached images, tiles are drawn from pixel arrays read per draw.
		if (images == null)
		{
			hasImages = false;
		}
		int heroX = -1;
		int heroY = -1;
		if (layer == 3)
		{
			if (Game.units != null)
			{
				Unit hero = Game.units[0];
				heroX = hero.position[0] >> 8;
				heroY = hero.position[1] >> 8;
			}
		}
		// Layer 0 takes two passes. Tile type 4 (index 3) draws in pass 0 and the rest, with
		// borders, in pass 1, so type 4 ends up beneath its neighbours. Other layers take one
		// pass.
		for (int pass = 0; pass < 2 && (pass == 0 || layer == 0); pass++)
		{
			for (int r = 0; r < rows; r++)
			{
				int row;
				// Rows outside the map are skipped, and each row scans one extra column on either
				// side of its edge bounds.
				if ((row = cornerRight[1] + r) >= 0 && row < tileRows)
				{
					int colStart = (edgeLeft[r] >> 8) - 1;
					int colEnd = (edgeRight[r] >> 8) + 1;
					int rowBase = 2 + row * tileCols;
					int rowOff = row * mapCols;
					for (int col = colStart; col <= colEnd; col++)
					{
						if (col < 0 || col >= tileCols)
						{
							continue;
						}
						if (layer == 3)
						{
							short flags = cellFlags[col + rowOff];
							int cellMaskV = cellMask[col + rowOff];
							if ((flags & 0x3) == 2)
							{
								int occBase = ((flags & 0x3FC) >> 2) << 2;
								byte occB;
								for (int q = 0; q < 4 && (occB = cellOccupants[occBase + q]) != -1; q++)
								{
									int objIdx = occB & 0xFF;
									Sprite spr;
									short[] rec;
									// Kinds 117 and up are skipped. A multi-cell object is drawn
									// only at its anchor cell (fields 6 and 7), so it appears
									// once.
									if ((rec = objectRecords[objIdx])[0] >= 117 || objectRecords[objIdx][6] != col
											|| objectRecords[objIdx][7] != row)
									{
										continue;
									}
									// Only animated (more than one frame) or dirty objects are
									// drawn live, because static ones are already in the map
									// image. redrawCoveringObjects then repaints the static objects
									// that must cover this one.
									if (((spr = spriteInstances[objIdx]).frameSet.animFrameCounts[spr.animIndex]
											& 0xFF) > 1 || spr.dirty)
									{
										g.setClip(0, 0, 240, 240);
										spr.x = rec[2] - cameraX << 8;
										spr.y = rec[3] - cameraY << 8;
										spr.frameSet.setCurrentPalette(rec[5]);
										spr.draw(g);
										int[] bnd = spr.getBounds(false);
										bnd[0] = bnd[0] >> 8;
										bnd[1] = bnd[1] >> 8;
										bnd[2] = bnd[2] >> 8;
										bnd[3] = bnd[3] >> 8;
										redrawCoveringObjects(g, bnd, col, row);
										spr.advanceFrame();
									}
									if (Game.gameState == 0)
									{
										boolean drawHighlight = false;
										// highlightDrawn is set once the target highlight is drawn
										// and cleared in updateUnitsDistance, so the highlight is
										// drawn at most once per update.
										if (!highlightDrawn && objIdx == selectedObjectIdx)
										{
											drawHighlight = true;
										}
										boolean drawQuestMarker = Game.questMarker[1] == 1 && Game.questMarker[0] == objIdx
												&& Game.questMarker[2] == Game.currentMap;
										if (drawHighlight || drawQuestMarker)
										{
											g.setClip(0, 0, 240, 240);
											spr.x = rec[2] - cameraX << 8;
											spr.y = rec[3] - cameraY << 8;
											if (drawHighlight)
											{
												drawHudSprites(g, spr, true, false, false, null);
												highlightDrawn = true;
											}
											if (drawQuestMarker)
											{
												int[] bnd = spr.getBounds(false);
												// (left + right) >> 9 is the middle in pixels.
												// Bounds 2560 and 5120 in 8.8 give 15.
												Game.drawMarker(g, (bnd[2] + bnd[0] >> 9) + Game.questMarker[7],
														(bnd[1] >> 8) + Game.questMarker[8],
														Game.questMarker[0] == selectedObjectIdx, 9);
											}
										}
									}
								}
							}
							if ((flags & 0x400) != 0)
							{
								int isHeroCell = col == heroX && row == heroY ? 1 : 0;
								for (int bit = 0; bit < 32; bit++)
								{
									if ((cellMaskV & 1 << bit) != 0)
									{
										int drawPass = 0;
										int heroPass = 1;
										Unit u;
										// Isometric depth grows with x + y. A unit with a larger
										// sum than the hero stands in front, so the hero is drawn
										// first (heroPass 0); otherwise the other unit is drawn
										// first.
										int heroSum = (u = Game.units[0]).position[0] + u.position[1];
										int otherSum = 0;
										// For the hero's own bit otherSum stays 0, so heroPass
										// keeps 1.
										if (bit > 0)
										{
											otherSum = (u = Game.units[bit]).position[0] + u.position[1];
										}
										if (otherSum > heroSum)
										{
											heroPass = 0;
										}
										g.setClip(0, 0, 240, 240);
										while (drawPass < 2)
										{
											if (drawPass != heroPass && bit > 0)
											{
												g.setClip(0, 0, 240, 240);
												u.draw(g, false);
											}
											// The hero is drawn in its own cell when it is alone
											// there, or once per other unit in that cell, ordered
											// by the depth test above.
											if (drawPass == heroPass && (cellMaskV == 1 || bit > 0) && isHeroCell != 0)
											{
												g.setClip(0, 0, 240, 240);
												// drawHero draws on targetGraphics, so it is pointed
												// at the screen here. renderWorld resets it to the
												// buffer next frame.
												targetGraphics = g;
												drawHero(false);
											}
											drawPass++;
										}
										if (bit > 0)
										{
											// Each other unit gets a second draw with true after
											// both passes.
											u.draw(g, true);
										}
									}
								}
								if (isHeroCell != 0)
								{
									// The hero's effect sprite is drawn after every unit in its
									// cell.
									drawHero(true);
								}
							}
						}
						else
						{
							int cellTile;
							if (layer <= 2 && (cellTile = layerBytes[rowBase + col] & 0xF) > 0)
							{
								// Cell (col, row) goes to baseX + (col - row) * 22 and baseY +
								// (col + row) * 11.
								int sx = baseX + ((col - row) * 44 >> 1);
								int sy = baseY + ((col + row) * 22 >> 1);
								int baseTile;
								if (layer == 0)
								{
									baseTile = cellTile;
								}
								else
								{
									baseTile = tileLayer[rowBase + col] & 0xF;
								}
								if (baseTile > 0)
								{
									// Over a base tile of kind 1, images move half a cell (22 px)
									// right.
									if (baseKinds[baseTile - 1] == 1)
									{
										sx += 22;
									}
								}
								cellTile--;
								if (layer == 0)
								{
									int borderFrame;
									// Stored border values are variant + 1, so 0 means none. For
									// base modules taller than 86 px, variants 5 and up use frames
									// five higher with a clip 6 px wider. A stored 6 becomes frame
									// 5, then frame 10.
									if (pass > 0 && (borderFrame = (layerBytes[rowBase + col] & 0xF0) >> 4) >= 1)
									{
										int tileHeight = lvlSrc.getModuleHeight(baseModules[cellTile] & 0xFF);
										borderFrame--;
										int clipXs = targetGraphics.getClipX();
										int clipYs = targetGraphics.getClipY();
										int clipWs = targetGraphics.getClipWidth();
										int clipHs = targetGraphics.getClipHeight();
										if (tileHeight > 86)
										{
											if (borderFrame >= 5)
											{
												borderFrame += 5;
												targetGraphics.setClip(clipXs, clipYs, clipWs + 6, clipHs);
											}
										}
										spriteSheets[2].drawFrame(targetGraphics, borderFrame, sx, sy, 0, 0, 0);
										targetGraphics.setClip(clipXs, clipYs, clipWs, clipHs);
									}
									int module;
									if ((cellTile == 3 && pass == 0 || cellTile != 3 && pass > 0)
											&& (module = baseModules[cellTile] & 0xFF) != 255)
									{
										int palette = basePalettes[cellTile] & 0xFF;
										int cw = lvlSrc.getModuleWidth(module);
										int ch = lvlSrc.getModuleHeight(module);
										Image image = null;
										int[] pixels = null;
										if (hasImages)
										{
											image = images[palette][module];
										}
										else
										{
											pixels = readModulePixels(lvlSrc, palette, module);
										}
										if (image != null)
										{
											drawImageClipped(targetGraphics, image, sx, sy - ch, cw, ch, 20);
										}
										else if (pixels != null)
										{
											drawPixelsClipped(targetGraphics, pixels, sx, sy - ch, cw, ch);
										}
										// A type 4 tile is drawn a second time 22 px right when it
										// is on row 0, or when the cell to the right or the cell
										// above is not also type 4. The row test runs first, so
										// row 0 never reads the row above.
										if (cellTile == 3
												&& (row < 1
														|| cellTile + 1 != (layerBytes[rowBase + col + 1] & 0xF)
														|| cellTile + 1 != (layerBytes[rowBase + col - tileCols]
																& 0xF)))
										{
											if (image != null)
											{
												drawImageClipped(targetGraphics, image, sx + 22, sy - ch, cw, ch,
														20);
											}
											else if (pixels != null)
											{
												drawPixelsClipped(targetGraphics, pixels, sx + 22, sy - ch, cw, ch);
											}
										}
										int extType;
										int nbTile;
										int nbKind;
										// A kind 2 tile whose right neighbour is kind 1 is drawn
										// again 22 px right and 11 px down.
										if (pass > 0
												&& (extType = paletteData[paletteOffset + cellTile * 3 + 2]
														& 0xFF) == 2
												&& col < tileCols - 1
												&& (nbTile = layerBytes[rowBase + col + 1] & 0xF) > 0
												&& (nbKind = paletteData[paletteOffset + (nbTile - 1) * 3 + 2]
														& 0xFF) == 1)
										{
											if (image != null)
											{
												drawImageClipped(targetGraphics, image, sx + 22, sy - ch + 11, cw,
														ch, 20);
											}
											else if (pixels != null)
											{
												drawPixelsClipped(targetGraphics, pixels, sx + 22, sy - ch + 11, cw,
														ch);
											}
										}
									}
								}
								else
								{
									int overlayModule;
									// Overlay entries use the second half of the palette set, and
									// 255 means no overlay image. overlayLifts lifts the
									// image above the tile base.
									if (layer == 1 && (overlayModule = overlayModules[cellTile] & 0xFF) != 255)
									{
										int cw = lvlSrc.getModuleWidth(overlayModule);
										int ch = lvlSrc.getModuleHeight(overlayModule);
										int overlayPalette = overlayPalettes[cellTile] & 0xFF;
										Image image = null;
										int[] pixels = null;
										if (hasImages)
										{
											image = images[overlayPalette][overlayModule];
										}
										else
										{
											pixels = readModulePixels(lvlSrc, overlayPalette, overlayModule);
										}
										if (image != null)
										{
											drawImageClipped(targetGraphics, image, sx,
													sy - ch - overlayLifts[cellTile], cw, ch, 20);
										}
										else if (pixels != null)
										{
											drawPixelsClipped(targetGraphics, pixels, sx,
													sy - ch - overlayLifts[cellTile], cw, ch);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Draws the view. mapImage is a wrapping buffer where map pixel (x, y) sits at (x mod width, y
	 * mod height). After a camera move, only the newly exposed strips are redrawn into it, or all
	 * of it after a jump of over 44 px. The buffer is then copied to the view as four pieces, and
	 * objects, units, effects and the tint are drawn live over it.
	 */
	static void renderWorld(Graphics g)
	{
		targetGraphics = mapGraphics;
		int width = mapImage.getWidth();
		int height = mapImage.getHeight();
		int modX;
		// Java's % keeps the sign, so negatives are wrapped. With cameraX -30 and width 256, modX
		// is 226 and restW is 30.
		if ((modX = cameraX % width) < 0)
		{
			modX += width;
		}
		int modY;
		if ((modY = cameraY % height) < 0)
		{
			modY += height;
		}
		int restW = width - modX;
		int restH = height - modY;
		Sprite spr = null;
		short[] rec = null;
		int dxCam = cameraX - lastCamX;
		int dyCam = cameraY - lastCamY;
		visibleCount = 0;
		// Collect the single-frame prop sprites whose bounds meet the buffer area. visibleIndices
		// holds 96 entries, stored as bytes and read with & 0xFF.
		for (int r = propStart; r <= propEnd; r++)
		{
			spr = spriteInstances[r];
			if ((rec = objectRecords[r])[6] == -127)
			{
				continue;
			}
			// Footprint nibbles are 0-15, so every enabled prop passes this test.
			if (getObjectSpan(r) <= 15)
			{
				spr.x = rec[2] - cameraX << 8;
				spr.y = rec[3] - cameraY << 8;
				if (rectsIntersect(objectBounds[(r << 2)] - cameraX, objectBounds[(r << 2) + 1] - cameraY,
						objectBounds[(r << 2) + 2] - cameraX, objectBounds[(r << 2) + 3] - cameraY, 0, 0, width,
						height))
				{
					// Only single-frame props are baked into the buffer. Animated ones are drawn
					// live by layer 3 of renderMapRegion.
					if ((spr.frameSet.animFrameCounts[spr.animIndex] & 0xFF) == 1)
					{
						visibleIndices[visibleCount] = (byte) r;
						visibleCount++;
					}
					spr.frameSet.setCurrentPalette(rec[5]);
				}
			}
		}
		// the map image is a wrapping buffer: redraw everything after a big jump, else only the new strips
		if (Math.abs(dxCam) > 44 || Math.abs(dyCam) > 44)
		{
			// The world from the camera lands at buffer position (modX, modY). Its restW x restH
			// part runs to the buffer edges, and the remaining modX and modY parts wrap to buffer
			// 0, giving four rectangles.
			for (int layer = 0; layer < 3; layer++)
			{
				renderMapRegion(null, layer, cameraX, cameraY, restW, restH, modX, modY);
				renderMapRegion(null, layer, cameraX + restW, cameraY + restH, modX, modY, 0, 0);
				renderMapRegion(null, layer, cameraX, cameraY + restH, restW, modY, modX, 0);
				renderMapRegion(null, layer, cameraX + restW, cameraY, modX, restH, 0, modY);
			}
			lastCamX = cameraX;
			lastCamY = cameraY;
		}
		else
		{
			if (dxCam > 0 || dxCam < 0)
			{
				int stripDstX;
				int stripWorldX;
				if (dxCam > 0)
				{
					// Moving right redraws a 22 px strip at the new right edge of the view, world
					// cameraX + width - 22, which sits at buffer modX - 22.
					stripDstX = modX - 22;
					stripWorldX = cameraX + width - 22;
				}
				else
				{
					stripDstX = modX;
					stripWorldX = cameraX;
				}
				int copies = 1;
				// A strip that crosses the buffer edge is drawn twice, the second copy moved by
				// the buffer width. With modX 10 and width 256, it lands at -12 and again at 244.
				if (stripDstX < 0 || stripDstX + 22 >= width)
				{
					copies = 2;
				}
				for (int layer = 0; layer < 3; layer++)
				{
					for (int t = 0; t < copies; t++)
					{
						if (t == 1)
						{
							if (stripDstX < 0)
							{
								stripDstX = width + stripDstX;
							}
							else if (stripDstX + 22 >= width)
							{
								stripDstX = -(width - stripDstX);
							}
						}
						renderMapRegion(null, layer, stripWorldX, cameraY + restH, 22, modY, stripDstX, 0);
						renderMapRegion(null, layer, stripWorldX, cameraY, 22, restH, stripDstX, modY);
					}
				}
				lastCamX = cameraX;
			}
			if (dyCam > 0 || dyCam < 0)
			{
				int stripWorldY;
				int stripDstY;
				if (dyCam > 0)
				{
					// Vertical moves follow the same scheme with 22 px rows.
					stripWorldY = cameraY + height - 22;
					stripDstY = modY - 22;
				}
				else
				{
					stripWorldY = cameraY;
					stripDstY = modY;
				}
				int copies = 1;
				if (stripDstY < 0 || stripDstY + 22 >= height)
				{
					copies = 2;
				}
				for (int layer = 0; layer < 3; layer++)
				{
					for (int t = 0; t < copies; t++)
					{
						if (t == 1)
						{
							if (stripDstY < 0)
							{
								stripDstY = height + stripDstY;
							}
							else if (stripDstY + 22 >= height)
							{
								stripDstY = -(height - stripDstY);
							}
						}
						renderMapRegion(null, layer, cameraX, stripWorldY, restW, 22, modX, stripDstY);
						renderMapRegion(null, layer, cameraX + restW, stripWorldY, modX, 22, 0, stripDstY);
					}
				}
				lastCamY = cameraY;
			}
		}
		g.setClip(0, 0, 240, 240);
		// Buffer (0, 0) to (modX, modY) holds the wrapped world pixels, so it is placed at the
		// view's bottom right (restW, restH). The other three pieces follow the same way.
		drawRegionClipped(g, 0, 0, modX, modY, restW, restH);
		drawRegionClipped(g, 0, modY, modX, restH, restW, 0);
		drawRegionClipped(g, modX, 0, restW, modY, 0, restH);
		drawRegionClipped(g, modX, modY, restW, restH, 0, 0);
		g.setClip(0, 0, 240, 240);
		renderMapRegion(g, 3, cameraX, cameraY, 240, 240, 0, 0);
		g.setClip(0, 0, 240, 240);
		for (int slot = 0; slot < Game.units.length; slot++)
		{
			Unit unit;
			// Unit attribute 21 selects an extra animation drawn over the unit's sprite, with -1
			// for none. Its frame follows the global frame count at half speed.
			if ((unit = Game.units[slot]) != null && (unit.visible || slot == 0)
					&& (spr = Game.unitSprites[unit.attributes[5]]) != null)
			{
				if (unit.attributes[21] == -1)
				{
				}
				else
				{
					g.setClip(0, 0, 240, 240);
					spr.frameSet.setCurrentPalette(unit.attributes[15]);
					spr.frameSet.drawFrame(g, unit.attributes[21],
							GameScreen.frameCount / 2 % spr.frameSet.animFrameCounts[unit.attributes[21]], spr.x >> 8,
							spr.y >> 8, spr.transform, 0, 0);
				}
			}
		}
		Game.drawEffects(g);
		// When mapSettings[15] is 0 or 1, a cached 240 x 240 gradient (57600 pixels) is laid over
		// the view. The cache is dropped at load step 23.
		if (mapSettings[15] == 0)
		{
			if (tintPixels == null)
			{
				tintPixels = new int[57600];
				Game.fillGradient(null, 0, 0, 240, 240, 1711276287, 1711276032, 1, tintPixels, 240);
			}
			g.drawRGB(tintPixels, 0, 240, 0, 0, 240, 240, true);
			return;
		}
		if (mapSettings[15] == 1)
		{
			if (tintPixels == null)
			{
				tintPixels = new int[57600];
				Game.fillGradient(null, 0, 0, 240, 240, 1442803709, 1442814976, 1, tintPixels, 240);
			}
			g.drawRGB(tintPixels, 0, 240, 0, 0, 240, 240, true);
		}
	}

	/**
	 * Copies a buffer region to the view, trimmed to 240 x 240. dstX 200 with w 60 becomes w 40.
	 * Empty regions and negative sources are skipped.
	 */
	private static void drawRegionClipped(Graphics g, int srcX, int srcY, int w, int h, int dstX, int dstY)
	{
		if (dstX + w >= 240)
		{
			w -= dstX + w - 240;
		}
		if (dstY + h >= 240)
		{
			h -= dstY + h - 240;
		}
		if (w > 0 && h > 0 && srcX >= 0 && srcY >= 0)
		{
			g.drawRegion(mapImage, srcX, srcY, w, h, 0, dstX, dstY, 20);
		}
	}

	// redraws static objects that should cover the given rectangle
	private static void redrawCoveringObjects(Graphics graphics, int[] rect, int cellX, int cellY)
	{
		Sprite spr = null;
		short[] rec = null;
		int negX = -cameraX;
		int negY = -cameraY;
		// Only this frame's static props are tested, as collected by renderWorld.
		for (int vi = 0; vi < visibleCount; vi++)
		{
			int idx;
			if (getObjectSpan(idx = visibleIndices[vi] & 0xFF) != 14)
			{
				// Fields 6 and 7 hold the object's cell, and the footprint length from objectSpanW
				// gives its far cell. Span 15 objects always cover the rectangle, spans below 13
				// cover it only when cell (cellX, cellY) lies before that cell, and span 14 never covers
				// it.
				int objCellX = (rec = objectRecords[idx])[6] & 0xFF;
				int objCellY = rec[7] & 0xFF;
				int packed = getObjectSpan(idx);
				int sx;
				int sy;
				// rec[9] 0 means the footprint runs toward -y, otherwise toward -x. Cell (10, 10)
				// with span 3 and rec[9] 0 gives a far cell (10, 8), so cell (10, 7) is covered.
				if (rec[9] == 0)
				{
					sx = objCellX;
					sy = objCellY - (packed - 1);
				}
				else
				{
					sx = objCellX - (packed - 1);
					sy = objCellY;
				}
				if (getObjectSpan(idx) == 15 || getObjectSpan(idx) < 13 && (cellX < sx || cellY < sy))
				{
					if (rectsIntersect(objectBounds[(idx << 2)] + negX, objectBounds[(idx << 2) + 1] + negY,
							objectBounds[(idx << 2) + 2] + negX, objectBounds[(idx << 2) + 3] + negY, rect[0], rect[1],
							rect[2], rect[3]))
					{
						// Clips to the given rectangle inside the view, so only the overlapped
						// part is repainted.
						graphics.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
						graphics.clipRect(0, 0, 240, 240);
						(spr = spriteInstances[idx]).x = negX + rec[2] << 8;
						spr.y = negY + rec[3] << 8;
						spr.frameSet.setCurrentPalette(rec[5]);
						spr.draw(graphics);
					}
				}
			}
		}
	}

	/**
	 * unit.bounds must already be in view pixels, as drawHero leaves them.
	 */
	static void drawUnitOverlaps(Graphics graphics, Unit unit)
	{
		redrawCoveringObjects(graphics, unit.bounds, unit.position[0] >> 8, unit.position[1] >> 8);
	}

	/**
	 * Turns the view point into map pixels and checks it against each kind 121 record, treated as
	 * a 240 x 240 area from its position. Among those containing the point, it returns the one
	 * whose centre is nearest, or -1.
	 */
	static int findNearestMarker(int[] screenPos)
	{
		int wx = screenPos[0] + cameraX;
		int wy = screenPos[1] + cameraY;
		int best = -1;
		int bestDist = 10000000;
		for (int m = markerStart; m <= markerEnd; m++)
		{
			short[] rec;
			if ((rec = objectRecords[m])[0] == 121 && wx >= rec[2] && wy >= rec[3] && wx < rec[2] + 240
					&& wy < rec[3] + 240)
			{
				int dx = wx - (rec[2] + 120);
				int dy = wy - (rec[3] + 120);
				int dist;
				if ((dist = dx * dx + dy * dy) < bestDist)
				{
					best = m;
					bestDist = dist;
				}
			}
		}
		return best;
	}

	/**
	 * Returns the first kind 121 record with the given id, or -1.
	 */
	static int findMarker(int id)
	{
		for (int m = markerStart; m <= markerEnd; m++)
		{
			short[] rec;
			if ((rec = objectRecords[m])[0] == 121 && rec[1] == id)
			{
				return m;
			}
		}
		return -1;
	}

	/**
	 * Returns 0, 1, 2 or 3 when the view point is within 15 px of the left, right, top or bottom
	 * edge, tested in that order, or -1. The top edge starts 50 px down, so y below 65 counts as
	 * top.
	 */
	static int getScreenEdge(int[] pos)
	{
		if (pos[0] < 15)
		{
			return 0;
		}
		if (pos[0] > 225)
		{
			return 1;
		}
		if (pos[1] - 50 < 15)
		{
			return 2;
		}
		if (pos[1] > 225)
		{
			return 3;
		}
		return -1;
	}

	// field 0: entry count, 1/2: high/low nibble of an entry, 3: tail length, 4: tail byte
	private static int readFootprint(int kind, int field, int index)
	{
		// kind must be a prop kind (0-116), since footprintOffsets has 117 entries. index must be
		// below the entry count that field 0 returns.
		int pos = footprintOffsets[kind];
		int count = footprintData[pos++] & 0xFF;
		if (field == 0)
		{
			return count;
		}
		if (field == 1)
		{
			return (footprintData[pos + index] & 0xFF) >> 4;
		}
		if (field == 2)
		{
			return footprintData[pos + index] & 0xF;
		}
		int tail = pos + count;
		if (field == 3)
		{
			return footprintData[tail] & 0xFF;
		}
		if (field == 4)
		{
			return footprintData[tail + 1 + index] & 0xFF;
		}
		return -1;
	}

	/**
	 * The high footprint nibble saved at step 23. It is 0 for records that were not filled.
	 */
	private static int getObjectSpan(int idx)
	{
		return objectSpanW[idx] & 0xFF;
	}

	private static int findNextObject(int kind, int unused, boolean restart)
	{
		int idx;
		// lastFoundIdx is one shared cursor. A search must begin with restart = true and cannot
		// interleave with another. Searches start after the prop records.
		if (!restart && lastFoundIdx != -1)
		{
			idx = lastFoundIdx + 1;
		}
		else
		{
			idx = propEnd + 1;
		}
		for (; idx < objectCount; idx++)
		{
			if (objectRecords[idx][0] == kind)
			{
				lastFoundIdx = idx;
				return idx;
			}
		}
		return -1;
	}

	private static boolean matchesRecord(short[] rec, int mask, int value, int targetId, int param9)
	{
		// -1 in field 4 matches every hero. Mask 0 and -1 for targetId/param9 skip those tests.
		if (rec[4] != -1 && rec[4] != Game.currentHero || mask != 0 && (rec[7] & mask) != value
				|| targetId != -1 && rec[8] != targetId || param9 != -1 && rec[9] != param9)
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns the first record of the kind that passes matchesRecord, or null. It resets the
	 * shared findNextObject cursor.
	 */
	private static short[] findMatchingRecord(int kind, Unit unusedUnit, int mask, int value, int targetId, int param9)
	{
		short[] found = null;
		for (int idx = findNextObject(kind, -1, true); idx != -1; idx = findNextObject(kind, -1, false))
		{
			short[] rec;
			if (matchesRecord(rec = objectRecords[idx], mask, value, targetId, param9))
			{
				found = rec;
				break;
			}
		}
		return found;
	}

	/**
	 * A pending script from a restored save runs in place of the map's start record. Otherwise the
	 * first kind 500 record for this hero runs its field 5 script, and the game enters state 93 if
	 * a script index was set.
	 */
	public static void startLevelScript()
	{
		if (Game.pendingScript != -1)
		{
			Game.runScript(Game.pendingScript);
			return;
		}
		Game.resetInterface(true, false, false);
		Game.scriptDelay = 20;
		short[] rec;
		if ((rec = findMatchingRecord(500, null, 0, 0, -1, -1)) != null)
		{
			Game.runScript(rec[5]);
			if (Game.scriptIndex >= 0)
			{
				Game.gameState = 93;
				Game.nextState = 93;
				Game.scriptStep = 0;
				Game.scriptRunning = false;
			}
		}
	}

	// first pass counts the records, second pass fills the arrays
	private static void collectTriggers()
	{
		triggerRecords = null;
		for (int pass = 0; pass < 2; pass++)
		{
			int count = 0;
			// Both passes walk the same records in the same order, so the counts match. A record
			// whose field 8 is -1 names no unit, and its entry stays null.
			for (int idx = findNextObject(501, -1, true); idx != -1; idx = findNextObject(501, -1, false))
			{
				short[] rec;
				short unitId = (rec = objectRecords[idx])[8];
				if (triggerRecords != null)
				{
					triggerRecords[count] = rec;
					if (unitId != -1)
					{
						triggerUnits[count] = findUnitByObjectId(unitId);
					}
				}
				count++;
			}
			if (triggerRecords == null)
			{
				triggerRecords = new short[count][];
				triggerUnits = new Unit[count];
				triggerActive = new boolean[count];
			}
		}
	}

	/**
	 * Runs a trigger's script only on the call where its record starts to match, so a match that
	 * persists fires once. It fires again only after a call where the record stopped matching. A
	 * record that matches from the start fires on the first call.
	 */
	public static void checkTriggers()
	{
		if (triggerRecords != null && !Game.scriptRunning)
		{
			for (int t = 0; t < triggerRecords.length; t++)
			{
				short[] rec = triggerRecords[t];
				boolean wasActive = triggerActive[t];
				// Matching needs bit 0 of field 7 set and a hero filter of -1 or the current hero.
				triggerActive[t] = matchesRecord(rec, 1, 1, -1, -1);
				if (triggerActive[t] && !wasActive)
				{
					Game.runScript(rec[5]);
				}
			}
		}
	}

	/**
	 * Runs the script of the first kind 503 record that names the object's id in field 8 and param
	 * in field 9.
	 */
	public static void onObjectUsed(int objIdx, int param)
	{
		short[] rec;
		if ((rec = findMatchingRecord(503, null, 1, 1, objectRecords[objIdx][1], param)) != null)
		{
			Game.runScript(rec[5]);
		}
	}

	/**
	 * As onObjectUsed, but with kind 502 and the unit's object id.
	 */
	public static void onUnitTalk(int unitIdx, int param)
	{
		short[] rec;
		if ((rec = findMatchingRecord(502, Game.units[unitIdx], 1, 1, Game.units[unitIdx].objectId, param)) != null)
		{
			Game.runScript(rec[5]);
		}
	}

	/**
	 * The normal pass places the hero sprite from its grid position, draws it, repaints props that
	 * cover it and advances its animation. The overlay pass draws the effect animation for the
	 * hero's unit type above it. Both passes refresh hero.bounds in view pixels.
	 */
	private static void drawHero(boolean overlayPass)
	{
		if (!Game.heroHidden)
		{
			Unit hero = Game.units[0];
			Sprite heroSprite = Game.unitSprites[0];
			if (!overlayPass)
			{
				int[] screen = { 0, 0 };
				// In state 5 with no next state, the sprite keeps the position it already has.
				if (Game.gameState != 5 || Game.nextState >= 0)
				{
					toScreenPos(hero.position[0], hero.position[1], screen);
					heroSprite.x = screen[0] << 8;
					heroSprite.y = screen[1] << 8;
				}
				heroSprite.frameSet.setCurrentPalette(0);
				heroSprite.draw(targetGraphics);
			}
			hero.bounds = heroSprite.getBounds(true);
			hero.bounds[0] >>= 8;
			hero.bounds[1] >>= 8;
			hero.bounds[2] >>= 8;
			hero.bounds[3] >>= 8;
			if (overlayPass)
			{
				GameScreen.currentGraphics.setClip(0, 0, 240, 240);
				Sprite effect = Game.hudSprites[10];
				int infoPos = 1 + (hero.attributes[2] & 0xFF) * 6;
				int effectAnim;
				// unitInfo holds 6 bytes per unit type after one header byte. Byte 4 is
				// the effect animation, 255 for none.
				if ((effectAnim = unitInfo[infoPos + 4] & 0xFF) != 255)
				{
					if (effect.animIndex != effectAnim)
					{
						effect.animIndex = -1;
						effect.setAnim(effectAnim);
						effect.parent = heroSprite;
						effect.x = 0;
						// -12800 in 8.8 is 50 px above the hero sprite.
						effect.y = -12800;
					}
					effect.draw(targetGraphics);
					effect.advanceFrame();
				}
				else
				{
					effect.animIndex = -1;
				}
			}
			if (!overlayPass)
			{
				drawUnitOverlaps(targetGraphics, hero);
			}
			if (!overlayPass && Game.gameState != 1)
			{
				heroSprite.advanceFrame();
			}
		}
	}

	// free position 160 units to one side of the unit, or the other side, or null
	static int[] findSideStep(Unit unit, boolean forward)
	{
		int dir;
		if (forward)
		{
			dir = 1;
		}
		else
		{
			dir = -1;
		}
		int ux = unit.position[0];
		int uy = unit.position[1];
		int tx = ux + dir * 160;
		// (+160, -160) in grid units moves only along screen x: 160 * 44 >> 8 = 27 px, with no
		// vertical change. The opposite side is tried next, and the point must also stay inside
		// view x 1-238.
		int ty = uy - dir * 160;
		int flags;
		boolean blocked = (flags = getCellFlags(tx, ty)) == 1 || isCellObstructed(flags, tx, ty, 0, true);
		int[] screen = { 0, 0 };
		toScreenPos(tx, ty, screen);
		if (blocked || !(screen[0] > 0 && screen[0] < 239))
		{
			tx = ux - dir * 160;
			ty = uy + dir * 160;
			blocked = (flags = getCellFlags(tx, ty)) == 1 || isCellObstructed(flags, tx, ty, 0, true);
			toScreenPos(tx, ty, screen);
			if (blocked || !(screen[0] > 0 && screen[0] < 239))
			{
				return null;
			}
		}
		return new int[] { tx, ty };
	}

	/**
	 * Shifting into 8.8 before squaring gives the length times 256. The squared sum stays within
	 * int only while the straight distance is under about 181.
	 */
	static int distance(int x1, int y1, int x2, int y2)
	{
		int dx = x1 - x2 << 8;
		int dy = y1 - y2 << 8;
		return GameScreen.integerSqrt(dx * dx + dy * dy);
	}

	/**
	 * Checks records 0 through last, all kinds, for the first with the given id.
	 */
	static int findRecordById(int id, int unused, int last)
	{
		for (int idx = 0; idx <= last; idx++)
		{
			if (objectRecords[idx][1] == id)
			{
				return idx;
			}
		}
		return -1;
	}

	/**
	 * Stores the unit-length grid direction and its screen-space rotation. A negative screen y
	 * picks animUp, otherwise animDown, and a negative screen x mirrors the sprite. Direction
	 * (256, 0) gives iso (128, 128), so animDown, not mirrored.
	 */
	static void faceDirection(Unit unit, int dx, int dy, int animUp, int animDown)
	{
		Sprite spr = Game.unitSprites[unit.attributes[5] & 0xFF];
		unit.direction[0] = dx;
		unit.direction[1] = dy;
		normalize(unit.direction);
		unit.isoDirection[0] = dx * isoScaleX[0] + dy * isoScaleY[0] >> 8;
		unit.isoDirection[1] = dx * isoScaleX[1] + dy * isoScaleY[1] >> 8;
		normalize(unit.isoDirection);
		if (unit.isoDirection[1] < 0)
		{
			spr.setAnim(animUp);
		}
		else
		{
			spr.setAnim(animDown);
		}
		if (unit.isoDirection[0] < 0)
		{
			spr.transform = 1;
			return;
		}
		spr.transform = 0;
	}

	static void faceObject(int idx)
	{
		Unit hero = Game.units[0];
		short[] rec;
		// Aims at the centre of the object's anchor cell. For spans 2-12 it moves half the
		// footprint along +x and -y, and it aims from the centre of the hero's cell.
		int tx = ((rec = objectRecords[idx])[6] << 8) + 127;
		int ty = (rec[7] << 8) + 127;
		int spanW = readFootprint(rec[0], 1, rec[4]);
		int spanH = readFootprint(rec[0], 2, rec[4]);
		if (spanW > 1 && spanW < 13)
		{
			tx += (spanW << 8) / 2;
			ty -= (spanH << 8) / 2;
		}
		faceDirection(hero, tx - ((hero.position[0] & ~0xFF) + 127), ty - ((hero.position[1] & ~0xFF) + 127), 1, 0);
	}

	static void faceUnit(Unit unit, Unit target, boolean unused)
	{
		faceDirection(unit, target.position[0] - unit.position[0], target.position[1] - unit.position[1], 1, 0);
	}

	// scales the vector to length 256
	static void normalize(int[] vec)
	{
		int len;
		if ((len = GameScreen.integerSqrt(vec[0] * vec[0] + vec[1] * vec[1])) != 0)
		{
			vec[0] = (vec[0] << 8) / len;
			vec[1] = (vec[1] << 8) / len;
		}
	}

	/**
	 * Checks slots 0-20. A unit must be alive to match, except the hero in slot 0.
	 */
	static Unit findUnitByObjectId(int id)
	{
		for (int slot = 0; slot < 21; slot++)
		{
			if (Game.units[slot] != null && Game.units[slot].objectId == id
					&& (Game.units[slot].isAlive() || slot == 0))
			{
				return Game.units[slot];
			}
		}
		return null;
	}

	/**
	 * Unit records are kinds 117-120. Kind 120 binds an existing unit and 119 is the hero start.
	 */
	static boolean isUnitKind(int kind)
	{
		if (kind != 118 && kind != 117 && kind != 119 && kind != 120)
		{
			return false;
		}
		return true;
	}

	static boolean isPropKind(int kind)
	{
		if (kind < 117)
		{
			return true;
		}
		return false;
	}

	/**
	 * Frees the image arrays of every unit sheet, both hero sheets and the extra sheets, and
	 * releases and empties every unit slot but the hero's. Every non-null unit from slot 1 must
	 * still have its sprite in Game.unitSprites, so this runs before those slots are cleared.
	 */
	static void releaseUnits()
	{
		for (int slot = 1; slot < Game.units.length; slot++)
		{
			Level sheet;
			if (Game.units[slot] != null
					&& (sheet = Game.unitSprites[Game.units[slot].attributes[5]].frameSet) != null
					&& sheet.images != null)
			{
				for (int anim = 0; anim < sheet.images.length; anim++)
				{
					if (sheet.images[anim] != null)
					{
						for (int frame = 0; frame < sheet.images[anim].length; frame++)
						{
							sheet.images[anim][frame] = null;
						}
						sheet.images[anim] = null;
					}
				}
			}
		}
		for (int i1 = 0; i1 < 2; i1++)
		{
			Level sheet;
			if ((sheet = Game.heroSheets[i1]) != null)
			{
				int anim = 0;
				if (sheet.images != null)
				{
					for (; anim < sheet.images.length; anim++)
					{
						if (sheet.images[anim] != null)
						{
							for (int frame = 0; frame < sheet.images[anim].length; frame++)
							{
								sheet.images[anim][frame] = null;
							}
							sheet.images[anim] = null;
						}
					}
				}
			}
		}
		Game.cursorSprites[0].frameSet = null;
		for (int slot = 0; slot < Game.units.length; slot++)
		{
			Unit unit;
			if ((unit = Game.units[slot]) != null)
			{
				// The hero stays in slot 0 with three attributes reset.
				if (slot == 0)
				{
					unit.attributes[4] = -1;
					unit.attributes[18] = -1;
					unit.attributes[20] = 1;
				}
				else
				{
					unit.release();
					Game.units[slot] = null;
				}
			}
		}
		if (Game.extraSheets != null)
		{
			for (int i1 = 0; i1 < Game.extraSheets.length; i1++)
			{
				if (Game.extraSheets[i1] != null)
				{
					for (int i2 = 0; i2 < Game.extraSheets[i1].length; i2++)
					{
						Level sheet;
						if ((sheet = Game.extraSheets[i1][i2]) != null && sheet.images != null)
						{
							for (int anim = 0; anim < sheet.images.length; anim++)
							{
								if (sheet.images[anim] != null)
								{
									for (int frame = 0; frame < sheet.images[anim].length; frame++)
									{
										sheet.images[anim][frame] = null;
									}
								}
							}
						}
					}
					Game.extraSheets[i1] = null;
				}
			}
			Game.extraSheets = null;
		}
	}

	/**
	 * Places map units in two passes. The first puts existing units that match a record at that
	 * record and marks them active. The second spawns units for records no existing unit matched.
	 * All units start hidden and inactive (attribute 20 = 0), and adjacent units are paired at the
	 * end.
	 */
	private static void placeMapUnits()
	{
		int gender = Game.units[0].stats[1];
		Unit.activeGroups[0] = 0;
		Unit.activeGroups[1] = 0;
		Game.units[0].initSprite(4 + (Game.units[0].stats[1] << 1), 0, true);
		Unit.activeGroups[gender] = 1;
		for (int slot = 0; slot < Game.units.length; slot++)
		{
			if (Game.units[slot] != null)
			{
				Game.units[slot].path = null;
				Game.units[slot].attributes[20] = 0;
				Game.units[slot].visible = false;
			}
		}
		// first pass places existing units, second pass spawns the missing ones
		for (int pass = 0; pass < 2; pass++)
		{
			for (int t1 = unitRecStart; t1 <= unitRecEnd; t1++)
			{
				short kind;
				// Types 38 and 39 are spawn points for spawnTick, not units.
				if ((kind = objectRecords[t1][0]) == 118 || kind == 117 || kind == 120)
				{
					if (kind == 120)
					{
						// A kind 120 record gives the unit in slot playerCounters[26] this
						// record's id.
						if (playerCounters[26] > 0 && pass == 0)
						{
							Unit unit;
							(unit = Game.units[playerCounters[26]]).objectId = objectRecords[t1][1];
							unit.attributes[19] = 0;
							unit.attributes[20] = 0;
						}
					}
					else
					{
						short type;
						if ((type = objectRecords[t1][Game.genderColumn]) != 38 && type != 39)
						{
							int slot;
							Unit unit;
							// A slot matches when its unit has an origin, and either the record's
							// type field is below 1 and equals attribute 13, or the unit came from
							// this map and record. Pass 1 searches again, so a unit placed in pass
							// 0 is not spawned a second time.
							for (slot = 1; slot < Game.units.length && ((unit = Game.units[slot]) == null
									|| unit.origin == null
									|| (objectRecords[t1][Game.genderColumn] >= 1
											|| objectRecords[t1][Game.genderColumn] != unit.attributes[13])
											&& (unit.origin[0] != loadedMap || (unit.origin[1] & 0xFF) != t1)); slot++)
							{
							}
							if (slot != Game.units.length)
							{
								// The slot in playerCounters[25] is left where it is.
								if (pass == 0 && slot != playerCounters[25])
								{
									Game.units[slot].attributes[20] = 1;
									Game.units[slot].objectId = objectRecords[t1][1];
									Game.units[slot].placed = false;
									Game.units[slot].attributes[14] = (byte) t1;
									Game.units[slot].attributes[3] = 0;
									Game.units[slot].attributes[18] = -1;
									// A unit that came from this record keeps its current spot,
									// passed through screen space and back. Others go to the
									// record's position.
									if (loadedMap == Game.units[slot].origin[0] && Game.units[slot].origin[1] == t1)
									{
										int[] screen = { 0, 0 };
										toIsoScreen(Game.units[slot].position[0], Game.units[slot].position[1], screen);
										moveUnitToGrid(screen[0], screen[1], Game.units[slot]);
									}
									else
									{
										moveUnitToGrid(objectRecords[t1][2], objectRecords[t1][3], Game.units[slot]);
									}
									Game.units[slot].setAnimation(objectRecords[t1][4], objectRecords[t1][7]);
									Game.units[slot].attributes[4] = -1;
									Game.units[slot].initSprite(4 + (Game.units[slot].stats[1] << 1), slot, true);
								}
							}
							else if (pass == 1)
							{
								spawnUnit(t1, true);
							}
						}
					}
				}
			}
		}
		linkUnitPairs(-1);
		Unit.resetAll(true);
	}

	/**
	 * Creates the unit for record idx and returns its slot. A type field below 1 is used as the
	 * slot itself, and otherwise the first empty slot from 1 is taken. The unit gets the record's
	 * id, script, talk id, position and animation.
	 */
	private static int spawnUnit(int idx, boolean persistent)
	{
		short[] rec;
		int slot;
		if ((rec = objectRecords[idx])[Game.genderColumn] < 1)
		{
			slot = rec[Game.genderColumn];
		}
		else
		{
			for (slot = 1; slot < Game.units.length && Game.units[slot] != null; slot++)
			{
			}
		}
		short type;
		// types 45 and 46 resolve to a hero-dependent companion
		if ((type = rec[Game.genderColumn]) == 45)
		{
			if (Game.currentHero == 66)
			{
				if (Game.profile.hasFlag(0))
				{
					type = Game.profile.getValue(25) == 0 ? (short) 52 : (short) 54;
				}
				else
				{
					type = Game.profile.getValue(25) == 0 ? (short) 53 : (short) 55;
				}
			}
			else if (Game.profile.hasFlag(0))
			{
				type = Game.profile.getValue(25) == 0 ? (short) 1 : (short) 43;
			}
			else
			{
				type = Game.profile.getValue(25) == 0 ? (short) 6 : (short) 42;
			}
		}
		else if (type == 46)
		{
			if (Game.profile.hasFlag(0))
			{
				type = Game.profile.getValue(25) == 1 ? (short) 1 : (short) 43;
			}
			else
			{
				type = Game.profile.getValue(25) == 1 ? (short) 6 : (short) 42;
			}
		}
		Unit unit = new Unit(-1, slot, type, false, persistent);
		// Types below 1 take the unit's defaults.
		if (type < 1)
		{
			unit.initDefaults();
		}
		unit.path = null;
		unit.objectId = rec[1];
		unit.placed = false;
		unit.attributes[14] = (byte) idx;
		unit.scriptId = rec[13];
		unit.talkId = rec[14];
		Game.units[slot] = unit;
		unit.attributes[6] = (byte) slot;
		toWorldGrid(rec[2], rec[3], unit.position);
		moveUnitToGrid(rec[2], rec[3], unit);
		Game.units[slot].setPosition(unit.position[0], unit.position[1]);
		unit.setAnimation(rec[4], rec[7]);
		return slot;
	}

	// pairs units that stand next to each other diagonally
	static void linkUnitPairs(int onlySlot)
	{
		// Each living unit whose type has a partner animation looks for another unit one cell
		// diagonally (+1, -1) first, then (-1, +1). The partner is moved beside it and both are
		// linked through attribute 12. With onlySlot not -1, only pairs involving that slot
		// change.
		for (int slot = 1; slot < Game.units.length; slot++)
		{
			Unit unit;
			if ((unit = Game.units[slot]) != null && unit.isAlive())
			{
				int cellX = unit.position[0] & ~0xFF;
				int cellY = unit.position[1] & ~0xFF;
				int typeIdx = unit.attributes[2] & 0xFF;
				int partnerAnim;
				if ((partnerAnim = unitInfo[1 + typeIdx * 6 + 2] & 0xFF) != 255)
				{
					Unit partner = null;
					int occA;
					if ((occA = getOccupantAt(cellX + 256, cellY - 256)) > 0)
					{
						partner = Game.units[occA];
					}
					else
					{
						int occB;
						if ((occB = getOccupantAt(cellX - 256, cellY + 256)) > 0)
						{
							partner = Game.units[occB];
						}
					}
					if (partner != null && (onlySlot == -1 || (unit.attributes[6] & 0xFF) == onlySlot
							|| (partner.attributes[6] & 0xFF) == onlySlot))
					{
						int gap = unitInfo[1 + typeIdx * 6 + 3] & 0xFF;
						// A gap of 40 percent gives 102 grid units of offset, and shifts the
						// partner's sprite (40 * 44 << 8) / 200 = 2252, which is about 8.8 px
						// left.
						int offset = gap * 255 / 100;
						partner.setPosition(unit.position[0] + offset, unit.position[1] - offset);
						unit.setAnimation(typeIdx, 0);
						partner.setAnimation(partnerAnim, 1);
						if (partner.sprite != null)
						{
							partner.sprite.x -= (gap * 44 << 8) / 200;
						}
						unit.attributes[12] = partner.attributes[6];
						partner.attributes[12] = unit.attributes[6];
					}
				}
			}
		}
	}

	/**
	 * Reads entry 2 of whichever resource GameScreen has open.
	 */
	static void loadUnitInfo()
	{
		unitInfo = GameScreen.readEntry(2);
	}

	/**
	 * Reads entry 1 of whichever resource GameScreen has open.
	 */
	static void loadUnitTable()
	{
		unitTable = GameScreen.readEntry(1);
	}

	static int getUnitFieldOffset(int type, int field)
	{
		// unitTable layout: byte 0 is the count, followed by 16-bit little-endian offsets for ids
		// 1..count, then the default field count. type is 1-based.
		int pos = unitTable[1 + (type - 1 << 1)] & 0xFF | (unitTable[1 + (type - 1 << 1) + 1] & 0xFF) << 8;
		int count = unitTable[0] & 0xFF;
		int fieldCount = unitTable[1 + (count << 1)] & 0xFF;
		// Skips one byte at the start of the type's entry before the fields.
		pos++;
		int toSkip = field;
		if (field < 0)
		{
			// A negative field skips all default fields, returning the offset just past them.
			toSkip = fieldCount;
		}
		// low two bits of each header byte give the entry size
		for (int f = 0; f < toSkip; f++)
		{
			byte header;
			int sizeKind;
			if ((sizeKind = (header = unitTable[pos++]) & 3) == 0)
			{
				pos++;
			}
			else if (sizeKind == 1)
			{
				pos += 2;
			}
			else if (sizeKind == 2)
			{
				// Header 0x0E has size kind 2, so it skips its own byte plus (0x0C >> 2) = 3
				// bytes. Size kind 3 skips only the header byte.
				pos += (header & 0xFC) >> 2;
			}
		}
		return pos;
	}

	// picks the unit or object under or nearest to the given grid point
	static void selectAt(int px, int py)
	{
		selectedObjectIdx = -1;
		selectedUnitSlot = -1;
		int cellX = px >> 8;
		int cellY = py >> 8;
		// Checks the 3 x 3 cells around the point. A visible, on-screen unit in the cell the hero
		// faces wins at once, and otherwise the closest cell centre wins. Unit type values 6 and 7
		// in attribute 11 are never picked.
		int bestDist = 12800000;
		Unit hero = Game.units[0];
		int aimX = px + hero.direction[0];
		int aimY = py + hero.direction[1];
		int aimCellX = aimX >> 8;
		int aimCellY = aimY >> 8;
		for (int cx = cellX - 1; cx <= cellX + 1; cx++)
		{
			for (int cy = cellY - 1; cy <= cellY + 1; cy++)
			{
				int flags = getCellFlags(cx << 8, cy << 8);
				int centerX = (cx << 8) + 127;
				int centerY = (cy << 8) + 127;
				if ((flags & 0x400) != 0)
				{
					int mask = cellMask[cx + cy * mapCols];
					for (int bit = 0; bit < 32; bit++)
					{
						if ((mask & 1 << bit) != 0 && (Game.units[bit].attributes[11] & 0xFF) != 6
								&& (Game.units[bit].attributes[11] & 0xFF) != 7)
						{
							Sprite spr = Game.unitSprites[Game.units[bit].attributes[5] & 0xFF];
							if (Game.units[bit].visible && spr.x >> 8 > 0 && spr.y >> 8 < 240)
							{
								int dist = ((centerX - px) * (centerX - px) >> 8)
										+ ((centerY - py) * (centerY - py) >> 8);
								if (cx == aimCellX && cy == aimCellY)
								{
									selectedUnitSlot = bit;
									selectedObjectIdx = -1;
									// Moving cx and cy past the range ends both loops and skips
									// the object test below.
									cx = cellX + 2;
									cy = cellY + 2;
									break;
								}
								if (dist <= bestDist)
								{
									selectedUnitSlot = bit;
									selectedObjectIdx = -1;
									bestDist = dist;
									break;
								}
							}
						}
					}
				}
				if (cx != cellX + 2 && cy != cellY + 2 && (flags & 3) == 2)
				{
					int occSlot = (flags & 0x3FC) >> 2;
					for (int q = 0; q < 4; q++)
					{
						byte occ;
						if ((occ = cellOccupants[(occSlot << 2) + q]) != -1)
						{
							int objIdx = occ & 0xFF;
							short kind = objectRecords[objIdx][0];
							short id = objectRecords[objIdx][1];
							// Objects qualify only as props with a footprint nibble of 14 or less
							// and a kind 503 use record for their id with param 1. They are picked
							// only while no unit is selected.
							if (kind < 117 && readFootprint(kind, 1, objectRecords[objIdx][4]) <= 14
									&& findMatchingRecord(503, null, 1, 1, id, 1) != null)
							{
								if (cx == aimCellX && cy == aimCellY)
								{
									selectedObjectIdx = objIdx;
									selectedUnitSlot = -1;
									cx = cellX + 2;
									cy = cellY + 2;
									break;
								}
								int dist;
								if (selectedUnitSlot == -1 && (dist = ((centerX - px) * (centerX - px) >> 8)
										+ ((centerY - py) * (centerY - py) >> 8)) <= bestDist)
								{
									selectedObjectIdx = objIdx;
									selectedUnitSlot = -1;
									bestDist = dist;
								}
							}
						}
					}
				}
			}
		}
		Sprite cursor = Game.hudSprites[1];
		String message = null;
		if (selectedUnitSlot != -1)
		{
			Game.setSelection(4, selectedUnitSlot);
			if (Game.units[selectedUnitSlot].talkId > 0)
			{
				message = GloftNEDA.getText(235);
			}
		}
		else
		{
			// With nothing picked, the message queue is left alone.
			if (selectedObjectIdx == -1)
			{
				return;
			}
			Game.setSelection(1, selectedObjectIdx);
			switch (objectRecords[selectedObjectIdx][11])
			{
			case 1:
				message = GloftNEDA.getText(231);
				break;
			case 2:
				message = GloftNEDA.getText(228);
				break;
			case 3:
				message = GloftNEDA.getText(236);
				break;
			case 4:
				message = GloftNEDA.getText(230);
				break;
			default:
				message = GloftNEDA.getText(229);
				break;
			}
		}
		cursor.setAnim(14);
		selectTimer += GameScreen.frameElapsed;
		// The front message is dropped first. The new message is prefixed with "0", the character
		// drawMessageBar strips.
		popMessage();
		if (message != null)
		{
			messageQueue.addElement(new StringBuffer().append(Integer.toString(0)).append(message).toString());
		}
	}

	/**
	 * Draws the target cursor over the top centre of spr and the marker above the hero. A pointer
	 * over the cursor's 23 x 18 area switches its animation to 42, and a press there writes -1
	 * into key state 5.
	 */
	static void drawHudSprites(Graphics graphics, Sprite spr, boolean showMarker, boolean showHeroMarker,
			boolean unused, Unit unusedUnit)
	{
		Sprite heroMarker = Game.hudSprites[0];
		Sprite cursor = Game.hudSprites[1];
		graphics.setClip(0, 0, 240, 240);
		if (showMarker)
		{
			int[] bounds = spr.getBounds(false);
			cursor.x = bounds[2] + bounds[0] >> 1;
			cursor.y = bounds[1];
			if (cursor.animIndex == 0)
			{
				cursor.setAnim(14);
			}
			int tapX = Sprite.toPixelX(cursor.x) - 11;
			int tapY = Sprite.toPixelY(cursor.y) - 5;
			if (Game.isPointerOver(tapX, tapY, 23, 18))
			{
				cursor.setAnim(42);
			}
			else
			{
				cursor.setAnim(14);
			}
			if (Game.isPointerPressed(tapX, tapY, 23, 18))
			{
				GameScreen.keyState[5] = -1;
			}
			if (cursor.animIndex >= 0)
			{
				cursor.draw(graphics);
				cursor.advanceFrame();
			}
		}
		if (showHeroMarker)
		{
			Sprite heroSprite = Game.unitSprites[0];
			// 1280 and 12800 in 8.8 are 5 px right and 50 px up. If the marker would sit above y
			// 8, it goes 16 px left and 25 px up instead.
			heroMarker.x = heroSprite.x + 1280;
			heroMarker.y = heroSprite.y - 12800;
			if (heroMarker.y < 2048)
			{
				heroMarker.x = heroSprite.x - 4096;
				heroMarker.y = heroSprite.y - 6400;
			}
			heroMarker.draw(graphics);
			heroMarker.advanceFrame();
			if (heroMarker.animIndex == 0 && heroMarker.isAnimFinished())
			{
				heroMarker.animIndex = -1;
				heroMarker.setAnim(0);
			}
		}
	}

	/**
	 * Returns true while the point's cell holds a kind 123 exit for this hero, meaning field 4 is
	 * -1 or the current hero, with field 5 above -2. No exit counts while playerCounters[31] is
	 * non-zero. A newly entered exit clears the selection and restarts HUD sprite 0.
	 */
	static boolean checkExitAt(int px, int py)
	{
		int flags = getCellFlags(px, py);
		if (playerCounters[31] != 0 || (flags & 0x3) != 2)
		{
		}
		else
		{
			int occSlot = (flags & 0x3FC) >> 2;
			for (int q = 0; q < 4; q++)
			{
				byte occ;
				if ((occ = cellOccupants[(occSlot << 2) + q]) == -1)
					continue;
				int objIdx = occ & 0xFF;
				short kind;
				short extra;
				if ((kind = objectRecords[objIdx][0]) == 123)
				{
					if (objectRecords[objIdx][4] != -1 && objectRecords[objIdx][4] != Game.currentHero)
					{
					}
					else if ((extra = objectRecords[objIdx][5]) <= -2)
					{
					}
					else
					{
						if (exitObjectIdx != objIdx)
						{
							exitObjectIdx = objIdx;
							selectedObjectIdx = -1;
							selectedUnitSlot = -1;
							Sprite hud;
							(hud = Game.hudSprites[0]).animIndex = -1;
							hud.setAnim(0);
						}
						popMessage();
						return true;
					}
				}
			}
		}
		exitObjectIdx = -1;
		return false;
	}

	/**
	 * Always sets dirty bits 3-6. full also sets bits 0-2 and 10.
	 */
	static void markDirty(boolean full, boolean unused)
	{
		if (full)
		{
			Game.dirtyFlags |= 7 | 1024;
		}
		Game.dirtyFlags |= 8 | 16 | 32 | 64;
	}

	/**
	 * Draws the front message in the 20 px bar under the 240 px view, without its first character.
	 * An empty queue clears the bar and sets dirty bit 16 once. In run state 9 it redraws only
	 * when the message changed and Unit.messageTimer has reached 200.
	 */
	static void drawMessageBar(Graphics graphics)
	{
		if (messageQueue == null)
		{
			return;
		}
		if (Game.reloadPending)
		{
			Unit.messageTimer = 1000L;
			lastMessage = null;
		}
		graphics.setClip(0, 240, 240, 20);
		Sprite bar;
		(bar = Game.hudSprites[4]).setAnim(0);
		bar.x = 30720;
		bar.y = 33280;
		if (messageQueue.size() <= 0)
		{
			if (lastMessage != null)
			{
				lastMessage = null;
				Game.dirtyFlags |= 16;
			}
			Game.clearMessageBar();
			return;
		}
		String message = (String) messageQueue.elementAt(0);
		if (GameScreen.runState == 9)
		{
			if (lastMessage == null || lastMessage.compareTo(message) != 0)
			{
				if (Unit.messageTimer >= 200L)
				{
				}
				else
				{
					return;
				}
			}
			else
			{
				return;
			}
		}
		bar.findHit(3);
		Game.drawText(0, 240, 240, 20, message.substring(1));
		bar.findHit(3);
		lastMessage = message;
	}

	static void popMessage()
	{
		if (messageQueue.size() > 0)
		{
			messageQueue.removeElementAt(0);
		}
	}

	/**
	 * Updates every living unit and stores its squared distance to the hero, each axis squared and
	 * shifted down by 8, so a 512 gap in x adds 1024. It tracks the nearest unit that has a
	 * sprite. The hero updates here only while a script runs.
	 */
	static void updateUnitsDistance()
	{
		int[] delta = { 0, 0 };
		nearestUnitIdx = -1;
		if (Game.scriptRunning)
		{
			Game.units[0].update();
		}
		for (int slot = 1; slot < Game.units.length; slot++)
		{
			if (Game.units[slot] == null || !Game.units[slot].isAlive())
			{
			}
			else
			{
				Game.units[slot].update();
				delta[0] = Game.units[0].position[0] - Game.units[slot].position[0];
				delta[0] = delta[0] * delta[0] >> 8;
				delta[1] = Game.units[0].position[1] - Game.units[slot].position[1];
				delta[1] = delta[1] * delta[1] >> 8;
				Game.units[slot].distance = delta[0] + delta[1];
				if (Game.units[slot].sprite != null)
				{
					if (nearestUnitIdx == -1 || Game.units[slot].distance < Game.units[nearestUnitIdx].distance)
					{
						nearestUnitIdx = slot;
					}
				}
			}
		}
		highlightDrawn = false;
	}

	/**
	 * Advances the sprite of every living unit from slot 1 while unit animations are enabled.
	 */
	static void updateActiveSprites()
	{
		if (!Unit.animationsEnabled())
		{
			return;
		}

		for (int slot = 1; slot < Game.units.length; slot++)
		{
			if (Game.units[slot] == null || !Game.units[slot].isAlive())
			{
			}
			else
			{
				Game.unitSprites[Game.units[slot].attributes[5]].advanceFrame();
			}
		}
	}

	// first pass counts the spawn points, second pass fills the arrays
	private static void collectSpawnPoints()
	{
		for (int i1 = 0; i1 < 2; i1++)
		{
			int countA = 0;
			int countB = 0;
			for (int t1 = unitRecStart; t1 <= unitRecEnd; t1++)
			{
				short kind;
				if ((kind = objectRecords[t1][0]) == 120)
				{
					continue;
				}
				// Reads the type from field 5. spawnTypeA and spawnTypeB write to and restore the
				// genderColumn field, which may be field 5 or 6.
				short type = objectRecords[t1][5];
				if (type == 38 || type == 39)
				{
					if (type == 38)
					{
						if (spawnIdxA != null)
						{
							spawnIdxA[countA] = t1;
						}
						countA++;
					}
					else if (type == 39)
					{
						if (spawnIdxB != null)
						{
							spawnIdxB[countB] = t1;
						}
						countB++;
					}
				}
			}
			if (countA > 0 && spawnIdxA == null)
			{
				spawnIdxA = new int[countA];
			}
			if (countB > 0 && spawnIdxB == null)
			{
				spawnIdxB = new int[countB];
			}
		}
	}

	/**
	 * Each group may hold 14 units, less the units already present in it by stats[1] (0 is group
	 * A), hero included. Three group-0 units present leave 11 free slots for A.
	 */
	private static void initSpawnSlots()
	{
		spawnCapacityA = 14;
		spawnCapacityB = 14;
		for (int slot = 0; slot < Game.units.length; slot++)
		{
			Unit unit;
			if ((unit = Game.units[slot]) != null)
			{
				if (unit.stats[1] == 0)
				{
					spawnCapacityA--;
				}
				else
				{
					spawnCapacityB--;
				}
			}
		}
		if (spawnCapacityA > 0)
		{
			spawnedSlotsA = new byte[spawnCapacityA];
			for (int slot = 0; slot < spawnCapacityA; slot++)
			{
				spawnedSlotsA[slot] = -1;
			}
		}
		if (spawnCapacityB > 0)
		{
			spawnedSlotsB = new byte[spawnCapacityB];
			for (int slot = 0; slot < spawnCapacityB; slot++)
			{
				spawnedSlotsB[slot] = -1;
			}
		}
	}

	/**
	 * Sorts unit types 1-57 into the A and B lists by the byte after the start of their field 0.
	 * The first pass counts and the second fills. A list with no types stays null, and then both
	 * lists are built again on the next load.
	 */
	private static void buildSpawnLists()
	{
		if (spawnTypesA != null && spawnTypesB != null)
		{
		}
		else
		{
			for (int i1 = 0; i1 < 2; i1++)
			{
				int countA = 0;
				int countB = 0;
				for (int type = 1; type < 58; type++)
				{
					int groupPos = getUnitFieldOffset(type, 0);
					if (unitTable[groupPos + 1] == 0)
					{
						if (spawnTypesA != null)
						{
							spawnTypesA[countA] = (byte) type;
						}
						countA++;
					}
					else
					{
						if (spawnTypesB != null)
						{
							spawnTypesB[countB] = (byte) type;
						}
						countB++;
					}
				}
				if (i1 == 0)
				{
					if (countA > 0)
					{
						spawnTypesA = new byte[countA];
					}
					if (countB > 0)
					{
						spawnTypesB = new byte[countB];
					}
				}
			}
		}
	}

	/**
	 * First frees every spawned unit whose attribute 20 has become 0, and its sprite slot. Then,
	 * only in game state 0 and when the timer runs out, it spawns one unit into a group with room,
	 * choosing at random when both have room. The timer starts at -1 after a load, so the first
	 * tick spawns at once.
	 */
	static void spawnTick()
	{
		if (spawnIdxA == null && spawnIdxB == null)
		{
			return;
		}
		if (spawnedSlotsA != null)
		{
			for (int slot = 0; slot < spawnCapacityA; slot++)
			{
				Unit unit;
				if (spawnedSlotsA[slot] == -1 || (unit = Game.units[spawnedSlotsA[slot]]).attributes[20] != 0)
				{
				}
				else
				{
					Game.unitSprites[unit.attributes[5]] = null;
					Game.units[spawnedSlotsA[slot]] = null;
					spawnedSlotsA[slot] = -1;
					spawnedCountA--;
				}
			}
		}
		if (spawnedSlotsB != null)
		{
			for (int slot = 0; slot < spawnCapacityB; slot++)
			{
				Unit unit;
				if (spawnedSlotsB[slot] == -1 || (unit = Game.units[spawnedSlotsB[slot]]).attributes[20] != 0)
				{
				}
				else
				{
					Game.unitSprites[unit.attributes[5]] = null;
					Game.units[spawnedSlotsB[slot]] = null;
					spawnedSlotsB[slot] = -1;
					spawnedCountB--;
				}
			}
		}
		if (Game.gameState != 0)
		{
			return;
		}
		if ((spawnTimer -= GameScreen.frameElapsed) < 0L)
		{
			if (spawnedCountA < spawnCapacityA && spawnedCountB < spawnCapacityB)
			{
				if (GameScreen.randomRange(0, 2) == 0)
				{
					spawnTypeA();
				}
				else
				{
					spawnTypeB();
				}
			}
			else if (spawnedCountA < spawnCapacityA)
			{
				spawnTypeA();
			}
			else if (spawnedCountB < spawnCapacityB)
			{
				spawnTypeB();
			}
			spawnTimer = 5000L;
		}
	}

	/**
	 * Takes the first free spawned slot and a random group A spawn point. It writes a random A
	 * type into the point's type field so spawnUnit creates that type, then puts back 38.
	 */
	private static void spawnTypeA()
	{
		int slot;
		for (slot = 0; slot < spawnCapacityA && spawnedSlotsA[slot] != -1; slot++)
		{
		}
		int pick = GameScreen.randomRange(0, spawnIdxA.length);
		int type = spawnTypesA[GameScreen.randomRange(0, spawnTypesA.length)] & 0xFF;
		objectRecords[spawnIdxA[pick]][Game.genderColumn] = (short) type;
		int unitIdx = spawnUnit(spawnIdxA[pick], false);
		Unit spawned;
		(spawned = Game.units[unitIdx]).spawnAt(spawned.attributes[0], unitIdx, true, unitIdx);
		spawnedSlotsA[slot] = (byte) unitIdx;
		spawnedCountA++;
		objectRecords[spawnIdxA[pick]][Game.genderColumn] = 38;
	}

	/**
	 * Same as spawnTypeA for group B, restoring type 39 afterwards.
	 */
	private static void spawnTypeB()
	{
		int slot;
		for (slot = 0; slot < spawnCapacityB && spawnedSlotsB[slot] != -1; slot++)
		{
		}
		int pick = GameScreen.randomRange(0, spawnIdxB.length);
		int type = spawnTypesB[GameScreen.randomRange(0, spawnTypesB.length)] & 0xFF;
		objectRecords[spawnIdxB[pick]][Game.genderColumn] = (short) type;
		int unitIdx = spawnUnit(spawnIdxB[pick], false);
		Unit spawned;
		(spawned = Game.units[unitIdx]).spawnAt(spawned.attributes[0], unitIdx, true, unitIdx);
		spawnedSlotsB[slot] = (byte) unitIdx;
		spawnedCountB++;
		objectRecords[spawnIdxB[pick]][Game.genderColumn] = 39;
	}
}
