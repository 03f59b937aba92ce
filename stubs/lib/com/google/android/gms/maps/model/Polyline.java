// Stand-in for com.google.android.gms.maps.model.Polyline (Google Maps Android SDK), which no registry
// serves. A polyline kept in its GoogleMap's memory; remove() takes it off that map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final String id;
    private final List<Polyline> owner;
    private List<LatLng> points;
    private int color;
    private float width;

    /** Built by GoogleMap.addPolyline; {@code owner} is the map's polyline list. */
    public Polyline(String id, PolylineOptions options, List<Polyline> owner) {
        this.id = id;
        this.owner = owner;
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public void remove() {
        synchronized (owner) {
            owner.remove(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Polyline && id.equals(((Polyline) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
