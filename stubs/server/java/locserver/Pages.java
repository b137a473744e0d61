/*
 * Part of the stand-in for the app's backend (the real one is not available): the plain HTML
 * pages the app opens in its WebView, the red packet landing page and a generated PNG poster.
 */
package locserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Pages {
    private Pages() {
    }

    private static final Map<String, String[]> PAGES = Map.of(
            "privacy", new String[] {"隐私政策", "<p>我们只在您使用定位共享功能时收集位置、电量和设备标识，"
                    + "仅用于向您同意的好友展示位置。您可以随时退出登录，停止上传。</p>"},
            "agreement", new String[] {"用户协议", "<p>查看他人位置前必须得到对方同意。请勿用本服务侵犯他人隐私。</p>"},
            "payment", new String[] {"支付协议", "<p>会员为虚拟服务，开通后立即生效；钱包余额仅用于发送位置红包。</p>"},
            "course", new String[] {"使用教程", "<ol><li>输入好友手机号发送关注请求</li><li>好友同意后即可在首页查看其位置</li>"
                    + "<li>在轨迹页选择时间段查看历史轨迹</li></ol>"},
            "course_red", new String[] {"位置红包教程", "<ol><li>选择金额发送位置红包</li><li>好友打开红包时会记录其位置</li>"
                    + "<li>在红包记录中查看打开位置</li></ol>"},
            "download", new String[] {"下载", "<p>请在应用商店搜索“位置共享”下载最新版本。</p>"});

    /** The fixed pages under /page/; null for an unknown name. */
    static String page(String name) {
        String[] page = PAGES.get(name);
        return page == null ? null : html(page[0], page[1]);
    }

    /** Landing page of a red packet; without a position it asks the browser for one and reloads. */
    static String red(String money, boolean opened) {
        if (opened) {
            return html("位置红包", "<p>您打开了一个 " + money + " 元的位置红包。</p>");
        }
        return html("位置红包", "<p>正在打开 " + money + " 元的位置红包…</p><script>"
                + "function go(a,b){location.search='?lat='+a+'&lng='+b+'&address=';}"
                + "if(navigator.geolocation){navigator.geolocation.getCurrentPosition("
                + "function(p){go(p.coords.latitude,p.coords.longitude);},function(){});}</script>");
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
    }

    /** A w x h truecolour PNG with a vertical gradient between two RGB colours. */
    static byte[] png(int w, int h, int top, int bottom) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) {
                        for (int shift = 16; shift >= 0; shift -= 8) {
                            int a = (top >> shift) & 0xff;
                            int b = (bottom >> shift) & 0xff;
                            z.write(a + (b - a) * y / Math.max(1, h - 1));
                        }
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2)
                    .put((byte) 0).put((byte) 0).put((byte) 0).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
