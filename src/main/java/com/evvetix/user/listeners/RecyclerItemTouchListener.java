/*
 * Feeds every touch that lands on a visible row to a GestureDetector. The detector's return value
 * tells when a single tap has completed, and its own callback reports long presses. The row under
 * the touch is looked up from the event coordinates each time, so no views are tracked across
 * scrolling or recycling. The listener never consumes an event, so the RecyclerView keeps
 * scrolling as usual.
 */
package com.evvetix.user.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on the rows of a RecyclerView into {@link OnItemClickListener}
 * calls with the row view and its adapter position. Touches outside any row are ignored.
 */
public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {
    private final OnItemClickListener listener;
    /**
     * Built once in the constructor and bound to the RecyclerView passed there; the long-press
     * lookup uses that RecyclerView, not the one handed to onInterceptTouchEvent.
     */
    private final GestureDetector gestureDetector;

    public RecyclerItemTouchListener(Context context, final RecyclerView recyclerView, final OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent return true for the up event
                // of a tap, and that is what fires onItemClick below.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The long press fires from the detector's timer with no row attached, so the row
                // is found again from the press coordinates; unlike taps, row visibility is not
                // checked here.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && listener != null) {
                    listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // A tap is reported here and not consumed, so the row's own views still get the touch. A
        // hidden row keeps its place but takes no taps.
        if (child != null && child.getVisibility() == View.VISIBLE && listener != null && gestureDetector.onTouchEvent(e)) {
            // Because the condition short-circuits, the detector only sees events over a visible
            // row with a listener set, so a long press that starts between rows is never detected.
            listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
        }
        // Returning false leaves the gesture with the RecyclerView, so the empty onTouchEvent
        // below is never called for it.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
