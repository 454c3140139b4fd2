package com.melritro.livewallpaper.fireflies;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws many copies of one SpriteQuad: each copy's corners are placed into the quad's repeat
 * buffers, then the copies are drawn one after another. Expects an identity model-view matrix.
 */
final class SpriteBatch {

    /**
     * Draws the first count flies, each centred at its position, scaled by its depth
     * and tinted with its colour; with blend, its blink opacity is the colour's alpha,
     * otherwise it is opaque. multiColour is the flyMultiColor setting: setColor or
     * setRainbowColors have already put its colours on the flies.
     */
    void drawFlies(final GL10 gl, final SpriteQuad quad, final FireflyParticle[] flies, final int count,
            final boolean blend, final boolean multiColour) {
        for (int i = 0; i < count; i++) {
            place(quad, i, flies[i].positionX, flies[i].positionY, flies[i].depth, 0.0);
        }
        setPointers(gl, quad);
        for (int i = 0; i < count; i++) {
            final FireflyParticle fly = flies[i];
            gl.glColor4f(fly.red, fly.green, fly.blue, blend ? fly.opacity : 1f);
            gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 4 * i, 4);
        }
    }

    /** Hangs each lamp at its position, turned by its group's lamps[0].rotation. */
    void drawLamps(final GL10 gl, final SpriteQuad quad, final Lamp[] lamps) {
        drawHanging(gl, quad, lamps, false);
    }

    /** Draws the glow of each lit lamp, placed and turned as its lamp. */
    void drawGlows(final GL10 gl, final SpriteQuad quad, final Lamp[] lamps) {
        drawHanging(gl, quad, lamps, true);
    }

    private void drawHanging(final GL10 gl, final SpriteQuad quad, final Lamp[] lamps, final boolean litOnly) {
        int copies = 0;
        for (final Lamp lamp : lamps) {
            if (lamp.lit || !litOnly) {
                place(quad, copies++, lamp.positionX, lamp.positionY, 1f, lamps[0].rotation);
            }
        }
        setPointers(gl, quad);
        for (int i = 0; i < copies; i++) {
            gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 4 * i, 4);
        }
    }

    /** Writes copy's corners: the quad scaled by size, turned by rotation (radians), moved to x, y. */
    private static void place(final SpriteQuad quad, final int copy, final float x, final float y, final float size,
            final double rotation) {
        final float cos = (float) Math.cos(rotation) * size;
        final float sin = (float) Math.sin(rotation) * size;
        for (int i = 0; i < 8; i += 2) {
            final float vx = quad.vertices[i];
            final float vy = quad.vertices[i + 1];
            quad.vertexBuffer.put(8 * copy + i, x + vx * cos - vy * sin);
            quad.vertexBuffer.put(8 * copy + i + 1, y + vx * sin + vy * cos);
        }
    }

    private static void setPointers(final GL10 gl, final SpriteQuad quad) {
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quad.uvBuffer);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, quad.vertexBuffer);
    }
}
