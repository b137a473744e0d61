// Stand-in for the AMap 3D map SDK's SpatialRelationUtil: nearest point on a polyline, computed
// in a local flat projection around the query point.
package com.amap.api.maps.utils;

import android.util.Pair;

import com.amap.api.maps.model.LatLng;

import java.util.List;

public final class SpatialRelationUtil {
    private static final double METRES_PER_DEGREE = 111319.49;

    private SpatialRelationUtil() {
    }

    /**
     * Nearest point to {@code point} on the polyline through {@code points}. Returns the index of
     * the start of the nearest segment and the point itself (the first segment wins a tie), or null
     * when there are no points or no query point.
     */
    public static Pair<Integer, LatLng> calShortestDistancePoint(List<LatLng> points, LatLng point) {
        if (points == null || points.isEmpty() || point == null) {
            return null;
        }
        if (points.size() == 1) {
            return new Pair<Integer, LatLng>(0, points.get(0));
        }
        double kx = Math.cos(Math.toRadians(point.latitude)) * METRES_PER_DEGREE;
        double ky = METRES_PER_DEGREE;
        int bestIndex = 0;
        LatLng best = points.get(0);
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i + 1 < points.size(); i++) {
            LatLng a = points.get(i);
            LatLng b = points.get(i + 1);
            // Coordinates in metres relative to the query point.
            double ax = lngDelta(a.longitude, point.longitude) * kx;
            double ay = (a.latitude - point.latitude) * ky;
            double bx = lngDelta(b.longitude, point.longitude) * kx;
            double by = (b.latitude - point.latitude) * ky;
            double dx = bx - ax;
            double dy = by - ay;
            double len2 = dx * dx + dy * dy;
            double t = len2 == 0 ? 0 : -(ax * dx + ay * dy) / len2;
            t = Math.max(0, Math.min(1, t));
            double px = ax + t * dx;
            double py = ay + t * dy;
            double dist = px * px + py * py;
            if (dist < bestDist) {
                bestDist = dist;
                bestIndex = i;
                if (t == 0) {
                    best = a;
                } else if (t == 1) {
                    best = b;
                } else {
                    best = new LatLng(a.latitude + t * (b.latitude - a.latitude),
                            a.longitude + t * lngDelta(b.longitude, a.longitude));
                }
            }
        }
        return new Pair<Integer, LatLng>(bestIndex, best);
    }

    /** to - from in degrees of longitude, taking the short way round. */
    private static double lngDelta(double to, double from) {
        double d = to - from;
        while (d > 180) {
            d -= 360;
        }
        while (d < -180) {
            d += 360;
        }
        return d;
    }
}
