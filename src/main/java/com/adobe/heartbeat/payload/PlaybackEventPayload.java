/*
 * Describes one playback event under realm "event", the realm SessionPayload also uses. Each
 * setter writes its field and mirrors it into the inherited map under a short key such as "id",
 * "prev_ts" or "ts", boxing primitives into Long or Double. There is no no-argument constructor
 * here, so callers pass null to get a fresh instance.
 */
package com.adobe.heartbeat.payload;

public class PlaybackEventPayload extends BasePayload {

    public enum EventType {
        aa_start,
        aa_ad_start,
        start,
        resume,
        chapter_start,
        chapter_complete,
        play,
        pause,
        stall,
        buffer,
        bitrate_change,
        error,
        complete;
    }

    private String type;
    private long   duration;
    private double playhead;
    private String eventId;
    private String source;
    private long   previousTimestamp;
    private long   timestamp;

    /**
     * With null, the fields are assigned directly and the map stays empty; previousTimestamp
     * starts at -1 while timestamp starts at 0. With a source, all seven values, the -1 included,
     * are replayed through the setters, so all seven keys are recorded.
     */
    public PlaybackEventPayload(PlaybackEventPayload eventPayload) {
        super("event");

        if (eventPayload != null) {
            setType(eventPayload.getType());
            setDuration(eventPayload.getDuration());
            setPlayhead(eventPayload.getPlayhead());
            setEventId(eventPayload.getEventId());
            setSource(eventPayload.getSource());
            setPreviousTimestamp(eventPayload.getPreviousTimestamp());
            setTimestamp(eventPayload.getTimestamp());
        } else {
            type       = "";
            duration   = 0;
            playhead   = 0;
            eventId    = "";
            source     = "";
            previousTimestamp = -1;
            timestamp  = 0;
        }
    }

    public String getType() {
        return type;
    }

    /**
     * Accepts any string; nothing here checks it against EventType.
     */
    public void setType(String type) {
        this.type = type;
        addField("type", type, null);
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
        addField("duration", duration, null);
    }

    public double getPlayhead() {
        return playhead;
    }

    public void setPlayhead(double playhead) {
        this.playhead = playhead;
        addField("playhead", playhead, null);
    }

    public String getEventId() {
        return eventId;
    }

    /**
     * Recorded under key "id", not "eventId".
     */
    public void setEventId(String id) {
        this.eventId = id;
        addField("id", id, null);
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
        addField("source", source, null);
    }

    public long getPreviousTimestamp() {
        return previousTimestamp;
    }

    public void setPreviousTimestamp(long prevTs) {
        this.previousTimestamp = prevTs;
        addField("prev_ts", prevTs, null);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long ts) {
        this.timestamp = ts;
        addField("ts", ts, null);
    }

}
