// Stands in for the Google ads SDK (com.google.ads, legacy AdMob/DFP), which no registry serves.
// Ads are not rebuilt: the size only sets how large the stand-in "Ad" view is.
package com.google.ads;

public class AdSize {
    final int width;
    final int height;

    /** Width and height in dp. */
    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
