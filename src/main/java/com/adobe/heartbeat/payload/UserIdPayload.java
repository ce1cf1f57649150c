/*
 * Holds a user id and a device id under realm "cuser". Each setter writes its field and the
 * matching map entry.
 */
package com.adobe.heartbeat.payload;

/**
 * Holds the ids that identify a user.
 *
 * Fields set:
 * - userId.id
 * - puuid.id
 */
public class UserIdPayload extends BasePayload {

    private String userId;
    private String deviceUuid;

    public UserIdPayload() {
        this(null);
    }

    /**
     * Copying replays both ids through the setters, so even empty or null source values appear in
     * the copy's map.
     */
    public UserIdPayload(UserIdPayload userPayload) {
        super("cuser");

        if (userPayload != null) {
            setUserId(userPayload.getUserId());
            setDeviceUuid(userPayload.getDeviceUuid());
        } else {
            userId = "";
            deviceUuid = "";
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String dpid) {
        this.userId = dpid;
        addField("userId.id", dpid, null);
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public void setDeviceUuid(String dpuuid) {
        this.deviceUuid = dpuuid;
        addField("puuid.id", dpuuid, null);
    }

}
