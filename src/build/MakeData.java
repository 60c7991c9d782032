/*
 * Writes the game's binary resource containers into the directory named by the first argument.
 * main sets that directory and then runs each section in a fixed order. Each section builds its
 * entries with the little-endian Bytes writer, and container() writes them as one file per name.
 * The static out must be set before any container() call. The static records buffer is shared by
 * record() and reset by each map() call, so maps are built one at a time.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's data files (resource containers) into the build output. Run by the build:
 * java src/build/MakeData.java target/classes. The art is blank placeholder shapes.
 */
public class MakeData {
    /**
     * Directory that container() writes every file into; main sets it from args[0].
     */
    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        // The result of mkdirs is ignored, so a directory that already exists is fine.
        out.mkdirs();
        startUp();
        text();
        hud();
        tiles();
        maps();
        scripts();
        sounds();
    }

    // ---- Byte writing -------------------------------------------------------------------------

    static class Bytes extends ByteArrayOutputStream {
        /**
         * write(int) keeps only the low 8 bits, so u8(-8) writes 0xF8; the sheets rely on this for
         * negative offsets.
         */
        Bytes u8(int... v) { for (int x : v) write(x); return this; }
        /**
         * Little-endian: u16(0x1234) writes 0x34, then 0x12; u16(-1) writes FF FF.
         */
        Bytes u16(int... v) { for (int x : v) { write(x); write(x >> 8); } return this; }
        /**
         * Two u16 calls, low half first, so i32(18) writes 12 00 00 00.
         */
        Bytes i32(int... v) { for (int x : v) { u16(x); u16(x >> 16); } return this; }
        Bytes add(byte[] b) { write(b, 0, b.length); return this; }
    }

    /** A resource container in one chunk; each entry gets the lead byte that the reader drops. */
    static void container(String name, List<byte[]> entries) throws IOException {
        // Header of 6 bytes: entry count, then the shorts 1 and 0.
        Bytes b = new Bytes().u16(entries.size(), 1, 0);
        // The offset table holds count + 1 ints, so data starts after it; with 2 entries that is 6
        // + 12 = 18.
        int offset = 6 + 4 * (entries.size() + 1);
        b.i32(offset);
        // Each offset adds the entry's length plus its lead byte; entries of 3 and 5 bytes give
        // offsets 18, 22, 28.
        for (byte[] e : entries) b.i32(offset += e.length + 1);
        // Each entry's zero lead byte is written before its data, matching the + 1 above.
        for (byte[] e : entries) b.u8(0).add(e);
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            b.writeTo(f);
        }
    }

    static List<byte[]> list(byte[]... entries) {
        List<byte[]> l = new ArrayList<>();
        for (byte[] e : entries) l.add(e);
        return l;
    }

    /** A string table: count, end offsets, Latin-1 bytes. */
    static byte[] strings(String... s) {
        // Offsets are end positions inside the data block: strings("ab", "c") gives count 2, ends
        // 2 and 3, then "abc". An empty string repeats the previous end.
        Bytes data = new Bytes(), b = new Bytes().i32(s.length);
        for (String x : s) {
            // Characters outside Latin-1 are written as '?' by getBytes.
            data.add(x.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            b.i32(data.size());
        }
        return b.add(data.toByteArray()).toByteArray();
    }

    static int rgb(int rgb) { // ARGB1555, opaque
        // Keeps the top 5 bits of each 8-bit channel and sets bit 15. For example, 0xFFE040 gives
        // r 31, g 28, b 8, so 0xFF88.
        return 0x8000 | (rgb >> 19 & 31) << 10 | (rgb >> 11 & 31) << 5 | (rgb >> 3 & 31);
    }

    /** Palettes: colour count, palette count, then each palette; colour 0 is transparent. */
    static byte[] palettes(int[]... pals) {
        // All palettes must have as many colours as the first. The count includes the transparent
        // slot added below.
        Bytes b = new Bytes().u8(pals[0].length + 1, pals.length);
        for (int[] p : pals) {
            // Slot 0 is written as 0. Because rgb() always sets bit 15, slot 0 is the only colour
            // without it.
            b.u16(0);
            for (int c : p) b.u16(rgb(c));
        }
        return b.toByteArray();
    }

    /**
     * Zero colours and zero palettes, for sheets whose palettes live in another entry.
     */
    static final byte[] NO_PALETTES = { 0, 0 };

    /**
     * A sheet (see Level): modules {w, h, shape, colour, solid}; frames of parts {module, dx, dy};
     * animations of steps {frame, ticks, dx, dy}; palettes as written by palettes().
     */
    static byte[] sheet(int[][] modules, int[][][] frames, int[][][] anims, byte[] pals) {
        // Counts are single bytes, so more than 255 modules, frames or animations would wrap.
        Bytes b = new Bytes().u8(modules.length);
        for (int[] m : modules) b.u8(m);
        b.u8(frames.length);
        for (int[][] f : frames) {
            b.u8(f.length);
            for (int[] part : f) b.u8(part);
        }
        b.u8(anims.length);
        for (int[][] a : anims) {
            b.u8(a.length);
            for (int[] step : a) b.u8(step);
        }
        return b.add(pals).toByteArray();
    }

    /** One-frame animations, one per frame. */
    static int[][][] stills(int count) {
        int[][][] a = new int[count][][];
        // Step {frame i, 0 ticks, no offset}, so animation i shows frame i.
        for (int i = 0; i < count; i++) a[i] = new int[][] { { i, 0, 0, 0 } };
        return a;
    }

    /** A sheet of one box module with one frame and animation. */
    static byte[] box(int w, int h, int dx, int dy, byte[] pals) {
        // The module uses shape 0 and colour 1 and is not solid. The one frame places it at (dx,
        // dy).
        return sheet(new int[][] { { w, h, 0, 1, 0 } }, new int[][][] { { { 0, dx, dy } } }, stills(1), pals);
    }

    // ---- Start-up: "/1" ----------------------------------------------------------------------

    static void startUp() throws IOException {
        // Unit table: types 1-57, fields group, palette, speed (x4 = 1/256 cell per second), stay (s).
        Bytes records = new Bytes();
        // Types are 1-based, so offsets[t - 1] holds type t.
        int n = 57;
        int[] offsets = new int[n];
        for (int t = 1; t <= n; t++) {
            // Offsets count from the table start: 1 count byte, n shorts, then 1 more byte, so
            // records start at 2 + 2n. Type 1 sits at 116, and each 9-byte record follows.
            offsets[t - 1] = 2 + 2 * n + records.size();
            // Type 6 and types 29-57 use group 1; all others use group 0.
            int group = t == 6 || t > 28 ? 1 : 0;
            // After a zero lead byte, each field is two bytes: a zero, then the value. Speed 192 ×
            // 4 = 768, which is 3 cells per second.
            records.u8(0).u8(0, group).u8(0, t % 4).u8(0, 192).u8(0, 20);
        }
        Bytes unitTable = new Bytes().u8(n);
        for (int o : offsets) unitTable.u16(o);
        unitTable.u8(4).add(records.toByteArray());

        // Unit info: 6 bytes per type 0-57; +2 partner animation, +3 partner gap %, +4 effect.
        Bytes info = new Bytes().u8(0);
        // Writes 58 records, for types 0-57. Only type 4 gets partner animation 5; the others have
        // 255.
        for (int t = 0; t <= n; t++) info.u8(0, 0, t == 4 ? 5 : 255, 50, 255, 0);

        // Per level: tile overrides (map key, tile type - 1, 1 = blocked). Rubble blocks on map 0.
        Bytes levels = new Bytes().u8(0x24, 2);
        // The triple (0, 5, 1) marks tile type 6 (rubble, as layer() numbers it) as blocked on map
        // 0.
        levels.u8(0x00, 3, 0, 5, 1);
        // Map 1's entry carries no overrides.
        levels.u8(0x00, 0);

        // Hero and NPC sheets by group: body and face boxes; palettes by type % 4.
        int[][] modules = { { 16, 34, 0, 1, 1 }, { 6, 6, 0, 2, 0 } };
        // Module 0 is the body, with colour 1, and module 1 the face, with colour 2. The step
        // frames lift both by 2 px.
        int[][][] frames = {
            { { 0, -8, -36 }, { 1, -1, -31 } }, // facing down
            { { 0, -8, -36 } },                 // facing up
            { { 0, -8, -38 }, { 1, -1, -33 } }, // steps
            { { 0, -8, -38 } },
        };
        // Anims 0 and 1 stand facing down and up. Anims 2 and 3 walk by swapping frames every 4
        // ticks. Anims 4 and 5 repeat 0 and 1.
        int[][][] anims = {
            { { 0, 0, 0, 0 } }, { { 1, 0, 0, 0 } },
            { { 0, 4, 0, 0 }, { 2, 4, 0, 0 } }, { { 1, 4, 0, 0 }, { 3, 4, 0, 0 } },
            { { 0, 0, 0, 0 } }, { { 1, 0, 0, 0 } },
        };
        // Four palettes, chosen by type % 4. Only the body colour varies; the face colour is
        // shared.
        byte[] men = sheet(modules, frames, anims, palettes(
                new int[] { 0x3050C0, 0xF0C090 }, new int[] { 0x40A040, 0xF0C090 },
                new int[] { 0xC04040, 0xF0C090 }, new int[] { 0xA0A0A0, 0xF0C090 }));
        byte[] women = sheet(modules, frames, anims, palettes(
                new int[] { 0xC050C0, 0xF0C090 }, new int[] { 0x40C0C0, 0xF0C090 },
                new int[] { 0xE08020, 0xF0C090 }, new int[] { 0x806040, 0xF0C090 }));
        // Entry order is fixed: 3 is the level table, and 4 and 5 are the sheets that Game loads
        // into heroSheets.
        container("1", list(new byte[0], unitTable.toByteArray(), info.toByteArray(), levels.toByteArray(),
                men, women));
    }

    // ---- Text: bank 0 in "/2", bank 1 per map in "/4" ----------------------------------------

    static void text() throws IOException {
        // 248 strings; any id not set below stays empty.
        String[] t0 = new String[248];
        java.util.Arrays.fill(t0, "");
        t0[0] = "Loading";
        t0[1] = "Robin";
        t0[7] = "The heroine arrives.";
        t0[8] = "She looks around.";
        t0[13] = "The hero arrives.";
        t0[14] = "He looks around.";
        t0[228] = "5: Open";
        t0[229] = "5: Look";
        t0[230] = "5: Take";
        t0[231] = "5: Use";
        t0[232] = "5: Push";
        t0[233] = "5: Pull";
        t0[234] = "5: Give";
        t0[235] = "5: Talk";
        t0[236] = "5: Read";
        // Bank 1 holds 59 strings, all empty.
        String[] t1 = new String[59];
        java.util.Arrays.fill(t1, "");
        container("2", list(strings(t0), strings(t1), strings("")));
        // One string table per map; the trailing numbers are the text ids that scripts use for
        // each line.
        container("4", list(
                strings("Welcome to the village, {N}. Version {V}.", // 331
                        "A cold wind blows from the hills.",             // 332
                        "Hello, traveller. Who are you?",                 // 333
                        "A wandering knight.",                            // 334
                        "A wandering ranger.",                            // 335
                        "[Welcome, sir knight|Welcome, lady ranger]! The ^chest^ by the well is yours.", // 336
                        "The chest is locked.",                           // 337
                        "You open the chest: [[an old sword|a lantern|a bow|a map]]!", // 338
                        "Take the ~road east~ to the mill when you are ready.",        // 339
                        "You found my old sword. Keep it, {N}!"),                      // 340
                strings("The mill stands silent, {N}.",                   // 331
                        "Birds circle overhead.",                         // 332
                        "[Good day, sir|Good day, my lady]. The mill is closed.", // 333
                        "An old sign: >Mill>. Go back west to the village.")));   // 334
    }

    // ---- HUD: "/12" sheets 0-6, "/3" images -------------------------------------------------

    static void hud() throws IOException {
        // Sheet 0: exit/quest marker, selection label (anim 14), hovered label (anim 42).
        int[][] modules = { { 10, 10, 1, 1, 0 }, { 23, 18, 1, 2, 0 }, { 23, 18, 1, 1, 0 } };
        // Frames 0 and 1 are the marker bobbing between dy -10 and -14. Frames 2 and 3 are the two
        // labels.
        int[][][] frames = { { { 0, -5, -10 } }, { { 0, -5, -14 } }, { { 1, -11, -5 } }, { { 2, -11, -5 } } };
        // 43 animations so that indices 14 and 42 exist; every other index gets the bobbing pair.
        int[][][] anims = new int[43][][];
        for (int i = 0; i < 43; i++) anims[i] = new int[][] { { 0, 4, 0, 0 }, { 1, 4, 0, 0 } };
        anims[14] = new int[][] { { 2, 0, 0, 0 } };
        anims[42] = new int[][] { { 3, 0, 0, 0 } };
        // Palette 0 is yellow and palette 1 green. drawMarker picks palette 1 when selected.
        byte[] pals = palettes(new int[] { 0xFFE040, 0x303030 }, new int[] { 0x40FF40, 0x303030 });
        byte[] markers = sheet(modules, frames, anims, pals);
        byte[] plain = box(8, 8, -4, -4, palettes(new int[] { 0xFFFFFF }));
        // A 240×20 bar centred horizontally and 110 px down, in the same colour that
        // clearMessageBar fills.
        byte[] bar = box(240, 20, -120, 110, palettes(new int[] { 0x202040 }));
        // Seven sheets, 0-6: markers, five copies of the plain box, then the bar.
        container("12", list(markers, plain, plain, plain, plain, plain, bar));

        byte[] image = box(16, 16, 0, 0, NO_PALETTES);
        // 2 + 6 × 4 = 26 is the byte length of the six one-colour palettes appended below: 2
        // header bytes plus 4 bytes each.
        Bytes shared = new Bytes().u8(0x08).u16(2 + 6 * 4);
        byte[] six = palettes(new int[] { 0x808080 }, new int[] { 0x8080FF }, new int[] { 0xFF8080 },
                new int[] { 0x80FF80 }, new int[] { 0xFFFF80 }, new int[] { 0xFF80FF });
        container("3", list(image, image, image, shared.add(six).toByteArray()));
    }

    // ---- Tiles: "/10", "/13", "/14" ------------------------------------------------------------

    static final String[] MAP0 = {
        "##############.#",
        "#..............#",
        "#..............#",
        "#...~~.........#",
        "#...~~.........#",
        "#..............#",
        "#.........rr...#",
        "#..............#",
        "#..............#",
        "#..............#",
        "#..............#",
        "#..............#",
        "#..............#",
        "#..............#",
        "#..............#",
        "################",
    };
    static final String[] MAP1 = {
        "################",
        "#..............#",
        "#..............#",
        "#......#.......#",
        "#......#.......#",
        "#......#...~~..#",
        "#..........~~..#",
        "#..............#",
        "#.....rr.......#",
        "#..............#",
        "#..............#",
        "#..............#",
        "#..............#",
        "...............#",
        "#..............#",
        "################",
    };

    /** Base layer: '.' grass in two shades (types 1, 2), '#' wall (3), '~' water (5), 'r' rubble (6). */
    static byte[] layer(String[] rows, boolean overlay) {
        // Header is width then height: 16, 16 for both maps.
        Bytes b = new Bytes().u8(rows[0].length(), rows.length);
        int[] cells = new int[rows.length * rows[0].length()];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                char ch = rows[r].charAt(c);
                // Grass alternates in a checkerboard: type 1 where c + r is even, 2 where odd.
                int base = ch == '#' ? 3 : ch == '~' ? 5 : ch == 'r' ? 6 : 1 + (c + r) % 2;
                // The overlay layer is 1 under walls and 0 elsewhere.
                cells[c + r * rows[r].length()] = overlay ? (ch == '#' ? 1 : 0) : base;
            }
        }
        // Packs two cells per byte, the first in the high nibble, so values must fit 4 bits. A
        // 16×16 map gives 128 bytes; an odd last cell would be dropped.
        for (int i = 0; i + 1 < cells.length; i += 2) b.u8(cells[i] << 4 | cells[i + 1]);
        return b.toByteArray();
    }

    static void tiles() throws IOException {
        // Palette set: 15 base types (module, palette, kind), then 15 overlay types (module, palette, lift).
        Bytes set = new Bytes();
        // Index i describes tile type i + 1. Palettes 0-4 index the colours of "/13", for example
        // 2 is water's blue. Type 4 is left empty, as 255.
        int[][] base = { { 0, 0, 0 }, { 0, 1, 0 }, { 0, 3, 3 }, { 255, 255, 0 }, { 0, 2, 3 }, { 0, 4, 0 } };
        // Types 7-15 are filled with empty 255 entries.
        for (int i = 0; i < 15; i++) set.u8(i < base.length ? base[i] : new int[] { 255, 255, 0 });
        // Only overlay type 0 has a module; the other 14 are empty.
        for (int i = 0; i < 15; i++) set.u8(i == 0 ? new int[] { 0, 0, 0 } : new int[] { 255, 255, 0 });
        Bytes sets = new Bytes().u8(1).add(set.toByteArray());
        // Two maps. The first two numbers of each triple match the layer indices 0-3 in the order
        // they are added below.
        Bytes mapTable = new Bytes().u8(2).u8(0, 1, 0).u8(2, 3, 0);
        Bytes colours = new Bytes();
        // 16 grey levels, from 0 to 240, in steps of 16.
        for (int i = 0; i < 16; i++) colours.u8(i * 16, i * 16, i * 16);
        // Footprints of kinds 0-116: one animation of one cell each, no tail.
        Bytes footprints = new Bytes();
        // 117 kinds, 0-116; kinds from 117 up are the records that special() places.
        for (int k = 0; k < 117; k++) footprints.u8(1, 0x11, 0);
        Bytes layers = new Bytes().u8(4).add(layer(MAP0, false)).add(layer(MAP0, true))
                .add(layer(MAP1, false)).add(layer(MAP1, true));
        // Sheet 2: border frames 0-14, a dark edge along the tile's lower left side.
        int[][][] borders = new int[15][][];
        for (int i = 0; i < 15; i++) borders[i] = new int[][] { { 0, 0, -12 } };
        byte[] edges = sheet(new int[][] { { 22, 2, 0, 1, 0 } }, borders, stills(15),
                palettes(new int[] { 0x204020 }));
        // Entry order in "/10": edges, tile sets, layers, map table, colours, footprints.
        container("10", list(edges, sets.toByteArray(), layers.toByteArray(), mapTable.toByteArray(),
                colours.toByteArray(), footprints.toByteArray()));

        // 44×22 matches the 22 and 11 px half-steps of px() and py().
        byte[] diamond = sheet(new int[][] { { 44, 22, 1, 1, 0 } }, new int[][][] { { { 0, 0, 0 } } }, stills(1),
                NO_PALETTES);
        container("13", list(diamond, palettes(new int[] { 0x58A048 }, new int[] { 0x68B058 },
                new int[] { 0x3060C0 }, new int[] { 0x707070 }, new int[] { 0x8A7050 })));
        byte[] block = sheet(new int[][] { { 44, 30, 0, 1, 0 } }, new int[][][] { { { 0, 0, 0 } } }, stills(1),
                NO_PALETTES);
        container("14", list(block, palettes(new int[] { 0x909098 })));

        // Props: kind 0 a still box (tree, chest by palette), kind 1 a pulsing box (fountain).
        byte[] still = box(20, 30, -10, -32, palettes(new int[] { 0x206020 }, new int[] { 0xC09020 }));
        // Swaps the two modules every 5 ticks.
        byte[] pulse = sheet(new int[][] { { 16, 16, 0, 1, 0 }, { 12, 22, 0, 1, 0 } },
                new int[][][] { { { 0, -8, -22 } }, { { 1, -6, -28 } } },
                new int[][][] { { { 0, 5, 0, 0 }, { 1, 5, 0, 0 } } }, palettes(new int[] { 0x60A0FF }));
        // Entry index is the prop kind: 0 is still, 1 is pulse.
        container("18", list(still, pulse));
        // An empty container is just the 6-byte header and one offset, 10 bytes.
        container("19", list());
        container("20", list());
        container("21", list());
    }

    // ---- Maps: object records "/15", map events "/11" ----------------------------------------

    static Bytes records;

    /**
     * Every value is written as a u16: kind, id, x, y, field count, then the fields.
     */
    static void record(int kind, int id, int x, int y, int... fields) {
        records.u16(kind, id, x, y, fields.length).u16(fields);
    }

    /** Map pixel x, y of the middle of cell (c, r) on a 16-row map. */
    static int px(int c, int r) { return 22 * (c - r) + 22 * 16; }
    /**
     * py(0, 0) = 65; each step along c or r moves down 11 px.
     */
    static int py(int c, int r) { return 11 * (c + r + 1) + 54; }

    /** Kinds 117 and up take the cell at (x + 22, y - 11). */
    static void special(int kind, int id, int c, int r, int... fields) {
        // The shift by (-22, +11) cancels the reader's (+22, -11), so the cell is (c, r).
        record(kind, id, px(c, r) - 22, py(c, r) + 11, fields);
    }

    static void prop(int kind, int id, int c, int r, int palette, int hint) {
        // Fields: 0, palette, cell c and r, three zeros, then hint.
        record(kind, id, px(c, r), py(c, r), 0, palette, c, r, 0, 0, 0, hint);
    }

    static void unit(int id, int c, int r, int type, int talk) {
        // Kind 117; the unit type fills two fields, and talk is the last.
        record(117, id, px(c, r), py(c, r), 0, type, type, 0, 0, 0, 0, 0, 0, 0, talk);
    }

    static byte[] map(int self, int other, int[] exit, int[] start) {
        // Resets the shared buffer, so each call returns only its own map's records.
        records = new Bytes();
        boolean first = self == 0;
        prop(0, 10, first ? 10 : 4, first ? 4 : 11, 0, 0);       // tree
        prop(1, 11, first ? 7 : 10, first ? 11 : 9, 0, 0);       // fountain
        // Object id 12 is the one that the trigger with script 103 below names.
        prop(0, 12, first ? 11 : 12, first ? 9 : 3, 1, 3);       // chest, used
        special(124, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        special(125, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 2);          // [11] 2: no tint over the view
        record(121, 1, 0, 0);
        // Exit id 20; its second field is the index of the map it leads to.
        special(123, 20, exit[0], exit[1], -1, other);            // exit toward the other map
        // Fields 100-103 are the ids that scripts() registers with Script.id.
        special(500, 0, 1, 1, -1, 100);                          // level start script
        special(501, 0, 1, 1, -1, 101, 0, 1, -1);                // trigger script
        special(502, 0, 1, 1, -1, 102, 0, 1, 30, 1);             // talk to unit 30
        special(503, 0, 1, 1, -1, 103, 0, 1, 12, 1);             // use object 12
        record(119, 1, px(start[0], start[1]), py(start[0], start[1]), 0, 0); // hero start
        // Type 4 is the only type with a partner animation in the unit info.
        unit(30, first ? 6 : 9, 6, first ? 4 : 2, 1);            // NPC who talks
        // Unit 31 exists only on map 0, which is where reply's hint(31) applies.
        if (first) unit(31, 7, 5, 3, 0);                         // stands with the NPC
        // Types 38 and 39 are above 28, so they belong to group 1.
        unit(32, 3, first ? 12 : 11, 38, 0);                     // random spawn point, group A
        unit(33, 12, 13, 39, 0);                                 // random spawn point, group B
        return records.toByteArray();
    }

    static void maps() throws IOException {
        // Each exit cell is a '.' gap in the wall: row 0, col 14 of MAP0 and row 13, col 0 of
        // MAP1. The start cells are grass.
        container("15", list(map(0, 1, new int[] { 14, 0 }, new int[] { 4, 8 }),
                map(1, 0, new int[] { 0, 13 }, new int[] { 5, 9 })));
        // Map 0's events put the quest marker on its chest (record 2): record, shown, map, target.
        container("11", list(new Bytes().u16(2, 1, 0, -1, 0, 0, 0, 0, 0).toByteArray(), new byte[0]));
    }

    // ---- Scripts: "/16", one per map (ScriptInterpreter's format) -----------------------------

    static final int TRUE = 1;

    /**
     * Clears bits 28-30 and sets bit 28, keeping the sign bit: lit(331) = 0x1000014B and lit(-1) =
     * 0x9FFFFFFF.
     */
    static int lit(int v) { return v & 0x8FFFFFFF | 0x10000000; }
    static int flag(int i) { return 0x20000000 | i; }
    static int op(int k) { return 0x40000000 | k; }
    /**
     * call(56, 2) = 0x60020038: the argument count is in bits 16 and up.
     */
    static int call(int k, int args) { return 0x60000000 | args << 16 | k; }

    static int[] say(int text) { return new int[] { lit(text), call(4, 1) }; }
    /**
     * Operands come before the op word; the value 1 or 0 is written untagged.
     */
    static int[] setFlag(int i, boolean v) { return new int[] { flag(i), v ? 1 : 0, op(14) }; }
    static int[] isFlag(int i) { return new int[] { flag(i), TRUE, op(19) }; }
    static int[] message(int text) { return new int[] { lit(text), call(55, 1) }; }
    static int[] give(int item) { return new int[] { lit(item), call(19, 1) }; }
    static int[] hasItem(int item) { return new int[] { lit(item), call(58, 1) }; }
    static int[] hint(int unit) { return new int[] { lit(unit), lit(-1), call(56, 2) }; }

    static class Script {
        /**
         * One list of word sequences per node, indexed by the number that node() returns.
         */
        List<int[][]> own = new ArrayList<>();
        List<List<int[]>> links = new ArrayList<>(); // {target, condition words...}
        List<int[]> flags = new ArrayList<>();
        Bytes ids = new Bytes();
        int idCount;

        int node(int... conds) { return node(false, new int[][] { conds }); }

        int node(boolean choice, int[]... conds) {
            own.add(conds);
            links.add(new ArrayList<>());
            // The third of the four flag bytes marks a choice node.
            flags.add(new int[] { 0, 0, choice ? 1 : 0, 0 });
            return own.size() - 1;
        }

        void link(int from, int to, int... cond) {
            int[] l = new int[cond.length + 1];
            l[0] = to;
            System.arraycopy(cond, 0, l, 1, cond.length);
            links.get(from).add(l);
        }

        void id(int id, int node) {
            // idCount is written as one byte in bytes(), so more than 255 ids would wrap.
            ids.i32(id).u16(node);
            idCount++;
        }

        byte[] bytes() {
            // Header: u16(-1) writes FF FF, followed by the node count.
            Bytes b = new Bytes().u16(-1, own.size()), conds = new Bytes(), words = new Bytes(), code = new Bytes();
            Bytes targets = new Bytes();
            // One byte per node: its link count plus one.
            for (int n = 0; n < own.size(); n++) b.u8(1 + links.get(n).size());
            for (int n = 0; n < own.size(); n++) {
                conds.u8(own.get(n).length);
                for (int[] c : own.get(n)) {
                    words.u8(c.length);
                    code.i32(c);
                }
                for (int[] l : links.get(n)) {
                    // A link without a condition writes 0 and adds no words.
                    conds.u8(l.length > 1 ? 1 : 0);
                    if (l.length > 1) {
                        words.u8(l.length - 1);
                        for (int i = 1; i < l.length; i++) code.i32(l[i]);
                    }
                    targets.u16(l[0]);
                }
            }
            // Section order: counts, lengths, flags, code, targets, ids.
            b.add(conds.toByteArray()).add(words.toByteArray());
            for (int[] f : flags) b.u8(f);
            return b.add(code.toByteArray()).add(targets.toByteArray()).u8(idCount).add(ids.toByteArray())
                    .toByteArray();
        }
    }

    static void scripts() throws IOException {
        Script s = new Script();
        s.id(100, s.node(say(331)));
        s.id(101, s.node(message(332)));
        // A choice node: its two links to knight and ranger are the options.
        int who = s.node(true, say(333));
        // Flag 0 records the answer: false for knight, true for ranger.
        int knight = s.node(false, say(334), setFlag(0, false)), ranger = s.node(false, say(335), setFlag(0, true));
        s.link(who, knight);
        s.link(who, ranger);
        // Flag 2, set here, is what the chest's use script tests.
        int reply = s.node(false, say(336), setFlag(2, true), hint(31));
        s.link(knight, reply);
        s.link(ranger, reply);
        s.link(reply, s.node(say(339)));
        int talk = s.node(new int[0]);
        // Item 1 is the one the open node gives. This conditional link is added before the
        // unconditional link to who.
        s.link(talk, s.node(say(340)), hasItem(1));
        s.link(talk, who);
        s.id(102, talk);
        int use = s.node(new int[0]), open = s.node(false, say(338), give(1)), locked = s.node(say(337));
        // With flag 2 set the chest opens and gives item 1; otherwise the locked line applies.
        s.link(use, open, isFlag(2));
        s.link(use, locked);
        s.id(103, use);

        // Map 1's script has four single-line nodes, one for each id.
        Script m = new Script();
        m.id(100, m.node(say(331)));
        m.id(101, m.node(message(332)));
        m.id(102, m.node(say(333)));
        m.id(103, m.node(say(334)));
        container("16", list(s.bytes(), m.bytes()));
    }

    // ---- Sounds: "/5", clip id per entry (8 kHz 8-bit mono WAV) -------------------------------

    static byte[] wav(int... notes) { // pairs of (frequency Hz, milliseconds)
        Bytes pcm = new Bytes();
        for (int i = 0; i < notes.length; i += 2) {
            // 8000 Hz gives 8 samples per millisecond; 200 ms is 1600 samples.
            int samples = 8 * notes[i + 1];
            // A square wave between 128 (silence) and 168 that flips every half period. 880 Hz
            // flips about every 4.5 samples; frequency 0 stays silent.
            for (int k = 0; k < samples; k++) pcm.u8(notes[i] == 0 || k * notes[i] * 2 / 8000 % 2 == 0 ? 128 : 168);
        }
        int n = pcm.size();
        // The 36 counts the header bytes after the RIFF size. fmt: PCM, mono, 8000 Hz, 8000
        // bytes/s, block align 1, 8 bits.
        Bytes b = new Bytes().add("RIFF".getBytes()).i32(36 + n).add("WAVEfmt ".getBytes()).i32(16).u16(1, 1)
                .i32(8000, 8000).u16(1, 8).add("data".getBytes()).i32(n);
        return b.add(pcm.toByteArray()).toByteArray();
    }

    static void sounds() throws IOException {
        List<byte[]> clips = new ArrayList<>();
        // Ids 0-26; clips not set below stay empty.
        for (int i = 0; i <= 26; i++) clips.add(new byte[0]);
        // Ids below 16 are music for Game.isMusic, so 7 and 12 play on the music channel and 26 on
        // the effect channel.
        clips.set(7, wav(523, 200, 659, 200, 784, 200, 659, 200, 523, 400));   // map 0 track
        clips.set(12, wav(392, 300, 330, 300, 294, 300, 262, 500));            // map 1 track
        clips.set(26, wav(880, 60));                                           // choice
        container("5", clips);
    }
}
