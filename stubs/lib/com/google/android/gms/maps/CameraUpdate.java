// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps Android SDK), which no registry
// serves. A camera move, applied by GoogleMap.moveCamera/animateCamera to the map's current camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Transform {
        /** The camera after the move; {@code width}/{@code height} are the map's free area in dp. */
        CameraPosition apply(CameraPosition current, float width, float height);
    }

    final Transform transform;

    CameraUpdate(Transform transform) {
        this.transform = transform;
    }
}
