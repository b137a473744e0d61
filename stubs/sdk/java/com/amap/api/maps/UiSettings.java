// Stand-in for the AMap 3D map SDK's UiSettings: takes the zoom-button switch and drops it.
package com.amap.api.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
