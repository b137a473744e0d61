/*
 * Runs the signed-in home screen: a map with the user's own marker and markers for followed
 * contacts, a horizontal strip of contact avatars, and the panels above the map that describe
 * whichever avatar is selected. onCreate either sends a signed-out user to LoginActivity or builds
 * the views and checks the three runtime permissions; only after those are granted does
 * initLocationAndPush start push, take a one-shot location fix and put the user's own avatar into
 * the shared list. Every onResume shows the agreement or push-tip dialog, refreshes the account
 * from the server and, depending on the returned vip flag, loads the contact list or trims it. The
 * UserSession singleton's location list is the shared state: network replies, location fixes and
 * broadcasts all write to it, and FriendAdapter rebinds from it, placing or moving each avatar's
 * map marker as it binds.
 */
package com.yb.loc.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.igexin.sdk.PushManager;
import com.makeramen.roundedimageview.RoundedImageView;
import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;
import com.yb.loc.model.AvatarInfo;
import com.yb.loc.broadcastReceiver.BatteryChangeReceiver;
import com.yb.loc.data.ApiClient;
import com.yb.loc.data.RequestCallback;
import com.yb.loc.data.UserSession;
import com.yb.loc.getui.GetuiIntentService;
import com.yb.loc.getui.GetuiPushService;
import com.yb.loc.service.MiniService;
import com.yb.loc.util.AdManager;
import com.yb.loc.util.AppStateUtil;
import com.yb.loc.util.AppUtils;
import com.yb.loc.util.DateUtils;
import com.yb.loc.util.DialogUtils;
import com.yb.loc.util.HomeKeyWatcher;
import com.yb.loc.util.LocationHelper;
import com.yb.loc.util.PrefsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * Implements the battery listener so each battery broadcast rebinds the avatar strip; registration
 * happens in initViews and is undone in onDestroy.
 */
public class MainActivity extends YBActivity implements BatteryChangeReceiver.BatteryListener {

    /**
     * Request code for the single three-permission request; onRequestPermissionsResult matches on
     * it, and it must stay distinct from 10091, which marks the return from the app's system
     * settings page.
     */
    private final int permissionRequestCode = 10085;

    private TextureMapView mapView;
    private AMap aMap;
    private RecyclerView friendList;
    private TextView locationText;
    private TextView timeText;
    private TextView distanceText;
    private TextView longTimeText;
    private RelativeLayout distanceLayout;
    private RelativeLayout warningLayout;
    private LinearLayout foldButton;
    private ImageView foldIcon;
    private TextView foldText;
    private LinearLayout attentContent;
    private RelativeLayout functionLayout;
    private LinearLayout noticeTaLayout;
    private RelativeLayout noticeLayout;
    private RelativeLayout taTrackLayout;
    private RelativeLayout longTimeLayout;
    private ImageView addButton;
    private ImageView mineButton;
    private Button addTopButton;
    private Button functionButton;
    private Button trackButton;
    private RelativeLayout myTrackLayout;
    private TextView mapTypeText;

    private ImageView vipBadge;
    private BatteryChangeReceiver batteryReceiver;
    private FriendAdapter friendAdapter;
    /**
     * Zoom level that recentring keeps. It starts at 15 and is overwritten by each finished camera
     * change while logged in; moveCameraTo(null) and taps on avatars reuse it, so the user's own
     * zoom survives later recentring.
     */
    private float mapZoom = 15.0f;
    /**
     * True only while a type-1 contact is selected. The fold button reads it so that the long-time
     * panel is hidden or shown together with the folded content, and it stays hidden when the user
     * or an untracked contact is selected.
     */
    private boolean longTimeMode;
    private Dialog permissionDialog;
    /**
     * Filled in by checkPermissions from the package info. If that lookup throws it keeps its
     * default of 0, which sends the check down the PermissionChecker branch.
     */
    private int targetSdkVersion;
    /**
     * Created and registered inside the first location callback. If no callback ever arrives it
     * stays null, and onDestroy then skips unregistering it.
     */
    private LocationReceiver locationReceiver;
    private Dialog friendPopDialog;
    private Dialog agreementDialog;
    private Dialog pushDialog;
    private HomeKeyWatcher homeKeyWatcher;
    /**
     * Container for the splash ad view. It is looked up only when both splash flags are set, and
     * it stays hidden until an ad has actually loaded.
     */
    private FrameLayout openAdLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the session is not logged in, this only starts LoginActivity and leaves every view
        // field null. That is why onPause, onDestroy and onSaveInstanceState test mapView for null
        // before forwarding to it.
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_main);

        // The order matters: initViews must run first because initLocationAndPush, reached through
        // the permission check, uses vipBadge and aMap, and both are assigned there.
        if (UserSession.getInstance().isLoggedIn()) {
            initViews(savedInstanceState);
            initMain();
        } else {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
        }
    }

    /**
     * Everything after the views, that is push, location and the avatar list, is gated behind the
     * permission check.
     */
    private void initMain() {
        checkPermissions();
    }


    /**
     * Shows a splash ad over the screen only when the session reports both that the ad SDK is
     * ready and that splash is enabled. The layout is hidden first, so an error or a timeout,
     * which do nothing here, leave the screen unobstructed.
     */
    private void loadSplashAd() {
        if (UserSession.getInstance().isTtadReady()) {
            if (UserSession.getInstance().isSplashEnabled()) {
                openAdLayout = findViewById(R.id.yb_openad_layout);
                openAdLayout.setVisibility(View.GONE);

                AdManager.getInstance().loadSplashAd(this, new TTAdNative.SplashAdListener() {
                    @Override
                    public void onError(int errorCode, String message) {
                    }

                    @Override
                    public void onTimeout() {
                    }

                    @Override
                    public void onSplashAdLoad(TTSplashAd splashAd) {
                        // loadSplashAd runs on every onResume, so any previous ad view is removed
                        // before the new one is added; otherwise repeated resumes would stack
                        // splash views in the container.
                        if (openAdLayout != null) {
                            openAdLayout.setVisibility(View.VISIBLE);
                            openAdLayout.removeAllViews();

                            // 获取SplashView
                            View view = splashAd.getSplashView();
                            openAdLayout.addView(view);

                            splashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                                @Override
                                public void onAdClicked(View view, int type) {

                                }

                                @Override
                                public void onAdShow(View view, int type) {
                                    // Counts a splash impression with the analytics SDK each time
                                    // the ad is actually shown.
                                    MobclickAgent.onEvent(MainActivity.this, "ttsplash");
                                }

                                @Override
                                public void onAdSkip() {
                                    // Skipping the ad or letting its timer run out both simply
                                    // hide the container; the ad view stays inside it until the
                                    // next load clears it.
                                    openAdLayout.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAdTimeOver() {
                                    openAdLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Asks the user to turn on notifications. It returns without doing anything when no one is
     * logged in, when notifications are already enabled, or when the activity is finishing or
     * destroyed, because showing a dialog on a dead window would throw. Any exception raised while
     * building the dialog is swallowed.
     */
    private void showPushTipDialog() {
        boolean hasLogin = UserSession.getInstance().isLoggedIn();
        try {
            if (!hasLogin || AppUtils.isNotificationEnabled(this)) {
                return;
            }

            boolean isContextValid;
            // Activity.isDestroyed exists only from API 17, so older devices can test only
            // isFinishing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                isContextValid = this != null && !isDestroyed() && !isFinishing();
            } else {
                isContextValid = this != null && !isFinishing();
            }

            if (!isContextValid) {
                return;
            }
            try {
                // Dismisses and drops any earlier push-tip dialog before building a new one, so
                // repeated resumes never leave two of them on screen and the field always refers
                // to the one being shown.
                if (null != pushDialog && pushDialog.isShowing()) {
                    try {
                        pushDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                if (pushDialog != null) {
                    pushDialog = null;
                }
                pushDialog = new Dialog(this);

                View permissionPop = View.inflate(this, R.layout.custom_alert_dlg, null);
                ImageView popIcon = permissionPop.findViewById(R.id.custom_dlg_icon);
                TextView popTitle = permissionPop.findViewById(R.id.custom_dlg_title);
                TextView popMessage = permissionPop.findViewById(R.id.custom_dlg_message);
                TextView popButton = permissionPop.findViewById(R.id.custom_dlg_positive);

                popIcon.setImageResource(R.mipmap.ic_launcher);
                popTitle.setText(getString(R.string.tips_title));
                popMessage.setText(getString(R.string.tips_open_push));

                popButton.setText(getString(R.string.text_confirm));
                // Confirming closes the dialog first and then opens the system notification
                // settings for this app.
                popButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (pushDialog != null) {
                            try {
                                pushDialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                        AppUtils.openNotificationSettings(MainActivity.this);
                    }
                });
                pushDialog.setContentView(permissionPop);
                Window window = pushDialog.getWindow();
                if (null != window) {
                    // A transparent window background lets the inflated layout supply its own
                    // rounded card look instead of the default dialog frame.
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                    WindowManager windowManager = window.getWindowManager();
                    Display display = windowManager.getDefaultDisplay();
                    WindowManager.LayoutParams attrSettings = window.getAttributes();

                    // The dialog takes 89% of the display width, truncated to an int; for example,
                    // a 1080 px wide display gives (int) 961.2 = 961 px, and the height wraps the
                    // content.
                    attrSettings.width = (int) (display.getWidth() * 0.89);
                    attrSettings.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(attrSettings);
                    window.setGravity(Gravity.CENTER);
                }
                // Back can cancel the tip, but a tap outside it cannot.
                pushDialog.setCancelable(true);
                pushDialog.setCanceledOnTouchOutside(false);
                pushDialog.show();
            } catch (Exception e) {

            }
        } catch (Exception e) {
        }
    }


    /**
     * Shows the user-agreement and privacy dialog until the "agree_privacy" preference is true,
     * and chains to the push tip once the user agrees or when agreement was already recorded.
     * onResume reaches this only while the "ppt" preference is false.
     */
    private void showAgreementDialog() {
        boolean agreePrivacy = PrefsUtil.getBoolean(this, "agree_privacy");
        if (!agreePrivacy) {
            // Replaces any agreement dialog still on screen, so the field only ever holds the
            // dialog currently shown.
            if (null != agreementDialog && agreementDialog.isShowing()) {
                try {
                    agreementDialog.dismiss();
                } catch (Exception e) {
                }
            }
            if (agreementDialog != null) {
                agreementDialog = null;
            }

            View privacyPop = LayoutInflater.from(this).inflate(R.layout.yb_add_friend_tips, null);
            agreementDialog = new Dialog(this);

            TextView contentText = privacyPop.findViewById(R.id.tv_add_friend_tips_content);
            // The terms text can be longer than its box, so a scrolling movement method lets it
            // scroll inside the dialog.
            contentText.setMovementMethod(ScrollingMovementMethod.getInstance());

            TextView textAgreement = privacyPop.findViewById(R.id.tv_add_friend_user_agreement);
            // Both links open WebActivity with a title and a URL read from the ApiClient
            // singleton; the dialog stays open underneath and is shown again on return.
            textAgreement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent webIntent = new Intent(MainActivity.this, WebActivity.class);
                    webIntent.putExtra("title", getString(R.string.text_user_agreement));
                    webIntent.putExtra("url", ApiClient.getInstance(MainActivity.this).userProtocolUrl);
                    startActivity(webIntent);
                }
            });

            TextView textPrivacy = privacyPop.findViewById(R.id.tv_add_friend_privacy);
            textPrivacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent webIntent = new Intent(MainActivity.this, WebActivity.class);
                    webIntent.putExtra("title", getString(R.string.text_privacy_policy));
                    webIntent.putExtra("url", ApiClient.getInstance(MainActivity.this).privacyUrl);
                    startActivity(webIntent);
                }
            });

            ImageView closeButton = privacyPop.findViewById(R.id.iv_button_tips_close);
            // The close icon only dismisses the dialog. Agreement is not recorded, so the next
            // onResume shows it again.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (agreementDialog != null) {
                        try {
                            agreementDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                }
            });

            TextView textCancel = privacyPop.findViewById(R.id.tv_add_friend_button_cancel);
            textCancel.setText(getString(R.string.text_exit_app));
            // The cancel button is relabelled as exit: it dismisses the dialog and moves the whole
            // task to the background without recording agreement, so the dialog returns on the
            // next resume.
            textCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (agreementDialog != null) {
                        try {
                            agreementDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                    moveTaskToBack(true);
                }
            });

            TextView textConfirm = privacyPop.findViewById(R.id.tv_add_friend_button_confirm);
            textConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Agreement is persisted before dismissing, so a later onResume skips this
                    // dialog. The push tip is then shown, which puts the two dialogs one after the
                    // other instead of on top of each other.
                    PrefsUtil.putBoolean(MainActivity.this, "agree_privacy", true);
                    if (agreementDialog != null) {
                        try {
                            agreementDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                    showPushTipDialog();
                }
            });

            // Consuming every key, including back, means this dialog cannot be cancelled from the
            // keyboard despite setCancelable(true); only its buttons close it.
            agreementDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                    return true;
                }
            });

            agreementDialog.setContentView(privacyPop);
            Window window = agreementDialog.getWindow();
            if (null != window) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                WindowManager.LayoutParams attrSettings = window.getAttributes();
                // The window fills the screen, so the inflated layout covers the whole activity
                // while the dialog is up.
                attrSettings.width = ViewGroup.LayoutParams.MATCH_PARENT;
                attrSettings.height = ViewGroup.LayoutParams.MATCH_PARENT;
                window.setAttributes(attrSettings);
                window.setGravity(Gravity.CENTER);
            }
            agreementDialog.setCancelable(true);
            agreementDialog.setCanceledOnTouchOutside(false);
            agreementDialog.show();
        } else {
            showPushTipDialog();
        }
    }

    /**
     * On API 23 and above this checks location, external-storage write and phone-state
     * permissions. If all three are held it starts location and push; otherwise it requests all
     * three at once. Below API 23 permissions are granted at install, so it goes straight on.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PackageManager pm = this.getPackageManager();
                PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
                targetSdkVersion = info.applicationInfo.targetSdkVersion;
            } catch (Exception e) {
            }
            boolean hasLocationPermission;
            boolean hasWriteExternalPermission;
            boolean hasPhoneStatePermission;
            // Apps targeting API 23 or later use the framework check. Legacy targets go through
            // the support PermissionChecker, which also reports a denial recorded in app-ops; the
            // framework check alone would not show that for such apps.
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                hasLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                hasWriteExternalPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                hasPhoneStatePermission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            } else {
                hasLocationPermission = PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
                hasWriteExternalPermission = PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED;
                hasPhoneStatePermission = PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PermissionChecker.PERMISSION_GRANTED;
            }
            if (hasLocationPermission && hasWriteExternalPermission && hasPhoneStatePermission) {
                initLocationAndPush();
            } else {
                // The order of this array fixes the grantResults indices that
                // onRequestPermissionsResult reads: 0 is location, 1 is storage, 2 is phone state.
                requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE }, permissionRequestCode);
            }
        } else {
            initLocationAndPush();
        }
    }

    /**
     * Chooses how to respond to a denial. When rationale is false for all three permissions, the
     * system will not show its prompt again, so the user is sent to the settings page with request
     * code 10091. Otherwise checkPermissions requests again at once, which repeats until the user
     * grants or permanently denies.
     */
    private void handlePermissionDenied(String nonPermissions) {
        // 若三项权限都不再弹出系统请求，则提示用户去设置页开启，否则重新请求
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            showPermissionDialog(nonPermissions, 10091);
        } else {
            checkPermissions();
        }
    }

    /**
     * Sets up everything that does not need runtime permissions: the battery receiver, the badge
     * reference, the home-key watcher, the map and all click handlers. initLocationAndPush fills
     * in the rest later.
     */
    private void initViews(Bundle savedInstanceState) {
        registerBatteryReceiver();
        // getMine may answer before the permissions are granted, so the badge is found here.
        vipBadge = findViewById(R.id.qb_main_button_location);

        initHomeKeyWatcher();

        // Initial Map
        mapView = findViewById(R.id.map);
        // The map view must receive onCreate with the saved state before getMap is called; the
        // activity's other lifecycle callbacks forward onResume, onPause, onDestroy and
        // onSaveInstanceState to it as well.
        mapView.onCreate(savedInstanceState);
        // Get Map Object
        aMap = mapView.getMap();
        // Starts in satellite mode; the map-type label's click handler switches between satellite
        // and normal.
        aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
        aMap.setMyLocationEnabled(true);
        MyLocationStyle locationStyle = new MyLocationStyle();
        // The blue my-location dot follows the device, and its update interval is 3600 * 1000 =
        // 3,600,000 ms, that is one hour. Fresh fixes for the session come from LocationHelper,
        // not from this layer.
        locationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW);
        locationStyle.interval(3600 * 1000);
        aMap.setMyLocationStyle(locationStyle);
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        // Set Center
        int[] screenSize = DialogUtils.getScreenSize(this);
        int centerX = screenSize[0] / 2;
        int centerY = screenSize[1] / 2;
        centerY += DialogUtils.dp2px(this, 90.0f);
        aMap.setPointToCenter(centerX, centerY);

        // Initial Views
        locationText = findViewById(R.id.qb_main_top_location);
        timeText = findViewById(R.id.qb_main_time);
        distanceText = findViewById(R.id.qb_main_top_text_distance);
        distanceLayout = findViewById(R.id.qb_main_top_layout_distance);
        warningLayout = findViewById(R.id.qb_mine_top_warning);
        functionLayout = findViewById(R.id.qb_main_layout_function);
        noticeTaLayout = findViewById(R.id.qb_main_layout_notice_ta);
        noticeLayout = findViewById(R.id.qb_main_layout_notice);
        taTrackLayout = findViewById(R.id.qb_main_layout_ta_track);
        longTimeLayout = findViewById(R.id.qb_main_layout_long_time);
        longTimeText = findViewById(R.id.qb_main_long_time_text);

        // The bottom add button, the top add button and the function button all open
        // AddFriendActivity.
        addButton = findViewById(R.id.qb_main_button_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addIntent = new Intent(MainActivity.this, AddFriendActivity.class);
                startActivity(addIntent);
            }
        });
        addTopButton = findViewById(R.id.qb_main_top_button_add);
        addTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addIntent = new Intent(MainActivity.this, AddFriendActivity.class);
                startActivity(addIntent);
            }
        });

        functionButton = findViewById(R.id.qb_main_button_function);
        functionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addIntent = new Intent(MainActivity.this, AddFriendActivity.class);
                startActivity(addIntent);
            }
        });

        mineButton = findViewById(R.id.qb_main_button_mine);
        mineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mineIntent = new Intent(MainActivity.this, MineActivity.class);
                startActivity(mineIntent);
            }
        });

        mapTypeText = findViewById(R.id.tv_map_type_select_main);
        // Toggles only between satellite and normal; any other map type is left as it is. The
        // label always names the type a tap will switch to, not the current one.
        mapTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != aMap) {
                    int currentMapType = aMap.getMapType();
                    if (AMap.MAP_TYPE_SATELLITE == currentMapType) {
                        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                        mapTypeText.setText(MainActivity.this.getResources().getString(R.string.text_map_type_satellite));
                    } else if (AMap.MAP_TYPE_NORMAL == currentMapType){
                        aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                        mapTypeText.setText(MainActivity.this.getResources().getString(R.string.text_map_type_normal));
                    }
                }
            }
        });

        trackButton = findViewById(R.id.qb_main_button_my_track);
        // The track button and the my-track panel both open LocationActivity with no extras, which
        // shows the user's own track. Tapping a contact's track panel passes that contact's auid
        // instead.
        trackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent trackIntent = new Intent(MainActivity.this, LocationActivity.class);
                startActivity(trackIntent);
            }
        });

        myTrackLayout = findViewById(R.id.qb_main_layout_my_track);
        myTrackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent trackIntent = new Intent(MainActivity.this, LocationActivity.class);
                startActivity(trackIntent);
            }
        });


        foldButton = findViewById(R.id.ll_action_fold);
        foldIcon = findViewById(R.id.iv_action_fold);
        foldText = findViewById(R.id.tv_action_fold);
        attentContent = findViewById(R.id.ll_content_attent);
        // The fold button hides or shows the contact content and swaps its icon and text. A
        // visibility other than VISIBLE or GONE, such as INVISIBLE, matches neither branch, so
        // nothing happens.
        foldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (attentContent.getVisibility() == View.VISIBLE) {
                    attentContent.setVisibility(View.GONE);
                    foldIcon.setImageResource(R.drawable.icon_expand);
                    foldText.setText(MainActivity.this.getString(R.string.text_expand));
                    // The long-time panel follows the fold state only while a tracked contact is
                    // selected, so folding never brings it back when the user is selected.
                    if (longTimeMode) {
                        longTimeLayout.setVisibility(View.GONE);
                    }
                } else if (attentContent.getVisibility() == View.GONE) {
                    attentContent.setVisibility(View.VISIBLE);
                    foldIcon.setImageResource(R.drawable.icon_collapse);
                    foldText.setText(MainActivity.this.getString(R.string.text_collapse));
                    if (longTimeMode) {
                        longTimeLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }

    /**
     * Runs once the permissions are in place. It starts the push SDK and its intent service,
     * uploads the device identifier, starts a one-shot location fix, creates the avatar adapter
     * and inserts the user's own avatar into the session list that the adapter displays.
     */
    private void initLocationAndPush() {
        // Initial Getui
        PushManager.getInstance().initialize(MainActivity.this, GetuiPushService.class);
        PushManager.getInstance().registerPushIntentService(getApplicationContext(), GetuiIntentService.class);

        // Upload to Service
        UserSession.getInstance().uploadImei();

        // Build UI
        vipBadge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent blackIntent = new Intent(MainActivity.this, BlackActivity.class);
                startActivity(blackIntent);
            }
        });

        // Do Request Location
        Double ownLat = UserSession.getInstance().getLatitude();
        Double ownLng = UserSession.getInstance().getLongitude();
        if (ownLat != null && ownLat != 0 && ownLng != null && ownLng != 0) {
            moveCameraTo(15.0f);
        }
        // A single callback does everything. On a successful fix it updates the session and the
        // selected avatar, recentres at zoom 15 and uploads the location. Then, success or not, it
        // stops location, marks location ready, installs the zoom tracker and registers the
        // broadcast receiver for later updates.
        LocationHelper.requestLocation(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if (aMapLocation != null) {
                    int errorCode = aMapLocation.getErrorCode();
                    if (errorCode == AMapLocation.LOCATION_SUCCESS) {
                        String address = aMapLocation.getAddress();
                        Double latitude = aMapLocation.getLatitude();
                        Double longitude = aMapLocation.getLongitude();

                        UserSession.getInstance().setAddress(address);
                        UserSession.getInstance().setLatitude(latitude);
                        UserSession.getInstance().setLongitude(longitude);

                        // The selected avatar object lives in the session list, so changing it in
                        // place and rebinding the adapter moves its marker to the new fix.
                        AvatarInfo self = UserSession.getInstance().getPrimaryLocation();
                        if (self != null) {
                            self.setLatitude(latitude);
                            self.setLongitude(longitude);
                            self.setAddress(address);
                            if (null != friendAdapter) {
                                friendAdapter.setFriendItems(UserSession.getInstance().getLocationList());
                            }
                        }
                        moveCameraTo(15.0f);

                        UserSession.getInstance().uploadLocation();
                    }
                }
                // Stopping here makes the request one-shot: the first callback, successful or
                // failed, ends it. Later position changes reach this screen only through
                // LocationReceiver.
                LocationHelper.stopLocation();

                AppUtils.markLocationReady(MainActivity.this);

                if (null != aMap) {
                    // The first callback is empty; only finished gestures matter. The zoom
                    // recorded at the end becomes mapZoom, which later recentring reuses.
                    aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {

                        }

                        @Override
                        public void onCameraChangeFinish(CameraPosition cameraPosition) {
                            boolean loggedIn = UserSession.getInstance().isLoggedIn();
                            if (loggedIn) {
                                mapZoom = cameraPosition.zoom;
                            }
                        }
                    });
                }

                // Listens for broadcasts whose action string equals MiniService's canonical class
                // name. Each one rebinds the strip and recentres the camera.
                locationReceiver = new LocationReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(MiniService.class.getCanonicalName());
                registerReceiver(locationReceiver, intentFilter);
            }
        }, this);

        // The adapter is created only now. The battery receiver registered in initViews can fire
        // before this line, which is why every use of friendAdapter checks it for null.
        friendAdapter = new FriendAdapter(this);
        friendList = findViewById(R.id.qb_main_top_list1);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // The horizontal strip shows avatars side by side; setHasFixedSize tells RecyclerView that
        // data changes never resize the list view itself.
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        friendList.setLayoutManager(layoutManager);
        friendList.setHasFixedSize(true);
        friendList.setAdapter(friendAdapter);

        // Builds the user's own avatar: type 1, flagged as self, with the launcher-style user
        // image id stored as a string. Battery defaults to 100 when the session has none or a
        // value of 0 or less. Coordinates and address are copied only when they are non-zero or
        // non-empty.
        AvatarInfo selfAvatar = new AvatarInfo();
        selfAvatar.setType(1);
        selfAvatar.setAvatar(String.valueOf(R.mipmap.qb_user0));
        selfAvatar.setName(getString(R.string.text_me));
        selfAvatar.setPhone(UserSession.getInstance().getPhone());
        if (UserSession.getInstance().getBattery() != null && UserSession.getInstance().getBattery() > 0) {
            int battery = UserSession.getInstance().getBattery().intValue();
            selfAvatar.setBattery(battery);
        } else {
            selfAvatar.setBattery(100);
        }
        if (UserSession.getInstance().getLatitude() != null && UserSession.getInstance().getLatitude() != 0) {
            selfAvatar.setLatitude(UserSession.getInstance().getLatitude());
        }
        if (UserSession.getInstance().getLongitude() != null && UserSession.getInstance().getLongitude() != 0) {
            selfAvatar.setLongitude(UserSession.getInstance().getLongitude());
        }
        if (DateUtils.isNotEmpty(UserSession.getInstance().getAddress())) {
            selfAvatar.setAddress(UserSession.getInstance().getAddress());
        }
        selfAvatar.setSelf(true);
        UserSession.getInstance().addLocation(selfAvatar);

        // Clears the map before the adapter rebinds, so the markers drawn afterwards come only
        // from the current session list.
        if (aMap != null) {
            aMap.clear();
        }

        if (friendAdapter != null) {
            friendAdapter.setFriendItems(UserSession.getInstance().getLocationList());
        }

        // Marks the app as in the foreground through AppStateUtil once this set-up has finished.
        AppStateUtil.setForeground(this, true);
    }

    /**
     * Centres the camera on the session's own coordinates and shows the session address. It does
     * nothing when either coordinate is null or 0. A null zoom means the user's last zoom
     * (mapZoom), as LocationReceiver passes; a fresh fix passes 15 explicitly.
     */
    private void moveCameraTo(Float zoomLevel) {
        if (null != UserSession.getInstance().getLatitude() && UserSession.getInstance().getLatitude() != 0 && null != UserSession.getInstance().getLongitude() && UserSession.getInstance().getLongitude() != 0) {
            Double latitude = UserSession.getInstance().getLatitude();
            Double longitude = UserSession.getInstance().getLongitude();
            LatLng ownLocation = new LatLng(latitude, longitude);

            if (null != aMap) {
                if (zoomLevel != null) {
                    aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(ownLocation, zoomLevel, 0, 0)));
                } else {
                    aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(ownLocation, mapZoom, 0, 0)));
                }
            }

            locationText.setText(UserSession.getInstance().getAddress());
        }
    }


    /**
     * Fetches the followed contacts and merges them into the session list by phone number. An
     * existing avatar is updated in place; an unknown phone gets a new avatar named after that
     * phone. The adapter is refreshed once after the loop, and only when the reply contains at
     * least one entry.
     */
    private void loadFriendList() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", UserSession.getInstance().getUserId());

        ApiClient.getInstance(this).getAttentionList(params, new RequestCallback() {
            @Override
            public void onSuccess(String payload) {
                try {
                    if (DateUtils.isNotEmpty(payload)) {
                        JSONObject resultJson = new JSONObject(payload);
                        if (resultJson.has("r")) {
                            int r = resultJson.getInt("r");
                            if (r == 0 && resultJson.has("result")) {
                                JSONArray dataList = resultJson.getJSONArray("result");
                                int count = dataList.length();
                                if (count > 0) {
                                    for (int i =0; i < count; i++) {
                                        JSONObject data = dataList.getJSONObject(i);
                                        String phone = data.getString("phone");
                                        // Lookup by phone is what keeps the merge from adding a
                                        // second avatar for a contact already in the list.
                                        AvatarInfo oldInfo = UserSession.getInstance().findLocationByPhone(phone);
                                        int status = data.getInt("status");
                                        // Status 1 carries full data: auid, battery, coordinates,
                                        // address, time and distance. Any other status updates
                                        // only the time and the distance, so an existing avatar
                                        // keeps its last known position. For example,
                                        // {"phone":p,"status":0,"loctime":t,"distance":d} for a
                                        // known p sets only status 0, t and d.
                                        if (1 == status) {
                                            if (null != oldInfo) {
                                                oldInfo.setStatus((short)1);
                                                oldInfo.setAuid(data.getInt("auid"));
                                                oldInfo.setBattery(data.getInt("battery"));
                                                oldInfo.setLatitude(data.getDouble("lat"));
                                                oldInfo.setLongitude(data.getDouble("lng"));
                                                oldInfo.setAddress(data.getString("locaddr"));
                                                oldInfo.setLocTime(data.getString("loctime"));
                                                oldInfo.setDistance(data.getString("distance"));
                                            } else {
                                                AvatarInfo newFriend = new AvatarInfo();
                                                newFriend.setPhone(phone);
                                                newFriend.setName(phone);
                                                // New avatars have only a phone at this point;
                                                // refreshIcon runs before the other fields are
                                                // filled in.
                                                newFriend.refreshIcon();
                                                newFriend.setStatus((short)1);
                                                newFriend.setAuid(data.getInt("auid"));
                                                newFriend.setBattery(data.getInt("battery"));
                                                newFriend.setLatitude(data.getDouble("lat"));
                                                newFriend.setLongitude(data.getDouble("lng"));
                                                newFriend.setAddress(data.getString("locaddr"));
                                                newFriend.setLocTime(data.getString("loctime"));
                                                newFriend.setDistance(data.getString("distance"));

                                                UserSession.getInstance().addLocation(newFriend);
                                            }
                                        } else {
                                            if (null != oldInfo) {
                                                oldInfo.setStatus((short)0);
                                                oldInfo.setLocTime(data.getString("loctime"));
                                                oldInfo.setDistance(data.getString("distance"));
                                            } else {
                                                AvatarInfo newFriend = new AvatarInfo();
                                                newFriend.setPhone(phone);
                                                newFriend.setName(phone);
                                                newFriend.refreshIcon();
                                                newFriend.setStatus((short)0);
                                                newFriend.setLocTime(data.getString("loctime"));
                                                newFriend.setDistance(data.getString("distance"));

                                                UserSession.getInstance().addLocation(newFriend);
                                            }
                                        }
                                    }
                                    if (null != friendAdapter) {
                                        friendAdapter.setFriendItems(UserSession.getInstance().getLocationList());
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Asks the server for a pending account request. When the reply has r == 0 it carries accid
     * and accinfo, and a pop-up shows accinfo with cancel and accept. Cancel only closes the
     * pop-up; accept closes it and posts attachAccount with status "1".
     */
    private void loadFriendRequest() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", UserSession.getInstance().getUserId());

        ApiClient.getInstance(this).getAccountList(params, new RequestCallback() {
            @Override
            public void onSuccess(String payload) {
                try {
                    if (DateUtils.isNotEmpty(payload)) {
                        JSONObject dataJson = new JSONObject(payload);
                        if (dataJson.has("r")) {
                            int r = dataJson.getInt("r");
                            if (r == 0) {
                                // accountId is final so that the accept handler created below can
                                // capture it for the attachAccount call.
                                final int accountId = dataJson.getInt("accid");
                                String accountInfo = dataJson.getString("accinfo");

                                // Replaces any earlier request pop-up, because this runs on every
                                // resume and could otherwise stack pop-ups for the same request.
                                if (null != friendPopDialog && friendPopDialog.isShowing()) {
                                    try {
                                        friendPopDialog.dismiss();
                                    } catch (Exception e) {
                                    }
                                }
                                if (friendPopDialog != null) {
                                    friendPopDialog = null;
                                }

                                View friendPop = LayoutInflater.from(MainActivity.this).inflate(R.layout.yb_add_friend_pop, null);
                                friendPopDialog = new Dialog(MainActivity.this);

                                TextView popInfo = friendPop.findViewById(R.id.qb_add_friend_pop_info);
                                popInfo.setText(accountInfo);

                                Button cancelButton = friendPop.findViewById(R.id.qb_add_friend_pop_button_cancel);
                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (null != friendPopDialog) {
                                            try {
                                                friendPopDialog.dismiss();
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                });

                                Button acceptButton = friendPop.findViewById(R.id.qb_add_friend_pop_button_accept);
                                acceptButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (null != friendPopDialog) {
                                            try {
                                                friendPopDialog.dismiss();
                                            } catch (Exception e) {
                                            }
                                        }
                                        Map<String, String> params = new HashMap<String, String>();
                                        params.put("uid", UserSession.getInstance().getUserId());
                                        params.put("accid", String.valueOf(accountId));
                                        params.put("status", "1");

                                        ApiClient.getInstance(MainActivity.this).attachAccount(params, new RequestCallback() {
                                            @Override
                                            public void onSuccess(String payload) {
                                                try {
                                                    if (DateUtils.isNotEmpty(payload)) {
                                                        JSONObject resultJson = new JSONObject(payload);
                                                        if (resultJson.has("r")) {
                                                            int r = resultJson.getInt("r");
                                                            // Missing errmsg falls back to an empty string; a
                                                            // toast appears only when r == 0 and errmsg is
                                                            // non-empty, so a successful attach that comes back
                                                            // without a message shows nothing.
                                                            String errMsg = "";
                                                            if (resultJson.has("errmsg")) {
                                                                errMsg = resultJson.getString("errmsg");
                                                            }
                                                            if (r == 0) {
                                                                if (DateUtils.isNotEmpty(errMsg)) {
                                                                    DialogUtils.showShortToast(MainActivity.this, errMsg);
                                                                }
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable throwable, boolean isOnCallback) {

                                            }

                                            @Override
                                            public void onCancelled(Callback.CancelledException e) {

                                            }

                                            @Override
                                            public void onFinished() {

                                            }
                                        });
                                    }
                                });

                                friendPopDialog.setContentView(friendPop);
                                Window window = friendPopDialog.getWindow();
                                if (null != window) {
                                    window.setBackgroundDrawableResource(android.R.color.transparent);
                                    WindowManager.LayoutParams attrSettings = window.getAttributes();
                                    attrSettings.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    attrSettings.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                    window.setAttributes(attrSettings);
                                    window.setGravity(Gravity.CENTER);
                                }
                                friendPopDialog.setCancelable(true);
                                friendPopDialog.setCanceledOnTouchOutside(false);
                                friendPopDialog.show();
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Fetches the account state on every resume and stores it in the session. A vip value of 1
     * hides the upsell panels and loads the contact list. A value of 0 shows the upsell panels,
     * hides the tracking panels, trims the list and stores the subscription fields. Any other
     * value changes only the fields read before the vip check.
     */
    private void refreshUserInfo() {
        this.getIntent();

        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", UserSession.getInstance().getUserId());
        params.put("channel", UserSession.getInstance().getChannel());

        ApiClient.getInstance(this).getMine(params, new RequestCallback() {
            @Override
            public void onSuccess(String payload) {
                try {
                    if (DateUtils.isNotEmpty(payload)) {
                        JSONObject dataJson = new JSONObject(payload);
                        if (dataJson.has("r")) {
                            int r = dataJson.getInt("r");
                            if (r == 0) {
                                // pay_type is read with getString, so a reply without it throws.
                                // The catch below then swallows the error, and nothing after this
                                // line is applied.
                                String payType = dataJson.getString("pay_type");
                                UserSession.getInstance().setPayType(payType);

                                // The ptrw/ptras and rff/rfa pairs are each keyed on their first
                                // name only; if the partner key is missing, the getter throws and
                                // the rest of the reply is skipped.
                                if (dataJson.has("ptrw")) {
                                    UserSession.getInstance().setPayChannel(dataJson.getString("ptrw"));
                                    UserSession.getInstance().setNewUser(dataJson.getInt("ptras"));
                                }

                                if (dataJson.has("rff")) {
                                    int rff = dataJson.getInt("rff");
                                    UserSession.getInstance().setBuyStep(rff);
                                    int rfa = dataJson.getInt("rfa");
                                    UserSession.getInstance().setBuyCount(rfa);
                                }

                                int vip = dataJson.getInt("vip");
                                if (1 == vip) {
                                    UserSession.getInstance().setVip(vip);
                                    // For the channel compared here, the badge shows only when the
                                    // session reports splash as blocked; every other channel
                                    // always shows the badge to vip users.
                                    if ("tencent".equals(UserSession.getInstance().getChannel())) {
                                        // tencent 渠道按 isSplashBlocked 决定是否显示
                                        if (UserSession.getInstance().isSplashBlocked()) {
                                            vipBadge.setVisibility(View.VISIBLE);
                                        } else {
                                            vipBadge.setVisibility(View.INVISIBLE);
                                        }
                                    } else {
                                        vipBadge.setVisibility(View.VISIBLE);
                                    }

                                    if (null != warningLayout) {
                                        warningLayout.setVisibility(View.GONE);
                                    }
                                    if (null != functionLayout) {
                                        functionLayout.setVisibility(View.GONE);
                                    }
                                    loadFriendList();
                                } else if (0 == vip) {
                                    UserSession.getInstance().setVip(vip);
                                    vipBadge.setVisibility(View.INVISIBLE);

                                    if (null != warningLayout) {
                                        warningLayout.setVisibility(View.VISIBLE);
                                    }
                                    if (null != functionLayout) {
                                        functionLayout.setVisibility(View.VISIBLE);
                                    }
                                    if (null != myTrackLayout) {
                                        myTrackLayout.setVisibility(View.GONE);
                                    }
                                    if (null != noticeTaLayout) {
                                        noticeTaLayout.setVisibility(View.GONE);
                                    }
                                    // Non-vip users keep only what trimLocationList leaves. The
                                    // strip is then rebound with the highlight on position 0, the
                                    // first item, so the user's own panel is shown.
                                    UserSession.getInstance().trimLocationList();
                                    if (null != friendAdapter) {
                                        friendAdapter.setFriendItems(UserSession.getInstance().getLocationList());
                                        friendAdapter.setHighlightPosition(0);
                                    }

                                    // sub_expire is read as an int and passed to setPageCount,
                                    // while sub_expire_str goes to setPendingCode. Both sub_type
                                    // and sub_expire must be present for any of this block to run,
                                    // and sub_type_val with sub_type_desc are stored only when
                                    // both of those exist too.
                                    if (dataJson.has("sub_type") && dataJson.has("sub_expire")) {
                                        String subType = dataJson.getString("sub_type");
                                        int accountCount = dataJson.getInt("sub_expire");
                                        UserSession.getInstance().setFeatureLevel(subType);
                                        UserSession.getInstance().setPageCount(accountCount);
                                        String subExpire = dataJson.getString("sub_expire_str");
                                        UserSession.getInstance().setPendingCode(subExpire);
                                        int isSubExpire = dataJson.getInt("is_sub_expire");
                                        UserSession.getInstance().setAdDisplayEnabled(isSubExpire);

                                        if (dataJson.has("sub_type_val") && dataJson.has("sub_type_desc")) {
                                            int subTypeVal = dataJson.getInt("sub_type_val");
                                            String subTypeDesc = dataJson.getString("sub_type_desc");
                                            UserSession.getInstance().setSceneType(subTypeVal);
                                            UserSession.getInstance().setAdSource(subTypeDesc);
                                        }
                                    }

                                    if (dataJson.has("binfo")) {
                                        String blackInfo = dataJson.getString("binfo");
                                        if (DateUtils.isNotEmpty(blackInfo)) {
                                            UserSession.getInstance().setBinfo(blackInfo);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });

        // The request check is sent right after getMine is sent, not from its reply, so the two
        // requests run at the same time and the pop-up can appear before the vip layout is
        // applied.
        loadFriendRequest();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls see it rather than the one that
        // first created the activity.
        setIntent(intent);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Each lifecycle step is logged as an analytics event. The pause is forwarded to the map
        // only when initViews created one.
        MobclickAgent.onEvent(this, "onPause");
        if (null != mapView) {
            mapView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        MobclickAgent.onEvent(this, "onStop");
    }

    /**
     * Unregisters only the receivers that were actually registered, stops the home-key watcher,
     * destroys the map view and releases LocationHelper.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MobclickAgent.onEvent(this, "onDestroy");
        if (locationReceiver != null) {
            unregisterReceiver(locationReceiver);
        }
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
        if (homeKeyWatcher != null) {
            homeKeyWatcher.stop();
        }
        if (null != mapView) {
            mapView.onDestroy();
        }
        LocationHelper.destroy();
    }

    /**
     * Back never finishes this activity: it marks the session as paused and moves the task to the
     * background, so the map and receivers stay alive. Every other key gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            UserSession.getInstance().setPaused(true);
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on every return to the screen: a login check, either the agreement dialog or the push
     * tip depending on the "ppt" preference, a server refresh of the account, resuming the map,
     * the privacy dialog and a splash ad attempt.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onEvent(this, "onResume");

        UserSession.getInstance().requireLogin(this);

        boolean skipAgreement = PrefsUtil.getBoolean(this, "ppt");
        if (!skipAgreement) {
            showAgreementDialog();
        } else {
            showPushTipDialog();
        }

        refreshUserInfo();
        if (null != mapView) {
            mapView.onResume();
        }
        showPrivacyDialog();

        loadSplashAd();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (null != mapView) {
            // The map view stores its own state in the same bundle, and initViews later passes
            // that bundle back to mapView.onCreate.
            mapView.onSaveInstanceState(savedInstanceState);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 10091 is the code used when the app's settings page was opened after a permanent denial.
        // The settings screen returns no useful result, so on return the permissions are simply
        // checked again, whatever the result code.
        if (requestCode == 10091) {
            checkPermissions();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // A private final int with a constant initializer is a compile-time constant, which is
            // why it can serve as a case label.
            case permissionRequestCode : {
                if (null != grantResults && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    initLocationAndPush();
                } else {
                    // Builds a comma-terminated list of the names of the denied permissions in
                    // request order. For example, if location and phone state are denied, the
                    // result is str_location + "," + str_read_phone_state + ",".
                    String nonPermission = "";
                    if (null != grantResults && grantResults.length > 0) {
                        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                            nonPermission += getString(R.string.str_location) + ",";
                        }
                        if (grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                            nonPermission += getString(R.string.str_write_external) + ",";
                        }
                        if (grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                            nonPermission += getString(R.string.str_read_phone_state) + ",";
                        }
                    }
                    handlePermissionDenied(nonPermission);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
    }

    /**
     * Explains which permissions are missing and sends the user to settings. A trailing comma is
     * cut first, so "A,B," becomes "A,B" before it fills the format string. An empty list skips
     * the dialog and opens settings straight away.
     */
    private void showPermissionDialog(String nonPermissions, final int requestCode) {
        if (DateUtils.isNotEmpty(nonPermissions)) {
            if (nonPermissions.endsWith(",")) {
                nonPermissions = nonPermissions.substring(0, nonPermissions.lastIndexOf(","));
            }

            // Only one permission dialog is kept: any one still showing is dismissed before the
            // new one is built.
            if (null != permissionDialog && permissionDialog.isShowing()) {
                try {
                    permissionDialog.dismiss();
                } catch (Exception e) {
                }
            }
            if (permissionDialog != null) {
                permissionDialog = null;
            }
            permissionDialog = new Dialog(this);
            View permissionPop = View.inflate(this, R.layout.custom_alert_dlg, null);

            ImageView popIcon = permissionPop.findViewById(R.id.custom_dlg_icon);
            TextView popTitle = permissionPop.findViewById(R.id.custom_dlg_title);
            TextView popMessage = permissionPop.findViewById(R.id.custom_dlg_message);
            TextView popButton = permissionPop.findViewById(R.id.custom_dlg_positive);

            popIcon.setImageResource(R.mipmap.ic_launcher);
            popTitle.setText(getString(R.string.tips_permission_title));
            popMessage.setText(String.format(getString(R.string.tips_open_permission), nonPermissions));

            popButton.setText(this.getString(R.string.text_confirm));
            popButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (permissionDialog != null) {
                        try {
                            permissionDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                    // requestCode is carried through to openAppSettings, so the settings page's
                    // return reaches onActivityResult with the same code.
                    openAppSettings(requestCode);
                }
            });

            permissionDialog.setContentView(permissionPop);
            Window window = permissionDialog.getWindow();
            if (null != window) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                WindowManager windowManager = window.getWindowManager();
                Display display = windowManager.getDefaultDisplay();
                WindowManager.LayoutParams attrSettings = window.getAttributes();

                // The same sizing as the push tip: 89% of the display width, with the height
                // wrapping the content.
                attrSettings.width = (int) (display.getWidth() * 0.89);
                attrSettings.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(attrSettings);
                window.setGravity(Gravity.CENTER);
            }
            permissionDialog.setCancelable(true);
            permissionDialog.setCanceledOnTouchOutside(false);
            permissionDialog.show();
        } else {
            openAppSettings(requestCode);
        }
    }

    /**
     * Shows a toast asking the user to enable the permissions, then opens this app's details page
     * in system settings for a result. API 9 and above use the standard details action with a
     * package: URI; API 8 and below use the older explicit settings component with the package
     * name as an extra. Any failure to launch is swallowed.
     */
    private void openAppSettings(int requestCode) {
        try {
            Context context = getApplicationContext();
            String packageName = context.getPackageName();
            if (null != packageName) {
                String tips = this.getString(R.string.please_open_permissions);
                DialogUtils.showShortToast(this, tips);

                Intent settingsIntent = new Intent();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    settingsIntent.setData(Uri.fromParts("package", packageName, null));
                } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                    settingsIntent.setAction(Intent.ACTION_VIEW);
                    settingsIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                    settingsIntent.putExtra("com.android.settings.ApplicationPkgName", packageName);
                }
                startActivityForResult(settingsIntent, requestCode);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The listener is set before registering, so even the first broadcast delivered after
     * registration reaches onBatteryChanged. Battery-changed is a sticky broadcast, so that first
     * delivery comes right away.
     */
    private void registerBatteryReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryChangeReceiver();
        batteryReceiver.setListener(this);
        this.registerReceiver(batteryReceiver, filter);
    }

    /**
     * Rebinds the strip from the session list so that the battery cells redraw from each avatar's
     * stored battery value.
     */
    @Override
    public void onBatteryChanged(int battery) {
        // Refresh Avatar
        if (null != friendAdapter) {
            friendAdapter.setFriendItems(UserSession.getInstance().getLocationList());
        }
    }


    /**
     * Pressing Home marks the session as paused, just as Back does in onKeyDown; the recent-apps
     * key is ignored.
     */
    private void initHomeKeyWatcher() {
        homeKeyWatcher = new HomeKeyWatcher(this);
        homeKeyWatcher.setListener(new HomeKeyWatcher.HomeKeyListener() {
            @Override
            public void onHomePressed() {
                UserSession.getInstance().setPaused(true);
            }

            @Override
            public void onRecentPressed() {

            }
        });
    }


    /**
     * Handles the location broadcasts registered in initLocationAndPush. When a selected avatar
     * exists, it rebinds the strip so markers move to the updated positions, and it always
     * recentres at the user's current zoom.
     */
    public class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AvatarInfo myAvatar = UserSession.getInstance().getPrimaryLocation();
            if (myAvatar != null) {
                if (null != friendAdapter) {
                    friendAdapter.setFriendItems(UserSession.getInstance().getLocationList());
                }
            }
            moveCameraTo(null);
        }
    }

    /**
     * Binds session avatars to the horizontal strip. Binding also places or moves each avatar's
     * map marker and updates the info panels for the highlighted item, so every
     * notifyDataSetChanged redraws markers as well as rows. highlightPosition starts at 0, the
     * first item; -1 would disable the highlight and panel logic.
     */
    public class FriendAdapter extends RecyclerView.Adapter {
        private Context context;

        /**
         * Starts as an empty list so that getItemCount works before the first setFriendItems.
         */
        private List<AvatarInfo> friendItems = new ArrayList<>();
        private int highlightPosition = 0;


        public FriendAdapter(Context context) {
            this.context = context;
        }

        public FriendViewHolder createFriendViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.yb_main_user_cell2, parent, false);
            return new FriendViewHolder(itemView);
        }

        /**
         * The user's own avatar always shows the built-in user image and is placed at the session
         * coordinates, not the avatar's own fields. Contacts get a marker only when they are type
         * 1 and both coordinates are non-zero. A marker is created once and stored on the
         * AvatarInfo, and later binds move it. Only rows that RecyclerView binds get their markers
         * placed or moved.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void bindFriendViewHolder(FriendViewHolder holder, final int position) {
            final AvatarInfo avatar = friendItems.get(position);
            if (avatar.isSelf()) {
                holder.avatarImage.setImageDrawable(MainActivity.this.getResources().getDrawable(R.mipmap.qb_user0));
                Double ownLat = UserSession.getInstance().getLatitude();
                Double ownLng = UserSession.getInstance().getLongitude();
                if (ownLat != null && ownLat != 0.0 && ownLng != null && ownLng != 0.0) {
                    LatLng ownLocation = new LatLng(ownLat.doubleValue(), ownLng.doubleValue());
                    if (null != aMap) {
                        // The marker is created once per avatar and reused afterwards, so repeated
                        // rebinds move it instead of adding duplicates; postInvalidate asks the
                        // map view to redraw with the new position.
                        if (null == avatar.getMarker()) {
                            Marker marker = aMap.addMarker(new MarkerOptions().position(ownLocation).icon(BitmapDescriptorFactory.fromResource(R.mipmap.qb_user_location0)));
                            avatar.setMarker(marker);
                        } else {
                            avatar.getMarker().setPosition(ownLocation);
                            mapView.postInvalidate();
                        }
                    }
                }
            } else {
                int type = avatar.getType();
                if (1 == type) {
                    Double latitude = avatar.getLatitude();
                    Double longitude = avatar.getLongitude();
                    if (latitude != 0 && longitude != 0) {
                        LatLng location = new LatLng(latitude, longitude);
                        if (null != aMap) {
                            if (null == avatar.getMarker()) {
                                // Contact markers use the avatar's own icon resource, while the
                                // user's marker uses the fixed location icon.
                                Marker marker = aMap.addMarker(new MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromResource(avatar.getIconRes())));
                                avatar.setMarker(marker);
                            } else {
                                avatar.getMarker().setPosition(location);
                                mapView.postInvalidate();
                            }
                        }
                    }
                }
                holder.avatarImage.setImageDrawable(MainActivity.this.getResources().getDrawable(avatar.getAvatarRes()));
            }

            // This block runs for every bound row. Only the row at highlightPosition shows the
            // ring, and the header panels are set again on each row. When the highlight is on a
            // row other than 0, the my-track panel is hidden; when it is on row 0, the panels show
            // the user's own "now" state and address.
            if (-1 != highlightPosition) {
                if (position == highlightPosition) {
                    holder.highlightImage.setVisibility(View.VISIBLE);
                } else {
                    holder.highlightImage.setVisibility(View.GONE);
                }
                if (highlightPosition > 0) {
                    myTrackLayout.setVisibility(View.GONE);
                } else {
                    MainActivity.this.distanceLayout.setVisibility(View.VISIBLE);
                    MainActivity.this.distanceText.setText(MainActivity.this.getString(R.string.text_now));
                    if (UserSession.getInstance().isVip()) {
                        myTrackLayout.setVisibility(View.VISIBLE);
                    } else {
                        myTrackLayout.setVisibility(View.GONE);
                    }

                    locationText.setVisibility(View.VISIBLE);
                    if (DateUtils.isNotEmpty(UserSession.getInstance().getAddress())) {
                        locationText.setText(UserSession.getInstance().getAddress());
                    }
                }
            }

            // The click handler captures the row position at bind time. After updating the panels
            // for the tapped avatar it calls setHighlightPosition, which rebinds every row, so the
            // ring and markers refresh together.
            holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (avatar.isSelf()) {
                        MainActivity.this.distanceLayout.setVisibility(View.VISIBLE);
                        MainActivity.this.distanceText.setText(MainActivity.this.getString(R.string.text_now));
                        MainActivity.this.timeText.setVisibility(View.GONE);
                        MainActivity.this.noticeTaLayout.setVisibility(View.GONE);
                        MainActivity.this.longTimeLayout.setVisibility(View.GONE);
                        // Selecting oneself clears longTimeMode so that the fold button no longer
                        // toggles the long-time panel.
                        longTimeMode = false;

                        if (UserSession.getInstance().isVip()) {
                            myTrackLayout.setVisibility(View.VISIBLE);
                        } else {
                            myTrackLayout.setVisibility(View.GONE);
                        }

                        // The tapped avatar becomes the selected one that the location callback
                        // and LocationReceiver update.
                        UserSession.getInstance().setPrimaryLocation(avatar);

                        Double ownLatitude = UserSession.getInstance().getLatitude();
                        Double ownLongitude = UserSession.getInstance().getLongitude();
                        if (ownLatitude != null && ownLatitude != 0 && ownLongitude != null && ownLongitude != 0) {
                            LatLng ownLocation = new LatLng(ownLatitude, ownLongitude);
                            if (null != aMap) {
                                aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(ownLocation, mapZoom, 0, 0)));
                            }
                        }

                        locationText.setVisibility(View.VISIBLE);
                        if (DateUtils.isNotEmpty(UserSession.getInstance().getAddress())) {
                            locationText.setText(UserSession.getInstance().getAddress());
                        }
                    } else {
                        int type = avatar.getType();
                        if (1 == type) {
                            MainActivity.this.distanceLayout.setVisibility(View.VISIBLE);
                            // The distance text is the avatar's stored distance string followed by
                            // a localized suffix, both exactly as the server sent them.
                            MainActivity.this.distanceText.setText(avatar.getDistance() + MainActivity.this.getString(R.string.text_distance_you));
                            MainActivity.this.timeText.setVisibility(View.VISIBLE);
                            MainActivity.this.timeText.setText(avatar.getLocTime());
                            MainActivity.this.noticeTaLayout.setVisibility(View.VISIBLE);

                            // Notify always shows its toast first. The appointment request is sent
                            // only when the contact has non-zero coordinates and a non-empty
                            // address, with arrive set to 1, leave set to 0, and the phone number
                            // sent as the name.
                            noticeLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DialogUtils.showShortToast(MainActivity.this, MainActivity.this.getString(R.string.text_already_add_notify));

                                    if (avatar.getLatitude() != 0 && avatar.getLongitude() != 0) {
                                        if (DateUtils.isNotEmpty(avatar.getAddress())) {
                                            Map<String, String> params = new HashMap<String, String>();
                                            params.put("uid", UserSession.getInstance().getUserId());
                                            params.put("phone", avatar.getPhone());
                                            params.put("name", avatar.getPhone());
                                            params.put("lat", String.valueOf(avatar.getLatitude()));
                                            params.put("lng", String.valueOf(avatar.getLongitude()));
                                            params.put("address", avatar.getAddress());
                                            params.put("arrive", "1");
                                            params.put("leave", "0");
                                            ApiClient.getInstance(MainActivity.this).makeAppointment(params, new RequestCallback() {
                                                @Override
                                                public void onSuccess(String payload) {
                                                    try {
                                                        if (DateUtils.isNotEmpty(payload)) {
                                                            JSONObject resultJson = new JSONObject(payload);
                                                            if (resultJson.has("r")) {
                                                                resultJson.getInt("r");
                                                                if (resultJson.has("errmsg")) {
                                                                    resultJson.getString("errmsg");
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                    }
                                                }

                                                @Override
                                                public void onError(Throwable throwable, boolean isOnCallback) {

                                                }

                                                @Override
                                                public void onCancelled(Callback.CancelledException e) {

                                                }

                                                @Override
                                                public void onFinished() {

                                                }
                                            });
                                        }
                                    }
                                }
                            });

                            // Opens the track screen for this contact by passing its auid, which
                            // tells it apart from the user's own track opened with no extras.
                            taTrackLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent trackIntent = new Intent(MainActivity.this, LocationActivity.class);
                                    trackIntent.putExtra("auid", avatar.getAuid());
                                    startActivity(trackIntent);
                                }
                            });

                            MainActivity.this.longTimeLayout.setVisibility(View.VISIBLE);

                            MainActivity.this.longTimeLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DialogUtils.showShortToast(MainActivity.this, MainActivity.this.getString(R.string.text_notify_success));
                                }
                            });
                            // longTimeMode becomes true at the same time as the long-time panel is
                            // shown, so that the fold button keeps the two in step.
                            longTimeMode = true;
                            myTrackLayout.setVisibility(View.GONE);
                            UserSession.getInstance().setPrimaryLocation(avatar);

                            // Characters 27 through 29 of the string resource (the end index 30 is
                            // exclusive) become a clickable, coloured link. The resource text must
                            // be at least 30 characters long in every locale, or setSpan throws.
                            SpannableString spannableString = new SpannableString(MainActivity.this.getString(R.string.text_long_time_notify));
                            int startIndex = 27;
                            int endIndex = 30;
                            ClickableSpan clickableSpan = new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    // Making the highlight colour transparent stops the tapped
                                    // span from keeping a coloured press highlight after the
                                    // toast.
                                    if (widget instanceof TextView) {
                                        ((TextView)widget).setHighlightColor(MainActivity.this.getResources().getColor(android.R.color.transparent));
                                    }
                                    DialogUtils.showShortToast(MainActivity.this, MainActivity.this.getString(R.string.text_notify_success));
                                }

                                @Override
                                public void updateDrawState(TextPaint ds) {
                                    // The span uses the theme's link colour without an underline;
                                    // the ForegroundColorSpan applied below it then sets the
                                    // visible colour.
                                    ds.setColor(ds.linkColor);
                                    ds.setUnderlineText(false);
                                }
                            };
                            spannableString.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#ff185cee"));
                            spannableString.setSpan(foregroundColorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            MainActivity.this.longTimeText.setText(spannableString);
                            // A LinkMovementMethod is what routes taps on the TextView to the
                            // ClickableSpan; without it the span would not respond.
                            MainActivity.this.longTimeText.setMovementMethod(LinkMovementMethod.getInstance());

                            Double latitude = avatar.getLatitude();
                            Double longitude = avatar.getLongitude();
                            if (latitude != 0 && longitude != 0) {
                                LatLng location = new LatLng(latitude, longitude);
                                if (null != aMap) {
                                    aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(location, mapZoom, 0, 0)));
                                }
                            }

                            locationText.setVisibility(View.VISIBLE);
                            if (DateUtils.isNotEmpty(avatar.getAddress())) {
                                locationText.setText(avatar.getAddress());
                            }
                        } else {
                            // Contacts that are not type 1 have no position to show, so every
                            // detail panel is hidden and longTimeMode is cleared.
                            MainActivity.this.locationText.setVisibility(View.GONE);
                            MainActivity.this.distanceLayout.setVisibility(View.GONE);
                            MainActivity.this.timeText.setVisibility(View.GONE);
                            MainActivity.this.noticeTaLayout.setVisibility(View.GONE);
                            MainActivity.this.longTimeLayout.setVisibility(View.GONE);
                            longTimeMode = false;
                            MainActivity.this.myTrackLayout.setVisibility(View.GONE);
                        }
                    }
                    FriendAdapter.this.setHighlightPosition(position);
                }
            });
            holder.nameText.setText(avatar.getName());

            // The user and type-1 contacts get a drawn battery gauge. More than 20 uses the grey
            // style; 20 or less uses the red style. Every other avatar shows the unknown-battery
            // layout instead.
            if (1 == avatar.getType() || avatar.isSelf()) {
                holder.symbolText.setVisibility(View.GONE);
                holder.batteryUnknownLayout.setVisibility(View.GONE);

                holder.batteryBorder.setVisibility(View.VISIBLE);
                holder.batterySymbol.setVisibility(View.VISIBLE);
                holder.batteryValue.setVisibility(View.VISIBLE);
                holder.batteryCountText.setVisibility(View.VISIBLE);
                holder.batteryCountText.setText(avatar.getBattery() + "%");

                if (avatar.getBattery() > 20) {
                    holder.batteryBorder.setBackgroundResource(R.drawable.corner_bg_solid_gray_battery);
                    holder.batterySymbol.setBackgroundColor(Color.parseColor("#ff666666"));
                    holder.batteryValue.setBackgroundResource(R.drawable.corner_bg_gray_battery);
                    holder.batteryCountText.setTextColor(Color.parseColor("#ff666666"));
                } else {
                    holder.batteryBorder.setBackgroundResource(R.drawable.corner_bg_solid_red_battery);
                    holder.batterySymbol.setBackgroundColor(Color.parseColor("#ffff002a"));
                    holder.batteryValue.setBackgroundResource(R.drawable.corner_bg_red_battery);
                    holder.batteryCountText.setTextColor(Color.parseColor("#ffff0000"));
                }

                ViewGroup.LayoutParams layoutParams = holder.batteryValue.getLayoutParams();
                // The gauge fill is 11 dp scaled by the battery fraction. For example, a battery
                // of 45 gives 11 * 0.45 = 4.95 dp, and 100 gives the full 11 dp before dp2px
                // converts it to pixels.
                float drawSize = 11.0f * (avatar.getBattery() / 100.0f);
                layoutParams.width = DialogUtils.dp2px(MainActivity.this, drawSize);
                holder.batteryValue.setLayoutParams(layoutParams);
            } else {
                holder.symbolText.setVisibility(View.VISIBLE);
                holder.batteryUnknownLayout.setVisibility(View.VISIBLE);

                holder.batteryBorder.setVisibility(View.GONE);
                holder.batterySymbol.setVisibility(View.GONE);
                holder.batteryValue.setVisibility(View.GONE);
                holder.batteryCountText.setVisibility(View.GONE);
            }
        }

        /**
         * Keeps the list reference passed in, replacing the old one, and rebinds every row, which
         * also repositions markers.
         */
        public void setFriendItems(List<AvatarInfo> friendItems) {
            this.friendItems = friendItems;
            this.refreshItems();
        }

        public void refreshItems() {
            this.notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return this.createFriendViewHolder(parent, viewType);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, int position) {
            this.bindFriendViewHolder((FriendViewHolder)itemHolder, position);
        }

        @Override
        public int getItemCount() {
            return this.friendItems.size();
        }

        /**
         * Changing the highlight rebinds all rows, so the previous ring disappears and the panels
         * follow the new selection.
         */
        public void setHighlightPosition(int highlightPosition) {
            this.highlightPosition = highlightPosition;
            this.refreshItems();
        }


        /**
         * Caches the row's views so that binding does not search the layout again each time.
         */
        public class FriendViewHolder extends RecyclerView.ViewHolder {

            public RoundedImageView highlightImage;
            public RoundedImageView avatarImage;
            public View batteryBorder;
            public View batterySymbol;
            public View batteryValue;
            public TextView batteryCountText;
            public RelativeLayout batteryUnknownLayout;
            public TextView nameText;
            public TextView symbolText;

            public FriendViewHolder(View itemView) {
                super(itemView);

                this.highlightImage = itemView.findViewById(R.id.qb_main_user_cell2_temp);
                this.avatarImage = itemView.findViewById(R.id.qb_main_user_cell2_image);
                this.batteryBorder = itemView.findViewById(R.id.qb_main_user_cell2_battery_border);
                this.batterySymbol = itemView.findViewById(R.id.qb_main_user_cell2_battery_symbol);
                this.batteryValue = itemView.findViewById(R.id.qb_main_user_cell2_battery_value);
                this.batteryCountText = itemView.findViewById(R.id.qb_main_user_cell2_battery_count);
                this.batteryUnknownLayout = itemView.findViewById(R.id.qb_main_user_cell2_battery_layout_unknown);
                this.nameText = itemView.findViewById(R.id.qb_main_user_cell2_text);
                this.symbolText = itemView.findViewById(R.id.qb_main_user_cell2_symbol);
            }
        }
    }

}
