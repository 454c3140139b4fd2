package com.melritro.livewallpaper.fireflies;

import android.service.wallpaper.WallpaperService;

/**
 * The live wallpaper service that Android binds; each engine it hands out is a FireflyWallpaper.
 */
public final class Firefly extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new FireflyWallpaper(this);
    }
}
