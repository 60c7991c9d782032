import javax.microedition.lcdui.Graphics;

final class Sprite {
    /**
     * Example: pixel 3 gives x = 3 << 8 = 768; toPixelX(768) = 3.
     */
    int x, y;           // world position in 1/256 px
    int transform;      // flag bitfield: bit0 flip-x, bit1 flip-y
    Level frameSet;
    int animIndex;
    int frameIndex;
    int frameTick;
    private int[] bounds;
    boolean dirty;
    Sprite parent;      // nullable parent for chained sprites

    Sprite() {}

    /** 4-arg placement ctor. Sets position, asset, parent and the
     *  4-cell bounds array. */
    Sprite(Level frameSet, int pixelX, int pixelY, Sprite parent) {
        // Position is stored in 8-bit fixed point.
        this.x = pixelX << 8;
        this.y = pixelY << 8;
        this.frameSet = frameSet;
        this.bounds = new int[4];
        this.parent = parent;
        this.dirty = false;
    }

    /** Copy ctor. */
    Sprite(Sprite src) {
        this.x = src.x;
        this.y = src.y;
        this.transform = src.transform;
        this.frameSet = src.frameSet;
        this.animIndex = src.animIndex;
        this.frameIndex = src.frameIndex;
        this.frameTick = src.frameTick;
        // The bounds array is shared, so getBounds on either copy overwrites the result the other
        // returned.
        this.bounds = src.bounds;       // shared
        this.parent = src.parent;        // same parent
    }

    /** Set the active anim index. If the index changed, reset both state
     *  counters so the next advance starts fresh. */
    final void setAnim(int animIndex) {
        if (this.animIndex != animIndex) {
            this.animIndex = animIndex;
            this.frameIndex = 0;
            this.frameTick = 0;
        }
    }

    /** True if no anim is set, or the anim is on its last frame and, when
     *  that frame has a tick count, on its last tick. */
    final boolean isAnimFinished() {
        if (animIndex < 0) return true;
        // animFrameCounts holds the frame count as an unsigned byte, so 0xFF masking allows up to 255
        // frames.
        if (frameIndex != (frameSet.animFrameCounts[animIndex] & 0xFF) - 1) return false;
        int ticks;
        // If the frame has ticks, only return true when frameTick reaches ticks-1.
        if ((ticks = frameSet.frameTicks(animIndex, frameIndex)) != 0
                && frameTick != ticks - 1) {
            return false;
        }
        return true;
    }

    /** Sets the anim index first, then draws at the given screen position.
     *  Routes to the appropriate Level draw call based on the signs of
     *  frameTick/animIndex/frameIndex. */
    final void draw(Graphics g, int screenX, int screenY, int animIndex) {
        // Changing the anim here resets frame and tick to 0, so drawing a different anim restarts
        // it.
        setAnim(animIndex);
        if (frameTick >= 0) {
            frameSet.drawFrame(g, this.animIndex, this.frameIndex, screenX, screenY, transform, 0, 0);
        } else if (this.animIndex >= 0) {
            frameSet.drawAnim(g, this.animIndex, screenX, screenY, transform);
        } else if (frameIndex >= 0) {
            frameSet.drawFrame(g, frameIndex, screenX, screenY, transform, 0, 0);
        }
    }

    /** Draws at the world position composed from own (x, y)
     *  plus the parent chain. */
    final void draw(Graphics g) {
        if (frameSet == null) return;
        // Compose absolute world position by walking ancestor chain in 1/256 px.
        int worldX = x;
        int worldY = this.y;
        // Offsets add up through every ancestor; a cycle in the parent chain would never end.
        for (Sprite p = parent; p != null; p = p.parent) {
            worldX += p.x;
            worldY += p.y;
        }
        // Convert to integer pixels for blit.
        int px = toPixelX(worldX);
        int py = toPixelY(worldY);

        // Routing on (frameTick, animIndex, frameIndex) signs:
        if (frameTick >= 0) {
            frameSet.drawFrame(g, animIndex, frameIndex, px, py, transform, 0, 0);
        } else if (animIndex >= 0) {
            frameSet.drawAnim(g, animIndex, px, py, transform);
        } else if (frameIndex >= 0) {
            frameSet.drawFrame(g, frameIndex, px, py, transform, 0, 0);
        }
    }

    /** Bounding-box width in pixels: cell 2 minus cell 0 of getBounds(false). */
    final int getWidth() {
        int[] bb = this.getBounds(false);
        // Width comes from the same shared array getBounds fills, so it reflects position changes
        // since the last call.
        return toPixelX(bb[2] - bb[0]);   // max_x - min_x, px
    }

    /** Returns the position of the skipIndex-th solid box of the current
     *  frame, starting from this sprite's pixel position, or null if there
     *  is none. */
    final int[] findHit(int skipIndex) {
        int[] point = new int[2];
        // Collision works in whole pixels, dropping the 8 fractional bits of the position.
        point[0] = this.x >> 8;
        point[1] = this.y >> 8;
        return GloftNEDA.scanCollision(frameSet, animIndex, frameIndex, point, transform, skipIndex);
    }

    /** Step the anim one tick. Increments frameTick; once it reaches the
     *  frame's tick count, advances to the next frame (wrapping to 0) and
     *  restarts the tick counter at 0. */
    final void advanceFrame() {
        if (frameSet == null || Game.frozen) return;
        // A negative frameTick marks a sprite that is drawn as a whole anim or a bare frame and is
        // never stepped.
        if (frameTick < 0) return;
        int ticks = frameSet.frameTicks(animIndex, frameIndex);
        if (ticks == 0) return;
        ++frameTick;
        // Example: with ticks 3 the tick goes 1, 2, then reaching 3 moves to the next frame with
        // tick back at 0.
        if (ticks > frameTick) return;        // still counting
        frameTick = 0;                  // frame done; advance to next
        frameIndex++;
        if (frameIndex >= (frameSet.animFrameCounts[animIndex] & 0xFF)) {
            frameIndex = 0;
        }
    }

    /** Compute and return the sprite's bounding rectangle. Updates
     *  the 4-cell staging array on every call. */
    final int[] getBounds(boolean accurate) {
        // Sprites made with the no-argument constructor get their array lazily here.
        if (bounds == null) {
            bounds = new int[4];
        }
        if (frameSet != null) {
            if (frameTick >= 0) {
                frameSet.getFrameBounds(bounds, animIndex, frameIndex, x, y, transform, 0, 0, accurate);
            } else if (animIndex >= 0) {
                frameSet.getAnimBounds(bounds, animIndex, x, y);
            } else if (frameIndex >= 0) {
                frameSet.getFrameBounds(bounds, frameIndex, x, y, transform, 0, 0, accurate);
            }
        }
        return bounds;
    }

    /** Pixel conversion helpers. */
    static int toPixelX(int worldX) { return worldX >> 8; }
    static int toPixelY(int worldY) { return worldY >> 8; }
}
