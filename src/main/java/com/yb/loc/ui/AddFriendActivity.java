package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;
import com.yb.loc.model.AvatarInfo;
import com.yb.loc.data.ApiClient;
import com.yb.loc.data.RequestCallback;
import com.yb.loc.data.UserSession;
import com.yb.loc.util.AdManager;
import com.yb.loc.util.AppUtils;
import com.yb.loc.util.DateUtils;
import com.yb.loc.util.DialogUtils;
import com.yb.loc.util.PrefsUtil;
import com.yb.loc.util.WeChatShare;
import com.yb.loc.view.LoadingDialogHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * Screen for adding a friend by phone number. Users without VIP get an unlock popup instead of a
 * direct request, and may be offered a reward video.
 */
public class AddFriendActivity extends YBActivity {

    private LinearLayout btnLeft;
    private Button addFriendButton;
    private EditText friendInput;
    private TextView privacyLink;

    private LinearLayout freeUseLayout;
    private TextView freeUseText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobclickAgent.onEvent(this, "onCreate");
        // This must run before setContentView, because Android rejects window feature requests
        // once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题栏

        setContentView(R.layout.yb_add_friend);
        initViews();
    }

    /**
     * Wires all views and click handlers. It runs once from onCreate, so every field used later in
     * the class is assigned here first.
     */
    private void initViews() {
        btnLeft = findViewById(R.id.btn_left);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddFriendActivity.this.finish();
            }
        });

        privacyLink = this.findViewById(R.id.tv_go_set_privacy);
        // Underlining is cosmetic, so any failure here is swallowed and the click handler below is
        // still attached.
        try {
            privacyLink.getPaint().setUnderlineText(true);
            privacyLink.getPaint().setAntiAlias(true);
            privacyLink.postInvalidate();
        } catch (Exception e) {

        }
        privacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddFriendActivity.this, PrivacyActivity.class);
                AddFriendActivity.this.startActivity(intent);
            }
        });

        freeUseLayout = findViewById(R.id.ll_loc_red_free_use);
        freeUseText = findViewById(R.id.tv_loc_red_free_use);
        try {
            freeUseText.getPaint().setUnderlineText(true);
            freeUseText.getPaint().setAntiAlias(true);
            freeUseText.postInvalidate();

        } catch (Exception e) {

        }
        freeUseLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The loading dialog shown here is only dismissed in onFinished below, so every
                // request path must reach that callback.
                LoadingDialogHelper.show(AddFriendActivity.this);

                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", UserSession.getInstance().getUserId());
                ApiClient.getInstance(AddFriendActivity.this).checkRewardTask(params, new RequestCallback() {
                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {

                    }

                    @Override
                    public void onSuccess(String result) {
                        try {
                            // A body that is empty, unparsable or has no "r" changes nothing on
                            // screen.
                            if (DateUtils.isNotEmpty(result)) {
                                JSONObject json = new JSONObject(result);
                                if (json.has("r")) {
                                    int code = json.getInt("r");
                                    // Codes 0 and -2 both load the reward video and differ only in
                                    // the last argument. Code -1 and any other code are ignored.
                                    if (code == 0) {
                                        String rewardName = json.getString("reward_name");
                                        int amount = json.getInt("reward_amount");
                                        AdManager.getInstance().loadRewardVideo(AddFriendActivity.this, rewardName, amount, true);
                                    } else if (-1 == code) {

                                    } else if (-2 == code) {
                                        String rewardName = json.getString("reward_name");
                                        int amount = json.getInt("reward_amount");
                                        AdManager.getInstance().loadRewardVideo(AddFriendActivity.this, rewardName, amount, false);
                                    }
                                }
                            }
                        } catch (Exception e) {

                        }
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
        });

        friendInput = findViewById(R.id.qb_addZ_friend_input);
        addFriendButton = findViewById(R.id.qb_addZ_friend_button);
        // Submitting is a two-stage flow. The input is first reported through submitInvoice, then
        // the VIP check decides between the unlock popup and the real request.
        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String friendPhone = friendInput.getText().toString();
                // An empty field stops everything here, so no request is sent and no popup opens.
                if (DateUtils.isEmpty(friendPhone)) {
                    DialogUtils.showShortToast(AddFriendActivity.this, getString(R.string.please_input_right_phone_number));
                    return;
                }

                Map<String, String> reportParams = new HashMap<String, String>();
                reportParams.put("uid", UserSession.getInstance().getUserId());
                reportParams.put("type", "attent");
                reportParams.put("content", friendPhone);
                // This request goes out for VIP and non-VIP users alike, and nothing below waits
                // for its result.
                ApiClient.getInstance(AddFriendActivity.this).submitInvoice(reportParams, new RequestCallback() {
                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {

                    }

                    @Override
                    public void onSuccess(String result) {
                        try {
                            if (DateUtils.isNotEmpty(result)) {
                                JSONObject json = new JSONObject(result);
                                if (json.has("r")) {
                                    json.getInt("r");
                                }
                            }
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });

                // Non-VIP users get the unlock popup. VIP users skip it, save the "ppt" flag and
                // send the friend request directly.
                if (!UserSession.getInstance().isVip()) {

                    LayoutInflater layoutInflater = LayoutInflater.from(AddFriendActivity.this);
                    View popView = layoutInflater.inflate(R.layout.yb_unlock_pop, null);

                    final Dialog popDlg = new Dialog(AddFriendActivity.this);

                    Button upLevelButton = popView.findViewById(R.id.qb_unlock_pop_button_unlock);
                    upLevelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(AddFriendActivity.this, BuyActivity.class);
                            AddFriendActivity.this.startActivity(intent);
                        }
                    });

                    // The close button calls cancel() rather than dismiss(), so the cancel
                    // listener below still runs and may offer the reward flow.
                    Button closeButton = popView.findViewById(R.id.qb_unlock_pop_button_cancel);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (popDlg != null) {
                                try {
                                    popDlg.cancel();
                                } catch (Exception e) {

                                }
                            }
                        }
                    });

                    popDlg.setContentView(popView);

                    Window dlgWindow = popDlg.getWindow();
                    if (dlgWindow != null) {
                        dlgWindow.setBackgroundDrawableResource(android.R.color.transparent);
                        WindowManager.LayoutParams params = dlgWindow.getAttributes();
                        // MATCH_PARENT in both directions together with the transparent background
                        // lets the popup layout draw its own dimmed full-screen backdrop.
                        params.width = WindowManager.LayoutParams.MATCH_PARENT;
                        params.height = WindowManager.LayoutParams.MATCH_PARENT;
                        dlgWindow.setAttributes(params);
                        dlgWindow.setGravity(Gravity.CENTER);
                    }

                    popDlg.setCancelable(true);
                    // A touch outside cannot close the popup, but the back key can, and that path
                    // also goes through the cancel listener.
                    popDlg.setCanceledOnTouchOutside(false);
                    popDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // The reward offer appears only when this reward switch is on and
                            // buying is off. Otherwise closing the popup just closes it.
                            if (UserSession.getInstance().isTtRewardEnabled() && !UserSession.getInstance().isBuyEnabled()) {
                                // Enabling the reward here keeps the free-use link visible,
                                // because refreshFreeUseVisibility in onResume shows it for
                                // non-VIP users with the reward enabled.
                                UserSession.getInstance().setRewardEnabled(true);

                                freeUseLayout.setVisibility(View.VISIBLE);

                                LoadingDialogHelper.show(AddFriendActivity.this);
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("uid", UserSession.getInstance().getUserId());
                                // "rw" = "1" separates this request from the plain one made by the
                                // free-use link, which sends only the uid.
                                params.put("rw", "1");
                                ApiClient.getInstance(AddFriendActivity.this).checkRewardTask(params, new RequestCallback() {
                                    @Override
                                    public void onError(Throwable ex, boolean isOnCallback) {

                                    }

                                    @Override
                                    public void onSuccess(String result) {
                                        try {
                                            if (DateUtils.isNotEmpty(result)) {
                                                JSONObject json = new JSONObject(result);
                                                if (json.has("r")) {
                                                    int code = json.getInt("r");
                                                    // Unlike the free-use link, this path asks for
                                                    // confirmation in an alert before loading the video,
                                                    // and only code 0 leads anywhere.
                                                    if (code == 0) {
                                                        String rewardName = json.getString("reward_name");
                                                        int amount = json.getInt("reward_amount");
                                                        DialogUtils.showAlertDialogWithClick(
                                                                AddFriendActivity.this, getString(R.string.text_go_watch_video),
                                                                new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        AdManager.getInstance().loadRewardVideo(AddFriendActivity.this, rewardName, amount, true);
                                                                    }
                                                                });
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {

                                        }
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
                        }
                    });

                    popDlg.show();
                } else {

                    // The flag is saved before the request, so it stays set even if the request
                    // then fails.
                    PrefsUtil.saveFlag(AddFriendActivity.this, "ppt");
                    AddFriendActivity.this.submitFriendRequest();
                }
            }
        });
    }

    /**
     * Sends the actual friend request. It re-reads and re-checks the input, because it is a
     * separate entry point from the click handler. On success it adds a local placeholder entry
     * and then either closes the screen or offers follow-up options.
     */
    private void submitFriendRequest() {
        String friendPhone = friendInput.getText().toString();
        if (DateUtils.isEmpty(friendPhone)) {
            DialogUtils.showShortToast(AddFriendActivity.this, getString(R.string.please_input_right_phone_number));
            return;
        }

        LoadingDialogHelper.show(this);

        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", UserSession.getInstance().getUserId());
        params.put("phone", friendPhone);
        ApiClient.getInstance(AddFriendActivity.this).attend(params, new RequestCallback() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onSuccess(String result) {
                try {
                    if (DateUtils.isNotEmpty(result)) {
                        JSONObject json = new JSONObject(result);
                        if (json.has("r")) {
                            int code = json.getInt("r");
                            // A missing "errmsg" leaves this empty, and then no toast is shown for
                            // either code.
                            String errmsg = "";
                            if (json.has("errmsg")) {
                                errmsg = json.getString("errmsg");
                            }
                            if (code == 0) {
                                if (DateUtils.isNotEmpty(errmsg)) {
                                    DialogUtils.showShortToast(AddFriendActivity.this, errmsg);
                                }

                                // The placeholder has id -1 and state 0 and shows the phone number
                                // as its name. It stands in for the new friend until the request
                                // is accepted.
                                AvatarInfo ai = new AvatarInfo();
                                ai.init();
                                ai.setType(1);
                                ai.setId(-1);
                                ai.setPhone(friendPhone);
                                ai.setName(friendPhone);
                                ai.setStatus((short) 0);
                                ai.setStatusText(getString(R.string.text_wait_for_accept));
                                ai.setTime(DateUtils.format2(new Date(), "yyyy-MM-dd HH:mm:ss"));
                                // random placeholder distance, rounded to two decimals
                                String distance = Float.parseFloat(String.format(Locale.US, "%.2f", new Random().nextFloat() * 10 + 90))
                                        + getString(R.string.text_unit_kilometer);
                                // The distance above lies in [90, 100). For example, nextFloat
                                // 0.4237 gives 94.237, which formats as "94.24" and parses to
                                // 94.24f. A value that rounds to "90.50" prints as "90.5" because
                                // the float drops the trailing zero. Near the top of the range,
                                // "100.00" prints as "100.0". Locale.US keeps '.' as the separator
                                // so parseFloat can read it back.
                                ai.setDistance(distance);

                                // The entry is added before "status" is read. If "status" is
                                // missing, getInt throws into the catch below and the entry stays
                                // added, with no dialog and no finish.
                                UserSession.getInstance().addAvatar(ai);

                                int status = json.getInt("status");
                                // Status 1 closes the screen and status 0 opens the options popup.
                                // Any other status leaves the screen as it is.
                                if (1 == status) {
                                    AddFriendActivity.this.finish();
                                } else if (status == 0) {
                                    LayoutInflater layoutInflater = LayoutInflater.from(AddFriendActivity.this);
                                    View popView = layoutInflater.inflate(R.layout.layout_select_loc_option, null);

                                    final Dialog popDlg = new Dialog(AddFriendActivity.this);

                                    RelativeLayout shareLayout = popView.findViewById(R.id.rl_loc_option_share);
                                    shareLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            LoadingDialogHelper.show(AddFriendActivity.this);

                                            Map<String, String> params = new HashMap<String, String>();
                                            params.put("uid", UserSession.getInstance().getUserId());
                                            ApiClient.getInstance(AddFriendActivity.this).share(params, new RequestCallback() {

                                                @Override
                                                public void onError(Throwable ex, boolean isOnCallback) {

                                                }

                                                @Override
                                                public void onSuccess(String result) {
                                                    try {
                                                        if (DateUtils.isNotEmpty(result)) {
                                                            JSONObject json = new JSONObject(result);
                                                            if (json.has("r")) {
                                                                int code = json.getInt("r");
                                                                // The share text is copied to the clipboard first,
                                                                // so it is available to paste even if the image
                                                                // share that follows does nothing.
                                                                if (code == 0) {
                                                                    String stext = json.getString("stext");
                                                                    AppUtils.copyToClipboard(
                                                                            AddFriendActivity.this, stext,
                                                                            getString(R.string.text_copy_success));

                                                                    String sposter = json.getString("sposter");

                                                                    WeChatShare weChatShare = new WeChatShare(AddFriendActivity.this);

                                                                    weChatShare.shareImage(0, sposter);
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception e) {

                                                    }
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
                                    });

                                    RelativeLayout redLayout = popView.findViewById(R.id.rl_loc_option_red);
                                    redLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(AddFriendActivity.this, LocRedActivity.class);
                                            AddFriendActivity.this.startActivity(intent);
                                        }
                                    });

                                    RelativeLayout newsLayout = popView.findViewById(R.id.rl_loc_option_news);
                                    newsLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(AddFriendActivity.this, LocNewsActivity.class);
                                            AddFriendActivity.this.startActivity(intent);
                                        }
                                    });

                                    ImageView closeButton = popView.findViewById(R.id.pop_button_close);
                                    closeButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            if (popDlg != null) {
                                                try {
                                                    // This popup has no cancel listener, so dismiss()
                                                    // here only closes it.
                                                    popDlg.dismiss();
                                                } catch (Exception e) {

                                                }
                                            }
                                        }
                                    });

                                    popDlg.setContentView(popView);

                                    Window dlgWindow = popDlg.getWindow();
                                    if (dlgWindow != null) {
                                        dlgWindow.setBackgroundDrawableResource(android.R.color.transparent);
                                        WindowManager.LayoutParams params = dlgWindow.getAttributes();
                                        params.width = WindowManager.LayoutParams.MATCH_PARENT;
                                        params.height = WindowManager.LayoutParams.MATCH_PARENT;
                                        dlgWindow.setAttributes(params);
                                        dlgWindow.setGravity(Gravity.CENTER);
                                    }

                                    popDlg.setCancelable(true);
                                    popDlg.setCanceledOnTouchOutside(false);
                                    popDlg.show();
                                }
                            } else if (-1 == code) {
                                if (DateUtils.isNotEmpty(errmsg)) {
                                    DialogUtils.showShortToast(AddFriendActivity.this, errmsg);
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }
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
     * The free-use link is shown only for users who are not VIP and have the reward enabled. It
     * runs on every resume, so a change made elsewhere, such as the cancel listener above, shows
     * up on return.
     */
    private void refreshFreeUseVisibility() {
        Intent intent = this.getIntent();
        if (freeUseLayout == null) {
            freeUseLayout = findViewById(R.id.ll_loc_red_free_use);
        }
        if (!UserSession.getInstance().isVip() && UserSession.getInstance().isRewardEnabled()) {
            freeUseLayout.setVisibility(View.VISIBLE);
        } else {
            freeUseLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls see the newest intent rather than the one that first started the
        // activity.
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onEvent(this, "onResume");

        refreshFreeUseVisibility();

        showPrivacyDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
