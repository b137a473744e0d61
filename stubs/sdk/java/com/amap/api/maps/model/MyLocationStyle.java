// Stand-in for the AMap 3D map SDK's MyLocationStyle: holds the my-location refresh interval; the layer mode is taken and dropped.
package com.amap.api.maps.model;

public final class MyLocationStyle {
    /** Follow mode: the camera keeps the device position in view. */
    public static final int LOCATION_TYPE_FOLLOW = 2;

    private long interval = 1000;

    public MyLocationStyle myLocationType(int type) {
        return this;
    }

    public MyLocationStyle interval(long intervalMs) {
        this.interval = intervalMs;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
