/*
 * Implements each SheetCallback method as a no-op, for places that need a callback but ignore the
 * sheet's events.
 */
package com.evvetix.user.adapter;

import com.evvetix.user.interfaces.SheetCallback;

public class EmptySheetCallback implements SheetCallback {
    @Override
    public void onSlide(float v) {

    }

    @Override
    public void onHidden() {

    }

    @Override
    public void onExpandChanged(boolean b) {

    }

    @Override
    public void onOffset(float v) {

    }
}
