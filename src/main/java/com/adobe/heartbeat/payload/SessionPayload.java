/*
 * Holds only a session id, recorded under key "sid" in realm "event", which PlaybackEventPayload
 * shares. The null constructor leaves the map empty.
 */
package com.adobe.heartbeat.payload;

public class SessionPayload extends BasePayload {

    private String sessionId;

    public SessionPayload() {
        this(null);
    }

    public SessionPayload(SessionPayload eventPayload) {
        super("event");

        if (eventPayload != null) {
            setSessionId(eventPayload.getSessionId());
        } else {
            sessionId = "";
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        addField("sid", sessionId, null);
    }

}
