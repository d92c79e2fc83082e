// Stands in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps), not usable without Google Play services.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
