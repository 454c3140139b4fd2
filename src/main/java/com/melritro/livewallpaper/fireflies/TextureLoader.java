package com.melritro.livewallpaper.fireflies;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/** Loads bitmaps into OpenGL textures and draws single quads. */
@SuppressWarnings("all")
public final
class TextureLoader {

  private Resources resources; private GL10 gl;
  /**
   * This buffer is shared by all instances and rebuilt by each constructor. It is allocated direct
   * because GL reads it from native memory.
   */
  public static ByteBuffer indexBuffer;
  public static float atlasWidth, atlasHeight;

  public TextureLoader(GL10 gl, Resources res) {
    this.gl = gl; this.resources = res;
    // Two triangles sharing the 0–2 diagonal make one quad.
    byte indicesArray[] = { 0, 1, 2, 0, 2, 3 };
    indexBuffer = ByteBuffer.allocateDirect(indicesArray.length);
    indexBuffer.put(indicesArray); indexBuffer.position(0);
  }
  public final void release() {resources = null; gl = null;}

  /** Draws a SpriteQuad as two indexed triangles. */
  public static void drawQuad(GL10 gl, SpriteQuad spr) {
    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, spr.uvBuffer);
    gl.glVertexPointer(2, GL10.GL_FLOAT, 0, spr.vertexBuffer);
    // This assumes the vertex and texcoord arrays are enabled and a texture is bound. The count 6
    // matches the index buffer length.
    gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, indexBuffer);
  }

  /** Load a bitmap texture from resources and upload as GL texture. */
  public final int loadAtlas() {
    final InputStream stream = resources.openRawResource(R.drawable.atlas2);
    Bitmap bmp;
    try { bmp = BitmapFactory.decodeStream(stream);
    } finally { try { stream.close(); } catch (IOException e) {} }
    // The atlas size is stored statically so other code can read it.
    atlasWidth  = bmp.getWidth();
    atlasHeight = bmp.getHeight();
    return uploadBitmap(bmp);
  }

  /** Upload a bitmap to OpenGL as a GL_LINEAR-filtered 2D texture. */
  public final int uploadBitmap(final Bitmap bmp) {
    int[] tex = new int[1];
    // The GL context must be current on the calling thread.
    gl.glGenTextures(1, tex, 0);
    gl.glBindTexture(GL10.GL_TEXTURE_2D, tex[0]);
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
    // The bitmap is recycled after upload, so callers must not use it again.
    bmp.recycle();
    System.gc();
    return tex[0];
  }

  /** Delete a texture by ID. */
  public final void deleteTexture(int tex) {
    int[] t = { tex }; gl.glDeleteTextures(1, t, 0);
  }
}
