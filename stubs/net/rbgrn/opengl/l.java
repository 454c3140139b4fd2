/*
 * Stand-in for the engine of the outside OpenGL wallpaper library, in the short-named form it
 * shipped in. No registry serves that library; this holds only what the program uses. It runs the
 * renderer on a GL thread of its own. The device's OpenGL is not here, so that thread hands the
 * renderer a GLStandIn, which draws nothing and keeps the calls of the last frame.
 */
package net.rbgrn.opengl;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.ArrayDeque;

public class l extends WallpaperService.Engine {

    /** What the GL thread draws into. */
    public final GLStandIn gl = new GLStandIn();

    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private i renderer;
    private Thread glThread;
    private boolean hasSurface;
    private boolean sizeChanged;
    private boolean paused = true;
    private boolean frameRequested;
    private boolean done;
    private int width;
    private int height;

    public l(final WallpaperService service) {
        service.super();
    }

    /** Takes the renderer and starts the GL thread. */
    public void a(final i renderer) {
        this.renderer = renderer;
        glThread = new Thread(this::glLoop, "GLThread");
        glThread.start();
    }

    /** Lets the GL thread render. */
    public synchronized void b() {
        paused = false;
        notifyAll();
    }

    /** Pauses rendering. */
    public synchronized void a() {
        paused = true;
        notifyAll();
    }

    /** Runs task on the GL thread before the next frame, once the renderer's a(GL10) has run. */
    public synchronized void a(final Runnable task) {
        tasks.add(task);
        notifyAll();
    }

    /** Asks for one frame. */
    public synchronized void drawFrame() {
        frameRequested = true;
        notifyAll();
    }

    @Override
    public void onSurfaceCreated(final SurfaceHolder holder) {
        super.onSurfaceCreated(holder);
        synchronized (this) {
            hasSurface = true;
            notifyAll();
        }
    }

    @Override
    public void onSurfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        super.onSurfaceChanged(holder, format, width, height);
        synchronized (this) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
            notifyAll();
        }
    }

    @Override
    public void onSurfaceDestroyed(final SurfaceHolder holder) {
        super.onSurfaceDestroyed(holder);
        synchronized (this) {
            hasSurface = false;
            notifyAll();
        }
    }

    /** Stops the GL thread and waits for it, so the renderer is no longer in use afterwards. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (this) {
            done = true;
            notifyAll();
        }
        if (glThread != null) {
            try {
                glThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void glLoop() {
        // A new surface brings a new GL context: the renderer's a(GL10) runs again, then a size.
        boolean created = false;
        boolean sized = false;
        while (true) {
            String step;
            Runnable task = null;
            int w = 0;
            int h = 0;
            synchronized (this) {
                while (true) {
                    if (done) {
                        return;
                    }
                    if (!hasSurface) {
                        created = false;
                        sized = false;
                    } else if (!paused) {
                        if (!created) {
                            step = "create";
                            break;
                        }
                        if (sizeChanged) {
                            sizeChanged = false;
                            w = width;
                            h = height;
                            step = "resize";
                            break;
                        }
                        task = tasks.poll();
                        if (task != null) {
                            step = "task";
                            break;
                        }
                        if (frameRequested && sized) {
                            frameRequested = false;
                            step = "draw";
                            break;
                        }
                    }
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            switch (step) {
                case "create":
                    renderer.a(gl.gl);
                    created = true;
                    break;
                case "resize":
                    renderer.a(gl.gl, w, h);
                    sized = true;
                    break;
                case "task":
                    task.run();
                    break;
                default:
                    renderer.b(gl.gl);
                    gl.endFrame();
            }
        }
    }
}
