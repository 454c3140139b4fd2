/*
 * Runs the animation loop of a live wallpaper scene on its own thread: fireflies wander toward
 * random points or a touch, lamps in several parallax layers swing from scrolling and device tilt,
 * and a background layer scrolls. run() creates the flies and then loops each frame. It measures
 * the elapsed time, calls moveObjects() to advance every piece, asks the panel to render, and
 * sleeps through tauko(), which tunes the sleep toward a 50 ms frame. Touch, sensor and offset
 * callbacks only store inputs, and moveObjects reads them on the next frame; onSurfaceChanged also
 * repositions pieces. The per-depth fly lists are rebuilt while holding this object's monitor, so
 * any reader that locks it too sees a complete set.
 */
package com.melritro.livewallpaper.fireflies;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.MotionEvent;

/**
 * Also a SensorEventListener; only onSensorChanged does work, and it feeds tilt into the lamp
 * swing.
 */
class MainThread extends Thread implements SensorEventListener {

    /**
     * run ends the loop in run(); pause makes the loop sleep until the thread is interrupted.
     */
    boolean run = true;
    boolean pause = false;
    /**
     * Sleep in milliseconds per frame; tauko() changes it by 1 each frame.
     */
    short viive = 20;

    /**
     * Nanoseconds left in which flies keep chasing destX/destY after a touch; set by doTouchEvent
     * and counted down by each frame's elapsed time.
     */
    long aimForTouchTime;

    /**
     * Shared by aTan2 and moveObjects: aTan2 writes its own result here, and moveObjects then
     * overwrites it with the iseeyou difference.
     */
    double angle;
    public static final double ninety = 1.5707963267948966;

    public static final float per = 100;

    public static final double threesixty = (double) Math.toRadians(360.0);
    public static final double oneeighty = (double) Math.toRadians(180.0);

    double abs_y;
    /**
     * Converts elapsed nanoseconds to delta: a 19 ms frame gives delta 1 and a 50 ms frame about
     * 2.63, so movement follows real time.
     */
    static final double divider = 19000000.0; //19 000 000.0
    double delta;
    double deltaActual;
    double r;
    long lastLoopTime;
    long startTime;
    double temp;
    int dx;
    int dy;
    int radii;
    long kesto = 15;
    short kohdekesto = 50;

    /**
     * Half-width of the heading dead zone: a fly only turns when its target lies more than 20
     * degrees off its heading.
     */
    double fov = Math.toRadians(20.0);
    /**
     * Nanosecond countdown; at zero, moveObjects picks new random destinations, depth drift and
     * blink rates, then run() restarts it below changeMax.
     */
    long changeInterval = 400000000L;
    int changeMax = 700000000;
    float diff_offX;
    float new_offX;
    float old_offX;
    float diff_buffer;
    boolean pressed = false;
    final MTRandom ramiF = new MTRandom();
    float layer_temp;
    float layer_temp2;
    float pressedFlySpeed;
    float unpressedFlySpeed;
    float flySpeed;
    float turnSpeed;
    float flyAcc;
    float pressedFlyAcc;
    float slower_temp;
    float faster_temp;
    short destX;
    short destY;
    final double coeff_1 = 0.7853981633974483; //(Math.PI / 4.0)
    final double coeff_2 = 2.356194490192345; //((3.0 * Math.PI) / 4.0)
    boolean horizontal = false;

    short flyAmount = 30;

    /**
     * Filled in run(), not the constructor, so entries stay null until the thread starts; only the
     * first flyAmount entries are moved.
     */
    MoveablePiece[] flies = new MoveablePiece[100];

    /**
     * Per-depth views over flies, rebuilt each frame; only the first layerFlyAmount[i] entries of
     * each array are current, and later slots keep stale references.
     */
    MoveablePiece[] layerFlies0 = new MoveablePiece[100];
    MoveablePiece[] layerFlies1 = new MoveablePiece[100];
    MoveablePiece[] layerFlies2 = new MoveablePiece[100];
    MoveablePiece[] layerFlies3 = new MoveablePiece[100];
    MoveablePiece[] layerFlies4 = new MoveablePiece[100];
    /**
     * Depth thresholds: z above 0.84 goes to layer 0, above 0.68 to layer 1, and so on; z = 0.7
     * lands in layer 1.
     */
    float[] flyLayerDivider = {0.84f, 0.68f, 0.52f, 0.36f, 0.f};
    byte[] layerFlyAmount = new byte[5];

    boolean fliesFollowTouch = true; //Do the flies head to touch?
    boolean fliesBlink = true; //Do the flies blink?
    float minSize = 0.2f;
    float unpressedTurnSpeed = 0.005f; //0.005f
    float pressedTurnSpeed = 0.013f; //0.013f

    /**
     * Extra width of each layer over the screen; scrolling the whole offset range moves a layer by
     * this many pixels.
     */
    float layer5_off;
    float layer4_off;
    float layer3_off;
    float layer2_off;
    float layer1_off;
    short leveys;
    short korkeus;
    /**
     * Half the difference between the two sides; in landscape it is added to fly and touch y
     * values.
     */
    final short ero;

    Firefly.MyEngine panel;
    GamePiece tausta;
    LampPiece[] lamps1;
    LampPiece[] lamps2;
    LampPiece[] lamps3;
    LampPiece[] lamps4;
    Context mcontext;
    Resources res;
    final short ramiRadius;
    final float scale;
    final float distance;
    final float layer4_width;
    final float layer3_width;
    final float layer2_width;
    final float layer1_width;
    boolean switchableLights = true; //Collision detection is on with the lights,
    boolean swing = true; //Lamps swing back and forth
    final float g = 9.10f;
    /**
     * dt1 scales the push from scroll and tilt and dt2 the restoring pull; damp removes 5% of
     * swing velocity per frame, whatever delta is.
     */
    final float dt1 = 0.1f;
    final float dt2 = 0.4f;
    final float damp = 0.95f;

    final short flyWidth;
    /**
     * Fly x wraps one flyWidth beyond either screen edge; the elintila bounds below feed the
     * random destination pick and reach past the screen.
     */
    short rightEdge;
    short leftEdge;
    short elintilaVasen;
    short elintilaOikea;
    short elintilaYla;
    short elintilaAla;

    /**
     * Tilt from the sensor; only its change since the previous frame pushes the lamps.
     */
    float new_tiltX, old_tiltX;

    int fortemp;

    /**
     * Uses the shorter side for fly speed and the longer side for scale, so both orientations size
     * alike. For 720 by 1280, speed is 720/640 = 1.125, scale is 1280/854 ≈ 1.499 and ero is 280.
     * Layer widths are 1.15, 1.3, 1.45 and 1.6 times the scaled background value. onSurfaceChanged
     * later assigns the lamp x positions. The four lamp groups hold 1, 2, 4 and 4 lamps, each
     * built from its lamp and glow arrays scaled by scale.
     */
    public MainThread(Firefly.MyEngine mypanel, Context context, int leve, int kork) {
        this.panel = mypanel;
        this.mcontext = context;
        this.res = mcontext.getResources();
        this.leveys = (short) leve;
        this.korkeus = (short) kork;
        short scalehelperx;
        short scalehelpery;
        if (korkeus > leveys) {
            scalehelperx = (short) leve;
            scalehelpery = (short) kork;
            horizontal = false;
        } else {
            scalehelperx = (short) kork;
            scalehelpery = (short) leve;
            horizontal = true;
        }
        ero = (short) (Math.abs(leveys - korkeus) / 2.0f);

        this.unpressedFlySpeed = scalehelperx / 640.0f;
        this.flyAcc = unpressedFlySpeed / 550.0f;
        this.scale = scalehelpery / 854.0f;

        int[] sizes = res.getIntArray(R.array.background);
        layer5_off = sizes[2] * this.scale - leve;
        layer4_width = sizes[2] * this.scale * 1.15f;
        layer4_off = layer4_width - leve;
        layer3_width = sizes[2] * this.scale * 1.3f;
        layer3_off = layer3_width - leve;
        layer2_width = sizes[2] * this.scale * 1.45f;
        layer2_off = layer2_width - leve;
        layer1_width = sizes[2] * this.scale * 1.6f;
        layer1_off = layer1_width - leve;

        this.ramiRadius = (short) (scalehelperx / 8);
        this.pressedFlySpeed = this.unpressedFlySpeed * 1.7f;
        this.pressedFlyAcc = this.flyAcc * 4.f;

        distance = 20 * this.scale;
        this.tausta = new GamePiece(0f, 0f);

        flyWidth = (short) (res.getIntArray(R.array.fly)[2] * this.scale);
        rightEdge = (short) (leveys + flyWidth);
        leftEdge = (short) -flyWidth;
        elintilaVasen = (short) (-leveys * 0.2f);
        elintilaOikea = (short) (leveys + leveys * 0.4f);
        elintilaYla = (short) (-korkeus * 0.1f);
        elintilaAla = (short) (korkeus + korkeus * 0.2f);

        //Lamp and fly sizes from xml
        int[] lampit = res.getIntArray(R.array.lamp1);
        int[] lampit_glow = res.getIntArray(R.array.lamp1_glow);
        this.lamps1 = new LampPiece[1];
        lamps1[0] = new LampPiece(0, (lampit[2] - lampit_glow[2] * 0.645f) * this.scale, (lampit[3] - lampit_glow[3] * 0.645f) * this.scale, (lampit[2] * 0.5f) * this.scale, (lampit[3] - lampit_glow[3] * 0.16f) * this.scale);
        lampit = res.getIntArray(R.array.lamp2);
        lampit_glow = res.getIntArray(R.array.lamp2_glow);
        this.lamps2 = new LampPiece[2];
        lamps2[0] = new LampPiece(0, (lampit[2] - lampit_glow[2] * 0.645f) * this.scale, (lampit[3] - lampit_glow[3] * 0.645f) * this.scale, (lampit[2] * 0.5f) * this.scale, (lampit[3] - lampit_glow[3] * 0.16f) * this.scale);
        lamps2[1] = new LampPiece(0, (lampit[2] - lampit_glow[2] * 0.645f) * this.scale, (lampit[3] - lampit_glow[3] * 0.645f) * this.scale, (lampit[2] * 0.5f) * this.scale, (lampit[3] - lampit_glow[3] * 0.16f) * this.scale);
        lampit = res.getIntArray(R.array.lamp3);
        lampit_glow = res.getIntArray(R.array.lamp3_glow);
        this.lamps3 = new LampPiece[4];
        lamps3[0] = new LampPiece(-65 * this.scale, (lampit[2] - lampit_glow[2] * 0.645f) * this.scale, (lampit[3] - lampit_glow[3] * 0.645f) * this.scale, (lampit[2] * 0.5f) * this.scale, (lampit[3] - lampit_glow[3] * 0.16f) * this.scale);
        lamps3[1] = new LampPiece(0, (lampit[2] - lampit_glow[2] * 0.645f) * this.scale, (lampit[3] - lampit_glow[3] * 0.645f) * this.scale, (lampit[2] * 0.5f) * this.scale, (lampit[3] - lampit_glow[3] * 0.16f) * this.scale);
        lamps3[2] = new LampPiece(-55 * this.scale, (lampit[2] - lampit_glow[2] * 0.645f) * this.scale, (lampit[3] - lampit_glow[3] * 0.645f) * this.scale, (lampit[2] * 0.5f) * this.scale, (lampit[3] - lampit_glow[3] * 0.16f) * this.scale);
        lamps3[3] = new LampPiece(0, (lampit[2] - lampit_glow[2] * 0.645f) * this.scale, (lampit[3] - lampit_glow[3] * 0.645f) * this.scale, (lampit[2] * 0.5f) * this.scale, (lampit[3] - lampit_glow[3] * 0.16f) * this.scale);
        lampit = res.getIntArray(R.array.lamp4);
        lampit_glow = res.getIntArray(R.array.lamp4_glow);
        this.lamps4 = new LampPiece[4];
        lamps4[0] = new LampPiece(0, (lampit[2] - lampit_glow[2] * 0.645f) * this.scale, (lampit[3] - lampit_glow[3] * 0.645f) * this.scale, (lampit[2] * 0.5f) * this.scale, (lampit[3] - lampit_glow[3] * 0.16f) * this.scale);
        lamps4[1] = new LampPiece(-40 * this.scale, (lampit[2] - lampit_glow[2] * 0.645f) * this.scale, (lampit[3] - lampit_glow[3] * 0.645f) * this.scale, (lampit[2] * 0.5f) * this.scale, (lampit[3] - lampit_glow[3] * 0.16f) * this.scale);
        lamps4[2] = new LampPiece(-35 * this.scale, (lampit[2] - lampit_glow[2] * 0.645f) * this.scale, (lampit[3] - lampit_glow[3] * 0.645f) * this.scale, (lampit[2] * 0.5f) * this.scale, (lampit[3] - lampit_glow[3] * 0.16f) * this.scale);
        lamps4[3] = new LampPiece(0, (lampit[2] - lampit_glow[2] * 0.645f) * this.scale, (lampit[3] - lampit_glow[3] * 0.645f) * this.scale, (lampit[2] * 0.5f) * this.scale, (lampit[3] - lampit_glow[3] * 0.16f) * this.scale);
    }

    /**
     * Clears pause before interrupting so the pause loop cannot sleep again, then join() waits for
     * run() to return. It must be called from another thread, because a thread joining itself
     * never returns. References are dropped only after the thread has stopped.
     */
    public void kill() throws InterruptedException {
        this.run = false;
        this.pause = false;
        this.interrupt();
        this.join();
        panel = null;
        mcontext = null;
        res = null;
    }

    /**
     * Creates all 100 flies with a random position, a size of minSize plus up to 0.8, a heading in
     * radians and the unpressed speed, then loops. Each frame runs in order: time bookkeeping,
     * input, movement, resetting an expired changeInterval after moveObjects has seen it, render
     * request, sleep.
     */
    public void run() {

        for (int i = 0; i < 100; i++) {
            flies[i] = new MoveablePiece(XORRandom.nextInt(leveys), XORRandom.nextInt(korkeus), minSize + 0.8f * ramiF.nextFloat(), (float) Math.toRadians(XORRandom.nextInt(360)), unpressedFlySpeed);
        }

        this.lastLoopTime = System.nanoTime();
        this.startTime = System.nanoTime();

        while (run) {

            //Update delta
            deltaActual = (System.nanoTime() - lastLoopTime);
            delta = deltaActual / divider;

            // Taken before the work, so the frame time measured in tauko covers this frame's
            // movement plus its sleep.
            lastLoopTime = System.nanoTime();

            //Everything moves depending on delta
            //Keep track of when to start slowing down the flies
            changeInterval -= deltaActual;
            if (aimForTouchTime > 0) {
                aimForTouchTime -= deltaActual;
            }

            //Check for touch events
            getInput();
            //Move everything
            moveObjects();

            //Change aim and other stuff
            if (changeInterval <= 0) {
                // Reached only after moveObjects has used the expired value, so every fly sees the
                // same tick.
                changeInterval = XORRandom.nextInt(this.changeMax);
            }

            //Ask canvas to draw
            panel.requestRender();

            //wait
            tauko();
            //Sleep block
            try {
                //If pause thread is sleeping until it's awaken
                while (pause) {
                    // Sleeps until interrupted. The interrupt exits this loop through the catch,
                    // one frame runs, and if pause is still set the next pass sleeps again.
                    Thread.sleep(Long.MAX_VALUE);
                    lastLoopTime = System.nanoTime();
                }
            } catch (InterruptedException e) {
                //Reset lastLoopTime to avoid huge deltas
                lastLoopTime = System.nanoTime();
            }
        }
    }

    /**
     * Wakes one thread, if any, that waits on this object's monitor, then briefly gives up the
     * processor; it reads no input itself.
     */
    public void getInput() {
        synchronized (this) {
            this.notify();
        }
        Thread.yield();
    }

    /**
     * Order matters: scroll easing first, then lamp swing, then flies, then the per-depth lists
     * under the lock, and last the easing remainder.
     */
    public void moveObjects() {

        // diff_offX holds offset change not yet applied; each frame applies 40% and keeps the
        // rest. A jump of 0.5 applies 0.2, then 0.12, then 0.072, shrinking by 0.6 each frame
        // until all 0.5 is spent.
        diff_offX += new_offX - old_offX;
        old_offX = new_offX;

        diff_buffer = -diff_offX * 0.4f;

        // Each layer shifts by buffer times its off value, so a full scroll from 0 to 1 moves it
        // exactly that far, and wider layers move farther.
        tausta.x += (diff_buffer) * layer5_off;

        lamps1[0].x += (diff_buffer) * layer1_off;
        fortemp = lamps2.length;
        for (int i = 0; i < fortemp; i++) {
            lamps2[i].x += (diff_buffer) * layer2_off;
        }
        fortemp = lamps3.length;
        for (int i = 0; i < fortemp; i++) {
            lamps3[i].x += (diff_buffer) * layer3_off;
        }
        fortemp = lamps4.length;
        for (int i = 0; i < fortemp; i++) {
            lamps4[i].x += (diff_buffer) * layer4_off;
        }

        //Swing the lamps
        if (swing) {
            // Driving force: scroll step plus tilt change, scaled by time. Each lamp then acts as
            // a damped pendulum, with acceleration proportional to −sin(swing) and a constant per
            // group.
            temp = (((diff_buffer)) + new_tiltX - old_tiltX) * (delta * dt1);
            lamps1[0].velocity -= temp;
            lamps1[0].accSwing = (float) (-0.03033333458006382 * Math.sin(lamps1[0].swing));
            lamps1[0].velocity += lamps1[0].accSwing * (delta * dt2);
            lamps1[0].velocity *= damp;
            lamps1[0].swing += lamps1[0].velocity;
            fortemp = lamps2.length;
            for (int i = 0; i < fortemp; i++) {
                lamps2[i].velocity -= temp;
                lamps2[i].accSwing = (float) (-0.034210529178380966 * Math.sin(lamps2[i].swing));
                lamps2[i].velocity += lamps2[i].accSwing * (delta * dt2);
                lamps2[i].velocity *= damp;
                lamps2[i].swing += lamps2[i].velocity;
            }
            fortemp = lamps3.length;
            for (int i = 0; i < fortemp; i++) {
                lamps3[i].velocity -= temp;
                lamps3[i].accSwing = (float) (-0.03905579447746277 * Math.sin(lamps3[i].swing));
                lamps3[i].velocity += lamps3[i].accSwing * (delta * dt2);
                lamps3[i].velocity *= damp;
                lamps3[i].swing += lamps3[i].velocity;
            }
            fortemp = lamps4.length;
            for (int i = 0; i < fortemp; i++) {
                lamps4[i].velocity -= temp;
                lamps4[i].accSwing = (float) (-0.045500002801418304 * Math.sin(lamps4[i].swing));
                lamps4[i].velocity += lamps4[i].accSwing * (delta * dt2);
                lamps4[i].velocity *= damp;
                lamps4[i].swing += lamps4[i].velocity;
            }
        }
        // Stored even when swing is off, so tilt changes made meanwhile never push the lamps
        // later.
        old_tiltX = new_tiltX;

        //angle fix
        layer_temp = (diff_buffer) * layer5_off;
        // Together a fly moves by buffer × (layer5_off + (layer1_off − layer5_off) × z): z = 0
        // tracks the background, z = 1 the first lamp layer, and z = 0.5 lies halfway.
        layer_temp2 = (diff_buffer) * (layer1_off - layer5_off);

        // A held touch or an unexpired aimForTouchTime selects touch mode: 1.7 times the speed, 4
        // times the speed-up and a quicker turn rate.
        if (!pressed && aimForTouchTime <= 0) {
            flySpeed = this.unpressedFlySpeed;
            turnSpeed = this.unpressedTurnSpeed;
            faster_temp = (float) (flyAcc * delta);
            slower_temp = (float) (flyAcc * 0.4 * delta);
        } else {
            flySpeed = this.pressedFlySpeed;
            turnSpeed = this.pressedTurnSpeed;
            faster_temp = (float) (pressedFlyAcc * delta);
            slower_temp = (float) (flyAcc * 0.3 * delta);
        }

        //Calculate flies
        for (int i = 0; i < flyAmount; i++) {

            flies[i].x += layer_temp + layer_temp2 * flies[i].z;

            //Chase after random or touched point
            if (!pressed && aimForTouchTime <= 0) {
                // iseeyou turns the bearing to the target into a signed difference from the
                // heading.
                angle = iseeyou((float) flies[i].angle, aTan2(flies[i].destY - flies[i].y, flies[i].destX - flies[i].x));
            } else {
                angle = iseeyou((float) flies[i].angle, aTan2(destY - flies[i].y, destX - flies[i].x));
            }
            // Outside the dead zone, a fly turns by a random step toward the target and slows a
            // little. The wraps keep the heading in [0, 2π), which the iseeyou range relies on.
            if (angle < -fov) {
                flies[i].angle -= turnSpeed * ramiF.nextFloat() * 5.0f * delta;
                flies[i].speed -= flyAcc * ramiF.nextFloat() * 0.5 * delta;
                if (flies[i].angle < 0) {
                    flies[i].angle += threesixty;
                }
            } else if (angle > fov) {
                flies[i].angle += turnSpeed * ramiF.nextFloat() * 5.0f * delta;
                flies[i].speed -= flyAcc * ramiF.nextFloat() * 0.5 * delta;
                if (flies[i].angle >= threesixty) {
                    flies[i].angle -= threesixty;
                }
            }
            flies[i].accX = (float) Math.cos(flies[i].angle);
            flies[i].accY = (float) Math.sin(flies[i].angle);

            //Change Z
            if (!pressed && aimForTouchTime <= 0) {
                // Only on the shared tick do unpressed flies get new destinations and a depth
                // drift centred on zero; in touch mode the drift has no negative offset, so flies
                // grow toward full size.
                if (changeInterval <= 0) {
                    flies[i].accZ = (-0.5f + ramiF.nextFloat()) * 0.01f;
                    flies[i].destX = (short) (elintilaVasen + (XORRandom.nextInt(elintilaOikea)));
                    flies[i].destY = (short) (elintilaYla + (XORRandom.nextInt(elintilaAla)));
                }
            } else {
                flies[i].accZ = (ramiF.nextFloat() * 0.1f) * 0.01f;
            }

            //Flash
            if (fliesBlink) {
                if (changeInterval <= 0) {
                    flies[i].accOp = (-0.5f + ramiF.nextFloat()) * 0.05f;
                }

                // Opacity moves only toward the 0.3 to 1 band: it falls while above 0.3 and rises
                // while below 1, so one step may overshoot but no further.
                if ((flies[i].accOp < 0 && flies[i].op > 0.3f) || (flies[i].accOp > 0 && flies[i].op < 1)) {
                    flies[i].op += flies[i].accOp * delta;
                }
            }

            //Accelerate
            if (flies[i].speed <= flySpeed) {
                flies[i].speed += faster_temp;
            } else {
                flies[i].speed -= slower_temp;
            }

            //Move
            flies[i].x += flies[i].accX * flies[i].speed * flies[i].z * delta;
            flies[i].y += flies[i].accY * flies[i].speed * flies[i].z * delta;

            //Change size
            if ((flies[i].accZ < 0 && flies[i].z > minSize) || (flies[i].accZ > 0 && flies[i].z < 1)) {
                flies[i].z += flies[i].accZ * flies[i].speed * delta;
            }

            //Detect collisions and reset after edges
            if (flies[i].x > rightEdge) {
                flies[i].x = leftEdge;
                if (!horizontal) {
                    flies[i].y = XORRandom.nextInt(korkeus);
                } else {
                    flies[i].y = ero + XORRandom.nextInt(korkeus);
                }
                flies[i].z = minSize + 0.8f * ramiF.nextFloat();
            } else if (flies[i].x < leftEdge) {
                flies[i].x = rightEdge;
                if (!horizontal) {
                    flies[i].y = XORRandom.nextInt(korkeus);
                } else {
                    flies[i].y = ero + XORRandom.nextInt(korkeus);
                }
                flies[i].z = minSize + 0.8f * ramiF.nextFloat();
            }
        }
        //Fill the flyL arrays to help later on when there is lots of drawing and adding after that

        synchronized (this) {
            for (int i = 0; i < 5; i++) {
                layerFlyAmount[i] = 0;
            }
            for (int i = 0; i < flyAmount; i++) {
                if (flies[i].z > this.flyLayerDivider[0]) {
                    layerFlies0[layerFlyAmount[0]] = flies[i];
                    layerFlyAmount[0]++;
                } else if (flies[i].z > this.flyLayerDivider[1]) {
                    layerFlies1[layerFlyAmount[1]] = flies[i];
                    layerFlyAmount[1]++;
                } else if (flies[i].z > this.flyLayerDivider[2]) {
                    layerFlies2[layerFlyAmount[2]] = flies[i];
                    layerFlyAmount[2]++;
                } else if (flies[i].z > this.flyLayerDivider[3]) {
                    layerFlies3[layerFlyAmount[3]] = flies[i];
                    layerFlyAmount[3]++;
                } else {
                    layerFlies4[layerFlyAmount[4]] = flies[i];
                    layerFlyAmount[4]++;
                }
            }
        }

        // Keeps 60% of the pending offset change for later frames, which eases the scroll.
        diff_offX += diff_buffer;

    }

    /**
     * Sleeps viive ms, then compares the frame time since lastLoopTime with kohdekesto (50 ms) and
     * moves viive by 1. A 45 ms frame raises it and a 55 ms frame lowers it, never below 0. An
     * interrupt only cuts the nap short.
     */
    public void tauko() {
        //Take a nap
        try {
            sleep(viive);
        } catch (InterruptedException e) {
        }

        //Should be sleeping as long as needed
        kesto = ((System.nanoTime() - lastLoopTime) / 1000000);
        if (kesto < kohdekesto) {
            viive++;
        } else if (kesto > kohdekesto && viive > 0) {
            viive--;
        }
    }

    /**
     * Returns toAngle − fromAngle in (−π, π], given fromAngle in [0, 2π) and toAngle in [−π, π].
     * The added 2π keeps the value above −π, so only downward correction is needed. Example: from
     * 350° to 10° gives 10 + 360 − 350 = 20°, a positive turn.
     */
    public double iseeyou(float fromAngle, double toAngle) {
        //testataan kulma
        toAngle += threesixty - fromAngle;

        while (toAngle > oneeighty) {
            toAngle -= threesixty;
        }
        return toAngle;
    }

    /**
     * Piecewise linear atan2: r, a ratio in [−1, 1], interpolates within each half-plane. (y 0, x
     * 1) gives r 1 and 0; (1, 1) gives r 0 and π/4; (0, −1) gives r −1 and π. The sign of y
     * mirrors the result. Writes the shared abs_y, r and angle fields.
     */
    public double aTan2(double y, double x) {
        abs_y = Math.abs(y);
        //Fast approximation of atan2
        if (x >= 0) {
            r = (x - abs_y) / (abs_y + x);
            angle = (coeff_1 - coeff_1 * r);
        } else {
            r = (abs_y + x) / (abs_y - x);
            angle = (coeff_2 - coeff_1 * r);
        }
        if (y < 0) {
            return -angle;
        } else {
            return angle;
        }
    }

    /**
     * Circle overlap in whole pixels: offsets and the summed radius are truncated before squaring.
     * Centres (0,0) and (3,4) with radii summing to 5.9 give radii 5, and 25 < 25 is false, so no
     * hit.
     */
    public boolean collide(double muut_x, double muut_y, float muut_radius, float foo_x, float foo_y, float foo_radius) {
        //Circular collision detection
        dx = (int) (foo_x - muut_x);
        dy = (int) (foo_y - muut_y);
        radii = (int) (muut_radius + foo_radius);
        return (dx * dx + dy * dy < radii * radii);
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Uses the first axis, negated, in portrait and the second axis in landscape, each scaled
        // by 0.005.
        if (!horizontal) {
            new_tiltX = -event.values[0] * 0.005f;
        } else {
            new_tiltX = event.values[1] * 0.005f;
        }
    }

    /**
     * Sets the shared touch-mode target, adding ero to y in landscape. With follow-touch on, every
     * event restarts a 14 s changeInterval (700,000,000 × 20 ns, long arithmetic because it
     * exceeds the int range) and a 28 s aimForTouchTime. Only down and up change pressed. On a
     * down, lamp groups 1 to 4 are tested, and the first hit toggles and returns, so one tap
     * switches at most one lamp.
     */
    public void doTouchEvent(MotionEvent event) {
        destX = (short) event.getX();
        if (!horizontal) {
            destY = (short) event.getY();
        } else {
            destY = (short) (event.getY() + ero);
        }
        if (this.fliesFollowTouch) {
            changeInterval = changeMax * 20L;
            aimForTouchTime = changeInterval * 2;
            if (event.getAction() == MotionEvent.ACTION_UP) {
                pressed = false;
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pressed = true;
            }
        } else {
            pressed = false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN && switchableLights) {
            for (int i = 0; i < lamps1.length; i++) {
                // The hit point is the swung end: pivot x plus swing_off, then lamp_y along angle
                // swing + 90°. swing_off also serves as the hit radius, widened by distance (20 ×
                // scale).
                if (collide(lamps1[i].x + lamps1[i].swing_off + Math.cos(lamps1[i].swing + ninety) * lamps1[i].lamp_y, lamps1[i].y + Math.sin(lamps1[i].swing + ninety) * lamps1[i].lamp_y, lamps1[i].swing_off, destX, destY, distance)) {
                    lamps1[i].on = !lamps1[i].on;
                    return;
                }
            }
            for (int i = 0; i < lamps2.length; i++) {
                if (collide(lamps2[i].x + lamps2[i].swing_off + Math.cos(lamps2[i].swing + ninety) * lamps2[i].lamp_y, lamps2[i].y + Math.sin(lamps2[i].swing + ninety) * lamps2[i].lamp_y, lamps2[i].swing_off, destX, destY, distance)) {
                    lamps2[i].on = !lamps2[i].on;
                    return;
                }
            }
            for (int i = 0; i < lamps3.length; i++) {
                if (collide(lamps3[i].x + lamps3[i].swing_off + Math.cos(lamps3[i].swing + ninety) * lamps3[i].lamp_y, lamps3[i].y + Math.sin(lamps3[i].swing + ninety) * lamps3[i].lamp_y, lamps3[i].swing_off, destX, destY, distance)) {
                    lamps3[i].on = !lamps3[i].on;
                    return;
                }
            }
            for (int i = 0; i < lamps4.length; i++) {
                if (collide(lamps4[i].x + lamps4[i].swing_off + Math.cos(lamps4[i].swing + ninety) * lamps4[i].lamp_y, lamps4[i].y + Math.sin(lamps4[i].swing + ninety) * lamps4[i].lamp_y, lamps4[i].swing_off, destX, destY, distance)) {
                    lamps4[i].on = !lamps4[i].on;
                    return;
                }
            }
        }
    }

    /**
     * Turning swing off zeroes each lamp's angle so lamps hang straight while moveObjects skips
     * the swing step.
     */
    public void setSwing(boolean yesno) {
        swing = yesno;
        if (!swing) {
            lamps1[0].swing = 0;
            int fortemp = lamps2.length;
            for (int i = 0; i < fortemp; i++) {
                lamps2[i].swing = 0;
            }
            fortemp = lamps3.length;
            for (int i = 0; i < fortemp; i++) {
                lamps3[i].swing = 0;
            }
            fortemp = lamps4.length;
            for (int i = 0; i < fortemp; i++) {
                lamps4[i].swing = 0;
            }
        }
    }

    /**
     * Only records the offset; moveObjects eases toward it.
     */
    public void onOffsetsChanged(float xOffset) {
        this.new_offX = xOffset;
    }

    /**
     * Recomputes bounds and lamp positions for a new size; layer widths keep their constructor
     * values, and only the off values follow the new width. Lamps sit at fixed fractions of their
     * layer width, minus half their scaled element 2, then shift for the current offset.
     */
    public void onSurfaceChanged(int tempx, int height) {
        this.leveys = (short) tempx;
        this.korkeus = (short) height;
        if (this.korkeus > this.leveys) {
            this.horizontal = false;
        } else {
            this.horizontal = true;
        }
        rightEdge = (short) (leveys + flyWidth);

        elintilaVasen = (short) (-leveys * 0.2f);
        elintilaOikea = (short) (leveys + leveys * 0.4f);

        if (!horizontal) {
            elintilaYla = (short) (-korkeus * 0.1f);
            elintilaAla = (short) (korkeus + korkeus * 0.2f);
        } else {
            elintilaYla = (short) (-korkeus * 0.1f + ero);
            elintilaAla = (short) (korkeus + korkeus * 0.2f + ero);
        }

        int[] lampit = res.getIntArray(R.array.lamp1);
        lamps1[0].x = layer1_width * 0.5f - (lampit[2] * 0.5f) * this.scale;
        lampit = res.getIntArray(R.array.lamp2);
        lamps2[0].x = layer2_width * 0.27f - (lampit[2] * 0.5f) * this.scale;
        lamps2[1].x = layer2_width * 0.81f - (lampit[2] * 0.5f) * this.scale;
        lampit = res.getIntArray(R.array.lamp3);
        lamps3[0].x = layer3_width * 0.09f - (lampit[2] * 0.5f) * this.scale;
        lamps3[1].x = layer3_width * 0.42f - (lampit[2] * 0.5f) * this.scale;
        lamps3[2].x = layer3_width * 0.70f - (lampit[2] * 0.5f) * this.scale;
        lamps3[3].x = layer3_width * 0.94f - (lampit[2] * 0.5f) * this.scale;
        lampit = res.getIntArray(R.array.lamp4);
        lamps4[0].x = layer4_width * 0.15f - (lampit[2] * 0.5f) * this.scale;
        lamps4[1].x = layer4_width * 0.26f - (lampit[2] * 0.5f) * this.scale;
        lamps4[2].x = layer4_width * 0.61f - (lampit[2] * 0.5f) * this.scale;
        lamps4[3].x = layer4_width * 0.86f - (lampit[2] * 0.5f) * this.scale;

        int[] sizes = res.getIntArray(R.array.background);
        layer5_off = sizes[2] * this.scale - tempx;
        layer4_off = layer4_width - tempx;
        layer3_off = layer3_width - tempx;
        layer2_off = layer2_width - tempx;
        layer1_off = layer1_width - tempx;

        //Move flies, lamps and background to match the current offset on the new surface
        final float temp = -diff_offX * layer1_off;
        for (int i = 0; i < flyAmount; i++) {
            // Flies exist only once run() has started, which may come after a surface change.
            if (flies[i] != null) {
                flies[i].x += temp;
            }
        }
        old_offX = new_offX;
        diff_offX = 0;
        diff_buffer = 0;
        tausta.x = -new_offX * layer5_off;
        lamps1[0].x -= new_offX * layer1_off;

        int fortemp = lamps2.length;
        for (int i = 0; i < fortemp; i++) {
            lamps2[i].x -= new_offX * layer2_off;
        }
        fortemp = lamps3.length;
        for (int i = 0; i < fortemp; i++) {
            lamps3[i].x -= new_offX * layer3_off;
        }
        fortemp = lamps4.length;
        for (int i = 0; i < fortemp; i++) {
            lamps4[i].x -= new_offX * layer4_off;
        }
    }
}
