/*
 * Holds the QoS tracker settings. The update interval and server URL are kept as strings in a map
 * and parsed back on read, while the basic params object is held in a separate field. The interval
 * defaults to one minute.
 */
package com.garlavo.android.tracking.qos;

import com.garlavo.android.tracking.core.param.NLTrackingBasicParams;

import java.util.HashMap;
import java.util.Map;

class QoSConfig {

    NLTrackingBasicParams mTrackingBasicParams;

    private Map<String, String> mMap;

    /**
     * 1 × 60 × 1000 = 60000 milliseconds.
     */
    static final long DEFAULT_UPDATE_INTERVAL = 1 * 60 * 1000;// 1分钟

    QoSConfig() {
        this.mMap = new HashMap<>();

        setUpdateInterval(DEFAULT_UPDATE_INTERVAL);
    }

    /**
     * 返回自动发送QoS数据的时间间隔
     */
    public long getUpdateInterval() {
        // The constructor always stores an interval, so the -1 fallback in getLong is reached only
        // if the key is never set.
        return getLong("updateInterval");
    }

    /**
     * 设置自动发送QoS数据的时间间隔，单位：毫秒<p>
     * 默认值：60 * 1000（1分钟）
     */
    public void setUpdateInterval(long updateInterval) {
        // The interval is stored as text, so getLong parses it back; setting it here is the only
        // way it gets written, which keeps it numeric.
        mMap.put("updateInterval", String.valueOf(updateInterval));
    }

    /**
     * 返回QoS服务器地址
     */
    public String getServerUrl() {
        return getString("serverUrl");
    }

    /**
     * 设置QoS服务器地址
     */
    public void setServerUrl(String serverUrl) {
        // Null is accepted; getServerUrl then returns null and build() logs it.
        mMap.put("serverUrl", serverUrl);
    }

    /**
     * 返回用户基础配置参数
     */
    public NLTrackingBasicParams getTrackingBasicParams() {
        return mTrackingBasicParams;
    }

    /**
     * 设置基础配置参数
     */
    public void setTrackingBasicParams(NLTrackingBasicParams params) {
        mTrackingBasicParams = params;
    }

    private boolean getBoolean(String key) {
        String value = mMap.get(key);
        return value!=null && Boolean.valueOf(value).booleanValue();
    }

    private Long getLong(String key) {
        // A missing key gives -1, which the boxed return type widens to a Long.
        String value = mMap.get(key);
        return value!=null ? Long.valueOf(value)
                : -1;
    }

    private String getString(String key) {
        return mMap.get(key);
    }
}
