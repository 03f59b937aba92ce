// Stand-in for com.firebase.ui.database.FirebaseRecyclerOptions (FirebaseUI for Realtime Database).
// The served artifact needs the real firebase-database, which no registry serves. Holds the query and
// the parser a FirebaseRecyclerAdapter reads.
package com.firebase.ui.database;

import com.google.firebase.database.Query;

public final class FirebaseRecyclerOptions<T> {
    private final Query query;
    private final SnapshotParser<T> parser;

    private FirebaseRecyclerOptions(Query query, SnapshotParser<T> parser) {
        this.query = query;
        this.parser = parser;
    }

    public Query getQuery() {
        return query;
    }

    public SnapshotParser<T> getParser() {
        return parser;
    }

    /**
     * Only the parser form of setQuery exists in this stub; FirebaseUI's builder also takes a
     * model class and a lifecycle owner.
     */
    public static final class Builder<T> {
        private Query query;
        private SnapshotParser<T> parser;

        public Builder<T> setQuery(Query query, SnapshotParser<T> parser) {
            this.query = query;
            this.parser = parser;
            return this;
        }

        public FirebaseRecyclerOptions<T> build() {
            if (query == null || parser == null) {
                throw new IllegalStateException("Query and parser must be set: call setQuery()");
            }
            return new FirebaseRecyclerOptions<>(query, parser);
        }
    }
}
