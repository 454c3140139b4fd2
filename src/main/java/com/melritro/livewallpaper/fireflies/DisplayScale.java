/*
 * Holds one global float scale, which FireflyThread's constructor overwrites.
 */
package com.melritro.livewallpaper.fireflies;

public final class DisplayScale {
	public static float scale = 1.0f;
}
