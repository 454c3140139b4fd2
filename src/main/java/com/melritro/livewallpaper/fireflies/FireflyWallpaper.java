/*
 * Wallpaper engine that joins a FireflyThread simulation with a FireflyRenderer: the constructor
 * builds both, starts the thread, then applies every saved setting by calling
 * onSharedPreferenceChanged with a null key. Settings changes, visibility changes and onDestroy
 * register and unregister the accelerometer listener and the BatteryReceiver, and they are
 * registered only while the wallpaper is visible. The simulation itself is the sensor listener,
 * and touch, tap commands, page offsets and surface sizes are forwarded to it. The simulation and
 * renderer fields are package-visible so AtlasSwitchTask and BatteryReceiver can reach them.
 */
package com.melritro.livewallpaper.fireflies;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.List;

final class FireflyWallpaper extends net.rbgrn.opengl.l
  implements SharedPreferences.OnSharedPreferenceChangeListener
{
  FireflyThread simulation;
  FireflyRenderer renderer;

  private final Firefly service;
  private SensorManager sensorManager;
  /**
   * True only when the device lists at least one accelerometer; registration is never attempted
   * without it.
   */
  private boolean hasSensor;
  private Sensor accelerometer;
  /**
   * lampsOn and accSensorOn mirror preferences and, together with hasSensor, decide whether the
   * accelerometer listener may be registered.
   */
  private boolean swipeSwing, lampsOn, accSensorOn;
  private int sensorDelay;
  private SharedPreferences prefs;

  private BroadcastReceiver batteryReceiver;
  private boolean batteryOn;
  /**
   * Written by BatteryReceiver from each battery broadcast.
   */
  int batteryLevel, batteryScale;

  public FireflyWallpaper(Firefly context) {
    super(context);
    this.service = context;
    // SENSOR_DELAY_UI matches the accSpeed default "0" used before preferences are read.
    hasSensor = false; accSensorOn = false; sensorDelay = SensorManager.SENSOR_DELAY_UI; batteryOn = false;
    final Context c = context.getBaseContext();
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    List<Sensor> sens = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
    // The first listed accelerometer is used.
    if(sens.size() > 0){accelerometer = sens.get(0);hasSensor=true;} else {hasSensor=false;}
    // Restore preferences
    prefs = context.getSharedPreferences("FireflySettings", Context.MODE_PRIVATE);
    // Initialize batteryReceiver
    batteryReceiver = new BatteryReceiver(this);
    final WindowManager window = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
    final Display display = window.getDefaultDisplay();
    if(simulation == null) {
      simulation = new FireflyThread(this, c.getResources(), display.getWidth(), display.getHeight());
    }
    simulation.running=true;
    String s = prefs.getString("atlas", "0");int atlas=0;
    // A non-numeric atlas preference leaves room type 0.
    try{atlas=Integer.parseInt(s); }catch(Exception e){}
    if(renderer != null){
      renderer.release();
      renderer = null;
    }
    renderer = new FireflyRenderer(simulation, c, display.getWidth(), display.getHeight(), atlas);
    a(renderer); b();
    System.gc();
    // The thread is started only after the renderer that takes it has been built and running has
    // been set.
    simulation.start();
    // Register for preference changes
    prefs.registerOnSharedPreferenceChangeListener(this);
    // Apply saved settings
    onSharedPreferenceChanged(prefs, null);
  }

  @Override public final void onDestroy() {
    super.onDestroy();
    if(simulation != null) {
      // The listener is removed before shutdown so the stopped simulation gets no more sensor
      // events.
      if(sensorManager != null) sensorManager.unregisterListener(simulation);
      try{simulation.shutdown();}catch(Exception e){}
      simulation=null;
    }
    if(renderer!=null) { renderer.release(); renderer = null; }
    sensorManager = null; accelerometer = null;
    // unregisterReceiver throws IllegalArgumentException when the receiver is not registered, for
    // example while hidden, so that case is ignored.
    try { service.unregisterReceiver(batteryReceiver); } catch(IllegalArgumentException e) {}
    batteryReceiver = null;
    if(prefs != null) {
      prefs.unregisterOnSharedPreferenceChangeListener(this);
      prefs = null;
    }
    System.gc();
  }

  // Pauses the GL engine and stops sensor updates.
  @Override public final void a() {
    super.a();
    if(sensorManager != null) sensorManager.unregisterListener(simulation);
    System.gc();
  }

  // While hidden, the simulation, sensor and battery updates are paused;
  // they resume when the wallpaper becomes visible again.
  @Override public final void onVisibilityChanged(boolean visible) {
    // interrupt() breaks any sleep or wait the thread is in, so it picks up the cleared paused
    // flag at once.
    if(visible) {
      simulation.paused = false;
      simulation.interrupt();
      // The sensor needs hardware, the accSensor setting and lamps all on.
      if(hasSensor && accSensorOn && lampsOn && sensorManager != null)
        sensorManager.registerListener(simulation, accelerometer, sensorDelay);
      if(batteryOn)
        service.registerReceiver(batteryReceiver,
          new IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
    } else {
      simulation.paused = true;
      if(sensorManager != null) sensorManager.unregisterListener(simulation);
      // The receiver may already be unregistered, and the resulting exception is ignored.
      try { service.unregisterReceiver(batteryReceiver); } catch(IllegalArgumentException e) {}
    }
    System.gc();
  }
  @Override public final android.os.Bundle onCommand(String action, int x,int y,int z,android.os.Bundle extra,boolean sync){
    if(action.equals(android.app.WallpaperManager.COMMAND_TAP) && simulation.smartTap){
      // Taps count only with smartTap on; when flipped, halfOffset is added to y, so y 100 with
      // halfOffset 400 becomes 500.
      if(!simulation.flipped)simulation.handleTap(x,y);else simulation.handleTap(x,simulation.halfOffset+y);
    }
    return null;
  }
  @Override public final void onTouchEvent(MotionEvent event) {
    // After forwarding, this thread waits on the simulation's monitor for at most 250 ms,
    // returning earlier if notified or interrupted.
    if(simulation != null){simulation.onTouch(event);synchronized(simulation){try{simulation.wait(250);}catch(InterruptedException ee){}}}
  }
  /**
   * The key is ignored: each change rereads every setting while the simulation is paused, and it
   * resumes at the end.
   */
  @Override public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    if(null != simulation) {
      simulation.paused = true;
      String s = sharedPreferences.getString("fps", "20");
      // The frame delay is 1000 divided by fps: "20" gives 50 ms. "0" throws ArithmeticException
      // and a non-number throws on parsing; both are caught and leave the delay unchanged.
      try{int i=Integer.parseInt(s); simulation.frameDelayMillis=(short)(1000/i);}catch(Exception e){}
      s = prefs.getString("atlas", "0");
      // The atlas is switched only when it differs from the current room type, and the switch is
      // wrapped in an AtlasSwitchTask passed to a() rather than set directly.
      try{int i=Integer.parseInt(s);if(renderer!=null && renderer.roomType != i){a(new AtlasSwitchTask(this, i));}}catch(Exception e){}
      float swipe = Float.parseFloat(sharedPreferences.getString("swipe", "0.4"));
          simulation.swingDamping = swipe;
      s = sharedPreferences.getString("backBrightness", "10");
      // The setting is in tenths: "10" gives 1.0 and "5" gives 0.5.
      try{if(renderer!=null){int i=Integer.parseInt(s); renderer.backgroundBrightness=0.1f*i;}}catch(Exception e){}
      s = sharedPreferences.getString("flyAmount", "30");
      try{int i=Integer.parseInt(s); simulation.flyCount=(short)i;}catch(Exception e){}
      swipeSwing = sharedPreferences.getBoolean("swipeSwing", true);
      simulation.touchEnabled = sharedPreferences.getBoolean("fliesTouch", true);
      renderer.multiColour = sharedPreferences.getBoolean("flyMultiColor", false);
      // In single-colour mode the default "-1" is an int with all bits set, so red, green and blue
      // each come out as 255, giving white.
      if(renderer.multiColour) {
        simulation.setRainbowColors();
      } else {
        s = sharedPreferences.getString("flyColorNew", "-1");
        try {
          int i = Integer.parseInt(s);
          simulation.setColor(android.graphics.Color.red(i), 
          android.graphics.Color.green(i), android.graphics.Color.blue(i));
        } catch (Exception e) {}
      }
      s = sharedPreferences.getString("flySpeed", "100");
      try{int i=Integer.parseInt(s); simulation.setSpeed(i);}catch(Exception e){}
      // fliesBlink drives both the renderer's blending and the simulation's flicker.
      if(renderer!=null)renderer.blendFlies = sharedPreferences.getBoolean("fliesBlink", true);
      simulation.flickerEnabled = sharedPreferences.getBoolean("fliesBlink", true);
      s = sharedPreferences.getString("bulbBrightness", "10");
      try{if(renderer!=null){int i=Integer.parseInt(s); renderer.lampBrightness=0.1f*i;}}catch(Exception e){}
      simulation.doubleTapMode = sharedPreferences.getBoolean("doubletap", false);
      s=sharedPreferences.getString("doubletapSpeed", "500");
      // Milliseconds become nanoseconds in int arithmetic: "500" gives 500,000,000, and values
      // above 2147 overflow.
      try{simulation.doubleTapNanos= Integer.parseInt(s) * 1000000 ;}catch(Exception e){}
      simulation.switchableLights = sharedPreferences.getBoolean("switchableLights", true);
      simulation.smartTap = sharedPreferences.getBoolean("smartTap",false);
      // This uses switchableLights as read from preferences, before the lampsOn check below can
      // force it off.
      if(!simulation.touchEnabled && !simulation.switchableLights) {
        FireflyWallpaper.this.setTouchEventsEnabled(false);
      } else {
        FireflyWallpaper.this.setTouchEventsEnabled(true);
      }
      lampsOn = sharedPreferences.getBoolean("lampsOn", true);
      if(renderer != null) renderer.lampsOn = lampsOn;
      // With lamps off, switchable lights and both kinds of swing are forced off whatever their
      // own settings say.
      if(!lampsOn) { 
          simulation.switchableLights = false;
        simulation.setSwingEnabled(false,false);
      }
      batteryOn = sharedPreferences.getBoolean("batteryOn", true);
      // Unregistering first means repeated changes leave at most one registration, and the throw
      // when none exists is ignored. While hidden it stays unregistered until shown again.
      try { service.unregisterReceiver(batteryReceiver); } catch(IllegalArgumentException e) {}
      if(renderer != null) {
        renderer.showBattery = batteryOn;
        // The receiver is registered only while visible; otherwise onVisibilityChanged registers
        // it later.
        if(isVisible()) service.registerReceiver(batteryReceiver,
          new IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
      }
      boolean showPercentage = sharedPreferences.getBoolean("batteryPercentageOn", true);
      if(renderer != null) renderer.showPercent = showPercentage;
      accSensorOn = sharedPreferences.getBoolean("accSensor", true);
      // Swing is re-enabled only with lamps on, since otherwise the call above already disabled
      // it.
      if(lampsOn) simulation.setSwingEnabled(swipeSwing, accSensorOn);
      s = sharedPreferences.getString("accSpeed", "0");
      // Values 0 to 3 select increasing sensor rates; any other number leaves the previous rate.
      try{switch(Integer.parseInt(s)){case 0: sensorDelay = SensorManager.SENSOR_DELAY_UI;break;
        case 1: sensorDelay = SensorManager.SENSOR_DELAY_NORMAL;break;case 2: sensorDelay = SensorManager.SENSOR_DELAY_GAME;break;case 3: sensorDelay = SensorManager.SENSOR_DELAY_FASTEST;break;
      }}catch(Exception e){}
      // Unregistering first and registering again makes a changed sensorDelay take effect.
      if(hasSensor && accSensorOn && lampsOn && sensorManager != null && isVisible()) {
        sensorManager.unregisterListener(simulation);
        sensorManager.registerListener(simulation, accelerometer, sensorDelay);
      }else if(sensorManager!=null){sensorManager.unregisterListener(simulation);}
      // The thread is resumed, unless the wallpaper is hidden, and woken so the new settings apply
      // at once.
      simulation.paused = !isVisible();
      simulation.interrupt();
    }
  }
  @Override public final void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
    // The horizontal page offset becomes the simulation's swing target.
    if(simulation != null) simulation.setTargetSwing(xOffset);
  }
  @Override public final void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    super.onSurfaceChanged(holder, format, width, height);
    // The base class handles the surface first, then the simulation gets the new size.
    if(simulation != null) simulation.onSizeChanged(width, height);
  }
}
