/*
 * Stores tracking parameters in one string-keyed map and offers typed setters, lookups and export.
 * Every put overload autoboxes its value and funnels into putObject, which writes the shared map
 * and returns this for chaining; subclasses add their fixed keys through the same path. Reads go
 * through get, with getString and matches built on it, while merge and toMap copy the entries out
 * into another map.
 */
package com.garlavo.android.tracking.core.param;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class NLTrackingBasicParams implements NLTrackingParams, Serializable
{
    private static final long serialVersionUID = 3070943957754331332L;

    /**
     * HashMap permits null values, so putting null leaves the key present with a null value rather
     * than removing it.
     */
    private final Map<String, Object> mParams = new HashMap<String, Object>();

    public NLTrackingBasicParams()
    {
    }

    public NLTrackingBasicParams(NLTrackingBasicParams params)
    {
        putAll(params);
    }

    public NLTrackingBasicParams put(String key, boolean value)
    {
        return putObject(key, value);
    }

    public NLTrackingBasicParams put(String key, char value)
    {
        return putObject(key, value);
    }

    public NLTrackingBasicParams put(String key, int value)
    {
        return putObject(key, value);
    }

    public NLTrackingBasicParams put(String key, long value)
    {
        return putObject(key, value);
    }

    public NLTrackingBasicParams put(String key, float value)
    {
        return putObject(key, value);
    }

    public NLTrackingBasicParams put(String key, double value)
    {
        return putObject(key, value);
    }

    public NLTrackingBasicParams put(String key, String value)
    {
        return putObject(key, value);
    }

    /**
     * put(key, 5) arrives here as an Integer and put(key, 5L) as a Long, which matters later when
     * matches compares values.
     */
    protected NLTrackingBasicParams putObject(String key, Object value)
    {
        mParams.put(key, value);
        return this;
    }

    public NLTrackingBasicParams putAll(Map<String, Object> params)
    {
        if (params != null)
        {
            mParams.putAll(params);
        }
        return this;
    }

    public NLTrackingBasicParams putAll(NLTrackingBasicParams params)
    {
        if (params != null)
        {
            mParams.putAll(params.mParams);
        }
        return this;
    }

    public Object get(String key)
    {
        return mParams.get(key);
    }

    public String getString(String key)
    {
        return getString(key, null);
    }

    /**
     * A missing key or a null value gives defaultValue; any other non-String value goes through
     * toString, so a value stored by put(key, 42) reads back as "42".
     */
    public String getString(String key, String defaultValue)
    {
        Object value = get(key);
        if (value != null)
        {
            value = (value instanceof String) ? value : value.toString();
        } else
        {
            value = defaultValue;
        }
        return (String) value;
    }

    public boolean matches(String key, Object value)
    {
        return isSame(get(key), value);
    }

    /**
     * A one-argument call binds to the single-value overload above, not to this varargs form.
     */
    public boolean matches(String key, Object... values)
    {
        boolean result = false;

        Object value = get(key);
        for (Object target : values)
        {
            if (isSame(value, target))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    public static void merge(Map<String, Object> target, NLTrackingBasicParams params)
    {
        if (params != null)
        {
            params.merge(target);
        }
    }

    public void merge(Map<String, Object> target)
    {
        if (target != null)
        {
            target.putAll(mParams);
        }
    }

    /**
     * The returned map is new, so adding or removing its keys leaves this object's entries
     * unchanged.
     */
    public Map<String, Object> toMap()
    {
        final Map<String, Object> map = new HashMap<String, Object>();
        merge(map);
        return map;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public String toString()
    {
        return mParams.toString();
    }

    /**
     * Two nulls match and null never matches a non-null value; boxed types must also agree, so
     * Integer 1 does not equal Long 1L.
     */
    public static boolean isSame(Object object1, Object object2)
    {
        return object1 != null ? object1.equals(object2) : object2 == null;
    }
}
