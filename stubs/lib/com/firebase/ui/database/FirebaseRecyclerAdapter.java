// Stand-in for com.firebase.ui.database.FirebaseRecyclerAdapter (FirebaseUI for Realtime Database).
// The served artifact needs the real firebase-database, which no registry serves. Between
// startListening() and stopListening() it mirrors the query's children (key order) and tells the
// RecyclerView of each insert, change and removal.
package com.firebase.ui.database;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import java.util.ArrayList;
import java.util.List;

public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final FirebaseRecyclerOptions<T> options;
    private final List<DataSnapshot> snapshots = new ArrayList<>();
    private final ChildEventListener childListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            int index = indexAfter(previousChildName);
            snapshots.add(index, snapshot);
            notifyItemInserted(index);
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            int index = indexOf(snapshot.getKey());
            if (index >= 0) {
                snapshots.set(index, snapshot);
                notifyItemChanged(index);
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            int index = indexOf(snapshot.getKey());
            if (index >= 0) {
                snapshots.remove(index);
                notifyItemRemoved(index);
            }
        }

        // A move is ignored in this stub, so the item keeps its old place; FirebaseUI moves it in
        // the list and tells the RecyclerView of the move.
        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
        }

        // A cancelled query is dropped silently here, where FirebaseUI passes the error to the
        // adapter's onError.
        @Override
        public void onCancelled(DatabaseError error) {
        }
    };
    private boolean listening;

    public FirebaseRecyclerAdapter(FirebaseRecyclerOptions<T> options) {
        this.options = options;
    }

    public void startListening() {
        if (!listening) {
            listening = true;
            options.getQuery().addChildEventListener(childListener);
        }
    }

    public void stopListening() {
        if (listening) {
            listening = false;
            options.getQuery().removeEventListener(childListener);
            snapshots.clear();
            notifyDataSetChanged();
        }
    }

    public T getItem(int position) {
        return options.getParser().parseSnapshot(snapshots.get(position));
    }

    @Override
    public int getItemCount() {
        return snapshots.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(VH holder, int position, T model);

    private int indexOf(String key) {
        for (int i = 0; i < snapshots.size(); i++) {
            if (snapshots.get(i).getKey().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    private int indexAfter(String previousChildName) {
        return previousChildName == null ? 0 : indexOf(previousChildName) + 1;
    }
}
