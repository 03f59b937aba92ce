// Part of the stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database),
// which no registry serves: the one JVM-wide in-memory tree behind FirebaseDatabase.getInstance().
// Values are kept as the database keeps them: Map (children sorted by key), String, Long, Double,
// Boolean. Objects are mapped through Gson by field name. Listeners are called on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class MemoryTree {
    static final Gson GSON = new Gson();

    /** Keys order as in the database: 32-bit integers first (numerically), then strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = asInt(a);
        Integer ib = asInt(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private final Object lock = new Object();
    private TreeMap<String, Object> root = new TreeMap<>(KEY_ORDER);
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    // ---- reads and writes ----

    Object read(List<String> path) {
        synchronized (lock) {
            return copy(at(root, path));
        }
    }

    void write(List<String> path, Object value) {
        Object plain = toPlain(value);
        synchronized (lock) {
            if (path.isEmpty()) {
                // Writing a value that is not a map at the root empties the whole tree here, while
                // the real database keeps a plain value at the root.
                root = plain instanceof TreeMap ? castMap(plain) : new TreeMap<>(KEY_ORDER);
            } else {
                put(root, path, 0, plain);
            }
            for (Registration registration : registrations) {
                dispatch(registration);
            }
        }
    }

    void reset() {
        synchronized (lock) {
            root = new TreeMap<>(KEY_ORDER);
            for (Registration registration : registrations) {
                registration.active = false;
            }
            registrations.clear();
        }
    }

    // ---- listeners ----

    void addValueListener(List<String> path, ValueEventListener listener) {
        Registration registration = new Registration(path, listener, null);
        synchronized (lock) {
            registrations.add(registration);
            dispatch(registration);
        }
    }

    void addChildListener(List<String> path, ChildEventListener listener) {
        Registration registration = new Registration(path, null, listener);
        synchronized (lock) {
            registrations.add(registration);
            dispatch(registration);
        }
    }

    void removeListener(List<String> path, Object listener) {
        synchronized (lock) {
            for (Registration registration : registrations) {
                if (registration.path.equals(path)
                        && (registration.valueListener == listener || registration.childListener == listener)) {
                    registration.active = false;
                    registrations.remove(registration);
                }
            }
        }
    }

    /** Compares what the registration last saw with the tree now and posts the events. Holds the lock. */
    private void dispatch(final Registration registration) {
        final Object now = copy(at(root, registration.path));
        final Object before = registration.last;
        final boolean first = !registration.seen;
        registration.seen = true;
        registration.last = now;
        final DatabaseReference ref = new DatabaseReference(this, registration.path);
        if (registration.valueListener != null) {
            if (first || !Objects.equals(before, now)) {
                final DataSnapshot snapshot = new DataSnapshot(ref, now);
                post(registration, () -> registration.valueListener.onDataChange(snapshot));
            }
            return;
        }
        Map<String, Object> oldChildren = before instanceof Map ? castMap(before) : Collections.emptyMap();
        Map<String, Object> newChildren = now instanceof Map ? castMap(now) : Collections.emptyMap();
        for (Map.Entry<String, Object> entry : oldChildren.entrySet()) {
            if (!newChildren.containsKey(entry.getKey())) {
                final DataSnapshot removed = new DataSnapshot(ref.child(entry.getKey()), entry.getValue());
                post(registration, () -> registration.childListener.onChildRemoved(removed));
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> entry : newChildren.entrySet()) {
            final DataSnapshot child = new DataSnapshot(ref.child(entry.getKey()), entry.getValue());
            final String previousKey = previous;
            if (!oldChildren.containsKey(entry.getKey())) {
                post(registration, () -> registration.childListener.onChildAdded(child, previousKey));
            } else if (!Objects.equals(oldChildren.get(entry.getKey()), entry.getValue())) {
                post(registration, () -> registration.childListener.onChildChanged(child, previousKey));
            }
            previous = entry.getKey();
        }
    }

    private static void post(final Registration registration, final Runnable event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (registration.active) {
                event.run();
            }
        });
    }

    private static final class Registration {
        final List<String> path;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        volatile boolean active = true;
        boolean seen;
        Object last;

        Registration(List<String> path, ValueEventListener valueListener, ChildEventListener childListener) {
            this.path = path;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }

    // ---- tree helpers ----

    private static Object at(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Sets {@code value} below {@code node}; empty maps left behind are removed. */
    private static void put(TreeMap<String, Object> node, List<String> path, int index, Object value) {
        String key = path.get(index);
        if (index == path.size() - 1) {
            if (value == null) {
                node.remove(key);
            } else {
                node.put(key, value);
            }
            return;
        }
        Object child = node.get(key);
        if (!(child instanceof TreeMap)) {
            if (value == null) return;
            child = new TreeMap<String, Object>(KEY_ORDER);
            node.put(key, child);
        }
        TreeMap<String, Object> childMap = castMap(child);
        put(childMap, path, index + 1, value);
        if (childMap.isEmpty()) {
            node.remove(key);
        }
    }

    @SuppressWarnings("unchecked")
    static TreeMap<String, Object> castMap(Object map) {
        return (TreeMap<String, Object>) map;
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> entry : castMap(value).entrySet()) {
            out.put(entry.getKey(), copy(entry.getValue()));
        }
        return out;
    }

    // ---- value mapping ----

    /** Any value the app writes, as the tree keeps it; null (or an empty map) means "no value". */
    static Object toPlain(Object value) {
        if (value == null) return null;
        if (value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) return plainNumber((Number) value);
        if (value instanceof Map) {
            TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toPlain(entry.getValue());
                if (child != null) out.put(String.valueOf(entry.getKey()), child);
            }
            return out.isEmpty() ? null : out;
        }
        if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            Map<String, Object> indexed = new HashMap<>();
            int i = 0;
            for (Object item : items) {
                indexed.put(String.valueOf(i++), item);
            }
            return toPlain(indexed);
        }
        if (value instanceof JsonElement) return fromJson((JsonElement) value);
        // Gson turns every field into a child, private ones included, while the real client writes
        // only public fields and bean getters.
        return fromJson(GSON.toJsonTree(value));
    }

    private static Object fromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) return primitive.getAsBoolean();
            if (primitive.isNumber()) return plainNumber(primitive.getAsNumber());
            return primitive.getAsString();
        }
        if (element.isJsonArray()) {
            Map<String, Object> indexed = new HashMap<>();
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                indexed.put(String.valueOf(i), fromJson(array.get(i)));
            }
            return toPlain(indexed);
        }
        TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            Object child = fromJson(entry.getValue());
            if (child != null) out.put(entry.getKey(), child);
        }
        return out.isEmpty() ? null : out;
    }

    private static Object plainNumber(Number number) {
        double d = number.doubleValue();
        if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0e15) {
            return (long) d;
        }
        return d;
    }

    static JsonElement toJson(Object plain) {
        if (plain == null) return JsonNull.INSTANCE;
        if (plain instanceof String) return new JsonPrimitive((String) plain);
        if (plain instanceof Boolean) return new JsonPrimitive((Boolean) plain);
        if (plain instanceof Number) return new JsonPrimitive((Number) plain);
        JsonObject object = new JsonObject();
        for (Map.Entry<String, Object> entry : castMap(plain).entrySet()) {
            object.add(entry.getKey(), toJson(entry.getValue()));
        }
        return object;
    }

    /** The value as the database client returns it from getValue(): HashMap, Long, Double, Boolean, String. */
    static Object toClientValue(Object plain) {
        // Children keyed "0", "1" and so on always come back as a HashMap here, while the real
        // client returns them as a List when the keys are small integers and more than half of the
        // slots are filled.
        if (!(plain instanceof Map)) return plain;
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> entry : castMap(plain).entrySet()) {
            out.put(entry.getKey(), toClientValue(entry.getValue()));
        }
        return out;
    }

    static List<String> split(List<String> base, String path) {
        List<String> out = new ArrayList<>(base);
        for (Iterator<String> it = Arrays.asList(path.split("/")).iterator(); it.hasNext(); ) {
            String segment = it.next();
            if (segment.isEmpty()) continue;
            if (segment.contains(".") || segment.contains("#") || segment.contains("$")
                    || segment.contains("[") || segment.contains("]")) {
                throw new DatabaseException("Invalid Firebase Database path: " + path
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
            out.add(segment);
        }
        return Collections.unmodifiableList(out);
    }

    private static Integer asInt(String key) {
        if (key.isEmpty() || key.length() > 11) return null;
        try {
            int value = Integer.parseInt(key);
            return String.valueOf(value).equals(key) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
