package com.yb.loc.wxapi;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Intent;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.yb.loc.AppTestBase;
import com.yb.loc.R;
import com.yb.loc.data.UserSession;
import com.yb.loc.ui.LocRedActivity;
import com.yb.loc.ui.LoginActivity;
import com.yb.loc.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest extends AppTestBase
{
    /** WeChat hands the result of a login authorisation to the entry screen; returns the screen it opened. */
    private static Intent authorise(int errCode, String code)
    {
        WXEntryActivity entry = launch(WXEntryActivity.class);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "yb_login";
        entry.onResp(resp);
        waitFor(entry::isFinishing);
        return nextStarted();
    }

    /** The auth code goes to appCheck; its reply opens MainActivity as a login of the WeChat user. */
    @Test
    public void authCodeLogsIn()
    {
        String code = "wx" + newPhone();
        UserSession.getInstance().setClientId("cid-" + code); // the push service has handed over its id
        Intent main = authorise(BaseResp.ErrCode.ERR_OK, code);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(0, main.getIntExtra("r", -9));
        assertEquals("login", main.getStringExtra("ctype"));
        String uid = main.getStringExtra("uid");
        assertEquals(code, server.userInfo(uid).get("wx"));
        assertEquals(uid, UserSession.getInstance().getUserId());
        waitFor(() -> ("cid-" + code).equals(server.userInfo(uid).get("cid")));

        // MainActivity opens logged in, with the map, and no login screen follows.
        MainActivity screen = launch(MainActivity.class, main);
        settle();
        assertEquals(AMap.MAP_TYPE_SATELLITE, ((TextureMapView) screen.findViewById(R.id.map)).getMap().getMapType());
        for (Intent next = nextStarted(); next != null; next = nextStarted()) {
            assertNotEquals(new ComponentName(screen, LoginActivity.class), next.getComponent());
        }
    }

    /** A logged-in user binds WeChat (r 0 without login details); a WeChat bound to another account gives r -1. */
    @Test
    public void loggedInUserBindsOrIsRefused()
    {
        String code = "wx" + newPhone();
        String uid = login(newPhone());
        Intent main = authorise(BaseResp.ErrCode.ERR_OK, code);
        assertEquals(0, main.getIntExtra("r", -9));
        assertFalse(main.hasExtra("ctype"));
        assertEquals(code, server.userInfo(uid).get("wx"));

        login(newPhone());
        main = authorise(BaseResp.ErrCode.ERR_OK, code);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(-1, main.getIntExtra("r", -9));
        assertEquals("该微信已绑定其他账号", main.getStringExtra("errmsg"));
        assertEquals("该微信已绑定其他账号", lastToast());
    }

    /** A refused authorisation just closes; a return from the pay mini program opens LocRedActivity. */
    @Test
    public void deniedAndMiniProgramReturn()
    {
        assertNull(authorise(BaseResp.ErrCode.ERR_AUTH_DENIED, null));

        WXEntryActivity entry = launch(WXEntryActivity.class);
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "paid";
        entry.onResp(resp);
        assertEquals(str(R.string.text_return_from_xcx), lastToast());
        assertEquals(LocRedActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }
}
