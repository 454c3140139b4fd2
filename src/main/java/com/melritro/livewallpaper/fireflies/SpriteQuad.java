package com.melritro.livewallpaper.fireflies;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One sprite of a texture as a quad. The region is {x, y, width, height} of the sprite in its
 * texture, in pixels from the top-left; on screen the quad is width x height times
 * DisplayScale.scale. The corners run top-left, bottom-left, bottom-right, top-right, the order
 * TextureLoader.indexBuffer draws.
 */
final class SpriteQuad {

    private final int[] region;
    /** Size on screen. */
    final float width;
    final float height;
    /** Corner x, y pairs relative to the anchor. */
    float[] vertices;
    FloatBuffer uvBuffer;
    FloatBuffer vertexBuffer;

    SpriteQuad(final int[] region) {
        this.region = region;
        this.width = region[2] * DisplayScale.scale;
        this.height = region[3] * DisplayScale.scale;
    }

    /**
     * anchor is the cell of a 3 x 3 grid over the quad, row by row, that sits at the origin: 0 the
     * top-left corner, 1 the top centre, 4 the centre. single: the quad is drawn on its own by
     * TextureLoader.drawQuad, so its vertex buffer is made now; otherwise SpriteBatch places its
     * copies in the buffers that repeat makes.
     */
    SpriteQuad setAnchor(final byte anchor, final boolean single) {
        final float left = -0.5f * width * (anchor % 3);
        final float top = -0.5f * height * (anchor / 3);
        final float right = left + width;
        final float bottom = top + height;
        vertices = new float[] {left, top, left, bottom, right, bottom, right, top};
        if (single) {
            vertexBuffer = newBuffer(8);
            vertexBuffer.put(vertices).position(0);
        }
        return this;
    }

    /** Moves the quad against its anchor, and the vertex buffer with it if there is one. */
    SpriteQuad translate(final float dx, final float dy) {
        for (int i = 0; i < 8; i += 2) {
            vertices[i] += dx;
            vertices[i + 1] += dy;
        }
        if (vertexBuffer != null) {
            vertexBuffer.put(vertices).position(0);
        }
        return this;
    }

    /** Texture coordinates for one copy. */
    SpriteQuad prepareUvBuffer() {
        uvBuffer = uvs(1);
        return this;
    }

    /** Texture coordinates for n copies and room for their corners, which SpriteBatch writes. */
    void repeat(final int n) {
        uvBuffer = uvs(n);
        vertexBuffer = newBuffer(8 * n);
    }

    private FloatBuffer uvs(final int n) {
        final float left = region[0] / TextureLoader.atlasWidth;
        final float top = region[1] / TextureLoader.atlasHeight;
        final float right = (region[0] + region[2]) / TextureLoader.atlasWidth;
        final float bottom = (region[1] + region[3]) / TextureLoader.atlasHeight;
        final float[] uv = {left, top, left, bottom, right, bottom, right, top};
        final FloatBuffer buffer = newBuffer(8 * n);
        for (int i = 0; i < n; i++) {
            buffer.put(uv);
        }
        buffer.position(0);
        return buffer;
    }

    /** GL reads the buffers from native memory, so they are direct and in native byte order. */
    private static FloatBuffer newBuffer(final int floats) {
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
