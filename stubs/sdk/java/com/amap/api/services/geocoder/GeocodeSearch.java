// Stand-in for the AMap search SDK's GeocodeSearch: reverse geocoding through android.location.Geocoder
// on a background thread, answered on the main looper.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;
import java.util.Locale;

public class GeocodeSearch {
    /** Coordinate type of AMap (GCJ-02) points. */
    public static final String AMAP = "autonavi";
    /** Result code of a search that found an address. */
    public static final int CODE_SUCCESS = 1000;
    /** Result code when the geocoder is missing, fails or finds nothing. */
    public static final int CODE_NO_RESULT = 1802;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /** Answers onRegeocodeSearched(result, 1000) or (result with a null address, 1802). */
    public void getFromLocationAsyn(final RegeocodeQuery query) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String address = lookUp(query);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        OnGeocodeSearchListener l = listener;
                        if (l == null) {
                            return;
                        }
                        if (address != null) {
                            l.onRegeocodeSearched(new RegeocodeResult(new RegeocodeAddress(address)), CODE_SUCCESS);
                        } else {
                            l.onRegeocodeSearched(new RegeocodeResult(null), CODE_NO_RESULT);
                        }
                    }
                });
            }
        }, "GeocodeSearch").start();
    }

    @SuppressWarnings("deprecation")
    private String lookUp(RegeocodeQuery query) {
        LatLonPoint p = query == null ? null : query.getPoint();
        if (p == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> found = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(p.getLatitude(), p.getLongitude(), 1);
            if (found == null || found.isEmpty()) {
                return null;
            }
            Address a = found.get(0);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                String line = a.getAddressLine(i);
                if (line != null && line.length() > 0) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(line);
                }
            }
            return sb.length() > 0 ? sb.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }
}
