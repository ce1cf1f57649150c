package com.garlavo.media.control;

/**
 * The last error MediaPlayer reported through OnErrorListener.onError(mp, what, extra).
 */
public class MediaError {

    public final int what;
    public final int extra;
    public final String message;

    public MediaError(int what, int extra) {
        this.what = what;
        this.extra = extra;
        this.message = "MediaPlayer error " + what + ", extra " + extra;
    }
}
