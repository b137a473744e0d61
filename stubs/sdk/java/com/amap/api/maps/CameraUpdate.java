// Stand-in for the AMap 3D map SDK's CameraUpdate: a pending camera change, applied by AMap.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 20f;

    private final CameraPosition position;
    private final float zoomBy;
    private final LatLngBounds bounds;

    CameraUpdate(CameraPosition position, float zoomBy, LatLngBounds bounds) {
        this.position = position;
        this.zoomBy = zoomBy;
        this.bounds = bounds;
    }

    /** The camera after this update; a missing target keeps the current one, zoom stays in 3..20. */
    CameraPosition apply(CameraPosition current) {
        LatLng target = current.target;
        float zoom = current.zoom;
        float tilt = current.tilt;
        float bearing = current.bearing;
        if (position != null) {
            if (position.target != null) {
                target = position.target;
            }
            zoom = position.zoom;
            tilt = position.tilt;
            bearing = position.bearing;
        } else if (bounds != null) {
            target = bounds.getCenter();
        } else {
            zoom += zoomBy;
        }
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        return new CameraPosition(target, zoom, tilt, bearing);
    }
}
