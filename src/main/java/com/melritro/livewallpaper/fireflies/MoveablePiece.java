package com.melritro.livewallpaper.fireflies;

/**
 * A Moveable Piece is a game piece that has a moving vector, positive or negative speed and z value
 */
public class MoveablePiece extends GamePiece {
	/**
	 * The X and Y is the horizontal and vertical position in the screen, z is used for zooming
	 * angle and speed is used for calculating the moving vector, and op is opacity
	 */	
	public MoveablePiece() {
	}
	
	public MoveablePiece (float x, float y, float z, float angle, float speed) {
		super(x, y);
		this.z = z;
		this.angle = angle;
		this.speed = speed;
	}
	/**
	 * z is used by the renderer as a uniform x/y scale and op as alpha, so the defaults of 1 mean
	 * unscaled and fully opaque.
	 */
	protected float z = 1f;
	protected float op = 1f;
	protected float angle;
	protected float speed;
	protected float accX, accY, accZ, accOp;
	protected short destX, destY;
}
