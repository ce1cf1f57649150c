/*
 * Wraps the exports object of a loaded tracking script and calls its track and trackMedia
 * functions with Java maps. The constructor checks the exports and captures an optional settings
 * object and the two required functions, so no module exists without both. Each call copies the
 * input map into a new JavaScript object, runs the function with the exports object as scope and
 * this, and turns the returned object into an ordered map of strings. The engine's strict flag
 * decides whether a failure throws or yields null.
 */
package com.garlavo.android.tracking.js;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.UniqueTag;

public class JSTrackingModule {

    private final JSTrackingEngine mEngine;
    private final Scriptable mSettings;
    private final Scriptable mRaw;
    private final Function mTrack;
    private final Function mTrackMedia;

    JSTrackingModule(JSTrackingEngine engine, Object module) throws JSTrackingException {
        mEngine = engine;

        if (module instanceof Scriptable) {
            mRaw = (Scriptable) module;
        } else {
            throw new JSTrackingException("Raw object should be an instance of Scriptable.");
        }

        Object settings = mRaw.get("settings", mRaw);

        // Null or absent settings are allowed and make getSettings return null for every key.
        if (settings == null || settings == Scriptable.NOT_FOUND) {
            mSettings = null;
        } else if (settings instanceof Scriptable) {
            mSettings = (Scriptable) settings;
        } else {
            throw new JSTrackingException("settings should be an instance of Scriptable.");
        }

        Object track = mRaw.get("track", mRaw);

        // An absent property comes back as Scriptable.NOT_FOUND rather than null, so it is
        // rejected by the Function check below.
        if (track == null) throw new JSTrackingException("No track function.");

        if (track instanceof Function) {
            mTrack = (Function) track;
        } else {
            throw new JSTrackingException("track should be a native function.");
        }

        Object trackMedia = mRaw.get("trackMedia", mRaw);

        if (trackMedia == null) throw new JSTrackingException("No trackMedia function.");

        if (trackMedia instanceof Function) {
            mTrackMedia = (Function) trackMedia;
        } else {
            throw new JSTrackingException("trackMedia should be a native function.");
        }
    }

    public Scriptable raw() {
        return mRaw;
    }

    public String getSettings(String key) {
        if (mSettings != null) {
            Object result = mSettings.get(key, mSettings);
            // UniqueTag covers NOT_FOUND and Undefined covers values set to undefined; numbers go
            // through toString, so 3.0 is returned as "3".
            if (result != null && !(result instanceof Undefined) && !(result instanceof UniqueTag)) {
                return toString(result);
            }
        }
        return null;
    }

    public Map<String, String> track(Map<String, ?> origin) throws JSTrackingException {
        return track(mTrack, origin);
    }

    public Map<String, String> trackMedia(Map<String, ?> origin) throws JSTrackingException {
        return track(mTrackMedia, origin);
    }

    /**
     * Any exception is printed; in strict mode it is then thrown as a JSTrackingException, otherwise
     * null is returned. Callers must handle null, which also covers non-object and empty script
     * output.
     */
    private Map<String, String> track(Function function, Map<String, ?> origin) throws JSTrackingException {
        Map<String, String> result = null;
        try {
            // The exports object is passed as both scope and this, so the script sees its own
            // exports as this.
            result = generateResult(function.call(mEngine.getRhino(), mRaw, mRaw, new Object[] { generateData(origin) }));
        } catch (Exception e) {
            e.printStackTrace();
            if (mEngine.isStrict()) {
                throw new JSTrackingException(e);
            }
        }
        return result;
    }

    private static NativeObject generateData(Map<String, ?> origin) {
        NativeObject result = new NativeObject();

        // Null or empty input still gives an empty object, so the function always receives exactly
        // one argument.
        if (origin != null && !origin.isEmpty()) {
            for (Map.Entry<String, ?> entry : origin.entrySet()) {
                result.put(entry.getKey(), result, entry.getValue());
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> generateResult(Object out) {
        Map<String, String> result = null;

        // Non-object output such as undefined or a string, and empty objects, give null; null
        // values are skipped and the script's key order is kept.
        if (out instanceof NativeObject) {
            NativeObject js = (NativeObject) out;
            int size = js.size();
            if (size != 0) {
                result = new LinkedHashMap<>(size);
                Object value;
                for (Object entryObj : js.entrySet()) {
                    Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) entryObj;
                    if ((value = entry.getValue()) != null) {
                        result.put(entry.getKey().toString(), toString(value));
                    }
                }
            }
        }

        return result;
    }

    // Whole-number doubles are rendered without a fractional part
    private static String toString(Object obj) {
        // 42.0 gives "42" while 42.5 stays "42.5"; NaN, infinities and values beyond the long
        // range fail the comparison and keep Double's own text, e.g. "1.0E20".
        if (obj instanceof Double) {
            Double origin = (Double) obj;
            long fix = origin.longValue();
            if (fix == origin.doubleValue()) {
                return String.valueOf(fix);
            }
        }
        return obj.toString();
    }

}
