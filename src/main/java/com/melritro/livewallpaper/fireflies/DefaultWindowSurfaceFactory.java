package com.melritro.livewallpaper.fireflies;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 *	An encapsulation of EGL loading for eglCreateWindowSurface method
 */
class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {

	// Keeps retrying until a window surface has been created
	@Override
	public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
		EGLSurface result;
		result = null;
		// There is no retry limit, so this method only returns once EGL has produced a non-null
		// surface and never returns null.
		while (result == null) {
			try {
				result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
			} catch (Throwable t) {
				// ignored, retried after a short pause
			} finally {
				// Pauses 10 ms only after a failed attempt. An interrupt during the pause does not
				// end the loop.
				if (result == null) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}
			}
		}
		return result;

	}

	@Override
	public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
		egl.eglDestroySurface(display, surface);
	}
}
