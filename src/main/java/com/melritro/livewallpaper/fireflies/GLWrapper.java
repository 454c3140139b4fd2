package com.melritro.livewallpaper.fireflies;

import javax.microedition.khronos.opengles.GL;

/**
 *	Generic Interface used to wrap the GL10 interface
 */
interface GLWrapper {
	/**
	 * Returns the GL to use in place of gl, such as a wrapper around it.
	 */
	GL wrap(GL gl);
}
