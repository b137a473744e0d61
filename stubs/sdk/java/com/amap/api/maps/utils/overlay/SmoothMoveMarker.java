// Stand-in for the AMap 3D map SDK's SmoothMoveMarker: moves one marker along a list of points
// over a set time with a main-looper Handler, reporting the distance left.
package com.amap.api.maps.utils.overlay;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class SmoothMoveMarker {
    /** Time between two moves of the marker, in ms. */
    static final long STEP_MS = 100;
    private static final double EARTH_RADIUS_M = 6371000;

    private final AMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LatLng> points = new ArrayList<LatLng>();
    // segmentStart[i] = distance along the line from points[0] to points[i], in metres.
    private double[] segmentStart = new double[0];
    private double totalLength;
    private BitmapDescriptor descriptor;
    private Marker marker;
    private MoveListener moveListener;
    private long totalDurationMs = 10000;
    private long elapsedMs;
    private boolean moving;
    private LatLng position;
    private int index;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!moving) {
                return;
            }
            elapsedMs += STEP_MS;
            boolean done = elapsedMs >= totalDurationMs;
            double travelled = done ? totalLength : totalLength * elapsedMs / totalDurationMs;
            moveTo(travelled, done);
            if (done) {
                moving = false;
            } else {
                handler.postDelayed(this, STEP_MS);
            }
            if (moveListener != null) {
                moveListener.move(Math.max(0, totalLength - travelled));
            }
        }
    };

    public SmoothMoveMarker(AMap map) {
        this.map = map;
    }

    public void setDescriptor(BitmapDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /** Sets the path (copied) and puts the marker on its first point. */
    public void setPoints(List<LatLng> newPoints) {
        stopMove();
        points.clear();
        if (newPoints != null) {
            points.addAll(newPoints);
        }
        segmentStart = new double[points.size()];
        totalLength = 0;
        for (int i = 1; i < points.size(); i++) {
            totalLength += distance(points.get(i - 1), points.get(i));
            segmentStart[i] = totalLength;
        }
        elapsedMs = 0;
        index = 0;
        position = points.isEmpty() ? null : points.get(0);
        if (position != null) {
            if (marker == null) {
                marker = map.addMarker(new MarkerOptions().position(position).icon(descriptor));
            } else {
                marker.setPosition(position);
            }
        }
    }

    /** Time the whole path takes, in seconds. */
    public void setTotalDuration(int seconds) {
        this.totalDurationMs = seconds * 1000L;
    }

    public void setMoveListener(MoveListener listener) {
        this.moveListener = listener;
    }

    /** Starts (or restarts from the first point) the move along the path. */
    public void startSmoothMove() {
        if (points.isEmpty()) {
            return;
        }
        handler.removeCallbacks(tick);
        elapsedMs = 0;
        moveTo(0, false);
        moving = true;
        handler.postDelayed(tick, STEP_MS);
    }

    public void stopMove() {
        moving = false;
        handler.removeCallbacks(tick);
    }

    public void removeMarker() {
        if (marker != null) {
            marker.remove();
            marker = null;
        }
    }

    public void destroy() {
        stopMove();
        removeMarker();
        points.clear();
        segmentStart = new double[0];
        totalLength = 0;
        moveListener = null;
        position = null;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Index in the path of the point the marker last passed (the last point once it arrived). */
    public int getIndex() {
        return index;
    }

    private void moveTo(double travelled, boolean atEnd) {
        int n = points.size();
        if (n == 0) {
            return;
        }
        if (atEnd) {
            index = n - 1;
            position = points.get(n - 1);
        } else if (n == 1 || totalLength == 0) {
            index = 0;
            position = points.get(0);
        } else {
            int i = 0;
            while (i + 2 < n && segmentStart[i + 1] <= travelled) {
                i++;
            }
            LatLng a = points.get(i);
            LatLng b = points.get(i + 1);
            double len = segmentStart[i + 1] - segmentStart[i];
            double t = len == 0 ? 0 : Math.min(1, (travelled - segmentStart[i]) / len);
            index = i;
            position = new LatLng(a.latitude + t * (b.latitude - a.latitude),
                    a.longitude + t * (b.longitude - a.longitude));
        }
        if (marker != null) {
            marker.setPosition(position);
        }
    }

    /** Great-circle distance in metres. */
    private static double distance(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    public interface MoveListener {
        /** Called after each step with the distance still to go, in metres (0 at the end). */
        void move(double remainingDistance);
    }
}
