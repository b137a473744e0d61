/*
 * Builds one shared client that turns each named backend call into a form POST and forwards
 * xUtils' outcome to the caller's RequestCallback through Relay. The page addresses come once from
 * the same base string, so requests and pages point at one server. Callers build their parameter
 * map, pick the matching method and parse the reply text themselves; the client keeps no state for
 * a single request.
 */
package com.yb.loc.data;

import android.content.Context;

import com.yb.loc.R;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.Map;

/**
 * Talks to the backend. Every request is a form POST to {base}/api/{method}; xUtils hands the
 * reply body (a JSON object with "r" and an optional "errmsg") to the callback on the main thread.
 */
public class ApiClient {
    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static ApiClient instance;

    /**
     * Every address below and in post is this text plus a path, e.g. base B gives B/page/privacy
     * and B/api/getMine; a trailing slash in the resource would give a double slash.
     */
    private final String baseUrl;

    /**
     * Addresses of the web pages, public so screens can load them directly.
     */
    public final String privacyUrl;
    public final String userProtocolUrl;
    public final String paymentUrl;
    public final String courseUrl;
    public final String courseRedUrl;

    private ApiClient(Context context) {
        baseUrl = context.getString(R.string.api_base_url);
        privacyUrl = baseUrl + "/page/privacy";
        userProtocolUrl = baseUrl + "/page/agreement";
        paymentUrl = baseUrl + "/page/payment";
        courseUrl = baseUrl + "/page/course";
        courseRedUrl = baseUrl + "/page/course_red";
    }

    /**
     * The base url is read once, from the application; no activity is kept.
     */
    public static synchronized ApiClient getInstance(Context context) {
        // Without the lock, two threads could each build a client and store their own.
        if (instance == null) {
            instance = new ApiClient(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Null values are left out of the body.
     */
    private void post(String method, Map<String, String> params, RequestCallback cb) {
        // The method name is appended unescaped, so it must be a plain path segment such as
        // getMine.
        RequestParams request = new RequestParams(baseUrl + "/api/" + method);
        // A null map sends a POST with an empty body.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    request.addBodyParameter(entry.getKey(), entry.getValue());
                }
            }
        }
        // The request runs asynchronously: post returns at once and the callback runs later, with
        // onFinished after the success, error or cancel call.
        x.http().post(request, new Relay(cb));
    }

    /**
     * xUtils reads the reply type from the callback class's generic interface and cannot see it
     * through the plain RequestCallback interface, so the callback is handed over in this class,
     * which names CommonCallback<String> itself.
     */
    private static class Relay implements Callback.CommonCallback<String> {
        private final RequestCallback cb;

        Relay(RequestCallback cb) {
            this.cb = cb;
        }

        @Override
        public void onSuccess(String result) {
            // Each hook passes straight on, so the caller sees xUtils' calls in the same order and
            // with the same arguments.
            cb.onSuccess(result);
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            cb.onError(ex, isOnCallback);
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
            cb.onCancelled(cex);
        }

        @Override
        public void onFinished() {
            cb.onFinished();
        }
    }

    /**
     * Each method below only names its backend call and hands the map and callback to post
     * unchanged, so adding a call means one more two-line method with the backend's exact name.
     */
    public void aliAppPay(Map<String, String> params, RequestCallback cb) {
        post("aliAppPay", params, cb);
    }

    public void appCheck(Map<String, String> params, RequestCallback cb) {
        post("appCheck", params, cb);
    }

    public void appPay(Map<String, String> params, RequestCallback cb) {
        post("appPay", params, cb);
    }

    public void attachAccount(Map<String, String> params, RequestCallback cb) {
        post("attachAccount", params, cb);
    }

    public void attend(Map<String, String> params, RequestCallback cb) {
        post("attend", params, cb);
    }

    public void checkCode(Map<String, String> params, RequestCallback cb) {
        post("checkCode", params, cb);
    }

    public void checkRewardTask(Map<String, String> params, RequestCallback cb) {
        post("checkRewardTask", params, cb);
    }

    public void getAccountList(Map<String, String> params, RequestCallback cb) {
        post("getAccountList", params, cb);
    }

    public void getAppointmentList(Map<String, String> params, RequestCallback cb) {
        post("getAppointmentList", params, cb);
    }

    public void getAttentionList(Map<String, String> params, RequestCallback cb) {
        post("getAttentionList", params, cb);
    }

    public void getCategoryList(Map<String, String> params, RequestCallback cb) {
        post("getCategoryList", params, cb);
    }

    public void getKefu(Map<String, String> params, RequestCallback cb) {
        post("getKefu", params, cb);
    }

    public void getLocationList(Map<String, String> params, RequestCallback cb) {
        post("getLocationList", params, cb);
    }

    public void getMine(Map<String, String> params, RequestCallback cb) {
        post("getMine", params, cb);
    }

    public void getRewardDetail(Map<String, String> params, RequestCallback cb) {
        post("getRewardDetail", params, cb);
    }

    public void getRouteList(Map<String, String> params, RequestCallback cb) {
        post("getRouteList", params, cb);
    }

    public void makeAppointment(Map<String, String> params, RequestCallback cb) {
        post("makeAppointment", params, cb);
    }

    public void phoneLogin(Map<String, String> params, RequestCallback cb) {
        post("phoneLogin", params, cb);
    }

    public void sendCode(Map<String, String> params, RequestCallback cb) {
        post("sendCode", params, cb);
    }

    public void sendSosAlert(Map<String, String> params, RequestCallback cb) {
        post("sendSosAlert", params, cb);
    }

    public void share(Map<String, String> params, RequestCallback cb) {
        post("share", params, cb);
    }

    public void submitInvoice(Map<String, String> params, RequestCallback cb) {
        post("submitInvoice", params, cb);
    }

    public void xcxPay(Map<String, String> params, RequestCallback cb) {
        post("xcxPay", params, cb);
    }

    /**
     * UserSession.loadConfig uses this call and reads r, splash and the other switches from the
     * reply.
     */
    public void getConfig(Map<String, String> params, RequestCallback cb) {
        post("getConfig", params, cb);
    }

    public void uploadClientId(Map<String, String> params, RequestCallback cb) {
        post("uploadClientId", params, cb);
    }

    public void uploadImei(Map<String, String> params, RequestCallback cb) {
        post("uploadImei", params, cb);
    }

    /**
     * UserSession sends uid, lat, lng, address and, when known, battery here; post drops a null
     * address.
     */
    public void uploadLocation(Map<String, String> params, RequestCallback cb) {
        post("uploadLocation", params, cb);
    }

    public void checkUpdate(Map<String, String> params, RequestCallback cb) {
        post("checkUpdate", params, cb);
    }

    public void addContact(Map<String, String> params, RequestCallback cb) {
        post("addContact", params, cb);
    }

    public void getRouteDetail(Map<String, String> params, RequestCallback cb) {
        post("getRouteDetail", params, cb);
    }
}
