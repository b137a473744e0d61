/*
 * Loads one red packet's detail from ApiClient.getRouteDetail using the session user id and the
 * rid extra, then fills the header views and builds one row per opening. The request is made once
 * in onCreate, so a new intent delivered through onNewIntent does not reload it. A reply with r ==
 * 0 goes to showDetail; other codes toast errmsg when present, and errors, cancellation or parse
 * failures show nothing. Each opening row keeps its own coordinates and address and passes them to
 * MapActivity as extras when tapped.
 */
package com.yb.loc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;
import com.yb.loc.data.ApiClient;
import com.yb.loc.data.RequestCallback;
import com.yb.loc.data.UserSession;
import com.yb.loc.util.DateUtils;
import com.yb.loc.util.DialogUtils;
import com.yb.loc.view.LoadingDialogHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * Detail of one sent location red packet (int extra "rid"): name, amount, state, and where and
 * when it was opened. Tapping an opening shows that place in MapActivity.
 */
public class LocRedLookActivity extends YBActivity {

    private LinearLayout backButton;
    private TextView titleView;
    private TextView nameView;
    private TextView moneyView;
    private TextView statusView;
    private TextView timeView;
    private TextView emptyView;
    private LinearLayout opensLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "onCreate");
        // requestWindowFeature must precede setContentView or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.yb_loc_red_look);
        initViews();
        // Must follow initViews, because showDetail writes into the views found there.
        loadDetail();
    }

    private void initViews() {
        backButton = findViewById(R.id.btn_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocRedLookActivity.this.finish();
            }
        });
        titleView = findViewById(R.id.title_name);
        titleView.setText(getString(R.string.title_loc_red_look));

        nameView = findViewById(R.id.tv_red_look_name);
        moneyView = findViewById(R.id.tv_red_look_money);
        statusView = findViewById(R.id.tv_red_look_status);
        timeView = findViewById(R.id.tv_red_look_time);
        emptyView = findViewById(R.id.tv_red_look_empty);
        opensLayout = findViewById(R.id.ll_red_look_opens);
    }

    private void loadDetail() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", UserSession.getInstance().getUserId());
        // A missing extra sends rid 0.
        params.put("rid", String.valueOf(getIntent().getIntExtra("rid", 0)));
        // Shown before the request and dismissed only in onFinished.
        LoadingDialogHelper.show(this);
        ApiClient.getInstance(this).getRouteDetail(params, new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    if (DateUtils.isNotEmpty(result)) {
                        JSONObject json = new JSONObject(result);
                        if (json.has("r")) {
                            int r = json.getInt("r");
                            String errmsg = json.has("errmsg") ? json.getString("errmsg") : "";
                            if (r == 0) {
                                // getJSONObject throws if result is absent or not an object; the
                                // catch below swallows that, and the screen stays blank.
                                showDetail(json.getJSONObject("result"));
                            } else if (DateUtils.isNotEmpty(errmsg)) {
                                DialogUtils.showShortToast(LocRedLookActivity.this, errmsg);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
                LoadingDialogHelper.dismiss();
            }
        });
    }

    /**
     * optString yields an empty string for a missing key, so absent fields show as blank text
     * rather than failing.
     */
    private void showDetail(JSONObject detail) {
        nameView.setText(detail.optString("name"));
        // The yuan unit string is appended to the raw amount, e.g. "5.00" shows as "5.00" followed
        // by that unit text.
        moneyView.setText(detail.optString("money") + getString(R.string.text_unit_yuan));
        statusView.setText(detail.optString("status_desc"));
        timeView.setText(getString(R.string.text_red_look_send_time) + detail.optString("createtime"));

        // Clearing first keeps rows from piling up if this method runs more than once.
        opensLayout.removeAllViews();
        JSONArray opens = detail.optJSONArray("opens");
        // A missing or non-array opens counts as zero, which shows the empty text and adds no
        // rows.
        int count = opens == null ? 0 : opens.length();
        emptyView.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
        for (int i = 0; i < count; i++) {
            JSONObject open = opens.optJSONObject(i);
            // Entries that are not objects are skipped, yet the empty text stays hidden, because
            // count comes from the raw array length.
            if (open != null) {
                // Missing coordinates default to 0, 0.
                addOpen(open.optDouble("lat", 0), open.optDouble("lng", 0),
                        open.optString("address"), open.optString("opentime"));
            }
        }
    }

    /**
     * lat, lng and address are final so the click listener can capture them; openTime is only
     * displayed.
     */
    private void addOpen(final double lat, final double lng, final String address, String openTime) {
        // Inflated against the parent for its layout params but not attached; addView below
        // attaches it.
        View row = LayoutInflater.from(this).inflate(R.layout.item_loc_red_open, opensLayout, false);
        ((TextView) row.findViewById(R.id.tv_red_open_address)).setText(address);
        ((TextView) row.findViewById(R.id.tv_red_open_time)).setText(openTime);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras are named lat, lng and address, the same names MiniService uses in
                // its broadcast.
                Intent intent = new Intent(LocRedLookActivity.this, MapActivity.class);
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                intent.putExtra("address", address);
                startActivity(intent);
            }
        });
        opensLayout.addView(row);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only later getIntent calls see this; the detail already shown is not reloaded.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onEvent(this, "onPause");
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
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onEvent(this, "onResume");
        // Runs on every resume; the detail request does not repeat here.
        showPrivacyDialog();
    }
}
