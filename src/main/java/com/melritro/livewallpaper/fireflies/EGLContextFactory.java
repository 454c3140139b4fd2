/*
 * Declares the pair of hooks that create and later destroy an EGL rendering context for a given
 * display and config, so context handling can be swapped out.
 */
package com.melritro.livewallpaper.fireflies;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 *	An interface for customizing the eglCreateContext and eglDestroyContext calls.
 */
interface EGLContextFactory {
    EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig);
    void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
}
