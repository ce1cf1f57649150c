/*
 * Copies JSON values into an object's fields by reflection. fill walks every instance field up the
 * class chain and picks the source object from the field's AutoFill path. It then converts the
 * value through convert, which calls fill again for nested beans and array elements. fields and
 * scalar are shared with XMLAutoFill.
 */
package com.garlavo.common.parser.reflect;

import com.garlavo.common.parser.exception.ParserException;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills a bean's fields from the JSON keys of the same name (case-sensitive). Static fields and
 * missing or null keys are skipped; strings, numbers and booleans are converted into one another;
 * arrays and nested objects become beans made with their no-argument constructors.
 */
public final class JSONAutoFill {

    private JSONAutoFill() {
    }

    public static void fill(Object target, JSONObject root) throws ParserException {
        try {
            for (Field field : fields(target.getClass())) {
                AutoFill autoFill = field.getAnnotation(AutoFill.class);
                // When an AutoFill path names no object in the root, source is null and the field
                // is skipped rather than failing.
                JSONObject source = autoFill == null || autoFill.path().length() == 0 ? root
                        : root.optJSONObject(autoFill.path());
                Object value = source == null ? null : source.opt(field.getName());
                // opt gives null for a missing key and JSONObject.NULL for a JSON null; either way
                // the field keeps its current value.
                if (value != null && value != JSONObject.NULL) {
                    field.set(target, convert(value, field.getType()));
                }
            }
        } catch (ParserException e) {
            // A ParserException from a nested fill passes up as it is, so its message names the
            // innermost class that failed instead of being wrapped again.
            throw e;
        } catch (Exception e) {
            throw new ParserException("Cannot fill " + target.getClass().getName(), e);
        }
    }

    /**
     * The instance fields of the class and its superclasses, made accessible.
     */
    static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * String, int and boolean from any scalar; null for other types.
     */
    static Object scalar(Object value, Class<?> type) {
        if (type == String.class) {
            return value.toString();
        }
        if (type == int.class || type == Integer.class) {
            // intValue truncates numbers, so 3.9 gives 3. Text such as " 42 " is trimmed and
            // parsed; non-numeric text throws NumberFormatException, which fill wraps.
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            // Any text other than "true", in any case, becomes false.
            return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString().trim());
        }
        // Null tells convert that the type is not a scalar and needs array or bean handling.
        return null;
    }

    private static Object convert(Object value, Class<?> type) throws Exception {
        Object scalar = scalar(value, type);
        if (scalar != null) {
            return scalar;
        }
        if (type.isArray()) {
            // A value that is not a JSONArray throws ClassCastException here, which fill wraps.
            JSONArray array = (JSONArray) value;
            Object result = Array.newInstance(type.getComponentType(), array.length());
            for (int i = 0; i < array.length(); i++) {
                // A JSON null element leaves its slot at the component's default, such as null or
                // 0.
                if (!array.isNull(i)) {
                    Array.set(result, i, convert(array.get(i), type.getComponentType()));
                }
            }
            return result;
        }
        // Nested beans need a no-argument constructor; setAccessible lets it be private.
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object bean = constructor.newInstance();
        fill(bean, (JSONObject) value);
        return bean;
    }
}
