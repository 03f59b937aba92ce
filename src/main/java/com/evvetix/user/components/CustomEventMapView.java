/*
 * Overrides only touch dispatch: each event first tells the parent chain whether it may take the
 * gesture, then goes to the map as usual.
 */
package com.evvetix.user.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.google.android.gms.maps.MapView;

/**
 * MapView that keeps its touch gestures: while a finger is on the map, scrolling parents are asked
 * not to intercept, so a pan or zoom is not taken over by an enclosing scroll view.
 */
public class CustomEventMapView extends MapView {

    public CustomEventMapView(Context context) {
        super(context);
    }

    public CustomEventMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ViewParent parent = getParent();
        if (parent != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // The request travels up through every ancestor, so no enclosing scroll view
                    // takes over while the finger is down.
                    parent.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Released at the end of the gesture so the parents can scroll again on the
                    // next one; other actions, such as a second finger lifting, leave the request
                    // as it is.
                    parent.requestDisallowInterceptTouchEvent(false);
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
