// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database client), which no
// registry serves. A copy of one location's value; getValue(Class) maps it onto the class's fields by
// name through Gson (so a field "is_read" takes the key "is_read").
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    /** HashMap, String, Long, Double or Boolean, or null when there is no value. */
    public Object getValue() {
        return MemoryTree.toClientValue(value);
    }

    /**
     * Gson fills the class's fields directly, private ones included, and needs no no-argument
     * constructor, unlike the real client, which maps public fields and bean getters and setters
     * and throws when the class has no no-argument constructor.
     */
    public <T> T getValue(Class<T> valueType) {
        if (value == null) {
            return null;
        }
        try {
            return MemoryTree.GSON.fromJson(MemoryTree.toJson(value), valueType);
        } catch (RuntimeException e) {
            throw new DatabaseException("Failed to convert value of type " + value.getClass().getName()
                    + " to " + valueType.getName() + ": " + e.getMessage(), e);
        }
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : MemoryTree.castMap(value).entrySet()) {
                children.add(new DataSnapshot(ref.child(entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
