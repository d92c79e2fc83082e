// Stands in for Google Maps' GoogleMap (com.google.android.gms.maps), drawn by Google Play services, which is absent here.
// It keeps the markers, padding, camera and listeners set on it; its MapView draws the markers on a blank map,
// and reports drags (camera moves by gesture) and taps on markers.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private int left, top, right, bottom;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraMoveStartedListener onCameraMoveStarted;
    private OnMarkerClickListener onMarkerClick;

    GoogleMap(View view) {
        this.view = view;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        view.invalidate();
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStarted = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClick = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(view, markers, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /**
     * Google Maps' GoogleMap has no getter for its markers; this stub adds one, a read-only view
     * of the list it draws.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        if (onCameraMoveStarted != null) onCameraMoveStarted.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        if (update.position != null) {
            camera = update.position;
        } else {
            LatLngBounds b = update.bounds;
            double[] sw = world(b.southwest), ne = world(b.northeast);
            // Before layout, w and h are taken as 1 pixel here, while Google Maps throws
            // IllegalStateException for a bounds update on a map with no size.
            double w = view.getWidth() - left - right - 2.0 * update.padding, h = view.getHeight() - top - bottom - 2.0 * update.padding;
            double zoom = Math.min(log2(Math.max(w, 1) / Math.max(ne[0] - sw[0], 1e-9)), log2(Math.max(h, 1) / Math.max(sw[1] - ne[1], 1e-9)));
            camera = new CameraPosition(latLng((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2), (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
        }
        view.invalidate();
    }

    /** A drag by (dx, dy) pixels moves the camera the other way. */
    void drag(float dx, float dy, boolean started) {
        if (started && onCameraMoveStarted != null) onCameraMoveStarted.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        double scale = Math.pow(2, camera.zoom);
        double[] t = world(camera.target);
        camera = new CameraPosition(latLng(t[0] - dx / scale, t[1] - dy / scale), camera.zoom);
        view.invalidate();
    }

    /** A tap on a marker's image goes to the marker click listener; the topmost marker wins. */
    void tap(float x, float y) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Bitmap image = marker.getIcon() == null ? null : marker.getIcon().bitmap;
            float[] p = screen(marker.getPosition());
            if (image != null && Math.abs(x - p[0]) <= image.getWidth() / 2f && y <= p[1] && y >= p[1] - image.getHeight()) {
                // The listener's return value is ignored, so false does not bring Google Maps'
                // default of moving the camera to the marker and opening its info window.
                if (onMarkerClick != null) onMarkerClick.onMarkerClick(marker);
                return;
            }
        }
    }

    void draw(Canvas canvas) {
        for (Marker marker : markers) {
            if (marker.getIcon() == null) continue;
            Bitmap image = marker.getIcon().bitmap;
            float[] p = screen(marker.getPosition());
            canvas.drawBitmap(image, p[0] - image.getWidth() / 2f, p[1] - image.getHeight(), null);
        }
    }

    private float[] screen(LatLng point) {
        double scale = Math.pow(2, camera.zoom);
        double[] p = world(point), t = world(camera.target);
        return new float[] {
            (float) ((p[0] - t[0]) * scale + left + (view.getWidth() - left - right) / 2.0),
            (float) ((p[1] - t[1]) * scale + top + (view.getHeight() - top - bottom) / 2.0)
        };
    }

    /** Web Mercator pixels at zoom 0 (a 256-pixel world). */
    private static double[] world(LatLng point) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, point.latitude))));
        return new double[] {(point.longitude + 180) / 360 * 256, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256};
    }

    private static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - y / 128)))), x / 256 * 360 - 180);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
