/*
 * Carries stream quality figures (bitrate, fps, dropped frames and startup time) under realm
 * "stream", which StreamPayload shares. The four setters mirror their values into the inherited
 * map. The public active flag is never recorded there.
 */
package com.adobe.heartbeat.payload;

public class StreamMetricsPayload extends BasePayload {

    private long   bitrate;
    private double fps;
    private long   droppedFrames;
    private long   startupTime;
    /**
     * Public and written without a setter, so changing it adds no map entry; the copy constructor
     * copies it by direct assignment.
     */
    public  boolean active;

    public StreamMetricsPayload() {
        this(null);
    }

    /**
     * Copying replays the four metrics through the setters, so the copy records four entries even
     * when the source's map was empty.
     */
    public StreamMetricsPayload(StreamMetricsPayload streamMetricsPayload) {
        super("stream");

        if (streamMetricsPayload != null) {
            setBitrate(streamMetricsPayload.getBitrate());
            setFps(streamMetricsPayload.getFps());
            setDroppedFrames(streamMetricsPayload.getDroppedFrames());
            setStartupTime(streamMetricsPayload.getStartupTime());
            active = streamMetricsPayload.active;
        } else {
            bitrate      = 0;
            fps          = 0;
            droppedFrames = 0;
            startupTime  = 0;
            active       = false;
        }
    }

    public long getBitrate() {
        return bitrate;
    }

    public void setBitrate(long bitrate) {
        this.bitrate = bitrate;
        addField("bitrate", bitrate, null);
    }

    public double getFps() {
        return fps;
    }

    public void setFps(double fps) {
        this.fps = fps;
        addField("fps", fps, null);
    }

    public long getDroppedFrames() {
        return droppedFrames;
    }

    public void setDroppedFrames(long droppedFrames) {
        this.droppedFrames = droppedFrames;
        addField("dropped_frames", droppedFrames, null);
    }

    public long getStartupTime() {
        return startupTime;
    }

    public void setStartupTime(long startupTime) {
        this.startupTime = startupTime;
        addField("startup_time", startupTime, null);
    }
}
