/*
 * Holds a stream type under realm "stream", stored with key "type". The null constructor sets it
 * to "" without adding a map entry.
 */
package com.adobe.heartbeat.payload;

public class StreamPayload extends BasePayload {

    private String streamType;

    public StreamPayload() {
        this(null);
    }

    public StreamPayload(StreamPayload streamPayload) {
        super("stream");

        if (streamPayload != null) {
            setStreamType(streamPayload.getStreamType());
        } else {
            streamType = "";
        }
    }

    public String getStreamType() {
        return streamType;
    }

    public void setStreamType(String type) {
        this.streamType = type;
        addField("type", type, null);
    }

}
