/*
 * Stand-in for the renderer interface of the outside OpenGL wallpaper library, in the short-named
 * form it shipped in. No registry serves that library; this holds only what the program uses.
 */
package net.rbgrn.opengl;

import javax.microedition.khronos.opengles.GL10;

public interface i {

    /** The surface, and with it a GL context, exists: make textures and buffers. */
    void a(GL10 gl);

    /** The surface has a new size. */
    void a(GL10 gl, int width, int height);

    /** Draws one frame. */
    void b(GL10 gl);
}
