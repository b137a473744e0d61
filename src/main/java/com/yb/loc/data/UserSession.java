package com.yb.loc.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.yb.loc.R;
import com.yb.loc.model.AvatarInfo;
import com.yb.loc.ui.LoginActivity;

import org.json.JSONObject;
import org.xutils.common.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The logged-in user and what the backend told about them. Every set value is written to
 * SharedPreferences "yb_session" at once, so it survives a restart. The ad/buy config from
 * loadConfig, the paused flag and the avatar list live only in memory.
 */
public class UserSession {
    private static final String PREFS = "yb_session";
    private static final String MAC = "02:00:00:00:00:00";

    private static UserSession instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final String channel;

    /** The avatar strip. Adapters keep this very object, so it is only cleared and added to. */
    private final List<AvatarInfo> locations = new ArrayList<AvatarInfo>();
    private AvatarInfo primaryLocation;

    private boolean paused;

    private boolean ttadReady;
    private boolean splashEnabled;
    private boolean checkDue;
    private boolean splashBlocked;
    private boolean ttRewardEnabled;
    private int stepMax;

    private UserSession(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.channel = context.getString(R.string.app_channel);
    }

    /**
     * Called by the Application. Loads the stored session.
     */
    public static void init(Context context) {
        instance = new UserSession(context.getApplicationContext());
    }

    public static UserSession getInstance() {
        return instance;
    }

    // ---- stored values ----

    private String str(String key) {
        return prefs.getString(key, null);
    }

    private void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /** Null while nothing is stored. */
    private Integer integer(String key) {
        return prefs.contains(key) ? Integer.valueOf(prefs.getInt(key, 0)) : null;
    }

    private Double dbl(String key) {
        return prefs.contains(key) ? Double.valueOf(Double.longBitsToDouble(prefs.getLong(key, 0))) : null;
    }

    private void put(String key, Double value) {
        if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
        }
    }

    // ---- identity ----

    /** True when a uid is stored. */
    public boolean isLoggedIn() {
        String uid = getUserId();
        return uid != null && uid.length() > 0;
    }

    public String getUserId() {
        return str("uid");
    }

    public void setUserId(String userId) {
        put("uid", userId);
    }

    public String getPhone() {
        return str("phone");
    }

    public void setPhone(String phone) {
        put("phone", phone);
    }

    /** Push client id. */
    private String getClientId() {
        return str("cid");
    }

    public void setClientId(String clientId) {
        put("cid", clientId);
    }

    public String getChannel() {
        return channel;
    }

    /** The WebView user agent, sent as "ua". */
    public String getUserAgent() {
        return str("ua");
    }

    public void setUserAgent(String userAgent) {
        put("ua", userAgent);
    }

    public String getMac() {
        return MAC;
    }

    public String getPromoCode() {
        return prefs.getString("promo_code", "");
    }

    /**
     * Forgets the user: everything stored except what belongs to the device (push client id, user
     * agent, device id), and the avatar list.
     */
    public void logout() {
        String clientId = getClientId();
        String userAgent = getUserAgent();
        String imei = str("imei");
        prefs.edit().clear().putString("cid", clientId).putString("ua", userAgent).putString("imei", imei).apply();
        locations.clear();
        primaryLocation = null;
    }

    /**
     * Opens the login screen when nobody is logged in.
     */
    public void requireLogin(Activity activity) {
        if (!isLoggedIn()) {
            activity.startActivity(new Intent(activity, LoginActivity.class));
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    // ---- own position ----

    public Double getLatitude() {
        return dbl("lat");
    }

    public void setLatitude(Double latitude) {
        put("lat", latitude);
    }

    public Double getLongitude() {
        return dbl("lng");
    }

    public void setLongitude(Double longitude) {
        put("lng", longitude);
    }

    public String getAddress() {
        return str("address");
    }

    public void setAddress(String address) {
        put("address", address);
    }

    /** Battery percent, null while unknown. */
    public Integer getBattery() {
        return integer("battery");
    }

    public void setBattery(int battery) {
        put("battery", battery);
    }

    // ---- uploads (nothing is sent while logged out) ----

    public void uploadClientId() {
        String clientId = getClientId();
        if (!isLoggedIn() || clientId == null || clientId.length() == 0) {
            return;
        }
        Map<String, String> params = userParams();
        params.put("cid", clientId);
        ApiClient.getInstance(context).uploadClientId(params, new QuietCallback());
    }

    /**
     * Sends ANDROID_ID, or a random id made once for this install when there is none.
     */
    public void uploadImei() {
        if (!isLoggedIn()) {
            return;
        }
        String imei = str("imei");
        if (imei == null) {
            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (imei == null || imei.length() == 0) {
                imei = UUID.randomUUID().toString();
            }
            put("imei", imei);
        }
        Map<String, String> params = userParams();
        params.put("imei", imei);
        ApiClient.getInstance(context).uploadImei(params, new QuietCallback());
    }

    /**
     * Sends the stored position, address and battery; nothing while the position is unknown.
     */
    public void uploadLocation() {
        Double latitude = getLatitude();
        Double longitude = getLongitude();
        if (!isLoggedIn() || latitude == null || longitude == null) {
            return;
        }
        Map<String, String> params = userParams();
        params.put("lat", String.valueOf(latitude));
        params.put("lng", String.valueOf(longitude));
        params.put("address", getAddress());
        Integer battery = getBattery();
        if (battery != null) {
            params.put("battery", String.valueOf(battery));
        }
        ApiClient.getInstance(context).uploadLocation(params, new QuietCallback());
    }

    private Map<String, String> userParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", getUserId());
        return params;
    }

    /** Ignores the reply of an upload. */
    private static class QuietCallback implements RequestCallback {
        @Override
        public void onSuccess(String result) {
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
        }

        @Override
        public void onFinished() {
        }
    }

    // ---- ad and buy config ----

    /**
     * Asks the backend for the ad and buy switches. On r == 0 they are kept and isTtadReady()
     * turns true. The given callback hears every outcome; its onFinished always runs.
     */
    public void loadConfig(final RequestCallback callback) {
        ApiClient.getInstance(context).getConfig(userParams(), new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.optInt("r", -1) == 0) {
                        splashEnabled = json.optInt("splash") == 1;
                        checkDue = json.optInt("check_due") == 1;
                        splashBlocked = json.optInt("splash_block") == 1;
                        ttRewardEnabled = json.optInt("tt_reward") == 1;
                        stepMax = json.optInt("step_max");
                        ttadReady = true;
                    }
                } catch (Exception e) {
                }
                callback.onSuccess(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                callback.onError(ex, isOnCallback);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                callback.onCancelled(cex);
            }

            @Override
            public void onFinished() {
                callback.onFinished();
            }
        });
    }

    public boolean isTtadReady() {
        return ttadReady;
    }

    public boolean isSplashEnabled() {
        return splashEnabled;
    }

    public boolean isCheckDue() {
        return checkDue;
    }

    public boolean isSplashBlocked() {
        return splashBlocked;
    }

    public boolean isTtRewardEnabled() {
        return ttRewardEnabled;
    }

    /** Seconds on the buy page that still count as a short stay. */
    public int getStepMax() {
        return stepMax;
    }

    // ---- VIP, buying and pay (from getMine) ----

    public boolean isVip() {
        return prefs.getInt("vip", 0) > 0;
    }

    public void setVip(int vip) {
        put("vip", vip);
    }

    public int getBuyStep() {
        return prefs.getInt("buy_step", 0);
    }

    public void setBuyStep(int buyStep) {
        put("buy_step", buyStep);
    }

    public int getBuyCount() {
        return prefs.getInt("buy_count", 0);
    }

    public void setBuyCount(int buyCount) {
        put("buy_count", buyCount);
    }

    public boolean isBuyEnabled() {
        return prefs.getBoolean("buy_enabled", false);
    }

    public void setBuyEnabled(boolean buyEnabled) {
        put("buy_enabled", buyEnabled);
    }

    public boolean isRewardEnabled() {
        return prefs.getBoolean("reward_enabled", false);
    }

    public void setRewardEnabled(boolean rewardEnabled) {
        put("reward_enabled", rewardEnabled);
    }

    public int getBannerType() {
        return prefs.getInt("banner_type", 0);
    }

    public void setBannerType(int bannerType) {
        put("banner_type", bannerType);
    }

    public int getRewardType() {
        return prefs.getInt("reward_type", 0);
    }

    public void setRewardType(int rewardType) {
        put("reward_type", rewardType);
    }

    public boolean isNewUser() {
        return prefs.getInt("new_user", 0) > 0;
    }

    public void setNewUser(int newUser) {
        put("new_user", newUser);
    }

    /** "app" or "xcx" (pay_type). */
    public String getPayType() {
        return str("pay_type");
    }

    public void setPayType(String payType) {
        put("pay_type", payType);
    }

    /** "app" or "xcx" (ptrw). */
    public String getPayChannel() {
        return str("pay_channel");
    }

    public void setPayChannel(String payChannel) {
        put("pay_channel", payChannel);
    }

    /** sub_type: "50" or "200" for the two offers, else none. */
    public String getFeatureLevel() {
        return str("feature_level");
    }

    public void setFeatureLevel(String featureLevel) {
        put("feature_level", featureLevel);
    }

    public boolean isFeature50() {
        return "50".equals(getFeatureLevel());
    }

    public boolean isFeature200() {
        return "200".equals(getFeatureLevel());
    }

    public void setPageCount(int pageCount) {
        put("page_count", pageCount);
    }

    /** sub_expire_str, the offer's count-down text. */
    public String getPendingCode() {
        return str("pending_code");
    }

    public void setPendingCode(String pendingCode) {
        put("pending_code", pendingCode);
    }

    public void setAdDisplayEnabled(int adDisplayEnabled) {
        put("ad_display", adDisplayEnabled);
    }

    /** sub_type_val, the offer price in percent. */
    public int getSceneType() {
        return prefs.getInt("scene_type", 0);
    }

    public void setSceneType(int sceneType) {
        put("scene_type", sceneType);
    }

    /** sub_type_desc. */
    public String getAdSource() {
        return str("ad_source");
    }

    public void setAdSource(String adSource) {
        put("ad_source", adSource);
    }

    /** JSON array of the buy options. */
    public String getBinfo() {
        return str("binfo");
    }

    public void setBinfo(String binfo) {
        put("binfo", binfo);
    }

    // ---- avatar list ----

    public List<AvatarInfo> getLocationList() {
        return locations;
    }

    /**
     * The user's own entry goes first and replaces an earlier own entry.
     */
    public void addLocation(AvatarInfo avatar) {
        if (avatar.isSelf()) {
            for (int i = locations.size() - 1; i >= 0; i--) {
                if (locations.get(i).isSelf()) {
                    if (locations.get(i) == primaryLocation) {
                        primaryLocation = null;
                    }
                    locations.remove(i);
                }
            }
            locations.add(0, avatar);
        } else {
            locations.add(avatar);
        }
    }

    /**
     * Adds a followed phone unless the list has it already.
     */
    public void addAvatar(AvatarInfo avatar) {
        if (findLocationByPhone(avatar.getPhone()) == null) {
            addLocation(avatar);
        }
    }

    /** The followed entries (all but the user's own), in a new list. */
    public List<AvatarInfo> getExtraLocations() {
        List<AvatarInfo> extra = new ArrayList<AvatarInfo>();
        for (AvatarInfo avatar : locations) {
            if (!avatar.isSelf()) {
                extra.add(avatar);
            }
        }
        return extra;
    }

    /** By phone. */
    public AvatarInfo findLocationByPhone(String phone) {
        for (AvatarInfo avatar : locations) {
            if (phone != null && phone.equals(avatar.getPhone())) {
                return avatar;
            }
        }
        return null;
    }

    /** By the followed user's id. */
    public AvatarInfo findLocationByAuid(int auid) {
        for (AvatarInfo avatar : locations) {
            if (!avatar.isSelf() && avatar.getAuid() == auid) {
                return avatar;
            }
        }
        return null;
    }

    /** Keeps only the user's own entry. */
    public void trimLocationList() {
        for (int i = locations.size() - 1; i >= 0; i--) {
            if (!locations.get(i).isSelf()) {
                if (locations.get(i) == primaryLocation) {
                    primaryLocation = null;
                }
                locations.remove(i);
            }
        }
    }

    /** The selected entry; the user's own until another is selected. */
    public AvatarInfo getPrimaryLocation() {
        if (primaryLocation != null) {
            return primaryLocation;
        }
        for (AvatarInfo avatar : locations) {
            if (avatar.isSelf()) {
                return avatar;
            }
        }
        return null;
    }

    public void setPrimaryLocation(AvatarInfo primaryLocation) {
        this.primaryLocation = primaryLocation;
    }
}
