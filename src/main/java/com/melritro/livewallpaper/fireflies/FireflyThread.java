/*
 * Animates firefly particles and swinging lamps on its own thread and asks the host wallpaper to
 * draw each frame. The constructor sizes every layer, lamp and spawn area from the screen size and
 * resource arrays. The run loop does these steps in order each frame: measure elapsed time, shift
 * layers by the swing input, step the lamp pendulums from swing and tilt, steer, speed up or slow
 * down and wrap each fly, call host.drawFrame, sleep to the frame delay, then block while paused.
 * The setters and the touch, sensor and size callbacks write fields that the loop reads on its
 * next pass. shutdown stops the loop and joins it.
 */
package com.melritro.livewallpaper.fireflies;

import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.MotionEvent;

import java.util.Random;

final class FireflyThread extends Thread implements SensorEventListener {

	public static final double TWO_PI = Math.toRadians(360.0);
	public static final double PI = Math.toRadians(180.0);
	float currentCruiseSpeed;
	float touchAcceleration;
	/**
	 * Frame time in units of 19 ms (elapsedNanos / 1.9E7), so every per-frame step scales with
	 * real time; a 50 ms frame gives about 2.63.
	 */
	double deltaTime;
	double elapsedNanos;
	/**
	 * Scratch field: angleOf stores its unsigned angle here, and run then overwrites it with the
	 * wrapped heading error from wrapAngle.
	 */
	double turnAngle;
	float prevTilt;
	double ratio;
	float tilt;
	double absInput;
	float touchCruiseSpeed;
	long lastNanos;
	float speedFactor;
	float cruiseSpeed;
	/**
	 * Per-frame push taken off each swinging lamp's angular velocity, built from the change in
	 * swing and/or tilt.
	 */
	double dragForce;
	float fallStep;
	float acceleration;
	int lampCount;
	float swingDamping = 0.4f;
	/**
	 * Pending parallax movement: it grows by each change in swingInput and shrinks as swingAccel
	 * is fed back at the end of the frame.
	 */
	float swingVelocity;
	FireflyWallpaper host;
	boolean running = true;
	boolean paused = false;
	short frameDelayMillis = 50;
	final double quarterPi = 0.7853981633974483;
	final double threeQuarterPi = 2.356194490192345;
	boolean touchDown = false;
	boolean doubleTapMode = false;
	/**
	 * In doubleTapMode, two taps on the same lamp must fall within this many nanoseconds (500 ms)
	 * to toggle it.
	 */
	int doubleTapNanos = 500000000;
	final Random random = new Random();
	boolean flipped = false;
	/**
	 * Number of particles animated and colored each frame. It must not exceed the 100 slots in
	 * flies.
	 */
	short flyCount = 30;
	boolean touchEnabled = true;
	boolean flickerEnabled = true;
	FireflyParticle[] flies = new FireflyParticle[100];
	byte[] buffer = new byte[5];
	/**
	 * Fly depths are drawn from [minDepth, minDepth + 0.8), so from 0.2 up to just under 1.0.
	 */
	float minDepth = 0.2f;
	float turnRate = 0.005f;
	float touchTurnRate = 0.013f;
	int hitDx;
	int hitDy;
	int hitRadius;
	/**
	 * Heading errors within plus or minus this angle cause no turn, so flies fly straight when
	 * roughly on course.
	 */
	double turnLimit = Math.toRadians(20);
	/**
	 * Nanoseconds left until every fly picks a new wander target. At zero it is reset to a random
	 * part of retargetInterval times timerFactor.
	 */
	long retargetTimer = 400000000L;
	int retargetInterval = 700000000;
	float swingInput = 0.5f;
	float prevSwingInput = 0.5f;
	boolean switchableLights = true;
	boolean smartTap = false;
	boolean swingEnabled = true;
	boolean tiltEnabled = true;
	final float gravity = 9.1f;
	final float minDrag = 0.1f;
	final float lampDamping = 0.4f;
	final float swingFriction = 0.95f;
	Resources resources;
	short screenWidth;
	short screenHeight;
	/**
	 * Layer widths: the background width in resources times scale, made 1.15 to 1.6 times wider
	 * for nearer layers. Each matching offset is width minus screen width, which is how far that
	 * layer can slide.
	 */
	final float lamp4Base;
	float baseWind;
	final short halfOffset;
	final float lamp3Base;
	final float lamp2Base;
	final float scale;
	float swingAccel;
	final float lamp1Base;
	float baseOffset;
	float lamp4Offset;
	int shortSide;
	float windShear;
	float lamp1Offset;
	float timerFactor;
	float lamp3Offset;
	float lamp2Offset;
	float riseStep;
	Position backgroundPosition;
	final float touchRadius;
	/**
	 * Margin beyond each screen edge that a fly may cross before it wraps to the other side.
	 */
	final short flyRange;
	float currentTurnRate;
	short rightEdge;
	short leftEdge;
	/**
	 * Wander targets fall in a box that reaches 20% of the width past each side and 10% of the
	 * height above and below.
	 */
	short spawnLeftMin;
	short spawnLeftRange;
	short spawnTopMin;
	short spawnTopRange;
	Lamp[] mainLamps;
	Lamp[] lamps2;
	Lamp[] lamps3;
	Lamp[] lamps4;
	short touchX;
	short touchY;
	/**
	 * Nanoseconds that touch steering lasts after the last touch event; it counts down only while
	 * positive.
	 */
	long touchTimer;

	/**
	 * Builds every size from the screen and resource arrays, and creates all 100 particles, so the
	 * loop never meets a null fly.
	 */
	public FireflyThread(FireflyWallpaper fireflyWallpaper, Resources resources, int screenW, int screenH) {
		this.resources = resources;
		this.host = fireflyWallpaper;
		screenWidth = (short) screenW;
		screenHeight = (short) screenH;
		short longSide;
		// flipped is true when width >= height.
		if (screenHeight > screenWidth) {
			shortSide = (short) screenW;
			longSide = (short) screenH;
			flipped = false;
		} else {
			shortSide = (short) screenH;
			longSide = (short) screenW;
			flipped = true;
		}
		// Half the gap between width and height, used to move y coordinates in landscape. For
		// example, 480x800 gives 160.
		halfOffset = (short) (Math.abs(this.screenWidth - this.screenHeight) / 2f);
		// flies are still all null here, so this only sets the size and speed fields. The loop at
		// the end then hands cruiseSpeed to each particle.
		setSpeed(100);
		// The long side measured against 854 px; a 1280 px long side gives about 1.499.
		scale = longSide / 854f;
		DisplayScale.scale = scale;
		int[] background = resources.getIntArray(R.array.background);
		baseOffset = (background[2] * scale - screenW);
		lamp4Base = (background[2] * scale * 1.15f);
		lamp4Offset = lamp4Base - screenW;
		lamp3Base = (background[2] * scale * 1.3f);
		lamp3Offset = lamp3Base - screenW;
		lamp2Base = (background[2] * scale * 1.45f);
		lamp2Offset = lamp2Base - screenW;
		lamp1Base = (background[2] * scale * 1.6f);
		lamp1Offset = lamp1Base - screenW;
		touchRadius = 20 * scale;
		backgroundPosition = new Position(0, 107 * scale);
		flyRange = ((short) (resources.getIntArray(R.array.fly)[2] * scale));
		// Flies wrap once they are flyRange past either edge; leftEdge depends only on flyRange,
		// so it holds for every width.
		rightEdge = ((short) (this.screenWidth + this.flyRange));
		leftEdge = ((short) (-this.flyRange));
		// For a width of 480 this gives spawnLeftMin -96 and spawnLeftRange 672.
		spawnLeftMin = (short) ((-this.screenWidth) * 0.2f);
		spawnLeftRange = (short) (this.screenWidth + 0.4f * this.screenWidth);
		spawnTopMin = (short) ((-this.screenHeight) * 0.1f);
		spawnTopRange = (short) (this.screenHeight + 0.2f * this.screenHeight);
		int[] lamp1Region = resources.getIntArray(R.array.lamp1);
		int[] lamp1Color = resources.getIntArray(R.array.lamp1_glow);
		mainLamps = new Lamp[1];
		mainLamps[0] = new Lamp(0, (lamp1Region[2] - (lamp1Color[2] * 0.64f))
				* scale, (lamp1Region[3] - (0.628f * lamp1Color[3])) * scale,
				(lamp1Region[3] - (0.16f * lamp1Color[3])) * scale,
				(lamp1Region[2] * 0.5f) * scale);
		int[] lamp2Region = resources.getIntArray(R.array.lamp2);
		int[] lamp2Color = resources.getIntArray(R.array.lamp2_glow);
		lamps2 = new Lamp[2];
		lamps2[0] = new Lamp(0, (lamp2Region[2] - (lamp2Color[2] * 0.63f))
				* scale, (lamp2Region[3] - (0.628f * lamp2Color[3])) * scale,
				(lamp2Region[3] - (0.16f * lamp2Color[3])) * scale,
				(lamp2Region[2] * 0.5f) * scale);
		// Only index 0 of each group gets full geometry. The other lamps get at most an x offset,
		// and handleTap borrows index 0's arm length, rotation and half width for the whole group.
		lamps2[1] = new Lamp();
		int[] lamp3Region = resources.getIntArray(R.array.lamp3);
		int[] lamp3Color = resources.getIntArray(R.array.lamp3_glow);
		lamps3 = new Lamp[4];
		lamps3[0] = new Lamp(-65 * scale, (lamp3Region[2] - (lamp3Color[2] * 0.63f))
				* scale, (lamp3Region[3] - (0.628f * lamp3Color[3])) * scale,
				(lamp3Region[3] - (0.16f * lamp3Color[3])) * scale,
				(lamp3Region[2] * 0.5f) * scale);
		lamps3[1] = new Lamp();
		lamps3[2] = new Lamp(-55 * scale);
		lamps3[3] = new Lamp();
		int[] lamp4Region = resources.getIntArray(R.array.lamp4);
		int[] lamp4Color = resources.getIntArray(R.array.lamp4_glow);
		lamps4 = new Lamp[4];
		lamps4[0] = new Lamp(0, (lamp4Region[2] - (lamp4Color[2] * 0.638f))
				* scale, (lamp4Region[3] - (0.628f * lamp4Color[3])) * scale,
				(lamp4Region[3] - (0.16f * lamp4Color[3])) * scale,
				(lamp4Region[2] * 0.5f) * scale);
		lamps4[1] = new Lamp(-40 * scale);
		lamps4[2] = new Lamp(-35 * scale);
		lamps4[3] = new Lamp();
		// Each particle gets a random position and heading, a depth in [0.2, 1.0) and the
		// cruiseSpeed that setSpeed just computed.
		for (int i = 0; i < 100; i++) {
			flies[i] = new FireflyParticle(
					XorShiftRandom.nextInt(this.screenWidth),
					XorShiftRandom.nextInt(this.screenHeight), this.minDepth
							+ (0.8f * this.random.nextFloat()),
					((float) Math.toRadians(XorShiftRandom.nextInt(360))),
					this.cruiseSpeed);
		}
	}

	/**
	 * Clearing paused before the interrupt lets the pause loop in run fall through, and clearing
	 * running ends the outer loop. join blocks until run returns, so host and resources are
	 * dropped only after the loop can no longer use them. Calling this from the thread itself
	 * would wait forever in join.
	 */
	public final void shutdown() throws InterruptedException {
		this.running = false;
		this.paused = false;
		interrupt();
		join();
		this.host = null;
		this.resources = null;
	}

	public final void setSpeed(int percent) {
		// At 100 percent speedFactor is 1. For example, shortSide 480 gives cruiseSpeed 0.75 and
		// touchCruiseSpeed 1.275. timerFactor = 2 - factor, so lower speeds give longer timers.
		speedFactor = percent * 0.01f;
		cruiseSpeed = (shortSide / 640f) * speedFactor;
		touchCruiseSpeed = cruiseSpeed * 1.7f;
		// At 100% speed with shortSide 480, acceleration is 0.75/550, about 0.00136 per time unit,
		// and touch mode uses four times that.
		acceleration = this.cruiseSpeed / 550f;
		touchAcceleration = 4f * this.acceleration;
		timerFactor = 2f - speedFactor;

		// This resets the speed of all 100 particles, not only the first flyCount.
		for (int i = 0; i < 100; i++) {
			if (this.flies[i] != null) {
				this.flies[i].speed = this.cruiseSpeed;
			}
		}
	}

	/**
	 * Maps 0-255 channels to 0-1. For example, 255, 128, 0 gives 1.0, about 0.502, 0. Only the
	 * first flyCount particles change.
	 */
	public final void setColor(int red, int green, int blue) {
		float rr = red / 255f;
		float gg = green / 255f;
		float bb = blue / 255f;
		for (int i = 0; i < this.flyCount; i++) {
			if (this.flies[i] != null) {
				this.flies[i].red = rr;
				this.flies[i].green = gg;
				this.flies[i].blue = bb;
			}
		}
	}

	public final void setRainbowColors() {
		// Spreads six hue segments over flyCount flies. For example, with 30 flies the step is
		// 0.2, so fly 7 sits at hue 1.4 and gets r 0.6, g 1, b 0. The last branch also takes any
		// hue pushed to 6 or more by float rounding.
		float step = 6f / flyCount;
		float hue = 0.0f;
		for (int i = 0; i < flyCount; i++) {
			float rr = 0.0f, gg = 0.0f, bb = 0.0f;
			float frac = hue - (int) hue;
			if (hue >= 0.0f && hue < 1.0f) {
				rr = 1.0f;
				gg = frac;
				bb = 0.0f;
			} else if (hue >= 1.0f && hue < 2.0f) {
				rr = 1.0f - frac;
				gg = 1.0f;
				bb = 0.0f;
			} else if (hue >= 2.0f && hue < 3.0f) {
				rr = 0.0f;
				gg = 1.0f;
				bb = frac;
			} else if (hue >= 3.0f && hue < 4.0f) {
				rr = 0.0f;
				gg = 1.0f - frac;
				bb = 1.0f;
			} else if (hue >= 4.0f && hue < 5.0f) {
				rr = frac;
				gg = 0.0f;
				bb = 1.0f;
			} else {
				rr = 1.0f;
				gg = 0.0f;
				bb = 1.0f - frac;
			}
			if (this.flies[i] != null) {
				this.flies[i].red = rr;
				this.flies[i].green = gg;
				this.flies[i].blue = bb;
			}
			hue += step;
		}
	}

	@Override
	public final void run() {
		// Starting the clock here makes the first frame measure time from thread start.
		lastNanos = System.nanoTime();
		while (this.running) {
			int sleepMillis;
			elapsedNanos = System.nanoTime() - lastNanos;
			deltaTime = elapsedNanos / 1.9E7d;
			lastNanos = System.nanoTime();
			// This shared countdown may go below zero. It is reset only after the fly loop, so
			// every fly sees the same expiry in the same frame.
			retargetTimer = (long) (retargetTimer - elapsedNanos);
			if (touchTimer > 0) {
				touchTimer = (long) (touchTimer - elapsedNanos);
			}
			synchronized (this) {
				// Wakes one thread, if any, that is waiting on this object's monitor. It does this
				// once per frame, and notify needs the lock that the synchronized block holds.
				notify();
			}
			Thread.yield();
			// Example: swingInput moves from 0.5 to 0.6. swingVelocity becomes 0.1 and swingAccel
			// -0.04. After feedback the velocity is 0.06, so later shifts are 0.024, 0.0144 and so
			// on. Their sum is -0.1 times each layer's offset, so layers ease into place over
			// several frames.
			swingVelocity += swingInput - prevSwingInput;
			prevSwingInput = swingInput;
			swingAccel = -swingVelocity * swingDamping;
			// Each layer moves by the same fraction of its own slide range, so wider, nearer
			// layers move farther and give parallax.
			backgroundPosition.positionX += swingAccel * baseOffset;
			mainLamps[0].positionX += swingAccel * lamp1Offset;
			lampCount = lamps2.length;
			for (int i = 0; i < lampCount; i++) {
				lamps2[i].positionX += swingAccel * lamp2Offset;
			}
			lampCount = lamps3.length;
			for (int i = 0; i < lampCount; i++) {
				lamps3[i].positionX += swingAccel * lamp3Offset;
			}
			lampCount = lamps4.length;
			for (int i = 0; i < lampCount; i++) {
				lamps4[i].positionX += swingAccel * lamp4Offset;
			}
			if (swingEnabled || tiltEnabled) {
				if (swingEnabled && tiltEnabled) {
					// Only the change in swing and tilt this frame pushes the lamps, so a held
					// tilt or a still swing adds no force.
					dragForce = (swingAccel + tilt - prevTilt)
							* (deltaTime * minDrag);
					prevTilt = tilt;
				} else if (tiltEnabled) {
					dragForce = (tilt - prevTilt) * (deltaTime * minDrag);
					prevTilt = tilt;
				} else {
					dragForce = swingAccel * (deltaTime * minDrag);
				}
				// Each lamp is a damped pendulum, clamped to +/- 90 degrees
				mainLamps[0].angularVelocity -= dragForce;
				// The restoring acceleration is a per-lamp coefficient times -sin(rotation),
				// scaled by deltaTime. The 0.95 friction is applied once per frame whatever its
				// length.
				mainLamps[0].angularAccel = (-0.03033333458006382 * Math
						.sin(mainLamps[0].rotation));
				mainLamps[0].angularVelocity += mainLamps[0].angularAccel
						* (deltaTime * lampDamping);
				mainLamps[0].angularVelocity *= swingFriction;
				mainLamps[0].rotation += mainLamps[0].angularVelocity;
				if (mainLamps[0].rotation > 1.5707963267948966) {
					mainLamps[0].rotation = 1.5707963267948966;
				} else if (mainLamps[0].rotation < -1.5707963267948966) {
					mainLamps[0].rotation = -1.5707963267948966;
				}
				lamps2[0].angularVelocity -= dragForce;
				lamps2[0].angularAccel = (-0.034210529178380966 * Math
						.sin(lamps2[0].rotation));
				lamps2[0].angularVelocity += lamps2[0].angularAccel * (deltaTime * lampDamping);
				lamps2[0].angularVelocity *= swingFriction;
				lamps2[0].rotation += lamps2[0].angularVelocity;
				if (lamps2[0].rotation > 1.5707963267948966) {
					lamps2[0].rotation = 1.5707963267948966;
				} else if (lamps2[0].rotation < -1.5707963267948966) {
					lamps2[0].rotation = -1.5707963267948966;
				}
				lamps3[0].angularVelocity -= dragForce;
				lamps3[0].angularAccel = (-0.03905579447746277 * Math
						.sin(lamps3[0].rotation));
				lamps3[0].angularVelocity += lamps3[0].angularAccel * (deltaTime * lampDamping);
				lamps3[0].angularVelocity *= swingFriction;
				lamps3[0].rotation += lamps3[0].angularVelocity;
				if (lamps3[0].rotation > 1.5707963267948966) {
					lamps3[0].rotation = 1.5707963267948966;
				} else if (lamps3[0].rotation < -1.5707963267948966) {
					lamps3[0].rotation = -1.5707963267948966;
				}
				lamps4[0].angularVelocity -= dragForce;
				lamps4[0].angularAccel = (-0.045500002801418304 * Math
						.sin(lamps4[0].rotation));
				lamps4[0].angularVelocity += lamps4[0].angularAccel * (deltaTime * lampDamping);
				lamps4[0].angularVelocity *= swingFriction;
				lamps4[0].rotation += lamps4[0].angularVelocity;
				if (lamps4[0].rotation > 1.5707963267948966) {
					lamps4[0].rotation = 1.5707963267948966;
				} else if (lamps4[0].rotation < -1.5707963267948966) {
					lamps4[0].rotation = -1.5707963267948966;
				}
			}
			// Every fly drifts with the background. A fly at depth 1 gets the full front-layer
			// shift on top.
			baseWind = swingAccel * baseOffset;
			windShear = swingAccel * (lamp1Offset - baseOffset);
			// While touching, and until touchTimer runs out, flies steer toward the touch point
			// with faster, larger settings.
			if (touchDown || touchTimer > 0) {
				// In touch mode fallStep still uses the base acceleration, so speed climbs toward
				// the touch cruise speed much faster than it drops back.
				riseStep = (float) (this.touchAcceleration * this.deltaTime);
				this.currentCruiseSpeed = this.touchCruiseSpeed;
				this.currentTurnRate = this.touchTurnRate * this.speedFactor;
				this.fallStep = (float) ((0.3d * this.acceleration) * this.deltaTime);
			} else {
				riseStep = (float) (this.acceleration * this.deltaTime);
				this.currentCruiseSpeed = this.cruiseSpeed;
				this.currentTurnRate = this.turnRate * this.speedFactor;
				this.fallStep = (float) ((0.4d * this.acceleration) * this.deltaTime);
			}
			for (int i = 0; i < this.flyCount; i++) {
				this.flies[i].positionX += this.baseWind + (this.windShear * this.flies[i].depth);
				if (touchDown || touchTimer > 0) {
					// angleOf gets the y difference first and the x difference second, and
					// wrapAngle turns its result into the error from the current heading.
					this.turnAngle = wrapAngle(this.flies[i].heading, angleOf(this.touchY - this.flies[i].positionY, this.touchX - this.flies[i].positionX));
				} else {
					this.turnAngle = wrapAngle(this.flies[i].heading, angleOf(this.flies[i].targetY - this.flies[i].positionY, this.flies[i].targetX - this.flies[i].positionX));
				}
				// A negative error turns the heading down and a positive one turns it up, by a
				// random step. The heading stays within [0, 2*PI). Turning also bleeds off some speed.
				if (this.turnAngle < -this.turnLimit) {
					// Each turn step is a random share of 5 x currentTurnRate x deltaTime. At 100%
					// speed without touch, that is up to 0.025 rad per 19 ms unit.
					this.flies[i].heading -= ((this.currentTurnRate * this.random.nextFloat()) * 5.0f)
							* this.deltaTime;
					this.flies[i].speed -= (this.acceleration * this.random.nextFloat())
							* 0.5d * this.deltaTime;
					if (this.flies[i].heading < 0.0f) {
						this.flies[i].heading += TWO_PI;
					}
				} else if (this.turnAngle > this.turnLimit) {
					this.flies[i].heading += ((this.currentTurnRate * this.random.nextFloat()) * 5.0f)
							* this.deltaTime;
					this.flies[i].speed -= (this.acceleration * this.random
							.nextFloat()) * 0.5d * this.deltaTime;
					if (this.flies[i].heading >= TWO_PI) {
						this.flies[i].heading -= TWO_PI;
					}
				}
				// Unit direction only; speed and depth are applied when the position moves.
				this.flies[i].velocityX = (float) Math.cos(this.flies[i].heading);
				this.flies[i].velocityY = (float) Math.sin(this.flies[i].heading);
				if (touchDown || touchTimer > 0) {
					// While touching, depthDrift is in [0, 0.001), so flies slowly come forward
					// toward depth 1.
					this.flies[i].depthDrift = 0.01f * (0.1f * random.nextFloat());
				} else if (this.retargetTimer <= 0) {
					// On retarget, depthDrift becomes a value in [-0.005, 0.005) and a new target
					// is picked in the spawn box.
					this.flies[i].depthDrift = 0.01f * (-0.5f + this.random.nextFloat());
					this.flies[i].targetX = (short) (this.spawnLeftMin + XorShiftRandom.nextInt(this.spawnLeftRange));
					this.flies[i].targetY = (short) (this.spawnTopMin + XorShiftRandom.nextInt(this.spawnTopRange));
				}
				if (this.flickerEnabled) {
					if (this.retargetTimer <= 0) {
						// The random opacity drift in [-0.025, 0.025) is only applied while opacity is
						// inside about 0.3..1. One step can overshoot those limits.
						this.flies[i].opacityDrift = 0.05f * (-0.5f + this.random.nextFloat());
					}
					if ((this.flies[i].opacityDrift < 0.0f && this.flies[i].opacity > 0.3f) || (this.flies[i].opacityDrift > 0.0f && this.flies[i].opacity < 1.0f)) {
						this.flies[i].opacity += (this.flies[i].opacityDrift * this.deltaTime);
					}
				}
				// Speed climbs by riseStep up to currentCruiseSpeed and then falls by fallStep, so it
				// hovers around that value.
				if (this.flies[i].speed <= this.currentCruiseSpeed) {
					this.flies[i].speed += riseStep;
				} else {
					this.flies[i].speed -= this.fallStep;
				}
				// Movement is scaled by depth, so farther flies move more slowly.
				this.flies[i].positionX += ((this.flies[i].velocityX
						* this.flies[i].speed * this.flies[i].depth) * this.deltaTime);
				this.flies[i].positionY += ((this.flies[i].velocityY
						* this.flies[i].speed * this.flies[i].depth) * this.deltaTime);
				if ((this.flies[i].depthDrift < 0.0f && this.flies[i].depth > this.minDepth) || (this.flies[i].depthDrift > 0.0f && this.flies[i].depth < 1.0f)) {
					// Depth changes in proportion to speed and stops only once it has passed
					// minDepth or 1, so it can overshoot by one step.
					this.flies[i].depth += ((this.flies[i].depthDrift * this.flies[i].speed) * this.deltaTime);
				}
				// A fly that leaves one side reappears at the other with a random height and
				// depth. In landscape the height is shifted by halfOffset.
				if (this.flies[i].positionX > this.rightEdge) {
					this.flies[i].positionX = this.leftEdge;
					if (!this.flipped) {
						this.flies[i].positionY = XorShiftRandom.nextInt(this.screenHeight);
					} else {
						this.flies[i].positionY = (this.halfOffset + XorShiftRandom.nextInt(this.screenHeight));
					}
					this.flies[i].depth = this.minDepth + 0.8f * this.random.nextFloat();
				} else if (this.flies[i].positionX < this.leftEdge) {
					this.flies[i].positionX = this.rightEdge;
					if (!this.flipped) {
						this.flies[i].positionY = XorShiftRandom.nextInt(this.screenHeight);
					} else {
						this.flies[i].positionY = (this.halfOffset + XorShiftRandom.nextInt(this.screenHeight));
					}
					this.flies[i].depth = this.minDepth + 0.8f * this.random.nextFloat();
				}
			}
			swingVelocity += swingAccel;
			if (retargetTimer <= 0) {
				// A lower speed gives a larger timerFactor and so longer gaps between retargets.
				// At 50% the factor is 1.5.
				retargetTimer = (long) (XorShiftRandom.nextInt(retargetInterval) * timerFactor);
			}
			// Drawing runs on this thread, between the update above and the sleep below.
			host.drawFrame();
			// Sleeps out the rest of the 50 ms period, counted from frame start. For example, 12
			// ms of work leaves 38 ms. Overruns are clamped to 0.
			sleepMillis = (int) (frameDelayMillis
					- (System.nanoTime() - lastNanos) / 1000000L);
			if (sleepMillis < 0) {
				sleepMillis = 0;
			}
			try {
				// An interrupt here only shortens this frame's sleep.
				sleep(sleepMillis);
			} catch (InterruptedException interruptedException) {
			}
			try {
				// Pausing needs paused set to true. Resuming needs paused cleared and then an
				// interrupt to break the sleep. If an interrupt comes while paused is still true,
				// one more frame runs and the thread pauses again. Resetting lastNanos keeps the
				// paused span out of the next deltaTime.
				while (this.paused) {
					sleep(Long.MAX_VALUE);
					lastNanos = System.nanoTime();
				}
			} catch (InterruptedException interruptedException2) {
				lastNanos = System.nanoTime();
			}
		}
	}

	// Signed difference between the target angle and the current heading, wrapped to (-PI, PI]
	private static double wrapAngle(float heading, double target) {
		// Example: heading 0.5 and target 0.3 give 6.083, and one subtraction of 2*PI leaves -0.2,
		// a small clockwise turn.
		double diff = (TWO_PI - heading) + target;
		while (diff > PI) {
			diff -= TWO_PI;
		}
		return diff;
	}

	// Cheap approximation of an angle from its two components
	private double angleOf(double dx, double dy) {
		// Returns roughly atan2(dx, dy) with the arguments in that order. For example, (1, 1)
		// gives PI/4 exactly and (1, 2) gives PI/6, about 0.524, against a true 0.464. Both zero
		// gives 0/0, NaN, which then matches neither turn branch.
		absInput = Math.abs(dx);
		if (dy >= 0.0) {
			ratio = (dy - absInput) / (absInput + dy);
			turnAngle = quarterPi - quarterPi * ratio;
		} else {
			ratio = (absInput + dy) / (absInput - dy);
			turnAngle = threeQuarterPi - quarterPi * ratio;
		}
		return dx < 0.0 ? -turnAngle : turnAngle;
	}

	/**
	 * Integer test of whether two circles overlap. Centers 30 apart with radii 20 and 15 give 900
	 * < 1225, which is a hit. Casting to int drops the fractions first.
	 */
	private boolean hitsCircle(double cx, double cy, float r1, float px, float py, float r2) {
		hitDx = (int) (px - cx);
		hitDy = (int) (py - cy);
		hitRadius = (int) (r1 + r2);
		return hitDx * hitDx + hitDy * hitDy < this.hitRadius * this.hitRadius;
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public final void onSensorChanged(SensorEvent sensorEvent) {
		if (!this.flipped) {
			this.tilt = -sensorEvent.values[0] * 0.005f;
		} else {
			this.tilt = sensorEvent.values[1] * 0.005f;
		}
	}

	/**
	 * Every event moves the touch point, with y shifted by halfOffset in landscape to match the
	 * flies' coordinates. With touch on, retargetTimer becomes 14 s, which holds off wander
	 * retargets. touchTimer becomes 28 s times timerFactor, so steering toward the point goes on
	 * long after release.
	 */
	public final void onTouch(MotionEvent event) {
		this.touchX = (short) event.getX();
		if (!this.flipped) {
			this.touchY = (short) event.getY();
		} else {
			this.touchY = (short) (event.getY() + this.halfOffset);
		}
		if (this.touchEnabled) {
			this.retargetTimer = this.retargetInterval * 20L;
			this.touchTimer = (long) (this.retargetTimer * 2L * this.timerFactor);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				this.touchDown = false;
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				this.touchDown = true;
			}
		} else {
			this.touchDown = false;
		}
		// Taps act on ACTION_DOWN only. With smartTap set, they act only in the preview.
		if ((!this.smartTap || this.host.isPreview())
				&& event.getAction() == MotionEvent.ACTION_DOWN) {
			handleTap(this.touchX, this.touchY);
		}
	}

	/**
	 * Groups are checked from mainLamps to lamps4, and the first hit returns. The hit circle sits
	 * armLength from the lamp's position at angle PI/2 plus rotation, which is straight down at
	 * rotation 0 in y-down screen space. In doubleTapMode the first tap only records its time. A
	 * second tap within doubleTapNanos toggles the lamp and clears lastTapNanos, so a third tap
	 * starts a new pair.
	 */
	public final void handleTap(int x, int y) {
		if (this.switchableLights) {
			long nanoTime = System.nanoTime();
			for (int i = 0; i < this.mainLamps.length; i++) {
				if (hitsCircle(this.mainLamps[i].positionX
						+ (mainLamps[0].armLength * Math.cos(Math.PI / 2 + mainLamps[0].rotation)), this.mainLamps[i].positionY
						+ (mainLamps[0].armLength * Math.sin(Math.PI / 2 + mainLamps[0].rotation)), this.mainLamps[0].halfWidth, x, y, this.touchRadius)) {
					if (!this.doubleTapMode) {
						this.mainLamps[i].lit = !this.mainLamps[i].lit;
						return;
					}
					if (nanoTime - this.mainLamps[i].lastTapNanos > this.doubleTapNanos) {
						this.mainLamps[i].lastTapNanos = nanoTime;
						return;
					}
					this.mainLamps[i].lit = !this.mainLamps[i].lit;
					this.mainLamps[i].lastTapNanos = 0;
					return;
				}
			}
			for (int i = 0; i < this.lamps2.length; i++) {
				if (hitsCircle(this.lamps2[i].positionX
						+ (lamps2[0].armLength * Math.cos(Math.PI / 2 + lamps2[0].rotation)), this.lamps2[i].positionY
						+ (lamps2[0].armLength * Math.sin(Math.PI / 2 + lamps2[0].rotation)), this.lamps2[0].halfWidth, x, y, this.touchRadius)) {
					if (!this.doubleTapMode) {
						this.lamps2[i].lit = !this.lamps2[i].lit;
						return;
					}
					if (nanoTime - this.lamps2[i].lastTapNanos > this.doubleTapNanos) {
						this.lamps2[i].lastTapNanos = nanoTime;
						return;
					}
					this.lamps2[i].lit = !this.lamps2[i].lit;
					this.lamps2[i].lastTapNanos = 0;
					return;
				}
			}
			for (int i = 0; i < this.lamps3.length; i++) {
				if (hitsCircle(this.lamps3[i].positionX
						+ (lamps3[0].armLength * Math.cos(Math.PI / 2 + lamps3[0].rotation)), this.lamps3[i].positionY
						+ (lamps3[0].armLength * Math.sin(Math.PI / 2 + lamps3[0].rotation)), this.lamps3[0].halfWidth, x, y, this.touchRadius)) {
					if (!this.doubleTapMode) {
						this.lamps3[i].lit = !this.lamps3[i].lit;
						return;
					}
					if (nanoTime - this.lamps3[i].lastTapNanos > this.doubleTapNanos) {
						this.lamps3[i].lastTapNanos = nanoTime;
						return;
					}
					this.lamps3[i].lit = !this.lamps3[i].lit;
					this.lamps3[i].lastTapNanos = 0;
					return;
				}
			}
			for (int i = 0; i < this.lamps4.length; i++) {
				if (hitsCircle(this.lamps4[i].positionX
						+ (lamps4[0].armLength * Math.cos(Math.PI / 2 + lamps4[0].rotation)), this.lamps4[i].positionY
						+ (lamps4[0].armLength * Math.sin(Math.PI / 2 + lamps4[0].rotation)), this.lamps4[0].halfWidth, x, y, this.touchRadius)) {
					if (!this.doubleTapMode) {
						this.lamps4[i].lit = !this.lamps4[i].lit;
						return;
					}
					if (nanoTime - this.lamps4[i].lastTapNanos > this.doubleTapNanos) {
						this.lamps4[i].lastTapNanos = nanoTime;
						return;
					}
					this.lamps4[i].lit = !this.lamps4[i].lit;
					this.lamps4[i].lastTapNanos = 0;
					return;
				}
			}
		}
	}

	/**
	 * The tiltActive argument only decides whether the swinging lamps are reset to rotation 0;
	 * tiltEnabled itself is left unchanged.
	 */
	public final void setSwingEnabled(boolean swingFlag, boolean tiltActive) {
		swingEnabled = swingFlag;
		if (!swingEnabled && !tiltActive) {
			mainLamps[0].rotation = 0;
			lamps2[0].rotation = 0;
			lamps3[0].rotation = 0.0d;
			lamps4[0].rotation = 0;
		}
	}

	/**
	 * Outside preview, the new value takes effect as the next frame's change in swingInput. In
	 * preview the swing is pinned to the middle and the swinging lamps are set to a fixed angle.
	 */
	public final void setTargetSwing(float xOffset) {
		if (!host.isPreview()) {
			swingInput = xOffset;
		} else {
			swingInput = 0.5f;
			mainLamps[0].rotation = 0.6283185307179586;
			lamps2[0].rotation = 0.6283185307179586;
			lamps3[0].rotation = 0.6283185307179586;
			lamps4[0].rotation = 0.6283185307179586;
		}
	}

	public final void onSizeChanged(int width, int height) {
		int i = 0;
		if (host.isPreview()) {
			swingInput = 0.5f;
			mainLamps[0].rotation = 0.6283185307179586;
			lamps2[0].rotation = 0.6283185307179586;
			lamps3[0].rotation = 0.6283185307179586;
			lamps4[0].rotation = 0.6283185307179586;
		}
		// shortSide, scale and halfOffset keep their constructor values. Only the edges, spawn
		// area, orientation and layer offsets are recomputed.
		this.screenWidth = (short) width;
		this.screenHeight = (short) height;
		if (this.screenHeight > this.screenWidth) {
			flipped = false;
		} else {
			flipped = true;
		}
		this.rightEdge = (short) (this.screenWidth + this.flyRange);
		this.spawnLeftMin = (short) ((-this.screenWidth) * 0.2f);
		this.spawnLeftRange = (short) (this.screenWidth + 0.4f * this.screenWidth);
		if (!this.flipped) {
			this.spawnTopMin = (short) ((-this.screenHeight) * 0.1f);
			this.spawnTopRange = (short) (this.screenHeight + 0.2f * this.screenHeight);
		} else {
			this.spawnTopMin = (short) ((-this.screenHeight) * 0.1f + this.halfOffset);
			this.spawnTopRange = (short) (this.screenHeight + 0.2f * this.screenHeight + this.halfOffset);
		}
		// Lamps go back to fixed fractions of their layer width before the swing shift further
		// below places the whole layer.
		mainLamps[0].positionX = 0.5f * lamp1Base;
		lamps2[0].positionX = 0.27f * lamp2Base;
		lamps2[1].positionX = 0.81f * lamp2Base;
		lamps3[0].positionX = 0.09f * lamp3Base;
		lamps3[1].positionX = 0.42f * lamp3Base;
		lamps3[2].positionX = 0.7f * lamp3Base;
		lamps3[3].positionX = 0.94f * lamp3Base;
		lamps4[0].positionX = 0.15f * lamp4Base;
		lamps4[1].positionX = 0.26f * lamp4Base;
		lamps4[2].positionX = 0.61f * lamp4Base;
		lamps4[3].positionX = 0.86f * lamp4Base;
		this.baseOffset = ((this.resources.getIntArray(R.array.background)[2]) * this.scale - width);
		this.lamp4Offset = this.lamp4Base - width;
		this.lamp3Offset = this.lamp3Base - width;
		this.lamp2Offset = this.lamp2Base - width;
		this.lamp1Offset = this.lamp1Base - width;
		// Flies are moved by the front layer's still-pending parallax so they stay in line once
		// swingVelocity is zeroed.
		float negVelocity = -this.swingVelocity;
		float shift = negVelocity * this.lamp1Offset;
		for (int j = 0; j < this.flyCount; j++) {
			if (this.flies[j] != null) {
				this.flies[j].positionX += shift;
			}
		}
		this.prevSwingInput = this.swingInput;
		this.swingVelocity = 0.0f;
		this.swingAccel = 0.0f;
		// Layers are placed directly at their final swing position. For example, swingInput 0.5
		// with baseOffset 400 puts the background at x = -200.
		this.backgroundPosition.positionX = (-this.swingInput * this.baseOffset);
		this.mainLamps[0].positionX -= this.swingInput * this.lamp1Offset;
		int count = this.lamps2.length;
		for (int j = 0; j < count; j++) {
			this.lamps2[j].positionX -= this.swingInput * this.lamp2Offset;
		}
		count = this.lamps3.length;
		for (int j = 0; j < count; j++) {
			this.lamps3[j].positionX -= this.swingInput * this.lamp3Offset;
		}
		int lamps4Count = this.lamps4.length;
		while (i < lamps4Count) {
			this.lamps4[i].positionX -= this.swingInput * this.lamp4Offset;
			i++;
		}
	}
}
