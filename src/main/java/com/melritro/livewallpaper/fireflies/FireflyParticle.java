package com.melritro.livewallpaper.fireflies;

/** A fly: a Position with a heading, speed, depth, colour and blink state. */
public final
class FireflyParticle extends Position {
  protected float velocityX, velocityY;
  /** How fast the depth and the blink opacity change each frame. */
  protected float depthDrift, opacityDrift;
  protected short age, lifetime;
  /**
   * By default a particle is at the front (depth 1), white and fully opaque. Heading and speed
   * stay 0 unless the full constructor sets them.
   */
  protected float depth = 1f;
  protected float red = 1f, green = 1f, blue = 1f;
  protected float opacity = 1f;
  protected float heading;
  protected float speed;
  /** The wander target's x and y that the fly steers toward. */
  protected short targetX, targetY;

  /** Creates a particle at the given position. */
  public FireflyParticle(float x, float y, float depth, float heading, float speed) {
    super(x, y);
    this.depth = depth;
    this.heading = heading;
    this.speed = speed;
  }

  public FireflyParticle() {}
}
