// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps Android SDK), which no
// registry serves. Holds the marker image it was made from (a bitmap, or null for the default marker).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in only (for tests): the bitmap this descriptor was made from, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
