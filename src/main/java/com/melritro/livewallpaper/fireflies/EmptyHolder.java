/*
 * Declares a final class that has no fields or methods.
 */
package com.melritro.livewallpaper.fireflies;

public final class EmptyHolder {
}
