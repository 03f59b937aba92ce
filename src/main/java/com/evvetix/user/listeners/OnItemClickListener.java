/*
 * Both methods get the touched row view and its adapter position, which can be
 * RecyclerView.NO_POSITION for a row that is leaving the list.
 */
package com.evvetix.user.listeners;

import android.view.View;

/**
 * Taps on RecyclerView rows, reported by {@link RecyclerItemTouchListener}.
 */
public interface OnItemClickListener {
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
