package com.yb.loc;

import android.app.Application;

import com.yb.loc.data.UserSession;
import com.yb.loc.wxapi.WxConfig;

import org.xutils.x;

/**
 * The app's start: readies xUtils, the stored session and the WeChat app id before any screen.
 */
public class YBApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        x.Ext.init(this);
        UserSession.init(this);
        WxConfig.getInstance().setAppId(getString(R.string.wx_app_id));
    }
}
