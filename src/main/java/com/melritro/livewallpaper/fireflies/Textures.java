/*
 * Loads one image resource as a GL texture atlas, storing its pixel size in static fields, then
 * builds per-sprite buffer pairs that map a rectangle of that atlas onto a quad of given width and
 * height. loadTextureAtlas must run before createTexture, because coordinates are divided by the
 * atlas size. setTexture points GL's arrays at a stored pair, and draw renders the quad as two
 * triangles from the shared index buffer.
 */
package com.melritro.livewallpaper.fireflies;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Textures {

	public static float tAtlasWidth;
	public static float tAtlasHeight;
	protected Context context;
	protected GL10 gl;
	/**
	 * Row n holds texture coordinates then vertices for the sprite index n returned by
	 * createTexture; 13 rows exist.
	 */
	protected FloatBuffer[][] textures = new FloatBuffer[13][2];
	protected byte textureNumber=0;
	public static ByteBuffer indexBuffer;

	public Textures(GL10 gl, Context context) {
		this.gl = gl;
		this.context = context;	
		// Buffer for face index array
		byte[] indices = { 0, 1, 2,
						   0, 2, 3 };
		// The index buffer is static, so each new instance replaces the one every draw call uses.
		indexBuffer = ByteBuffer.allocateDirect(indices.length);
		indexBuffer.put(indices); 
		indexBuffer.position(0);
	}
	public void kill() {
		textures = null;
		context = null;
		gl=null;
	}
	// TextureAtlas is the position (0,0) is left upper corner.
	// Texture and vertex point of view is from left lower corner.
	public int createTexture(int[] tpos, float leveys,float korkeus) {
		// Buffer for texture-coords-array (for mapping textures)
		float texture[] = { tpos[0] / tAtlasWidth, tpos[1] / tAtlasHeight,
							tpos[0] / tAtlasWidth, (tpos[1] + tpos[3]) / tAtlasHeight,
							(tpos[0] + tpos[2]) / tAtlasWidth, (tpos[1] + tpos[3]) / tAtlasHeight,
							(tpos[0] + tpos[2]) / tAtlasWidth, tpos[1] / tAtlasHeight };
		// tpos is x, y, width, height in atlas pixels; with an atlas 256 wide, x 64 and width 32
		// give u from 0.25 to 0.375.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(texture.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		FloatBuffer textureBuffer = byteBuf.asFloatBuffer();
		textureBuffer.put(texture);
		textureBuffer.position(0);
		textures[textureNumber][0] = textureBuffer;
		// Vertices of the above defined textures.
		float vtemp[] = { 0.0f, 0.0f, 0.0f, korkeus, leveys, korkeus, leveys, 0.0f };
		byteBuf = ByteBuffer.allocateDirect(vtemp.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		FloatBuffer vertexBuffer = byteBuf.asFloatBuffer();
		vertexBuffer.put(vtemp);
		vertexBuffer.position(0);
		textures[textureNumber][1] = vertexBuffer;
		textureNumber++;
		return textureNumber - 1;
	}

	public void setTexture(int textnum) {
      gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textures[textnum][0]);
      gl.glVertexPointer(2, GL10.GL_FLOAT, 0, textures[textnum][1]);
	}
	public void draw(GL10 gl) {
      gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, indexBuffer);
	}
	public int loadTextureAtlas(int resource) {
		Bitmap bitmap=null;
		InputStream is = context.getResources().openRawResource(resource);
		try {
			bitmap = BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch(IOException e) {
			}
		}
		// Stored statically so createTexture can turn pixel positions into 0 to 1 coordinates.
		tAtlasWidth =bitmap.getWidth();
		tAtlasHeight=bitmap.getHeight();
		int[] temp = new int[1];
		gl.glGenTextures(1, temp, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, temp[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
	    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		// Level 0 is already uploaded, so the bitmap's pixels are no longer needed.
		bitmap.recycle();
		System.gc();
		return temp[0];
	}
}
