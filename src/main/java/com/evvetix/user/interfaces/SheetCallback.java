/*
 * Callback of four sheet events: two carry a float, one carries a flag.
 */
package com.evvetix.user.interfaces;

/**
 * Events of a sliding sheet.
 */
public interface SheetCallback {
    void onSlide(float v);

    void onHidden();

    void onExpandChanged(boolean b);

    void onOffset(float v);
}
