package com.melritro.livewallpaper.fireflies;

//  FireflyParticle — a Position with motion, color and blink state
// ══════════════════════════════════════════════════════════════════════════

public final
class FireflyParticle extends Position {
  protected float velocityX, velocityY;
  protected float accelX, accelY;
  protected short age, lifetime;
  /**
   * By default a particle is fully opaque and white at scale 1. Phase and phaseSpeed stay 0 unless
   * the full constructor sets them.
   */
  protected float alpha = 1f;
  protected float red = 1f, green = 1f, blue = 1f;
  protected float scale = 1f;
  protected float phase;
  protected float phaseSpeed;
  /** The wander target's x and y that the fly steers toward. */
  protected short animFrame, animLength;

  /** Creates a particle at the given position. */
  public FireflyParticle(float x, float y, float alpha, float phase, float phaseSpeed) {
    super(x, y);
    this.alpha = alpha;
    this.phase      = phase;
    this.phaseSpeed = phaseSpeed;
  }

  public FireflyParticle() {}
}
