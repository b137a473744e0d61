/*
 * Shows a map in one of two modes, chosen by whether the launching intent carries an "auid" extra.
 * In the first mode it follows and marks your own position from UserSession. In the second it
 * marks another user's cached position. onCreate builds the title and then the map, and both read
 * that same extra once. The start and end time fields are edited through TimePickerDialog, and the
 * search button sends them to ApiClient. Its success handler removes the previous overlays, draws
 * the returned points as a polyline with start, end and middle markers, then plays them back with
 * a SmoothMoveMarker that shows each point's time. Overlay references live in fields so that each
 * new query, and each recentring, can remove the old ones first.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.utils.SpatialRelationUtil;
import com.amap.api.maps.utils.overlay.SmoothMoveMarker;
import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;
import com.yb.loc.model.AvatarInfo;
import com.yb.loc.data.ApiClient;
import com.yb.loc.data.RequestCallback;
import com.yb.loc.data.UserSession;
import com.yb.loc.util.DateUtils;
import com.yb.loc.util.DialogUtils;
import com.yb.loc.view.TimePickerDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 地图、位置页面
 */
public class LocationActivity extends YBActivity {

    // 左上角返回
    private LinearLayout backButton;

    // 中间title标题
    private TextView titleView;

    // 地图控件
    private TextureMapView mapView;

    // 程序中地图操作类实例（可以理解为地图总控制器）
    private AMap map;

    // 轨迹图层
    private Polyline routePolyline;

    // 轨迹起点标记
    private Marker startMarker;

    // 轨迹终点标记
    private Marker endMarker;

    // 当前位置标记
    private Marker currentLocationMarker;

    // 轨迹中间散点
    private List<Marker> markers = new ArrayList<>();

    // 平滑移动标记
    private SmoothMoveMarker moveMarker;

    // 左侧竖排控制按钮组
    // 定位跳转按钮
    private ImageView locationButton;
    // 放大按钮
    private ImageView zoomInButton;
    // 缩小按钮
    private ImageView zoomOutButton;
    // 地图模式切换按钮
    private TextView mapTypeButton;

    // 地图放大、缩小 当前层级
    private float zoomLevel = 15.0f;

    // 时间区域
    private TextView startTimeView;
    private TextView endTimeView;
    // 点击这两个区域弹出时间选择框
    private LinearLayout startTimeLayout;
    private LinearLayout endTimeLayout;
    // 查询按钮
    private TextView searchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reports a custom Umeng analytics event named after the lifecycle step; every lifecycle
        // override below does the same with its own name.
        MobclickAgent.onEvent(this, "onCreate");

        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_track_search_map);

        // 创建标题
        initTitle();

        // 创建地图
        initMap(savedInstanceState);
    }

    // 创建地图
    private void initMap(Bundle savedInstanceState) {
        // 地图控件加载进来
        mapView = findViewById(R.id.track_mapview);
        // 生成创建
        mapView.onCreate(savedInstanceState);
        // 地图控制器初始化
        map = mapView.getMap();
        // 卫星模式切换
        map.setMapType(AMap.MAP_TYPE_SATELLITE);
        // 隐藏缩放按钮
        map.getUiSettings().setZoomControlsEnabled(false);

        // 左侧显示一键跳转到当前位置的按钮
        locationButton = findViewById(R.id.img_location);

        // 【重要】浏览其他用户定位地图
        Intent intent = getIntent();
        // 存在Auid 说明是查看其他用户位置画面
        if (null != intent && intent.hasExtra("auid")) {
            // In the other-user mode the jump-to-my-position button is hidden and
            // setMyLocationEnabled is never called, so the map draws no own-position layer.
            locationButton.setVisibility(View.GONE);
            int auid = intent.getIntExtra("auid", 0);
            // Centres only on the position already cached for that id; the track search later
            // sends the same id as "auid".
            showUserLocation(auid);
        } else {
            // 【重要】位置画面显示自己位置
            map.setMyLocationEnabled(true);// 显示我的位置
            // 定位图层显示方式
            MyLocationStyle myLocationStyle = new MyLocationStyle();
            // FOLLOW keeps the camera following the location layer's fixes; the interval of 1000 *
            // 60 * 60 = 3,600,000 ms sets how often a fix is requested.
            myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW);
            myLocationStyle.interval(1000 * 60 * 60); // 定位间隔一小时
            map.setMyLocationStyle(myLocationStyle);

            // 移动到显示当前位置
            showMyLocation();
            // The button re-reads UserSession on every tap, so it recentres on whatever position
            // was last stored there.
            locationButton.setVisibility(View.VISIBLE);
            locationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 移动到显示当前位置
                    showMyLocation();
                }
            });
        }

        // 高德地图监听画面移动和缩放
        map.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
            }

            // Caching the zoom here lets showMyLocation and showUserLocation recentre at the level
            // the user last settled on, instead of the initial 15.
            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // 这里是地图一次放大缩小完成后进行回调，获取当前放大缩小的层级
                zoomLevel = cameraPosition.zoom;
            }
        });

        // 地图放大按钮
        zoomInButton = findViewById(R.id.img_zoom_add);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 地图放大
                if (null != map) {
                    // Each tap animates the camera one level in over 1000 ms; zoomLevel picks up
                    // the new value once onCameraChangeFinish fires.
                    map.animateCamera(CameraUpdateFactory.zoomIn(), 1000, null);
                }
            }
        });

        // 地图缩小按钮
        zoomOutButton = findViewById(R.id.img_zoom_minus);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 地图缩小
                if (null != map) {
                    // Mirrors the zoom-in button, one level out over 1000 ms.
                    map.animateCamera(CameraUpdateFactory.zoomOut(), 1000, null);
                }
            }
        });

        // 地图模式切换按钮
        mapTypeButton = findViewById(R.id.tv_map_type);
        mapTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != map) {
                    // Only the satellite and normal types are toggled; any other type leaves both
                    // the map and the label unchanged. The label names the mode a tap will switch
                    // to. The map starts in satellite mode, and one tap switches it to normal and
                    // sets the satellite text.
                    int type = map.getMapType();
                    // 显示为普通地图模式
                    if (AMap.MAP_TYPE_SATELLITE == type) {
                        map.setMapType(AMap.MAP_TYPE_NORMAL); // 普通模式
                        mapTypeButton.setText(LocationActivity.this.getResources().getString(R.string.text_map_type_satellite));
                    } else if (AMap.MAP_TYPE_NORMAL == type) {
                        map.setMapType(AMap.MAP_TYPE_SATELLITE); // 卫星地图模式
                        mapTypeButton.setText(LocationActivity.this.getResources().getString(R.string.text_map_type_normal));
                    }
                }
            }
        });


        // 定位开始、结束时间
        startTimeView = findViewById(R.id.tv_start_time);
        endTimeView = findViewById(R.id.tv_end_time);
        // 默认开始、结束时间
        startTimeView.setText(DateUtils.getThreeHoursAgo());
        // These default strings are also what the search sends if the user never opens a picker,
        // and the picker handlers below parse them with "yyyy-MM-dd HH:mm".
        endTimeView.setText(DateUtils.now());
        // 点击弹出框区域
        startTimeLayout = findViewById(R.id.layout_start_time);
        startTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String startTime = startTimeView.getText().toString().trim();
                // The picker is seeded with the field's current value split into year, month, day,
                // hour and minute strings, so reopening it starts from the last time chosen.
                Date date = DateUtils.parse(startTime, "yyyy-MM-dd HH:mm");

                String year = DateUtils.format2(date, "yyyy");
                String month = DateUtils.format2(date, "MM");
                String day = DateUtils.format2(date, "dd");
                String hour = DateUtils.format2(date, "HH");
                String minute = DateUtils.format2(date, "mm");

                TimePickerDialog dialog = new TimePickerDialog(LocationActivity.this, year, month, day, hour, minute, new TimePickerDialog.OnTimeSelectListener() {
                    @Override
                    public void onTimeSelected(String time) {
                        // The selected string is written straight into the field; the search
                        // button reads the fields only at click time, so the last pick wins.
                        startTimeView.setText(time);
                    }
                });
                dialog.show();
            }
        });

        endTimeLayout = findViewById(R.id.layout_end_time);
        endTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the start picker, seeded from and writing back to the end field.
                String endTime = endTimeView.getText().toString().trim();
                Date date = DateUtils.parse(endTime, "yyyy-MM-dd HH:mm");

                String year = DateUtils.format2(date, "yyyy");
                String month = DateUtils.format2(date, "MM");
                String day = DateUtils.format2(date, "dd");
                String hour = DateUtils.format2(date, "HH");
                String minute = DateUtils.format2(date, "mm");

                TimePickerDialog dialog = new TimePickerDialog(LocationActivity.this, year, month, day, hour, minute, new TimePickerDialog.OnTimeSelectListener() {
                    @Override
                    public void onTimeSelected(String time) {
                        endTimeView.setText(time);
                    }
                });
                dialog.show();
            }
        });

        // 查询运动轨迹按钮
        searchButton = findViewById(R.id.tv_track_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String startTime = startTimeView.getText().toString().trim();
                final String endTime = endTimeView.getText().toString().trim();

                Map<String, String> params = new HashMap<>();
                // uid is always sent. auid is added only when the current intent has it, and
                // getIntent is read at click time, so a replacement set in onNewIntent changes it.
                // datetime is the constant "1".
                params.put("uid", UserSession.getInstance().getUserId()); // 自己的uid
                Intent intent = LocationActivity.this.getIntent();
                if (null != intent && intent.hasExtra("auid")) {
                    params.put("auid", String.valueOf(intent.getIntExtra("auid", 0)));
                }
                params.put("datetime", "1");
                params.put("start_time", startTime);
                params.put("end_time", endTime);

                // Only onSuccess acts; the error, cancel and finish handlers are empty, so a
                // failed request leaves the previous track on the map.
                ApiClient.getInstance(LocationActivity.this).getLocationList(params, new RequestCallback() {
                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {}
                    @Override
                    public void onCancelled(Callback.CancelledException cex) {}
                    @Override
                    public void onFinished() {}

                    @Override
                    public void onSuccess(String result) {
                        // Any failure while parsing or drawing ends the handler with the failure
                        // toast. Errors, cancels and an empty body show nothing to the user.
                        try {
                            if (DateUtils.isNotEmpty(result)) {
                                JSONObject json = new JSONObject(result);
                                if (json.has("r")) {
                                    // The expected body has r as the status code. With r 0 it
                                    // carries a "result" array of objects holding lat, lng and
                                    // loctime as strings. With r -1 it may carry errmsg. Any other
                                    // r, or a body without r, changes nothing.
                                    int code = json.getInt("r");

                                    String errmsg = "";
                                    if (0 == code) { // 请求成功

                                        JSONArray array = json.getJSONArray("result");
                                        // An empty array skips everything below, including the
                                        // clearing, so the previous track and markers stay on
                                        // screen.
                                        int count = array.length();

                                        // 存在位置信息才画轨迹图
                                        if (count > 0) {
                                            List<LatLng> pointList = new ArrayList<>();
                                            List<String> loctimeList = new ArrayList<>();

                                            // pointList and loctimeList stay index-aligned,
                                            // because entry i of each comes from array element i;
                                            // the playback listener relies on this to pick the
                                            // time for a point. A non-numeric lat or lng throws
                                            // into the catch below.
                                            for (int i = 0; i < count; i++) {
                                                // 拿到每一个坐标点
                                                JSONObject o = array.getJSONObject(i);

                                                double lat = Double.parseDouble(o.getString("lat")); // 纬度
                                                double lng = Double.parseDouble(o.getString("lng")); // 经度
                                                // 画一个点
                                                pointList.add(new LatLng(lat, lng));
                                                loctimeList.add(o.getString("loctime"));
                                            }

                                            // 若存在地图信息
                                            if (null != map) {
                                                // 先清除上一条轨迹
                                                if (null != routePolyline) {
                                                    // Every overlay from the previous query, and the
                                                    // single position marker, is removed before drawing,
                                                    // so only one track is ever on the map at a time.
                                                    routePolyline.remove();
                                                }
                                                // 先清除清除所有的轨迹点
                                                if (null != markers && !markers.isEmpty()) {
                                                    int markerCount = markers.size();
                                                    for (int i = 0; i < markerCount; i++) {
                                                        markers.get(i).remove();
                                                    }
                                                    markers.clear();
                                                }
                                                // 先清除起点
                                                if (null != startMarker) {
                                                    startMarker.remove();
                                                }
                                                // 先清除终点
                                                if (null != endMarker) {
                                                    endMarker.remove();
                                                }
                                                // 先清除当前位置标记
                                                if (null != currentLocationMarker) {
                                                    currentLocationMarker.remove();
                                                }
                                                if (null != moveMarker) {
                                                    // destroy leaves this object unusable, which is why
                                                    // a new SmoothMoveMarker is created for each query
                                                    // further down.
                                                    moveMarker.stopMove(); // 停止轨迹移动
                                                    moveMarker.removeMarker(); // 移除移动标记
                                                    moveMarker.destroy(); // 回收资源，destroy后该对象不可用
                                                }

                                                // 起点与倒数第二个点组成的显示范围
                                                LatLngBounds bounds = new LatLngBounds.Builder().include(pointList.get(0)).include(pointList.get(Math.max(0, pointList.size() - 2))).build();
                                                // The bounds span the first point and the
                                                // second-to-last one, with 50 px padding. With 5
                                                // points that is index 0 and index 3. With 1 point,
                                                // max(0, -1) = 0 makes both corners the same point.
                                                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));

                                                // 开始画最新的运动轨迹
                                                routePolyline = map.addPolyline(new PolylineOptions().addAll(pointList)
                                                        .geodesic(true)
                                                        .color(LocationActivity.this.getResources().getColor(R.color.mainColor))
                                                        .width(20.0f));

                                                // 画起始点、终点和轨迹
                                                LatLng startLatLng = null;
                                                LatLng endLatLng = null;
                                                // Index 0 becomes the start, the last index the end
                                                // and every other index a middle marker. For
                                                // example, 1 point gives only a start, 2 points give
                                                // a start and an end with no middle markers, and 5
                                                // points give 3 middle markers.
                                                int pointCount = pointList.size();
                                                for (int i = 0; i < pointCount; i++) {
                                                    if (0 == i) {
                                                        // 起始点
                                                        startLatLng = pointList.get(i);
                                                    } else if ((pointCount - 1) == i) {
                                                        // 终点位置
                                                        endLatLng = pointList.get(i);
                                                    } else {
                                                        // 中间散点
                                                        Marker amarker = map.addMarker(new MarkerOptions()
                                                                .position(pointList.get(i))
                                                                .icon(BitmapDescriptorFactory
                                                                        .fromResource(R.drawable.icon_track_move)));
                                                        markers.add(amarker);
                                                    }
                                                }

                                                if (null != startLatLng) {
                                                    // 起始位置标记
                                                    startMarker = map.addMarker(new MarkerOptions()
                                                            .position(startLatLng)
                                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_location_marker_start)));

                                                    // 跳转到开始位置
                                                    map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(startLatLng, 19f, 0, 0)));
                                                    // After the bounds move, the camera is sent to the
                                                    // start at zoom 19 with tilt and bearing 0, and the
                                                    // toast shows the loctime of index 0.
                                                    DialogUtils.showToast(LocationActivity.this, loctimeList.get(0), 1000);
                                                }

                                                // endLatLng stays null only when there is a single
                                                // point, so no end marker is drawn then.
                                                if (null != endLatLng) {
                                                    // 终点方向标记
                                                    endMarker = map.addMarker(new MarkerOptions()
                                                            .position(endLatLng)
                                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_location_marker_end)));
                                                }

                                                // 加入移动标记
                                                moveMarker = new SmoothMoveMarker(map);
                                                // The playback marker is built on the same map, and
                                                // its icon differs from the static middle markers.
                                                moveMarker.setDescriptor(BitmapDescriptorFactory.fromResource(R.drawable.icon_track_running_hisoty));

                                                // 从离起点最近的点开始设置移动的轨迹点
                                                Pair<Integer, LatLng> pairInfo = SpatialRelationUtil.calShortestDistancePoint(pointList, startLatLng);
                                                // startLatLng is pointList[0], so the nearest point
                                                // is at zero distance. When no later point shares
                                                // those coordinates, that is index 0 and playback
                                                // covers the whole list. The entry found is
                                                // overwritten with the start point before the
                                                // sub-list from it to the end is handed to the
                                                // marker.
                                                pointList.set(pairInfo.first, startLatLng);
                                                List<LatLng> subPoints = pointList.subList(pairInfo.first, pointList.size());
                                                moveMarker.setPoints(subPoints);

                                                // The whole sub-list is traversed in 10 seconds
                                                // however many points it has; for example, 100
                                                // points give about 0.1 s per segment.
                                                moveMarker.setTotalDuration(10); // 设置移动的总时间 单位秒

                                                // 设置监听
                                                moveMarker.setMoveListener(new SmoothMoveMarker.MoveListener() {
                                                    @Override
                                                    public void move(final double step) {
                                                        // Toasts and camera moves are posted with
                                                        // runOnUiThread, because UI changes must run on the
                                                        // main thread and this callback is not relied on to
                                                        // arrive there.
                                                        LocationActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                LatLng point = moveMarker.getPosition();
                                                                // 当前时间状态
                                                                int index = moveMarker.getIndex();
                                                                // The marker's current index selects the loctime to
                                                                // show, after a range check against pointCount. The
                                                                // camera then follows the marker at zoom 19 on every
                                                                // step.
                                                                if (null != point && index >= 0 && index < pointCount) {
                                                                    DialogUtils.showToast(LocationActivity.this, loctimeList.get(index), 1000);
                                                                }
                                                                if (null != map) {
                                                                    map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(point, 19f, 0, 0)));
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                                // 开始移动
                                                moveMarker.startSmoothMove();
                                            }
                                        }
                                    } else if (-1 == code) {
                                        // A missing or empty errmsg shows nothing; only a
                                        // non-empty message opens an alert.
                                        errmsg = (json.has("errmsg") ?
                                                json.getString("errmsg") : "");
                                        if (DateUtils.isNotEmpty(errmsg)) {
                                            DialogUtils.showAlertDialog(LocationActivity.this, errmsg);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            DialogUtils.showShortToast(LocationActivity.this, getString(R.string.tips_request_failed));
                        }
                    }
                });
            }
        });
    }

    /**
     * 地图页面 浏览其他人的数据
     *
     * @param auid 对方用户id
     */
    private void showUserLocation(int auid) {
        // Uses the position cached in UserSession for this id and makes no request; if no entry is
        // found (null), nothing is drawn.
        AvatarInfo avatarInfo = UserSession.getInstance().findLocationByAuid(auid);
        if (null != avatarInfo) {
            double latitude = avatarInfo.getLatitude();  //纬度
            double longitude = avatarInfo.getLongitude(); //经度
            // 都不为0
            if (latitude != 0 && longitude != 0) {
                // A 0 in either coordinate is treated as no fix, so for example (0, 116.4) is
                // skipped even though only the latitude is 0.
                LatLng latLng = new LatLng(latitude, longitude);
                if (null != map) {
                    // 移动到显示当前位置
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, zoomLevel, 0, 0)));

                    // This marker is shared with showMyLocation and the track search, so only one
                    // position marker exists at a time.
                    if (null != currentLocationMarker) {
                        currentLocationMarker.remove();
                    }

                    // 插入一个图标
                    currentLocationMarker = map.addMarker(new MarkerOptions()
                            .position(latLng)
                            .icon(BitmapDescriptorFactory
                                    .fromResource(avatarInfo.getIconResId())));
                }
            }
        }
    }

    /**
     * 显示我的全局定位 纬度、经度为层级中心点
     */
    private void showMyLocation() {
        // 纬度、经度都不为空才做处理
        if (null != UserSession.getInstance().getLatitude()
                && UserSession.getInstance().getLatitude() != 0
                && null != UserSession.getInstance().getLongitude()
                && UserSession.getInstance().getLongitude() != 0) {
            // Reached only when both session coordinates are non-null and non-zero. The values
            // come from UserSession, not from the map's location layer, and recentring keeps the
            // current zoomLevel.
            Double latitude = UserSession.getInstance().getLatitude();  //纬度
            Double longitude = UserSession.getInstance().getLongitude(); //经度

            // 地图定位
            LatLng latLng = new LatLng(latitude, longitude);
            if (null != map) {
                // 移动到显示当前位置
                map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, zoomLevel, 0, 0)));

                // The previous position marker is removed first, so repeated taps on the location
                // button do not stack icons.
                if (null != currentLocationMarker) {
                    currentLocationMarker.remove();
                }

                // 插入一个图标
                currentLocationMarker = map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.mipmap.qb_user_location0)));
            }
        }
    }

    /**
     * 生成页面标题
     */
    private void initTitle() {
        // 左侧返回按钮
        backButton = findViewById(R.id.btn_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only this screen.
                LocationActivity.this.finish();
            }
        });
        // 中央标题
        titleView = findViewById(R.id.title_name);
        // 默认标题是我的位置
        titleView.setText(getString(R.string.title_my_location));
        // Uses the same auid test as initMap to pick the title; both run only from onCreate, so
        // the title is fixed for the activity's life.
        Intent intent = getIntent();
        // 存在Auid 说明是查看其他用户位置画面
        if (null != intent && intent.hasExtra("auid")) {
            titleView.setText(getString(R.string.title_ta_location));
        }
    }

    private void checkIntent() {
        getIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls, such as the auid read in the
        // search handler, see the new extras; the title and map mode set in onCreate are not
        // rebuilt.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onEvent(this, "onPause");
        //在activity执行onPause时执行mapView. onPause ()，实现地图生命周期管理
        if (null != mapView) {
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
        // The track playback stops before the map it moves on is destroyed.
        if (null != moveMarker) {
            moveMarker.destroy();
        }

        //在activity执行onDestroy时执行mapView.onDestroy()，实现地图生命周期管理
        if (null != mapView) {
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
        checkIntent();
        //在activity执行onResume时执行mapView. onResume ()，实现地图生命周期管理
        if (null != mapView) {
            mapView.onResume();
        }
        // showPrivacyDialog comes from YBActivity and runs on every resume, after the map has been
        // resumed.
        showPrivacyDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mapView.onSaveInstanceState (outState)，实现地图生命周期管理
        if (null != mapView) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
