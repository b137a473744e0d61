package com.yb.loc.wxapi;

/**
 * The WeChat app id used by every WeChat call. YBApplication sets the default from
 * R.string.wx_app_id; the pay screens set the one the server sends with each order.
 */
public class WxConfig {
	private static WxConfig instance;

	private String appId;

	public static synchronized WxConfig getInstance() {
		if (null == instance) {
			instance = new WxConfig();
		}
		return instance;
	}

	private WxConfig() {
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
