package com.melritro.livewallpaper.fireflies;

/**
 * Base for scene objects placed by an X/Y position; both default to 0.
 */
public class Position {
    /** The screen position as X and Y values. */
    protected float positionX;
    protected float positionY;

    public Position() {
        super();
    }

    public Position(float posX, float posY) {
        super();
        this.positionX = posX;
        this.positionY = posY;
    }

}
