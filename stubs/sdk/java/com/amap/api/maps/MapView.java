// Stand-in for the AMap 3D map SDK's MapView: an empty FrameLayout that owns an AMap and takes the
// activity lifecycle calls; draws no map. It behaves as the TextureMapView stand-in does.
package com.amap.api.maps;

import android.content.Context;
import android.util.AttributeSet;

public class MapView extends TextureMapView {
    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
