/*
 * Drives the whole wallpaper through WallpaperHost, which binds Firefly, attaches and shows its
 * engine, and reads back the recorded GL calls frame by frame. Most tests open a host in
 * try-with-resources, so close detaches the engine at the end. Each test then changes a setting or
 * sends a touch, offset, command, sensor event, battery broadcast or visibility change. It checks
 * either fields on host.engine.simulation or the sprite names of a later frame's draws. The
 * simulation and the drawing run on their own threads, so the tests wait on the frame count or
 * sleep instead of stepping them.
 */
package com.melritro.livewallpaper.fireflies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.view.WindowManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.rbgrn.opengl.GLStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

/** One test a job of ../shared/JOBS.md, each through Firefly as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * removeAll drops every occurrence of each named sprite, so one call clears the background and
     * all the fly draws and leaves lamp, glow and label draws in their drawn order; the copy
     * leaves the caller's list unchanged.
     */
    static List<String> without(List<String> sprites, String... left) {
        List<String> kept = new ArrayList<>(sprites);
        kept.removeAll(Arrays.asList(left));
        return kept;
    }

    /**
     * sprites and draws list the same draw calls in the same order, so index i names call i; only
     * the calls named fly are kept.
     */
    static List<GLStandIn.Call> flyDraws(WallpaperHost host, List<GLStandIn.Call> frame) throws Exception {
        List<String> sprites = host.sprites(frame);
        List<GLStandIn.Call> draws = WallpaperHost.draws(frame), flies = new ArrayList<>();
        for (int i = 0; i < draws.size(); i++) if (sprites.get(i).equals("fly")) flies.add(draws.get(i));
        return flies;
    }

    /** The main lamp's largest swing over the next n frames. */
    static double largestSwing(WallpaperHost host, int n) throws Exception {
        // The rotation is read once per frame because the lamp swings back and forth, and a single
        // reading could land near zero.
        double swing = 0;
        for (int i = 0; i < n; i++) {
            host.frames(1);
            swing = Math.max(swing, Math.abs(host.engine.simulation.mainLamps[0].rotation));
        }
        return swing;
    }

    /**
     * Level and scale go in as the system's extras, so battery(45, 100) means 45 percent; idle
     * runs the main looper so the receiver has handled the broadcast before the test reads a
     * frame.
     */
    static void battery(int level, int scale) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
        WallpaperHost.idle();
    }

    @Test
    public void startsAndDrawsTheRoom() throws Exception {
        // After the background, the lamp groups are listed back to front: each group's lamps, then
        // their glows, ending with the main lamp, its glow and the label nu100; flies are filtered
        // out because they are drawn between the layers.
        try (WallpaperHost host = new WallpaperHost(false)) {
            List<String> sprites = host.sprites(host.frames(2));
            assertEquals("background", sprites.get(0));
            assertEquals(30, Collections.frequency(sprites, "fly"));
            assertEquals(Arrays.asList("lamp4", "lamp4", "lamp4", "lamp4", "lamp4_glow", "lamp4_glow", "lamp4_glow", "lamp4_glow",
                    "lamp3", "lamp3", "lamp3", "lamp3", "lamp3_glow", "lamp3_glow", "lamp3_glow", "lamp3_glow",
                    "lamp2", "lamp2", "lamp2_glow", "lamp2_glow", "lamp1", "lamp1_glow", "nu100"),
                    without(sprites, "background", "fly"));
        }
    }

    @Test
    public void firefliesWanderBlinkAndWrap() throws Exception {
        try (WallpaperHost host = new WallpaperHost(false)) {
            FireflyThread simulation = host.engine.simulation;
            // fly 0 is read after the flyAmount change, so it comes from the flies array the
            // simulation now moves.
            host.set("flyAmount", "50");
            FireflyParticle fly = simulation.flies[0];
            float x = fly.positionX, y = fly.positionY;
            List<GLStandIn.Call> flies = flyDraws(host, host.frames(25));
            assertEquals(50, flies.size());
            assertTrue(fly.positionX != x || fly.positionY != y);
            // color[3] is each fly's opacity while fliesBlink is on, so more than 10 distinct
            // alphas among the 50 draws of one frame show the flies blinking out of step.
            Set<Float> blink = new HashSet<>();
            for (GLStandIn.Call draw : flies) blink.add(draw.color[3]);
            assertTrue(blink.size() > 10);
            // every fly has had a target picked in the area around the screen
            Set<Short> targets = new HashSet<>();
            for (int i = 0; i < 50; i++) {
                short target = simulation.flies[i].targetX;
                // Each target must lie in the half-open range from spawnLeftMin to spawnLeftMin +
                // spawnLeftRange, which is what an offset from XorShiftRandom.nextInt(range)
                // gives.
                assertTrue(target >= simulation.spawnLeftMin && target < simulation.spawnLeftMin + simulation.spawnLeftRange);
                targets.add(target);
            }
            assertTrue(targets.size() > 10);

            // With heading 0 the fly moves toward +x, and 20 past rightEdge is already off the
            // screen, so within two frames it must wrap to within 10 of leftEdge.
            fly.heading = 0f; // heading right
            fly.positionX = simulation.rightEdge + 20;
            host.frames(2);
            assertTrue(fly.positionX < simulation.leftEdge + 10);

            // With fliesBlink off, every fly is drawn with alpha exactly 1.
            host.set("fliesBlink", false);
            for (GLStandIn.Call draw : flyDraws(host, host.frames(2))) assertEquals(1f, draw.color[3], 0f);

            // At fps 10 one second holds about 10 frames; the bound of 12 leaves room for a frame
            // already under way and for timing slack.
            host.set("fps", "10");
            int start = host.gl.frames;
            Thread.sleep(1000);
            assertTrue(host.gl.frames - start <= 12);
        }
    }

    @Test
    public void touchDrawsTheFliesToIt() throws Exception {
        try (WallpaperHost host = new WallpaperHost(false)) {
            FireflyThread simulation = host.engine.simulation;
            // The touch is held down for 2.5 s so the flies have time to turn toward it.
            host.touch(MotionEvent.ACTION_DOWN, 100, 400);
            Thread.sleep(2500);
            double aligned = 0;
            for (int i = 0; i < simulation.flyCount; i++) {
                FireflyParticle fly = simulation.flies[i];
                // The cosine of the angle between a fly's heading and the direction to the touch
                // is 1 when it heads straight at it and 0 at right angles, so a mean above 0.5
                // means the flies head on average within about 60 degrees of it.
                aligned += Math.cos(fly.heading - Math.atan2(400 - fly.positionY, 100 - fly.positionX));
            }
            assertTrue("flies head for the touch", aligned / simulation.flyCount > 0.5);
            host.touch(MotionEvent.ACTION_UP, 100, 400);
            assertFalse(simulation.touchDown);
            // touchTimer counts nanoseconds: after release it must still be above 20 s, so the
            // pull outlasts the touch.
            assertTrue("and keep on for a while", simulation.touchTimer > 20_000_000_000L);

            // The window stays touchable while either fliesTouch or switchableLights is on; only
            // with both off does the engine set FLAG_NOT_TOUCHABLE.
            host.set("fliesTouch", false);
            assertTrue(touchable(host));
            host.set("switchableLights", false);
            assertFalse(touchable(host));
        }
    }

    static boolean touchable(WallpaperHost host) {
        // mWindowFlags is a private field of the framework's WallpaperService.Engine, so it is
        // read by reflection.
        int flags = ReflectionHelpers.getField(host.engine, "mWindowFlags");
        return (flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    @Test
    public void tapSwitchesALamp() throws Exception {
        try (WallpaperHost host = new WallpaperHost(false)) {
            Lamp lamp = host.engine.simulation.mainLamps[0];
            // The bulb hangs armLength below the lamp's position, so a tap there hits it; the main
            // lamp starts lit.
            float x = lamp.positionX, y = lamp.positionY + lamp.armLength;
            host.tap(x, y);
            assertFalse(lamp.lit);
            List<String> sprites = host.sprites(host.frames(2));
            assertFalse(sprites.contains("lamp1_glow"));
            assertTrue(sprites.contains("lamp1"));

            // With smartTap on, touches on the window no longer switch the lamp; only the
            // launcher's COMMAND_TAP does, with the point cast to int.
            host.set("smartTap", true);
            host.tap(x, y);
            assertFalse("touches no longer switch", lamp.lit);
            host.command(WallpaperManager.COMMAND_TAP, (int) x, (int) y);
            assertTrue("the launcher's tap does", lamp.lit);

            // While hidden, the simulation leaves rotation as set, so the 0.6 rad written below
            // stays in place for the tap.
            host.setVisibility(false); // the lamps stop swinging
            Thread.sleep(150);
            Lamp first = host.engine.simulation.lamps3[0], far = host.engine.simulation.lamps3[3];
            first.rotation = 0.6;
            // Every lamp of a group turns by lamps[0].rotation, so far's bulb sits armLength along
            // (-sin, cos) from its position; with an arm of 100 the point is x - 56.5, y + 82.5,
            // and a tap there switches far off.
            host.command(WallpaperManager.COMMAND_TAP, (int) (far.positionX - first.armLength * Math.sin(0.6)),
                    (int) (far.positionY + first.armLength * Math.cos(0.6)));
            assertFalse("a swung lamp is hit at its bulb", far.lit);
        }
    }

    @Test
    public void scrollingMovesTheLayersAndSwingsTheLamps() throws Exception {
        try (WallpaperHost host = new WallpaperHost(false)) {
            FireflyThread simulation = host.engine.simulation;
            // The first frame shifts the background by -0.5 times baseOffset, the same shift as
            // for page position 0.5; after offsets(0) the shift becomes 0.
            assertEquals(-0.5f * simulation.baseOffset, backgroundX(host.frames(2)), 0.5f);
            float lampX = simulation.lamps3[1].positionX;
            host.offsets(0f);
            assertTrue(largestSwing(host, 10) > 0.01);
            assertEquals(0f, backgroundX(host.frames(1)), 2f);
            // Moving from 0.5 to 0 shifts lamp group 3 right by half of lamp3Offset, and the
            // scroll sets the lamps swinging by more than 0.01 rad.
            assertEquals(lampX + 0.5f * simulation.lamp3Offset, simulation.lamps3[1].positionX, 2f);
        }
        // A preview ignores the offsets: the background keeps its starting shift, and the main
        // lamp is held at a fixed swing above 0.5 rad.
        try (WallpaperHost preview = new WallpaperHost(true)) {
            FireflyThread simulation = preview.engine.simulation;
            preview.offsets(0f);
            assertTrue("a fixed swing", simulation.mainLamps[0].rotation > 0.5);
            assertEquals(-0.5f * simulation.baseOffset, backgroundX(preview.frames(2)), 0.5f);
        }
    }

    static float backgroundX(List<GLStandIn.Call> frame) {
        // The first glTranslatef of a frame is taken as the background's, and its x argument is
        // the scroll shift.
        for (GLStandIn.Call call : frame) if (call.name.equals("glTranslatef")) return (Float) call.args[0];
        throw new AssertionError("no background");
    }

    @Test
    public void tiltSwingsTheLamps() throws Exception {
        try (WallpaperHost host = new WallpaperHost(false)) {
            FireflyThread simulation = host.engine.simulation;
            Sensor accelerometer = host.sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // The simulation thread is itself the accelerometer listener while the wallpaper is
            // shown.
            assertTrue(shadowOf(host.sensors).hasListener(simulation));
            host.frames(2); // the thread has resumed: a step of no length would use up the tilt change
            // A reading of 9 on the x axis is a strong sideways tilt, which must swing the main
            // lamp by more than 0.001 rad within five frames.
            shadowOf(host.sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {9f, 0f, 0f}).build());
            assertTrue(largestSwing(host, 5) > 0.001);

            // The listener is removed while hidden and added back when shown; with lampsOn off it
            // stays removed even though the wallpaper is visible.
            host.setVisibility(false);
            assertFalse(shadowOf(host.sensors).hasListener(simulation));
            host.setVisibility(true);
            assertTrue(shadowOf(host.sensors).hasListener(simulation));
            host.set("lampsOn", false);
            assertFalse(shadowOf(host.sensors).hasListener(simulation));
        }
    }

    @Test
    public void batterySetsTheGlowAndLabel() throws Exception {
        try (WallpaperHost host = new WallpaperHost(false)) {
            // At 45 percent, battery_glow2 replaces the main lamp's own glow, and the label is
            // nu40.
            battery(45, 100);
            List<String> sprites = host.sprites(host.frames(2));
            assertTrue(sprites.contains("battery_glow2"));
            assertTrue(sprites.contains("nu40"));
            assertFalse(sprites.contains("lamp1_glow"));

            // batteryPercentageOn hides only the label; batteryOn off also drops the battery glow
            // and brings back lamp1_glow.
            host.set("batteryPercentageOn", false);
            sprites = host.sprites(host.frames(2));
            assertTrue(sprites.contains("battery_glow2"));
            assertFalse(sprites.contains("nu40"));

            host.set("batteryOn", false);
            sprites = host.sprites(host.frames(2));
            assertTrue(sprites.contains("lamp1_glow"));
            assertFalse(sprites.contains("battery_glow2"));
        }
    }

    @Test
    public void looksFollowTheSettings() throws Exception {
        try (WallpaperHost host = new WallpaperHost(false)) {
            host.set("flyColorNew", String.valueOf(Color.RED));
            // Brightness settings are in tenths: 5 gives a red factor of 0.5 on the background
            // (the first draw), and 3 gives 0.3 on the lamps, checked at the back group and at the
            // main lamp.
            host.set("backBrightness", "5");
            host.set("bulbBrightness", "3");
            List<GLStandIn.Call> frame = host.frames(2);
            for (GLStandIn.Call fly : flyDraws(host, frame)) assertEquals(Color.RED, colour(fly));
            List<String> sprites = host.sprites(frame);
            List<GLStandIn.Call> draws = WallpaperHost.draws(frame);
            assertEquals(0.5f, draws.get(0).color[0], 1e-6f);
            assertEquals(0.3f, draws.get(sprites.indexOf("lamp4")).color[0], 1e-6f);
            assertEquals(0.3f, draws.get(sprites.indexOf("lamp1")).color[0], 1e-6f);

            // With flyMultiColor on, the flies have different colours, so more than 10 distinct
            // colours appear among one frame's flies.
            host.set("flyMultiColor", true);
            Set<Integer> colours = new HashSet<>();
            for (GLStandIn.Call fly : flyDraws(host, host.frames(2))) colours.add(colour(fly));
            assertTrue(colours.size() > 10);

            // With lampsOn off, only the background and the 30 flies are drawn: 31 draws with no
            // lamp, glow or label.
            host.set("lampsOn", false);
            sprites = host.sprites(host.frames(2));
            assertEquals(31, sprites.size());
            assertEquals(30, Collections.frequency(sprites, "fly"));
        }
    }

    static int colour(GLStandIn.Call draw) {
        // Color.rgb with floats takes components from 0 to 1 and packs them with full alpha, so
        // the result equals Color.RED only when the draw's red, green and blue are exactly that
        // colour.
        return Color.rgb(draw.color[0], draw.color[1], draw.color[2]);
    }

    @Test
    public void atlasSwitchesTheRoom() throws Exception {
        try (WallpaperHost host = new WallpaperHost(false)) {
            // The texture of the first draw, the background, tells which atlas is bound; atlas 1
            // must bind another texture, and the battery label must come from that same new
            // texture.
            int trophyRoom = WallpaperHost.draws(host.frames(2)).get(0).texture;
            host.set("atlas", "1");
            List<GLStandIn.Call> frame = host.frames(2);
            assertEquals(1, host.engine.renderer.roomType);
            int hallway = WallpaperHost.draws(frame).get(0).texture;
            assertNotEquals(trophyRoom, hallway);
            List<String> sprites = host.sprites(frame);
            assertEquals(hallway, WallpaperHost.draws(frame).get(sprites.indexOf("nu100")).texture);

            host.set("atlas", "0");
            host.frames(2);
            assertEquals(0, host.engine.renderer.roomType);
        }
    }

    @Test
    public void hidingPausesRotationResizesAndDestroyReleases() throws Exception {
        // No try-with-resources here, because the test calls close itself and then checks what the
        // detach released.
        WallpaperHost host = new WallpaperHost(false);
        FireflyThread simulation = host.engine.simulation;
        host.frames(2);
        host.setVisibility(false);
        assertTrue(simulation.paused);
        // The 100 ms wait lets a frame already under way finish; after that, no frame may be drawn
        // in 300 ms, and the sensor listener and the battery receiver must be gone.
        Thread.sleep(100);
        int frames = host.gl.frames;
        Thread.sleep(300);
        assertEquals(frames, host.gl.frames);
        assertFalse(shadowOf(host.sensors).hasListener(simulation));
        assertFalse(batteryReceiverRegistered());

        host.setVisibility(true);
        host.frames(2);
        assertTrue(shadowOf(host.sensors).hasListener(simulation));
        assertTrue(batteryReceiverRegistered());

        // The +land qualifier turns the display, so the resize must report 470 x 320, the 320 x
        // 470 given at attach turned sideways.
        RuntimeEnvironment.setQualifiers("+land");
        host.resized();
        assertEquals(470, simulation.screenWidth);
        assertEquals(320, simulation.screenHeight);
        boolean projected = false;
        // the frame with the new projection may have been drawn already
        for (int i = 0; i < 6 && !projected; i++) {
            // Checks the last frame first, then up to five new frames, for a glViewport with the
            // new width and height.
            for (GLStandIn.Call call : i == 0 ? host.gl.lastFrame : host.frames(1)) {
                projected |= call.name.equals("glViewport") && call.args[2].equals(470) && call.args[3].equals(320);
            }
        }
        assertTrue(projected);

        // close detaches: the simulation thread must end, the renderer must be set to null, and
        // the listener and the receiver must be unregistered.
        host.close();
        assertFalse(simulation.isAlive());
        assertEquals(null, host.engine.renderer);
        assertFalse(shadowOf(host.sensors).hasListener(simulation));
        assertFalse(batteryReceiverRegistered());
    }

    static boolean batteryReceiverRegistered() {
        // Registration is checked by the receiver's type, since the test holds no reference to the
        // instance.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof BatteryReceiver);
    }
}
