/*
 * Pins down the finer rules behind the JobsTest cases on a running wallpaper: how flies are
 * layered among the lamps by depth, how the battery level picks a glow and a label, the double-tap
 * timing, how settings that do not parse are handled, and how far a lamp tap reaches. The tests
 * write simulation fields directly to fix state and then read back the lamp states or the recorded
 * draws. They wait on the frame count, as WallpaperHost allows, whenever a frame has to be drawn
 * first.
 */
package com.melritro.livewallpaper.fireflies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.rbgrn.opengl.GLStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on, through the running wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void fliesAreDrawnBetweenTheLampLayersByDepth() throws Exception {
        try (WallpaperHost host = new WallpaperHost(false)) {
            host.set("flyAmount", "5");
            // Hiding stops the simulation from moving the flies, so the depths and the x positions
            // 50, 100, … 250 written below stay as set until the forced frame.
            host.setVisibility(false); // the simulation stops moving the flies
            Thread.sleep(150);
            float[] depths = {0.85f, 0.84f, 0.70f, 0.52f, 0.36f};
            for (int i = 0; i < 5; i++) {
                FireflyParticle fly = host.engine.simulation.flies[i];
                fly.depth = depths[i];
                fly.positionX = 50 * (i + 1);
            }
            int target = host.gl.frames + 1; // counted first: the GL thread may draw at once
            host.engine.drawFrame();
            List<GLStandIn.Call> frame = host.frameAt(target);
            List<String> sprites = host.sprites(frame), order = new ArrayList<>();
            List<GLStandIn.Call> draws = WallpaperHost.draws(frame);
            for (int i = 0; i < sprites.size(); i++) {
                String sprite = sprites.get(i);
                if (sprite.equals("fly")) {
                    // The centre of the draw's x bounds over 50, rounded, gives back the fly's
                    // index: x 150 gives 3, which is depths[2] = 0.70, recorded as "0.7" by
                    // String.valueOf.
                    float x = (draws.get(i).bounds[0] + draws.get(i).bounds[2]) / 2;
                    order.add(String.valueOf(depths[Math.round(x / 50) - 1]));
                } else if (sprite.matches("lamp\\d") && !order.get(order.size() - 1).equals(sprite)) {
                    order.add(sprite);
                }
            }
            // Deeper flies are drawn before the lamp layers in front of them: 0.36 behind lamp4,
            // 0.52 between lamp4 and lamp3, and 0.85 in front of lamp1. 0.84 and 0.70 both sit
            // between lamp2 and lamp1, in array order, not depth order.
            assertEquals(Arrays.asList("0.36", "lamp4", "0.52", "lamp3", "lamp2", "0.84", "0.7", "lamp1", "0.85"), order);
        }
    }

    @Test
    public void batteryLevelPicksTheGlowAndLabel() throws Exception {
        try (WallpaperHost host = new WallpaperHost(false)) {
            // At 50 fps the two frames needed for each of the 13 rows arrive sooner.
            host.set("fps", "50");
            // Rows from 80 up keep lamp1_glow; the glow steps down below 80, 60, 40, 30, 20 and
            // 15, and below 10 there is none. Labels step by ten down to nu20 and then go 15, 10,
            // 5, 0, so 79 gives nu70 and 19 gives nu15.
            Object[][] expected = {{100, "lamp1_glow", "nu100"}, {90, "lamp1_glow", "nu90"}, {80, "lamp1_glow", "nu80"},
                {79, "battery_glow1", "nu70"}, {60, "battery_glow1", "nu60"}, {59, "battery_glow2", "nu50"},
                {40, "battery_glow2", "nu40"}, {39, "battery_glow3", "nu30"}, {29, "battery_glow4", "nu20"},
                {19, "battery_glow5", "nu15"}, {14, "battery_glow5", "nu10"}, {9, null, "nu5"}, {4, null, "nu0"}};
            for (Object[] row : expected) {
                // Each level is sent as twice the value out of 200, so the percentage must come
                // from dividing level by scale.
                JobsTest.battery(2 * (Integer) row[0], 200);
                List<String> sprites = host.sprites(host.frames(2));
                // Takes the draws after lamp1 up to the last fly and then removes the flies, which
                // leaves only the glow and label drawn in front of the main lamp.
                List<String> glowAndLabel = sprites.subList(sprites.indexOf("lamp1") + 1, sprites.lastIndexOf("fly") + 1);
                glowAndLabel.removeIf("fly"::equals);
                assertEquals("battery " + row[0], row[1] == null ? Arrays.asList(row[2]) : Arrays.asList(row[1], row[2]),
                        glowAndLabel);
            }
        }
    }

    @Test
    public void doubleTapNeedsTwoTapsInTime() throws Exception {
        try (WallpaperHost host = new WallpaperHost(false)) {
            // With double-tap on, one tap leaves the lamp lit and the second tap within 1000 ms
            // switches it. After the 1100 ms wait, the fourth tap counts as a new first tap, so
            // the lamp stays off until the fifth.
            host.set("doubletap", true);
            host.set("doubletapSpeed", "1000");
            Lamp lamp = host.engine.simulation.mainLamps[0];
            float x = lamp.positionX, y = lamp.positionY + lamp.armLength;
            host.tap(x, y);
            assertTrue(lamp.lit);
            host.tap(x, y);
            assertFalse(lamp.lit);
            host.tap(x, y);
            Thread.sleep(1100);
            host.tap(x, y);
            assertFalse("too slow: the second tap starts over", lamp.lit);
            host.tap(x, y);
            assertTrue(lamp.lit);
        }
    }

    @Test
    public void aSettingThatDoesNotParseKeepsTheOldValue() throws Exception {
        try (WallpaperHost host = new WallpaperHost(false)) {
            FireflyThread simulation = host.engine.simulation;
            host.set("flyAmount", "40");
            host.set("fps", "25");
            host.set("backBrightness", "6");
            // Values that do not parse, and an fps of 0, are ignored: flyAmount stays 40, the 25
            // fps stays as a 40 ms delay (1000 / 25), and the brightness stays 0.6.
            host.set("flyAmount", "many");
            host.set("fps", "0");
            host.set("backBrightness", "dim");
            assertEquals(40, simulation.flyCount);
            assertEquals(40, simulation.frameDelayMillis);
            assertEquals(0.6f, host.engine.renderer.backgroundBrightness, 1e-6f);
            assertFalse("the simulation runs on", simulation.paused);
        }
    }

    @Test
    public void aTapSwitchesOnlyTheLampItHits() throws Exception {
        try (WallpaperHost host = new WallpaperHost(false)) {
            FireflyThread simulation = host.engine.simulation;
            Lamp main = simulation.mainLamps[0];
            // A tap's reach is halfWidth plus touchRadius from the bulb, cut to an int; one pixel
            // beyond it misses and one pixel inside it hits.
            int reach = (int) (main.halfWidth + simulation.touchRadius);
            float x = main.positionX, y = main.positionY + main.armLength;
            host.tap(x + reach + 1, y);
            assertTrue("outside its reach", main.lit);
            host.tap(x + reach - 1, y);
            assertFalse(main.lit);

            // a lamp of a group hangs by its own position, with the bulb where the group's first lamp has it
            Lamp lamp = simulation.lamps3[2], first = simulation.lamps3[0];
            // Only the tapped lamp switches off; the group's first lamp, whose armLength places
            // the bulb, stays lit.
            host.tap(lamp.positionX, lamp.positionY + first.armLength);
            assertFalse(lamp.lit);
            assertTrue(first.lit);

            // A tap switches nothing while switchableLights is off, nor while lampsOn is off.
            host.set("switchableLights", false);
            host.tap(x, y);
            assertFalse("switching is off", main.lit);
            host.set("switchableLights", true);
            host.set("lampsOn", false);
            host.tap(x, y);
            assertFalse("the lamps are off", main.lit);
        }
    }
}
