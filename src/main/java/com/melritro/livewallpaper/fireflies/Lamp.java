package com.melritro.livewallpaper.fireflies;

/**
 * Every constructor starts the lamp at x 0, and it is lit until changed.
 */
public final class Lamp extends Position {
    protected double rotation; // in radians
    protected double angularAccel;
    protected double angularVelocity;
    protected long lastTapNanos;

    /** Whether the lamp is lit. */
    protected boolean lit = true;
    /** The glow's offset from the lamp. */
    protected float glowX;
    protected float glowY;
    /** The length from the pivot down to the bulb. */
    protected short armLength;
    protected float halfWidth;

    public Lamp() {
        super(0f, 0f);
    }

    public Lamp(float posY) {
        super(0f, posY);
    }

    public Lamp(float posY, float glowX, float glowY, float armLength, float halfWidth) {
        super(0f, posY);
        this.glowX = glowX;
        this.glowY = glowY;
        // The cast truncates toward zero, so 2.9 becomes 2.
        this.armLength = (short) armLength;
        this.halfWidth = halfWidth;
    }

}
