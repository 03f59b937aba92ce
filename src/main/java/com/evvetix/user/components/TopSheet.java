/*
 * Pins a view to the top of a CoordinatorLayout and lets it be dragged between two tops computed
 * at layout time. onLayoutChild measures those tops and creates the ViewDragHelper, and the touch
 * hooks feed gestures to that helper. The helper's callback moves the sheet, reports slide offsets
 * and, on release, starts a settle that a runnable drives to the final state. setState jumps
 * directly without animation, and all of these share the state field.
 */
package com.evvetix.user.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.lang.ref.WeakReference;

/**
 * Holder of the top sheet behaviour, so layouts name it as TopSheet$TopSheetBehavior.
 */
public class TopSheet {

    private TopSheet() {
    }

    /**
     * A sheet that hangs from the top of its CoordinatorLayout: expanded, it sits where the layout put
     * it; collapsed, it is moved up by its own height so it is out of sight. The user can drag it
     * between the two. The view must be a direct child of a CoordinatorLayout and name this class in
     * app:layout_behavior
     * (com.evvetix.user.components.TopSheet$TopSheetBehavior).
     */
    public static class TopSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

        /**
         * Only EXPANDED and COLLAPSED are accepted by setState; the other two are set internally
         * during a drag or settle.
         */
        public static final int STATE_DRAGGING = 1;
        public static final int STATE_SETTLING = 2;
        public static final int STATE_EXPANDED = 3;
        public static final int STATE_COLLAPSED = 4;

        /**
         * Told about every state change and every move of the sheet. slideOffset runs from 0
         * (collapsed) to 1 (expanded).
         */
        public abstract static class TopSheetCallback {
            public abstract void onStateChanged(@NonNull View topSheet, int newState);

            public abstract void onSlide(@NonNull View topSheet, float slideOffset);
        }

        /**
         * Starts collapsed, so a sheet laid out with no other request is placed out of sight above
         * its expanded spot.
         */
        private int state = STATE_COLLAPSED;
        // Top of the sheet when collapsed and when expanded.
        private int collapsedTop;
        private int expandedTop;
        private ViewDragHelper dragHelper;
        private WeakReference<V> viewRef;
        private TopSheetCallback callback;
        /**
         * Set for a gesture that began outside the sheet; the behaviour then passes on that
         * gesture until it ends.
         */
        private boolean ignoreEvents;

        public TopSheetBehavior() {
        }

        public TopSheetBehavior(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @SuppressWarnings("unchecked")
        public static <V extends View> TopSheetBehavior<V> from(V view) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (!(params instanceof CoordinatorLayout.LayoutParams)) {
                throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
            }
            CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
            if (!(behavior instanceof TopSheetBehavior)) {
                throw new IllegalArgumentException("The view is not associated with TopSheetBehavior");
            }
            return (TopSheetBehavior<V>) behavior;
        }

        public void setTopSheetCallback(TopSheetCallback callback) {
            this.callback = callback;
        }

        public int getState() {
            return state;
        }

        /**
         * Moves the sheet at once to STATE_EXPANDED (3) or STATE_COLLAPSED (4). Before the first
         * layout only the state is kept, and the layout places the sheet.
         */
        public void setState(int newState) {
            if (newState != STATE_EXPANDED && newState != STATE_COLLAPSED) {
                throw new IllegalArgumentException("Illegal state argument: " + newState);
            }
            if (newState == state) {
                return;
            }
            V child = viewRef == null ? null : viewRef.get();
            if (child == null) {
                state = newState;
                return;
            }
            // Stops any drag or settle in flight, so the settle runnable finds the new state and
            // leaves it alone.
            if (dragHelper != null) {
                dragHelper.abort();
            }
            int top = newState == STATE_EXPANDED ? expandedTop : collapsedTop;
            // Moves the view by the difference to the target top: collapsing an expanded 300-pixel
            // sheet at top 0 offsets it by -300.
            ViewCompat.offsetTopAndBottom(child, top - child.getTop());
            // The slide is reported before the state, with an offset of exactly 0 or 1.
            dispatchOnSlide(child, top);
            setStateInternal(newState);
        }

        @Override
        public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
            // Remembered so a sheet caught mid-drag or mid-settle keeps its place when layout runs
            // again.
            int savedTop = child.getTop();
            // The parent places the child as usual first; that position becomes the expanded top.
            parent.onLayoutChild(child, layoutDirection);
            expandedTop = child.getTop();
            // Collapsed is exactly one sheet height higher: top 0 and height 300 give a collapsed
            // top of -300, just clear of the top edge.
            collapsedTop = expandedTop - child.getHeight();
            if (state == STATE_EXPANDED) {
                ViewCompat.offsetTopAndBottom(child, expandedTop - child.getTop());
            } else if (state == STATE_COLLAPSED) {
                ViewCompat.offsetTopAndBottom(child, collapsedTop - child.getTop());
            } else {
                ViewCompat.offsetTopAndBottom(child, savedTop - child.getTop());
            }
            if (dragHelper == null) {
                dragHelper = ViewDragHelper.create(parent, dragCallback);
            }
            viewRef = new WeakReference<>(child);
            return true;
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
            // A hidden sheet, or one not laid out yet, lets every event through.
            if (!child.isShown() || dragHelper == null) {
                ignoreEvents = true;
                return false;
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Decided once per gesture at its first touch: a touch outside the sheet marks the
                // whole gesture as not the sheet's.
                ignoreEvents = !parent.isPointInChildBounds(child, (int) event.getX(), (int) event.getY());
            }
            if (ignoreEvents) {
                // Cleared at the end of the gesture so the next one is judged afresh.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    ignoreEvents = false;
                }
                return false;
            }
            return dragHelper.shouldInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
            if (!child.isShown() || dragHelper == null) {
                return false;
            }
            // A new first touch while a drag is already under way is consumed without reaching the
            // helper.
            if (state == STATE_DRAGGING && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                return true;
            }
            dragHelper.processTouchEvent(event);
            return !ignoreEvents;
        }

        /**
         * The callback hears of a change only when the state really changes and the view is still
         * alive.
         */
        private void setStateInternal(int newState) {
            if (state == newState) {
                return;
            }
            state = newState;
            V child = viewRef == null ? null : viewRef.get();
            if (child != null && callback != null) {
                callback.onStateChanged(child, newState);
            }
        }

        private void dispatchOnSlide(View child, int top) {
            if (callback == null) {
                return;
            }
            // Maps a top to 0..1 along the travel: with collapsed at -300 and expanded at 0, a top
            // of -100 gives (-100 + 300) / 300, about 0.67. A sheet of zero height has no travel,
            // so the offset snaps to 0 or 1.
            int range = expandedTop - collapsedTop;
            float offset;
            if (range <= 0) {
                offset = top >= expandedTop ? 1f : 0f;
            } else {
                offset = (float) (top - collapsedTop) / range;
            }
            callback.onSlide(child, offset);
        }

        private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(@NonNull View child, int pointerId) {
                // Only the sheet's own view can be grabbed, and not while a drag is already in
                // progress.
                return state != STATE_DRAGGING && viewRef != null && viewRef.get() == child;
            }

            @Override
            public void onViewDragStateChanged(int dragState) {
                if (dragState == ViewDragHelper.STATE_DRAGGING) {
                    setStateInternal(STATE_DRAGGING);
                }
            }

            @Override
            public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
                dispatchOnSlide(changedView, top);
            }

            @Override
            public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
                // A downward fling expands and an upward one collapses; with no speed the nearer
                // top wins, so a release at -100 between -300 and 0 (100 from expanded, 200 from
                // collapsed) expands.
                int targetState;
                if (yvel > 0) {
                    targetState = STATE_EXPANDED;
                } else if (yvel < 0) {
                    targetState = STATE_COLLAPSED;
                } else {
                    int top = releasedChild.getTop();
                    targetState = Math.abs(top - expandedTop) < Math.abs(top - collapsedTop)
                            ? STATE_EXPANDED : STATE_COLLAPSED;
                }
                int targetTop = targetState == STATE_EXPANDED ? expandedTop : collapsedTop;
                // settleCapturedViewAt returns true when movement remains, and the runnable then
                // steps it on each animation frame; already at the target, the final state is set
                // at once.
                if (dragHelper.settleCapturedViewAt(releasedChild.getLeft(), targetTop)) {
                    setStateInternal(STATE_SETTLING);
                    ViewCompat.postOnAnimation(releasedChild, new SettleRunnable(releasedChild, targetState));
                } else {
                    setStateInternal(targetState);
                }
            }

            @Override
            public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
                // Keeps the top between the collapsed and expanded tops, so the sheet can go
                // neither higher than hidden nor lower than its laid-out place.
                return Math.max(collapsedTop, Math.min(top, expandedTop));
            }

            @Override
            public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
                return child.getLeft();
            }

            @Override
            public int getViewVerticalDragRange(@NonNull View child) {
                // The full travel between the two tops; it is 0 for a sheet with no height.
                return expandedTop - collapsedTop;
            }
        };

        private class SettleRunnable implements Runnable {
            private final View view;
            private final int targetState;

            SettleRunnable(View view, int targetState) {
                this.view = view;
                this.targetState = targetState;
            }

            @Override
            public void run() {
                if (dragHelper != null && dragHelper.continueSettling(true)) {
                    ViewCompat.postOnAnimation(view, this);
                } else if (state == STATE_SETTLING) {
                    setStateInternal(targetState);
                }
            }
        }
    }
}
