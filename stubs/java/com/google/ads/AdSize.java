package com.google.ads;

/**
 * Stand-in for the AdMob SDK's banner size.
 */
public class AdSize {

    private final int width;

    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
