package com.yb.loc.model;

import com.amap.api.maps.model.Marker;
import com.yb.loc.R;

/**
 * One entry of the avatar strip: the user's own or a followed phone, with its last position and
 * the map marker drawn for it.
 */
public class AvatarInfo {
    /** Avatar images and map marker icons; index 0 is the user's own, 1..3 the placeholders. */
    private static final int[] AVATARS = { R.mipmap.qb_user0, R.mipmap.qb_user1, R.mipmap.qb_user2, R.mipmap.qb_user3 };
    private static final int[] ICONS = { R.mipmap.qb_user_location0, R.mipmap.qb_user_location1, R.mipmap.qb_user_location2, R.mipmap.qb_user_location3 };

    private int id;
    private int type;
    private String phone;
    private String name;
    private String statusText;
    private String time;
    private String distance;
    private double latitude;
    private double longitude;
    private String address;
    private int auid;
    private int battery;
    private String locTime;
    private boolean self;
    private boolean selected;
    private Marker marker;
    private String avatar;
    private int iconRes = R.mipmap.qb_user_location0;
    private int avatarRes = R.mipmap.qb_user0;

    public static int getDefaultAvatarResId() {
        return R.mipmap.qb_user0;
    }

    /**
     * Picks the placeholder icons: set 0 for the user's own entry or one without a phone, else
     * set 1..3 chosen by the phone, so one phone always gets the same pictures.
     */
    public void refreshIcon() {
        int index = 0;
        if (!self && phone != null && phone.length() > 0) {
            index = 1 + Math.abs(phone.hashCode() % 3);
        }
        iconRes = ICONS[index];
        avatarRes = AVATARS[index];
    }

    public void init() {
        refreshIcon();
    }

    public void prepare() {
        refreshIcon();
    }

    /** Map marker icon. */
    public int getIconRes() {
        return iconRes;
    }

    public int getIconResId() {
        return getIconRes();
    }

    /** Avatar image. */
    public int getAvatarRes() {
        return avatarRes;
    }

    public int getAvatarResId() {
        return getAvatarRes();
    }

    /**
     * Takes a resource id as text, e.g. String.valueOf(R.mipmap.qb_user0); other text keeps the
     * current image.
     */
    public void setAvatar(String avatar) {
        this.avatar = avatar;
        try {
            avatarRes = Integer.parseInt(avatar);
        } catch (NumberFormatException e) {
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** 1 = accepted, 0 = waiting. Kept as the type, so getType() == 1 marks an accepted contact. */
    public void setStatus(short status) {
        this.type = status;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getAuid() {
        return auid;
    }

    public void setAuid(int auid) {
        this.auid = auid;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public String getLocTime() {
        return locTime;
    }

    public void setLocTime(String locTime) {
        this.locTime = locTime;
    }

    public boolean isSelf() {
        return self;
    }

    public void setSelf(boolean self) {
        this.self = self;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }
}
