// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database client),
// which no registry serves. One JVM-wide in-memory database; the replacement server, in the same JVM,
// reads and writes the same tree.
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final MemoryTree tree = new MemoryTree();

    private FirebaseDatabase() {
    }

    /**
     * No FirebaseApp is needed in this stub, while the real getInstance fails unless the default
     * FirebaseApp has been initialized.
     */
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(tree, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(tree, MemoryTree.split(Collections.<String>emptyList(), path));
    }

    /** Stand-in only (for tests): empties the tree and drops every listener. */
    public static void resetForTests() {
        INSTANCE.tree.reset();
    }
}
