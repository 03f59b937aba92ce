// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps Android SDK), which no registry
// serves. A marker kept in its GoogleMap's memory; remove() takes it off that map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final String id;
    private final List<Marker> owner;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private float rotation;

    /** Built by GoogleMap.addMarker; {@code owner} is the map's marker list. */
    public Marker(String id, MarkerOptions options, List<Marker> owner) {
        this.id = id;
        this.owner = owner;
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        position = latLng;
    }

    public String getTitle() {
        return title;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    /**
     * Nothing in this stub assigns rotation, so this always returns 0, while the real Marker
     * reports the rotation set through MarkerOptions or setRotation.
     */
    public float getRotation() {
        return rotation;
    }

    public void remove() {
        synchronized (owner) {
            owner.remove(this);
        }
    }

    /** Stand-in only (for tests): the icon set on this marker. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Stand-in only (for tests): the anchor, {u, v}. */
    public float[] getAnchor() {
        return new float[]{anchorU, anchorV};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Marker && id.equals(((Marker) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
