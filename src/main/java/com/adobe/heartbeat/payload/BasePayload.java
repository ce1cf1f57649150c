/*
 * Base of every payload here: it holds a realm name and a map from field key to a value-and-hint
 * entry. Subclass setters fill the map through addField.
 */
package com.adobe.heartbeat.payload;

import java.util.HashMap;

public class BasePayload {

    public static class FieldEntry {

        public final Object value;
        public final Object hint;

        public FieldEntry(Object value, Object hint) {
            this.value = value;
            this.hint = hint;
        }
    }

    public enum ValueHint {
        SHORT;
    }

    private       final HashMap<String,FieldEntry> fields;
    private final String realm;

    BasePayload(String realm) {
        this.realm = realm;
        fields = new HashMap<String, FieldEntry>();
    }

    public String getRealm() {
        return realm;
    }

    /**
     * Returns the live map, not a copy, so later setter calls show through to whoever holds it.
     */
    public HashMap<String,FieldEntry> getFields() {
        synchronized (fields) {
            return fields;
        }
    }

    /**
     * Put replaces any earlier entry with the same key, so the last value set for a field wins.
     */
    void addField(String field, Object value, Object hint) {
        synchronized (fields) {
            fields.put(field, new FieldEntry(value, hint));
        }
    }

}
