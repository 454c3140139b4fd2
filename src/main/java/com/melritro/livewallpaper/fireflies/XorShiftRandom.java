package com.melritro.livewallpaper.fireflies;

/**
 * A cheap xorshift generator for the simulation's random positions and timers.
 */
final class XorShiftRandom {

    /** Never 0, or the sequence would stay at 0. */
    private static int seed = (int) System.nanoTime() | 1;

    private XorShiftRandom() {
    }

    /** A random int from 0 to n - 1. */
    static int nextInt(final int n) {
        int x = seed;
        x ^= x << 13;
        x ^= x >>> 17;
        x ^= x << 5;
        seed = x;
        return (x >>> 1) % n;
    }
}
