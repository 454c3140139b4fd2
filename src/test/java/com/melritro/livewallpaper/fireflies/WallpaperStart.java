package com.melritro.livewallpaper.fireflies;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see the README): runs the wallpaper as Android does, with Robolectric as the host,
 * for about a second and a half, then prints what the last frame drew. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {

    @Test
    public void run() throws Exception {
        try (WallpaperHost host = new WallpaperHost(false)) {
            Thread.sleep(1500);
            List<String> sprites = host.sprites(host.frames(1));
            FireflyThread simulation = host.engine.simulation;
            StringBuilder out = new StringBuilder(String.format("%nFireflies: %d frames on a %d x %d surface. "
                    + "The last frame drew, in order:%n", host.gl.frames, simulation.screenWidth, simulation.screenHeight));
            for (int i = 0; i < sprites.size(); ) {
                int same = 1;
                while (i + same < sprites.size() && sprites.get(i + same).equals(sprites.get(i))) same++;
                out.append(String.format("  %-14s x%d%n", sprites.get(i), same));
                i += same;
            }
            out.append(String.format("%d flies (flyAmount %d), battery %d %%%n", sprites.stream().filter("fly"::equals).count(),
                    simulation.flyCount, host.engine.renderer.batteryLevel));
            System.out.println(out);
        }
    }
}
