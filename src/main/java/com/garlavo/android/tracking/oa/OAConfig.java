/*
 * Holds Omniture tracking settings as strings in one map, seeded from the ADBMobileConfig.json
 * asset and overridable through chained setters. The constructor reads analytics.rsids and
 * analytics.server, uses the server for both the tracking and heartbeat entries, and then sets
 * debug off and the default player id and name. A missing asset or key is printed and skipped, and
 * entries not yet set stay absent, so their getters return null.
 */
package com.garlavo.android.tracking.oa;

import android.content.Context;

import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class OAConfig {

    /**
     * Applied last in the constructor; Builder setters called afterwards replace them.
     */
    private static final String PLAYER_NAME = "NeuPlayer:4.1.2";
    private static final String PLAYER_ID = "NeuPlayer";

    /**
     * Every value is stored as a string; a key that was never set reads back as null.
     */
    private Map<String, String> mMap ;

    private NLTrackingBasicParams mTrackingBasicParams;

    public OAConfig(Context context) {
        mMap = new HashMap<>();
        try {
            InputStream inputStream = context.getAssets().open("ADBMobileConfig.json");
            JSONObject root = new JSONObject(new String(parse(inputStream)));
            JSONObject analytics = root.getJSONObject("analytics");
            setRsids(analytics.getString("rsids"));
            setServer(analytics.getString("server"));
            setHeartbeatServer(analytics.getString("server"));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        setDebug(false);
        setPlayerID(PLAYER_ID);
        setPlayerName(PLAYER_NAME);
    }

    public OAConfig setDebug(boolean debug) {
        mMap.put("debug", String.valueOf(debug));
        return this;
    }

    public boolean isDebug() {
        return getBoolean("debug");
    }

    public OAConfig setRsids(String rsids) {
        // String.valueOf turns a null argument into the text "null", so setRsids(null) stores
        // "null", while setPlayerName(null) stores a real null.
        mMap.put("rsids", String.valueOf(rsids));
        return this;
    }

    public String getRsids() {
        return getString("rsids");
    }

    public OAConfig setServer(String server) {
        mMap.put("server", String.valueOf(server));
        return this;
    }

    public String getServer() {
        return getString("server");
    }

    public OAConfig setHeartbeatServer(String heartbeatServer) {
        mMap.put("heartbeatServer", String.valueOf(heartbeatServer));
        return this;
    }

    public String getHeartbeatServer() {
        return getString("heartbeatServer");
    }

    public OAConfig setPlayerName(String playerName) {
        mMap.put("playerName", playerName);
        return this;
    }

    public String getPlayerName() {
        return getString("playerName");
    }

    public OAConfig setPlayerID(String playerID) {
        mMap.put("playerID", playerID);
        return this;
    }

    public String getPlayerID() {
        return getString("playerID");
    }

    public OAConfig setPublisher(String publisher) {
        mMap.put("publisher", publisher);
        return this;
    }

    public String getPublisher() {
        return getString("publisher");
    }

    public void setTrackingBasicParams(NLTrackingBasicParams params) {
        mTrackingBasicParams = params;
    }

    public NLTrackingBasicParams getTrackingBasicParams() {
        return mTrackingBasicParams;
    }

    /**
     * Copies the stream in 1 KB chunks; the finally block closes both streams even when a read
     * throws.
     */
    private byte[] parse(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
        } finally {
            bos.close();
            inputStream.close();
        }
        return bos.toByteArray();
    }

    private boolean getBoolean(String key) {
        String v = mMap.get(key);
        // An absent key or any text other than "true", ignoring case, gives false.
        return v != null && Boolean.parseBoolean(v);
    }

    private String getString(String key) {
        return mMap.get(key);
    }

}
