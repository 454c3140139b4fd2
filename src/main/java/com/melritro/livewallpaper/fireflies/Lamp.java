package com.melritro.livewallpaper.fireflies;

/**
 * Every constructor starts the lamp at x 0, and it is lit until changed.
 */
public final class Lamp extends Position {
    protected double rotation; // in radians
    protected double phase;
    protected double period;
    protected long startTime;

    /** Whether the lamp is lit. */
    protected boolean lit = true;
    protected float width;
    protected float height;
    protected short frameIndex;
    protected float alpha;

    public Lamp() {
        super(0f, 0f);
    }

    public Lamp(float posY) {
        super(0f, posY);
    }

    public Lamp(float posY, float width, float height, float frameIndex, float alpha) {
        super(0f, posY);
        this.width = width;
        this.height = height;
        // The cast truncates toward zero, so 2.9 becomes frame 2.
        this.frameIndex = (short) frameIndex;
        this.alpha = alpha;
    }

}
