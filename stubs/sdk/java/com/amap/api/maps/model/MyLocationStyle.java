// Stand-in for the AMap 3D map SDK's MyLocationStyle: holds the my-location layer mode and refresh interval.
package com.amap.api.maps.model;

public final class MyLocationStyle {
    /** Follow mode: the camera keeps the device position in view. */
    public static final int LOCATION_TYPE_FOLLOW = 2;

    private int myLocationType = LOCATION_TYPE_FOLLOW;
    private long interval = 1000;

    public MyLocationStyle myLocationType(int type) {
        this.myLocationType = type;
        return this;
    }

    public MyLocationStyle interval(long intervalMs) {
        this.interval = intervalMs;
        return this;
    }

    public int getMyLocationType() {
        return myLocationType;
    }

    public long getInterval() {
        return interval;
    }
}
