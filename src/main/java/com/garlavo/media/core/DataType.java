package com.garlavo.media.core;

public class DataType {

    private DataType() {
    }

    /**
     * A stream variant: the player's track id and its bitrate in bps.
     */
    public static class IdBitrate {
        public final int id;
        public final int bitrate;

        public IdBitrate(int id, int bitrate) {
            this.id = id;
            this.bitrate = bitrate;
        }
    }
}
