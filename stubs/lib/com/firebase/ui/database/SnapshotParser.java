// Stand-in for com.firebase.ui.database.SnapshotParser (FirebaseUI for Realtime Database). The served
// artifact needs the real firebase-database, which no registry serves, so it runs on the stand-in tree.
package com.firebase.ui.database;

import com.google.firebase.database.DataSnapshot;

public interface SnapshotParser<T> {
    T parseSnapshot(DataSnapshot snapshot);
}
