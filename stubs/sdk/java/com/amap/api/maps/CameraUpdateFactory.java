// Stand-in for the AMap 3D map SDK's CameraUpdateFactory: makes the camera changes the app asks for.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position, 0f, null);
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(null, 1f, null);
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(null, -1f, null);
    }

    /** Centres the camera on the middle of the bounds; the zoom is kept (no view geometry here). */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, 0f, bounds);
    }
}
