/*
 * Holds one lamp's drawing state: position, glow offset, swing pivot offset, swing angle and an on
 * flag.
 */
package com.melritro.livewallpaper.fireflies;

/**
 * A base class of all the lamps
 */
public class LampPiece extends GamePiece {
	
	public LampPiece () {}
	
	public LampPiece (float y, float glow_x, float glow_y, float swingoff, float ly) {
		super(0, y);
		this.glow_x = glow_x;
		this.glow_y = glow_y;
		swing_off = swingoff;
		// Narrowing to short drops any fraction of ly.
		lamp_y = (short) ly;
	}
	
	protected boolean on = true;
	protected float glow_x, glow_y;
	protected float swing_off;
	protected short lamp_y;
	protected float swing, velocity, accSwing;
}
