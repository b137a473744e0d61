/*
 * Lets the user pick a point on an AMap map and returns its coordinates and address to the calling
 * activity. The map starts in satellite mode and follows the device location. The start point
 * comes from the intent extras lat, lng and address, or failing that from the last coordinates in
 * UserSession. While the camera moves, a marker tracks its centre. When a move ends, the centre is
 * stored and reverse-geocoded, and hasLocation stays false until a matching address arrives.
 * Submit returns the point rounded to six decimals, and the TextureMapView lifecycle is forwarded
 * from the activity callbacks.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;
import com.yb.loc.data.AppConstants;
import com.yb.loc.data.UserSession;
import com.yb.loc.util.DialogUtils;

import java.util.Locale;

/**
 * 地图选点页面
 */
public class SelectPointActivity extends YBActivity {

    private ImageView backButton;

    private TextureMapView mapView;
    private AMap aMap;
    private TextView addressView;
    private Marker marker;
    private TextView submitView;
    private TextView mapTypeView;

    /**
     * True only while latitude, longitude and address describe the same point. It is set by the
     * start position or by a matching geocode reply, and it is cleared whenever a camera move
     * finishes.
     */
    private boolean hasLocation = false;
    private double latitude;
    private double longitude;
    private String address;
    /**
     * Shared by both camera callbacks and the start positioning, so the camera keeps the user's
     * current zoom when it is re-centred. 15 is used until the first camera change.
     */
    private float zoom = 15.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_select_point);

        initViews();

        //初始化地图
        initMap(savedInstanceState);
    }

    private void initViews() {
        backButton = findViewById(R.id.img_back_appoint);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initMap(Bundle savedInstanceState) {
        addressView = findViewById(R.id.tv_address_appoint);
        mapView = findViewById(R.id.loc_map_appoint);
        // TextureMapView needs onCreate with the saved state before getMap is used. onResume,
        // onPause, onSaveInstanceState and onDestroy are forwarded further down.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
        aMap.setMyLocationEnabled(true);
        MyLocationStyle style = new MyLocationStyle();
        // FOLLOW keeps the camera on the device location, and the interval of 3600000 ms asks for
        // a location update once an hour.
        style.myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW);
        style.interval(3600000);
        aMap.setMyLocationStyle(style);
        aMap.getUiSettings().setZoomControlsEnabled(false);

        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Fires repeatedly during a move. A target with either coordinate exactly 0 is
                // skipped and leaves the marker where it is.
                LatLng point = cameraPosition.target;
                zoom = cameraPosition.zoom;
                if (null != point && point.latitude != 0 && point.longitude != 0) {
                    // The camera is re-animated to its own target with tilt 0 and bearing 0, which
                    // flattens and north-aligns the view. The marker is then replaced at the new
                    // centre.
                    aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(point, zoom, 0, 0)));
                    if (null != marker) {
                        marker.remove();
                    }
                    marker = aMap.addMarker(new MarkerOptions().position(point).
                            icon(BitmapDescriptorFactory.
                                    fromResource(R.drawable.icon_map_location_marker)));
                }
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Cleared first so submit shows the waiting alert until this move's address
                // arrives.
                hasLocation = false;
                // Captured as final so the listener can later compare this move's point with the
                // latest latitude and longitude fields.
                final LatLng point = cameraPosition.target;
                zoom = cameraPosition.zoom;
                latitude = point.latitude;
                longitude = point.longitude;
                final GeocodeSearch geocoderSearch = new GeocodeSearch(SelectPointActivity.this);
                geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                    @Override
                    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                        // Only a result with code 1000 and a non-null formatted address for the
                        // latest camera position updates the address and re-enables submit. Any
                        // other outcome, such as the late reply of an earlier pan, leaves
                        // hasLocation as it is.
                        if (rCode == 1000 && point.latitude == latitude && point.longitude == longitude) {
                            if (result != null && result.getRegeocodeAddress() != null
                                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                                address = result.getRegeocodeAddress().getFormatAddress();
                                hasLocation = true;
                                // With a zero coordinate the address is still accepted, but the
                                // camera and marker are not moved.
                                if (latitude != 0 && longitude != 0) {
                                    LatLng location = new LatLng(latitude, longitude);
                                    aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(location, zoom, 0, 0)));
                                    if (null != marker) {
                                        marker.remove();
                                    }
                                    marker = aMap.addMarker(new MarkerOptions().position(location).
                                            icon(BitmapDescriptorFactory.
                                                    fromResource(R.drawable.icon_map_location_marker)));
                                }
                                addressView.setText(address);
                            }
                        }
                    }

                    @Override
                    public void onGeocodeSearched(GeocodeResult result, int i) {
                    }
                });

                // Asks for the address within 200 metres of the point, with the coordinates given
                // in AMap's own system. The reply arrives in onRegeocodeSearched.
                RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(point.latitude, point.longitude), 200, GeocodeSearch.AMAP);
                geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
            }
        });

        final Intent intent = getIntent();
        // All three extras must be present. If any is missing, the session's last location is used
        // instead.
        if (intent != null && intent.hasExtra("lat") && intent.hasExtra("lng") && intent.hasExtra("address")) {
            double lat = intent.getDoubleExtra("lat", 0);
            double lng = intent.getDoubleExtra("lng", 0);
            String addressText = intent.getStringExtra("address");

            latitude = lat;
            longitude = lng;
            address = addressText;
            hasLocation = true;
            // A zero coordinate still sets hasLocation and the address text, but no marker is
            // placed.
            if (lat != 0 && lng != 0) {
                LatLng location = new LatLng(lat, lng);
                aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(location, zoom, 0, 0)));
                if (null != marker) {
                    marker.remove();
                }
                marker = aMap.addMarker(new MarkerOptions().position(location).
                        icon(BitmapDescriptorFactory.
                                fromResource(R.drawable.icon_map_location_marker)));
            }
            addressView.setText(addressText);
        } else if (null != UserSession.getInstance().getLatitude()
                && UserSession.getInstance().getLatitude() != 0
                && UserSession.getInstance().getLongitude() != null
                && UserSession.getInstance().getLongitude() != 0) {
            Double lat = UserSession.getInstance().getLatitude();
            Double lng = UserSession.getInstance().getLongitude();
            String addressText = UserSession.getInstance().getAddress();

            // The Double values are unboxed here. The branch condition has already ruled out null
            // and zero.
            latitude = lat;
            longitude = lng;
            address = addressText;
            hasLocation = true;
            if (lat != 0 && lng != 0) {
                LatLng location = new LatLng(lat, lng);
                aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(location, zoom, 0, 0)));
                if (null != marker) {
                    marker.remove();
                }
                marker = aMap.addMarker(new MarkerOptions().position(location).
                        icon(BitmapDescriptorFactory.
                                fromResource(R.drawable.icon_map_location_marker)));
            }
            // If neither branch applies, hasLocation stays false and submit is blocked until the
            // first camera move is geocoded.
            addressView.setText(addressText);
        }

        submitView = findViewById(R.id.tv_submit_appoint);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasLocation) {
                    //返回数据 结束界面
                    Intent intent = new Intent();
                    // Rounds to six decimals by formatting and re-parsing; for example, 31.2304167
                    // becomes "31.230417" and then 31.230417. Locale.US keeps '.' as the decimal
                    // separator, so parseDouble does not fail under locales that write ','.
                    intent.putExtra("lat", Double.parseDouble(String.format(Locale.US, "%.6f", latitude)));
                    intent.putExtra("lng", Double.parseDouble(String.format(Locale.US, "%.6f", longitude)));
                    intent.putExtra("address", address);
                    // The caller receives AppConstants.resultCodePoint as the result code, not
                    // RESULT_OK, so onActivityResult there has to compare resultCode against that
                    // constant.
                    setResult(AppConstants.resultCodePoint, intent);
                    finish();
                } else {
                    // Shown while no address matches the current point, for example while a
                    // geocode request is still pending.
                    DialogUtils.showAlertDialog(SelectPointActivity.this, getString(R.string.text_get_location_ing));
                }
            }
        });

        mapTypeView = findViewById(R.id.tv_map_type_select);
        mapTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != aMap) {
                    int type = aMap.getMapType();
                    // Toggles only between satellite and normal. Any other map type is left as it
                    // is. The label names the type that the next tap switches to.
                    if (AMap.MAP_TYPE_SATELLITE == type) {
                        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                        mapTypeView.setText(getString(R.string.text_map_satellite));
                    } else if (AMap.MAP_TYPE_NORMAL == type) {
                        aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                        mapTypeView.setText(getString(R.string.text_map_normal));
                    }
                }
            }
        });
    }

    private void readIntent() {
        getIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent's extras are stored but not applied, because the start position is read
        // only in initMap during onCreate.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onEvent(this, "onPause");
        if (null != mapView) {
            // The map view is paused together with the activity, as TextureMapView requires.
            mapView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        MobclickAgent.onEvent(this, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MobclickAgent.onEvent(this, "onDestroy");
        if (null != mapView) {
            // Releases the map view's resources when the activity is destroyed.
            mapView.onDestroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onEvent(this, "onResume");
        readIntent();
        if (null != mapView) {
            // The map view resumes after the activity, matching the onPause forwarding above.
            mapView.onResume();
        }
        showPrivacyDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != mapView) {
            // Lets the map view save its state into the same bundle that later reaches
            // mapView.onCreate in initMap.
            mapView.onSaveInstanceState(outState);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
