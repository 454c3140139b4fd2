package com.melritro.livewallpaper.fireflies;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.IWindow;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.WindowManager;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.rbgrn.opengl.GLStandIn;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the system's side for the Firefly service, as Android runs a live wallpaper: binds it,
 * attaches its engine (the framework then creates the surface), shows it, and sends it touches,
 * offsets, commands and window changes. Also reads back the frames drawn into the GL stand-in.
 */
final class WallpaperHost implements AutoCloseable {

    /** Stand-in IWallpaperConnection: the framework hands the IWallpaperEngine to it. */
    static final class Connection extends IWallpaperConnection.Stub {
        IWallpaperEngine engine;
        @Override public void attachEngine(IWallpaperEngine engine, int displayId) { this.engine = engine; }
        @Override public void engineShown(IWallpaperEngine engine) {}
        @Override public ParcelFileDescriptor setWallpaper(String name) { return null; }
        @Override public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {}
        @Override public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {}
    }

    final Firefly service = Robolectric.setupService(Firefly.class);
    final SensorManager sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
    final IWallpaperService binder;
    final Connection connection = new Connection();
    final IBinder windowToken = new Binder();
    final FireflyWallpaper engine;
    final GLStandIn gl;

    /** Started and shown, with the screen on, on a device with an accelerometer. */
    WallpaperHost(boolean preview) throws RemoteException {
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        setDisplayState(Display.STATE_ON);
        binder = IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
        binder.attach(connection, windowToken, WindowManager.LayoutParams.TYPE_WALLPAPER, preview,
                320, 470, new Rect(), Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
        idle();
        engine = ReflectionHelpers.getField(connection.engine, "mEngine");
        gl = engine.gl;
        setVisibility(true);
    }

    void set(String key, String value) { edit().putString(key, value).commit(); idle(); }

    void set(String key, boolean value) { edit().putBoolean(key, value).commit(); idle(); }

    private SharedPreferences.Editor edit() {
        return service.getSharedPreferences("FireflySettings", Context.MODE_PRIVATE).edit();
    }

    void setVisibility(boolean visible) throws RemoteException { connection.engine.setVisibility(visible); idle(); }

    void touch(int action, float x, float y) throws RemoteException {
        MotionEvent ev = MotionEvent.obtain(0, 0, action, x, y, 0);
        ev.setSource(InputDevice.SOURCE_TOUCHSCREEN); // the engine drops events that are no touch
        connection.engine.dispatchPointer(ev);
        idle();
    }

    void tap(float x, float y) throws RemoteException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** The launcher scrolled to page position x (0 to 1). */
    void offsets(float x) throws RemoteException {
        window().dispatchWallpaperOffsets(x, 0.5f, 0.25f, 0f, 1f, false);
        idle();
    }

    /** A launcher command, as WallpaperManager.sendWallpaperCommand delivers it. */
    void command(String action, int x, int y) throws RemoteException {
        connection.engine.dispatchWallpaperCommand(action, x, y, 0, null);
        idle();
    }

    /** The window manager's resize after the display changed (a rotation, say). */
    void resized() throws RemoteException {
        setDisplayState(Display.STATE_ON);
        window().resized(new android.window.ClientWindowFrames(), false, new android.util.MergedConfiguration(),
                new android.view.InsetsState(), false, false, Display.DEFAULT_DISPLAY, 0, false, null);
        idle();
    }

    private IWindow window() { return ReflectionHelpers.getField(engine, "mWindow"); }

    /** Waits for n more frames and returns the calls of the last one. */
    List<GLStandIn.Call> frames(int n) throws InterruptedException { return frameAt(gl.frames + n); }

    /** Waits until the count of frames reaches target and returns the calls of the last one. */
    List<GLStandIn.Call> frameAt(int target) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; gl.frames < target; Thread.sleep(2)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no frame drawn");
        }
        return gl.lastFrame;
    }

    /** The draw calls of a frame, each named by the R.array sprite whose texture region it draws. */
    List<String> sprites(List<GLStandIn.Call> frame) throws IllegalAccessException {
        Map<String, String> names = new HashMap<>();
        for (Field f : R.array.class.getFields()) {
            names.put(Arrays.toString(service.getResources().getIntArray(f.getInt(null))), f.getName());
        }
        List<String> drawn = new ArrayList<>();
        for (GLStandIn.Call call : draws(frame)) {
            float[] t = call.texBounds;
            float w = TextureLoader.atlasWidth, h = TextureLoader.atlasHeight;
            drawn.add(names.get(Arrays.toString(new int[] {Math.round(t[0] * w), Math.round(t[1] * h),
                    Math.round((t[2] - t[0]) * w), Math.round((t[3] - t[1]) * h)})));
        }
        return drawn;
    }

    static List<GLStandIn.Call> draws(List<GLStandIn.Call> frame) {
        List<GLStandIn.Call> draws = new ArrayList<>();
        for (GLStandIn.Call call : frame) if (call.bounds != null) draws.add(call);
        return draws;
    }

    /** The system's detach: onSurfaceDestroyed, then onDestroy. */
    @Override public void close() throws RemoteException { binder.detach(windowToken); idle(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Robolectric leaves the display's committed state unknown; the engine is visible only when it is on. */
    static void setDisplayState(int state) {
        DisplayManagerGlobal dmg = DisplayManagerGlobal.getInstance();
        DisplayInfo info = dmg.getDisplayInfo(Display.DEFAULT_DISPLAY);
        info.committedState = state;
        ReflectionHelpers.callInstanceMethod(Shadow.extract(dmg), "changeDisplay",
                ClassParameter.from(int.class, Display.DEFAULT_DISPLAY), ClassParameter.from(DisplayInfo.class, info));
        idle();
    }
}
