// Stand-in for the AMap 3D map SDK's AMap controller: keeps map state (type, camera, overlays,
// settings) and reports camera moves to the listener; takes and drops the my-location calls; draws nothing.
package com.amap.api.maps;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.Text;
import com.amap.api.maps.model.TextOptions;

import java.util.ArrayList;
import java.util.List;

public final class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final List<Text> texts = new ArrayList<Text>();
    private int mapType = MAP_TYPE_NORMAL;
    // Starts over Beijing at zoom 10 until the app moves the camera.
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
    private OnCameraChangeListener cameraListener;
    private boolean notifying;
    private int centerX = -1;
    private int centerY = -1;

    AMap() {
    }

    public void setMapType(int type) {
        this.mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMyLocationStyle(MyLocationStyle style) {
    }

    /** Screen point (px) the camera target is drawn at; kept only. */
    public void setPointToCenter(int x, int y) {
        this.centerX = x;
        this.centerY = y;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 250, null);
    }

    /**
     * Applies the update at once, then on the main looper tells the camera listener
     * (onCameraChange, onCameraChangeFinish) and the callback (onFinish). The listener is not told
     * when the camera did not change, nor about moves made from inside its own callbacks, so a
     * listener that moves the camera cannot loop.
     */
    public void animateCamera(CameraUpdate update, long durationMs, final CancelableCallback callback) {
        if (update == null) {
            return;
        }
        final CameraPosition next = update.apply(camera);
        boolean changed = !next.equals(camera);
        camera = next;
        if (changed && !notifying) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    OnCameraChangeListener listener = cameraListener;
                    if (listener == null) {
                        return;
                    }
                    notifying = true;
                    try {
                        listener.onCameraChange(next);
                        listener.onCameraChangeFinish(next);
                    } finally {
                        notifying = false;
                    }
                }
            });
        }
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public Text addText(TextOptions options) {
        Text text = new Text(options, texts);
        texts.add(text);
        return text;
    }

    /** Markers now on the map (a copy). */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** Removes every marker, polyline and text. */
    public void clear() {
        markers.clear();
        polylines.clear();
        texts.clear();
    }

    void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        cameraListener = null;
        clear();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
