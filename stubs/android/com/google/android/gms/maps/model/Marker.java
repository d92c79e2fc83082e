// Stands in for Google Maps' Marker (com.google.android.gms.maps.model): a marker on the stand-in map, drawn by its MapView.
package com.google.android.gms.maps.model;

import android.view.View;
import java.util.List;

public final class Marker {
    private final View view;
    private final List<Marker> owner;
    private BitmapDescriptor icon;
    private LatLng position;

    public Marker(View view, List<Marker> owner, MarkerOptions options) {
        if (options.getPosition() == null) throw new IllegalArgumentException("no position");
        this.view = view;
        this.owner = owner;
        this.icon = options.getIcon();
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        view.invalidate();
    }

    /**
     * Google Maps' Marker has no icon getter; this stub adds one.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        view.invalidate();
    }

    public void remove() {
        owner.remove(this);
        view.invalidate();
    }
}
