/*
 * Handles ACTION_BATTERY_CHANGED broadcasts by storing the raw level and scale on the engine and,
 * when a renderer exists, giving it the charge as a whole percentage.
 */
package com.melritro.livewallpaper.fireflies;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

// Receives battery broadcasts and passes the charge level to the renderer.
final
class BatteryReceiver extends BroadcastReceiver {
    
    final FireflyWallpaper engine;
    
    BatteryReceiver(final FireflyWallpaper engine) { super(); this.engine = engine; }
    
    @Override
    public final void onReceive(final Context context, final Intent intent) {
      if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
        engine.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        engine.batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Float division keeps the fraction: level 45 with scale 50 gives 0.9 × 100 = 90, where
        // integer division would give 0.
        if(engine.renderer != null)
            engine.renderer.batteryLevel = (int)((float)engine.batteryLevel / engine.batteryScale * 100);
      }
    }
  }
