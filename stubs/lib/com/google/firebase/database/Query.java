// Stand-in for com.google.firebase.database.Query (Firebase Realtime Database client), which no registry
// serves. A location in the in-memory tree that listeners attach to; children come in key order.
package com.google.firebase.database;

import java.util.List;

/**
 * Unlike Firebase's Query, it has no ordering, range or limit methods.
 */
public class Query {
    final MemoryTree tree;
    final List<String> path;

    Query(MemoryTree tree, List<String> path) {
        this.tree = tree;
        this.path = path;
    }

    /** Calls {@code listener} on the main looper with the current value, then after each change. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        tree.addValueListener(path, listener);
        return listener;
    }

    /** Calls {@code listener} on the main looper with each existing child, then on each child change. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        tree.addChildListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        tree.removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        tree.removeListener(path, listener);
    }
}
