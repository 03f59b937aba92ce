// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database client),
// which no registry serves. Writes go to the in-memory tree at once; listeners hear of them on the main
// looper. push() makes keys that sort by creation time.
package com.google.firebase.database;

import java.security.SecureRandom;
import java.util.List;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandomChars = new int[12];

    DatabaseReference(MemoryTree tree, List<String> path) {
        super(tree, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(tree, MemoryTree.split(path, pathString));
    }

    public DatabaseReference push() {
        return child(nextPushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * This returns nothing, and the tree holds the value before it returns, while the real
     * setValue returns a Task that completes once the server has accepted the write.
     */
    public void setValue(Object value) {
        tree.write(path, value);
    }

    @Override
    public String toString() {
        return "memory:/" + String.join("/", path);
    }

    /** 8 characters of milliseconds, then 12 random ones (incremented when the millisecond repeats). */
    private static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) {
                lastRandomChars[i] = RANDOM.nextInt(64);
            }
        } else {
            int i = 11;
            while (i >= 0 && lastRandomChars[i] == 63) {
                lastRandomChars[i] = 0;
                i--;
            }
            if (i >= 0) {
                lastRandomChars[i]++;
            }
        }
        for (int i = 0; i < 12; i++) {
            key[8 + i] = PUSH_CHARS.charAt(lastRandomChars[i]);
        }
        return new String(key);
    }
}
