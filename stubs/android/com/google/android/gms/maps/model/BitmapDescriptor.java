// Stands in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model): the image a marker is drawn with.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
