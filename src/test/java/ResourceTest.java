import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** The resource container, typed values and string banks of GameScreen, on files the test writes. */
public class ResourceTest {
    static ByteArrayOutputStream b;

    /**
     * Little-endian.
     */
    static void u16(int v) { b.write(v); b.write(v >> 8); }
    static void i32(int v) { u16(v); u16(v >> 16); }

    /** Writes one chunk file: offsets from byte 0 of the file, then the entries. */
    static byte[] chunk(int header, byte[]... entries) {
        ByteArrayOutputStream head = b;
        b = new ByteArrayOutputStream();
        // Offsets count from byte 0 of the file: header, entries.length + 1 offsets, then data.
        // Header 8 with two entries gives 8 + 12 = 20.
        int offset = header + 4 * (entries.length + 1);
        i32(offset);
        for (byte[] e : entries) i32(offset += e.length);
        for (byte[] e : entries) b.write(e, 0, e.length);
        byte[] chunk = b.toByteArray();
        b = head;
        return chunk;
    }

    static void write(String name, byte[]... parts) throws Exception {
        File dir = new File(ResourceTest.class.getResource("/").toURI());
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            for (byte[] p : parts) f.write(p);
        }
    }

    @Test
    public void readsEntriesAcrossChunksAndTypedValues() throws Exception {
        b = new ByteArrayOutputStream();
        u16(4); u16(2); u16(0); u16(2);
        byte[] head = b.toByteArray();
        // Entry 0 raw; entry 1 an int[] (0x2A: u16 length, i32 elements); entries 2, 3 in "t.1".
        byte[] e0 = { 9, 1, 2, 3 };
        b = new ByteArrayOutputStream();
        b.write(9); b.write(0x2A); u16(2); i32(-5); i32(70000);
        byte[] e1 = b.toByteArray();
        // Entry 3 a short[][] (0x25) whose second child is a byte[]: the whole value is null.
        byte[] e2 = { 9, 0x25, 2, 0x11, 1, 7, 0, 0x00, 1, 4 };
        // Entry 2 a string table: "hi", "you", '>' inside a choice within '~', and 300 markers.
        String marks = "~a[>b>|c]~", many = new String(new char[150]).replace("\0", "~~");
        b = new ByteArrayOutputStream();
        // String count 4, then each string's end: "hi" ends at 2, "you" at 5, marks at 15, the
        // markers at 315.
        b.write(9); i32(4); i32(2); i32(5); i32(5 + marks.length()); i32(5 + marks.length() + 300);
        b.write(("hiyou" + marks + many).getBytes(), 0, 305 + marks.length());
        byte[] e3 = b.toByteArray();
        b = new ByteArrayOutputStream();
        // "t" holds entries 0 and 1 after the header; "t.1" has no header, so its offsets start at
        // 0.
        write("t", head, chunk(head.length, e0, e1));
        write("t.1", chunk(0, e3, e2));
        write("b", new byte[] { 1, 1, 7 });

        GameScreen.loadResource("/t");
        assertEquals(4, GameScreen.getEntryCount());
        assertNull(GameScreen.readObject(3));
        // Going back to chunk 0 reopens the base file; the lead byte of each entry is dropped.
        assertArrayEquals(new byte[] { 1, 2, 3 }, GameScreen.readEntry(0));
        // Blocks read from another file leave the entry stream's position as it was.
        GameScreen.seekEntry(0);
        GameScreen.preloadBlocks("/b");
        assertArrayEquals(new int[] { -5, 70000 }, (int[]) GameScreen.readObject(1));
        assertArrayEquals(new byte[] { 1, 2, 3 }, GameScreen.readEntry(0));

        // getText follows the profile's flag 0 and register 25, so a fresh profile is set first.
        Game.profile = new ScriptInterpreter();
        // Entry 2's strings become texts 331 to 334.
        GameScreen.loadDataSet("/t", 2);
        assertEquals("hi", GloftNEDA.getText(331));
        assertEquals("you", GloftNEDA.getText(332));
        assertEquals("you", GameScreen.getString(332));
        assertEquals("\\5~\\2a\\>\\2b\\>\\0\\~\\0", GloftNEDA.getText(333));
        assertEquals(new String(new char[150]).replace("\0", "\\5~\\2\\~\\0"), GloftNEDA.getText(334));
        GameScreen.closeStream();
    }
}
