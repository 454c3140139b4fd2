/*
 * Holds seven integer attribute ids in one fixed array, in the order listed.
 */
package com.melritro.livewallpaper.fireflies;

public final class StyleableIds {

    public static final int[] attrIds = new int[]{
        2130771968,
        2130771969,
        2130771970,
        2130771971,
        2130771972,
        2130771973,
        2130771974,
    	};

}
