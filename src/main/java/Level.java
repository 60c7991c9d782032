import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite sheet: modules (image parts), frames (modules placed with offsets), animations
 * (frame sequences with tick counts) and palettes.
 *
 * Data layout, all little-endian:
 * u8 moduleCount, per module u8 w, u8 h, u8 shape (0 box, 1 diamond), u8 colour index, u8 solid;
 * u8 frameCount, per frame u8 partCount, per part u8 module, s8 dx, s8 dy;
 * u8 animCount, per animation u8 n, per step u8 frame, u8 ticks, s8 dx, s8 dy;
 * u8 colours, u8 palettes, then palettes x colours ARGB1555 u16 (as WorldMap.loadPalettes).
 * A module's pixels are its colour inside the shape and colour 0 outside.
 */
final class Level {
    /**
     * Reused for every module turned into an image; cacheImages grows it when a module needs more
     * than it holds.
     */
    private static int[] rgbBuffer; // shared scratch for building images
    // Region transforms for flip bits 0 (x) and 1 (y): none, mirror, mirror+rot180, rot180.
    private static final int[] TRANSFORMS = { 0, 2, 1, 3 };

    int[] moduleW, moduleH;
    byte[][] tileData;          // indexed pixels per module; null once images are cached
    byte[] solid;               // per module: non-zero marks a collision box
    private short[] frameStart; // parts of frame f: frameStart[f] .. frameStart[f + 1]
    private byte[] partModule, partX, partY;
    byte[] animFrameCounts;     // frames per animation
    short[] animStart;          // first step of each animation
    private byte[] stepFrame, stepTicks, stepX, stepY;
    int paletteCount;
    int[][] palettes;
    Image[][] images;           // [palette][module]
    private int currentPalette;
    int drawMode;

    Level() {}

    void load(byte[] data, int offset) {
        int p = offset;
        int modules = data[p++] & 0xFF;
        moduleW = new int[modules];
        moduleH = new int[modules];
        solid = new byte[modules];
        tileData = new byte[modules][];
        for (int m = 0; m < modules; m++) {
            // Shape and colour are read signed; getFramePixels masks the colour back to 0..255
            // when it looks up the palette.
            int w = data[p++] & 0xFF, h = data[p++] & 0xFF, shape = data[p++], colour = data[p++];
            solid[m] = data[p++];
            moduleW[m] = w;
            moduleH[m] = h;
            byte[] px = tileData[m] = new byte[w * h];
            for (int y = 0; y < h; y++) {
                // A diamond row is as wide as its distance from the nearer horizontal edge allows.
                int half = shape == 1 ? w * Math.min(2 * y + 1, 2 * (h - y) - 1) / h : w;
                // For w 8, h 4 the rows span 2, 6, 6 and 2 pixels centred, e.g. x 3..4 on the
                // first row; the rest stays 0 because new arrays are zero-filled.
                for (int x = (w - half) / 2; x < (w + half) / 2; x++) px[y * w + x] = (byte) colour;
            }
        }
        // The count is read but not skipped, because readGroups reads it again from p.
        int frames = data[p] & 0xFF;
        // One extra entry holds the total, so frame f always has parts frameStart[f] ..
        // frameStart[f + 1], even the last.
        frameStart = new short[frames + 1];
        byte[][] parts = readGroups(data, p, 3, frameStart);
        partModule = parts[0];
        partX = parts[1];
        partY = parts[2];
        // Skips the count byte, one n byte per frame and 3 bytes per part; frameStart[frames] is
        // the total part count.
        p += 1 + frames + 3 * frameStart[frames];
        int anims = data[p] & 0xFF;
        animStart = new short[anims + 1];
        byte[][] steps = readGroups(data, p, 4, animStart);
        stepFrame = steps[0];
        stepTicks = steps[1];
        stepX = steps[2];
        stepY = steps[3];
        animFrameCounts = new byte[anims];
        // Stored as a byte, so counts above 127 read negative; callers mask with 0xFF.
        for (int a = 0; a < anims; a++) animFrameCounts[a] = (byte) (animStart[a + 1] - animStart[a]);
        readPalettes(data, p + 1 + anims + 4 * animStart[anims]);
    }

    /**
     * Reads u8 count groups, each a u8 n and n records of width bytes, from data[p]. Fills
     * starts (count + 1 long) with each group's first record and returns the records' bytes by
     * field: [field][record].
     */
    private static byte[][] readGroups(byte[] data, int p, int width, short[] starts) {
        int groups = data[p++] & 0xFF, total = 0;
        // The first pass only sizes the field arrays; the second fills them.
        for (int g = 0, q = p; g < groups; g++) {
            int n = data[q] & 0xFF;
            q += 1 + width * n;
            total += n;
        }
        byte[][] fields = new byte[width][total];
        for (int g = 0, k = 0; g < groups; g++) {
            int n = data[p++] & 0xFF;
            starts[g] = (short) k;
            for (int i = 0; i < n; i++, k++) {
                for (int f = 0; f < width; f++) fields[f][k] = data[p++];
            }
            starts[g + 1] = (short) k;
        }
        return fields;
    }

    /** Palettes shared by several sheets, in the layout at the end of a sheet. */
    void setSharedData(byte[] data) {
        readPalettes(data, 0);
    }

    private void readPalettes(byte[] data, int p) {
        int colours = data[p++] & 0xFF, count = data[p++] & 0xFF;
        // With no palettes of its own, a sheet keeps any already set, such as shared ones from
        // setSharedData.
        if (count == 0) return;
        paletteCount = count;
        palettes = new int[count][colours];
        for (int i = 0; i < count; i++) {
            for (int c = 0; c < colours; c++, p += 2) {
                int word = data[p] & 0xFF | (data[p + 1] & 0xFF) << 8;
                // The alpha bit gives 0 or 255, and 5-bit channels scale by 255 / 31, so 31 gives
                // 255 and 16 gives 131; 0xFC00 becomes 0xFFFF0000.
                palettes[i][c] = (word >> 15 & 1) * 255 << 24 | ((word >> 10) & 0x1F) * 255 / 31 << 16
                        | ((word >> 5) & 0x1F) * 255 / 31 << 8 | (word & 0x1F) * 255 / 31;
            }
        }
    }

    static void releaseCache() {
        rgbBuffer = null;
    }

    static void resetCache() {
        rgbBuffer = new int[64 * 64];
    }

    static void drawPixels(Graphics g, int[] pixels, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
        g.drawRGB(pixels, offset, scan, x, y, w, h, alpha);
    }

    void setCurrentPalette(int palette) {
        currentPalette = palette;
    }

    int getCurrentPalette() {
        return currentPalette;
    }

    int getModuleWidth(int module) {
        return moduleW[module];
    }

    int getModuleHeight(int module) {
        return moduleH[module];
    }

    /** ARGB pixels of a module in the current palette, or null once the indexed data is gone. */
    int[] getFramePixels(int module) {
        // After compact, or for a palette past the count, there is nothing to build from.
        if (tileData == null || palettes == null || currentPalette >= paletteCount) return null;
        byte[] src = tileData[module];
        int[] pal = palettes[currentPalette];
        int[] out = new int[src.length];
        for (int i = 0; i < src.length; i++) out[i] = pal[src[i] & 0xFF];
        return out;
    }

    /** Turns modules first..last (last -1: to the end) into images for one palette. */
    void cacheImages(int palette, int first, int last, int unused) {
        if (tileData == null || palettes == null || palette >= paletteCount) return;
        if (images == null) images = new Image[paletteCount][];
        if (images[palette] == null) images[palette] = new Image[moduleW.length];
        if (last < 0) last = moduleW.length - 1;
        // getFramePixels reads currentPalette, so it is switched for the loop and restored
        // afterwards.
        int saved = currentPalette;
        currentPalette = palette;
        for (int m = first; m <= last; m++) {
            // Images already made are kept, and a zero width or height is skipped because
            // createRGBImage rejects it.
            if (images[palette][m] != null || moduleW[m] == 0 || moduleH[m] == 0) continue;
            int[] px = getFramePixels(m);
            if (rgbBuffer == null || rgbBuffer.length < px.length) rgbBuffer = new int[px.length];
            System.arraycopy(px, 0, rgbBuffer, 0, px.length);
            images[palette][m] = Image.createRGBImage(rgbBuffer, moduleW[m], moduleH[m], true);
        }
        currentPalette = saved;
    }

    /** Drops the cached images; they are made again from the indexed data when drawn. */
    void unload() {
        // Images come back only while tileData and palettes remain; after compact, a dropped image
        // is never rebuilt and its parts are skipped when drawn.
        images = null;
    }

    /** Drops what is only needed to make images, once they are cached. */
    void compact() {
        tileData = null;
        palettes = null;
    }

    int frameTicks(int anim, int frame) {
        // frame counts steps within the animation and is not checked against animFrameCounts.
        return stepTicks[animStart[anim] + frame] & 0xFF;
    }

    int getBase(int anim, int frame) {
        return stepFrame[animStart[anim] + frame] & 0xFF;
    }

    /**
     * Takes a step index across all animations, not one within an animation.
     */
    int getDx(int step) {
        return stepX[step];
    }

    int getDy(int step) {
        return stepY[step];
    }

    int getCount(int frame) {
        return frameStart[frame + 1] - frameStart[frame];
    }

    int getBoxIndex(int frame, int k) {
        return partModule[frameStart[frame] + k] & 0xFF;
    }

    int getBoxX(int frame, int k) {
        return partX[frameStart[frame] + k];
    }

    int getBoxY(int frame, int k) {
        return partY[frameStart[frame] + k];
    }

    void drawFrame(Graphics g, int anim, int frame, int x, int y, int transform, int unusedA, int unusedB) {
        int step = animStart[anim] + frame;
        // A step offset has no size, so flipping it just negates it.
        drawFrame(g, stepFrame[step] & 0xFF, x + flip(stepX[step], 0, transform & 1),
                y + flip(stepY[step], 0, transform & 2), transform, 0, 0);
    }

    /** Draws every frame of the animation at once. */
    void drawAnim(Graphics g, int anim, int x, int y, int transform) {
        for (int i = 0; i < (animFrameCounts[anim] & 0xFF); i++) drawFrame(g, anim, i, x, y, transform, 0, 0);
    }

    void drawFrame(Graphics g, int frame, int x, int y, int transform, int unusedA, int unusedB) {
        int palette = currentPalette;
        for (int k = frameStart[frame]; k < frameStart[frame + 1]; k++) {
            int m = partModule[k] & 0xFF;
            // Only this module, in the current palette, is built on first use.
            if (image(palette, m) == null) cacheImages(palette, m, m, -1);
            Image image = image(palette, m);
            if (image == null) continue;
            int w = moduleW[m], h = moduleH[m];
            // A flipped part is placed at -offset - size so it covers the mirror of its span: dx
            // 2, w 8 draws at x - 10, covering x - 10 .. x - 2.
            g.drawRegion(image, 0, 0, w, h, TRANSFORMS[transform & 3], x + flip(partX[k], w, transform & 1),
                    y + flip(partY[k], h, transform & 2), Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The cached image of a module in a palette, or null. */
    private Image image(int palette, int module) {
        return images == null || palette >= images.length || images[palette] == null ? null : images[palette][module];
    }

    /** Offset of a part of the given size, mirrored when flipped. */
    private static int flip(int offset, int size, int flipped) {
        return flipped != 0 ? -offset - size : offset;
    }

    void getFrameBounds(int[] out, int anim, int frame, int x, int y, int transform, int unusedA, int unusedB,
            boolean accurate) {
        int step = animStart[anim] + frame;
        // Step offsets are whole pixels and are shifted to the 1/256 px units of x and y.
        getFrameBounds(out, stepFrame[step] & 0xFF, x + (flip(stepX[step], 0, transform & 1) << 8),
                y + (flip(stepY[step], 0, transform & 2) << 8), transform, 0, 0, accurate);
    }

    /** Bounds (left, top, right, bottom) in 1/256 px of a frame drawn at x, y (1/256 px). */
    void getFrameBounds(int[] out, int frame, int x, int y, int transform, int unusedA, int unusedB,
            boolean accurate) {
        out[0] = out[1] = Integer.MAX_VALUE;
        out[2] = out[3] = Integer.MIN_VALUE;
        for (int k = frameStart[frame]; k < frameStart[frame + 1]; k++) {
            int m = partModule[k] & 0xFF;
            int left = x + (flip(partX[k], moduleW[m], transform & 1) << 8);
            int top = y + (flip(partY[k], moduleH[m], transform & 2) << 8);
            out[0] = Math.min(out[0], left);
            out[1] = Math.min(out[1], top);
            out[2] = Math.max(out[2], left + (moduleW[m] << 8));
            out[3] = Math.max(out[3], top + (moduleH[m] << 8));
        }
        // A frame with no parts leaves left above right and collapses to the point x, y.
        if (out[0] > out[2]) {
            out[0] = out[2] = x;
            out[1] = out[3] = y;
        }
    }

    void getAnimBounds(int[] out, int anim, int x, int y) {
        int[] one = new int[4];
        // Animation bounds are always taken unflipped; frame 0 fills out directly and later frames
        // widen it.
        getFrameBounds(out, anim, 0, x, y, 0, 0, 0, false);
        for (int i = 1; i < (animFrameCounts[anim] & 0xFF); i++) {
            getFrameBounds(one, anim, i, x, y, 0, 0, 0, false);
            out[0] = Math.min(out[0], one[0]);
            out[1] = Math.min(out[1], one[1]);
            out[2] = Math.max(out[2], one[2]);
            out[3] = Math.max(out[3], one[3]);
        }
    }
}
