/*
 * Runnable that, when run, sets the engine renderer's room type to the atlas index captured when
 * it was constructed.
 */
package com.melritro.livewallpaper.fireflies;

// Switches the renderer's room type.
final
class AtlasSwitchTask implements Runnable {
    
    final FireflyWallpaper engine; private final int atlasIndex;
    
    AtlasSwitchTask(final FireflyWallpaper engine, int idx){this.engine = engine; this.atlasIndex = idx;}
    
    @Override
    public final void run() { 
      engine.renderer.setRoomType(atlasIndex);
    }
  }
