/*
 * Runs a purchase screen: it builds the views and fills the plan cards from product data cached in
 * UserSession, then calls getMine, writes the reply into UserSession, and refreshes the bottom
 * buttons and, for a non-VIP reply, the cards. Tapping a card stores its type and amount in the
 * activity's payType and amount fields. loadProducts also sets amount and can set payParams. The
 * pay buttons read these three fields when they ask the server for a WeChat app-pay order, a
 * WeChat mini-program launch or an Alipay order. Leaving through the back key or the left title
 * button first calls recordStayTime, which updates purchase and reward flags in UserSession.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;
import com.yb.loc.model.PayProduct;
import com.yb.loc.pay.AlipayTask;
import com.yb.loc.data.ApiClient;
import com.yb.loc.data.RequestCallback;
import com.yb.loc.data.UserSession;
import com.yb.loc.util.DateUtils;
import com.yb.loc.util.DialogUtils;
import com.yb.loc.view.LoadingDialogHelper;
import com.yb.loc.wxapi.WxConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class BuyActivity extends Activity {
    private LinearLayout btnLeft;

    private TextView titleText;

    private RelativeLayout menu1Layout;

    private ImageView wechatImage;


    private ImageView alipayImage;

    private RelativeLayout menu2Layout;

    private ImageView wechatImage2;

    private LinearLayout alipayLayout2;

    private TextView alipayText2;

    private ImageView agreeImage;

    private RelativeLayout agreeLayout;

    private TextView agreementText;

    private RecyclerView recyclerView;

    /**
     * The list built by the latest loadProducts call. The adapter is handed this same list object,
     * so the selection flags it toggles are set on these PayProduct instances.
     */
    private List<PayProduct> items;

    private BuyAdapter adapter;

    /**
     * Agreement toggle: 1 means the checkbox is ticked. initViews starts it at 1, and both pay
     * entry points refuse to proceed while it is 0.
     */
    private int agreed = 0;

    private IWXAPI wxApi;

    /**
     * Sent as "mm" in every order request. It keeps 139 until loadProducts copies the first card's
     * amount or a card tap overwrites it.
     */
    private int amount = 139;

    /**
     * Sent as "tt" in every order request and passed to AlipayTask. Only a card tap changes it, so
     * an order placed without tapping a card sends 1.
     */
    private int payType = 1;

    /**
     * Sent as "pp" only when non-empty. loadProducts sets it to the session feature level in the
     * two feature branches, and nothing here resets it, so a value from an earlier load stays in
     * place.
     */
    private String payParams;

    /**
     * Taken once in onCreate, so the measured stay also covers any time the activity spent paused
     * or stopped.
     */
    private long startTime;

    private long endTime;

    /**
     * Order matters: initViews shows cards and buttons from cached session data at once, and the
     * getMine reply later overwrites the session and refreshes both.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Umeng analytics event named after the lifecycle step; the other lifecycle overrides
        // below send matching events.
        MobclickAgent.onEvent(this, "onCreate");
        startTime = System.currentTimeMillis();
        // requestWindowFeature must run before setContentView, or Android throws at this call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.yb_buy);

        initViews();

        // 启动流程，获取支付引导页参数
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", UserSession.getInstance().getUserId());
        params.put("channel", UserSession.getInstance().getChannel());

        // Every failure in this reply (empty body, missing key, wrong JSON type) ends in the empty
        // catch with no message, leaving the screen as initViews built it from cached data.
        ApiClient.getInstance(BuyActivity.this).getMine(params, new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    if (DateUtils.isNotEmpty(result)) {
                        JSONObject json = new JSONObject(result);

                        if (json.has("r")) {
                            int r = json.getInt("r");

                            if (0 == r) {
                                // This local String shadows the int payType field; it only goes
                                // into the session and does not change the "tt" sent with orders.
                                // getString throws if pay_type is absent, which skips every later
                                // step.
                                String payType = json.getString("pay_type");
                                UserSession.getInstance().setPayType(payType);

                                if (json.has("ptrw")) {
                                    String ptrw = json.getString("ptrw");
                                    UserSession.getInstance().setPayChannel(ptrw);

                                    // ptras is read only when ptrw is present, and it is required
                                    // then: if it is missing, the throw comes after the pay
                                    // channel has already been stored.
                                    int isNewUser = json.getInt("ptras");
                                    UserSession.getInstance().setNewUser(isNewUser);
                                }

                                if (json.has("rff")) {
                                    int rff = json.getInt("rff");
                                    UserSession.getInstance().setBuyStep(rff);

                                    // Like ptras above, rfa is required once rff is present, and
                                    // buy step is stored before rfa is read.
                                    int rfa = json.getInt("rfa");
                                    UserSession.getInstance().setBuyCount(rfa);
                                }

                                if (json.has("bt")) {
                                    int bannerType = json.getInt("bt");
                                    UserSession.getInstance().setBannerType(bannerType);
                                }

                                if (json.has("rt")) {
                                    int rt = json.getInt("rt");
                                    UserSession.getInstance().setRewardType(rt);
                                }

                                // The menus refresh before vip is read, so a new bt value takes
                                // effect even when vip is missing or malformed.
                                updateMenuVisibility();

                                int vip = json.getInt("vip");
                                // Only 0 and 1 are stored. Any other vip value leaves the stored
                                // flag unchanged and skips the product reload.
                                if (1 == vip) {
                                    UserSession.getInstance().setVip(vip);
                                } else {
                                    if (0 == vip) {
                                        UserSession.getInstance().setVip(vip);

                                        // Once both keys exist, sub_expire_str and is_sub_expire
                                        // are required too; a missing one throws after feature
                                        // level and page count are already stored.
                                        if (json.has("sub_type") && json.has("sub_expire")) {
                                            String subType = json.getString("sub_type");
                                            int subExpire = json.getInt("sub_expire");

                                            UserSession.getInstance().setFeatureLevel(subType);
                                            UserSession.getInstance().setPageCount(subExpire);
                                            String subExpireStr = json.getString("sub_expire_str");
                                            UserSession.getInstance().setPendingCode(subExpireStr);
                                            UserSession.getInstance().setAdDisplayEnabled(json.getInt("is_sub_expire"));

                                            // The discount percentage and subscription label are
                                            // stored only as a pair. loadProducts reads them back
                                            // as scene type and ad source.
                                            if (json.has("sub_type_val") && json.has("sub_type_desc")) {
                                                int subTypeVal = json.getInt("sub_type_val");
                                                String subTypeDesc = json.getString("sub_type_desc");

                                                UserSession.getInstance().setSceneType(subTypeVal);
                                                UserSession.getInstance().setAdSource(subTypeDesc);
                                            }
                                        }

                                        if (json.has("binfo")) {
                                            String binfo = json.getString("binfo");

                                            // An empty binfo is not stored, so loadProducts
                                            // rebuilds from whatever list was cached before.
                                            if (DateUtils.isNotEmpty(binfo)) {
                                                UserSession.getInstance().setBinfo(binfo);
                                            }
                                        }

                                        // The cards are rebuilt only for vip 0; for vip 1 the list
                                        // built in initViews stays on screen.
                                        loadProducts();
                                    }
                                }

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
            }
        });
    }

    /**
     * Converts time on screen to whole seconds and compares it with the session's step max, only
     * for non-VIP users. Example: 2500 ms gives 2.5, truncated to 2. If step max is 5, the first
     * branch runs: when buying is not already enabled and the reward feature is on, it turns the
     * reward flag on and reports rw=1 to the server. A 7-second stay takes the else branch and
     * enables buying unless the reward flag is already on.
     */
    private void recordStayTime() {
        endTime = System.currentTimeMillis();
        float stayTime = (endTime - startTime) / 1000.0F;
        // The cast truncates, so any stay under one second becomes 0. That value fails the first
        // test and reaches the else branch, where it acts only if step max is negative.
        long stayTimeLong = (long) stayTime;

        if (!UserSession.getInstance().isVip()) {
            if (stayTimeLong > 0 && stayTimeLong <= UserSession.getInstance().getStepMax()) {
                if (!UserSession.getInstance().isBuyEnabled()) {
                    // Runs only when isBuyEnabled() is already false, and stores false again.
                    UserSession.getInstance().setBuyEnabled(false);

                    if (UserSession.getInstance().isTtRewardEnabled()) {
                        // The local reward flag is set before the request is sent, so a failed
                        // request still leaves it on. That blocks the else branch from enabling
                        // buying on later exits.
                        UserSession.getInstance().setRewardEnabled(true);

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("uid", UserSession.getInstance().getUserId());
                        params.put("rw", "1");

                        ApiClient.getInstance(this).checkRewardTask(params, new RequestCallback() {
                            @Override
                            public void onSuccess(String result) {
                                try {
                                    if (DateUtils.isNotEmpty(result)) {
                                        JSONObject json = new JSONObject(result);

                                        if (json.has("r")) {
                                            // The result code is read and discarded. Parse errors
                                            // are swallowed, so the server reply has no effect on
                                            // this screen.
                                            json.getInt("r");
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

                            }
                        });
                    }
                }
            } else {
                if (stayTimeLong > UserSession.getInstance().getStepMax()) {
                    if (!UserSession.getInstance().isRewardEnabled()) {
                        UserSession.getInstance().setBuyEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Wires every view and listener, then lays out the menus and cards from cached session data.
     * It must run before the getMine reply arrives, because that reply calls updateMenuVisibility
     * and loadProducts, which use menu1Layout, alipayLayout2 and adapter.
     */
    private void initViews() {
        this.btnLeft = this.findViewById(R.id.btn_left);
        this.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Stay time is recorded before finish so the session flags are updated on the way
                // out.
                recordStayTime();
                BuyActivity.this.finish();
            }
        });

        this.titleText = this.findViewById(R.id.title_name);
        this.titleText.setText(this.getString(R.string.title_unlock_function));

        this.agreeImage = this.findViewById(R.id.qb_buy_image_agree);
        this.agreeLayout = this.findViewById(R.id.qb_buy_layout_agree);
        this.agreeImage.setImageResource(R.mipmap.qb_buy_circle_select);
        // The agreement starts ticked, with its image matching; the layout click below flips both
        // image and flag together.
        this.agreed = 1;

        agreeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (0 == agreed) {
                    agreeImage.setImageResource(R.mipmap.qb_buy_circle_select);
                    agreed = 1;
                } else {
                    agreeImage.setImageResource(R.mipmap.qb_buy_circle_normal);
                    agreed = 0;
                }
            }
        });

        // 初始化协议文字
        this.agreementText = this.findViewById(R.id.qb_buy_agreement);
        // The two clickable ranges are fixed character offsets into this string resource. Changing
        // its wording or translation means moving 3..7 and 10..20. setSpan throws if the text is
        // shorter than 20 characters, and the catch-less initViews would then fail onCreate.
        SpannableString spannableString = new SpannableString(getResources().getString(R.string.text_agree_privacy_and_payment));

        ClickableSpan spanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Clearing the highlight colour stops the TextView from painting a tap highlight
                // over the link text.
                if (widget instanceof TextView) {
                    ((TextView) widget).setHighlightColor(getResources().getColor(android.R.color.transparent));
                }

                Intent intent = new Intent(BuyActivity.this, WebActivity.class);
                intent.putExtra("title", getString(R.string.text_privacy_policy));
                intent.putExtra("url", ApiClient.getInstance(BuyActivity.this).privacyUrl);

                startActivity(intent);
            }

            // Draws the span in the paint's link colour without the default underline. The
            // ForegroundColorSpan on the same range also sets the text colour.
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        };
        spannableString.setSpan(spanPrivacy, 3, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff185cee")), 3, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan spanPayment = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (widget instanceof TextView) {
                    ((TextView) widget).setHighlightColor(getResources().getColor(android.R.color.transparent));
                }

                Intent intent = new Intent(BuyActivity.this, WebActivity.class);
                intent.putExtra("title", getString(R.string.text_payment_agreement));
                intent.putExtra("url", ApiClient.getInstance(BuyActivity.this).paymentUrl);

                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        };
        // Same pattern as the privacy range: a click span opening WebActivity with the payment
        // agreement URL, plus a colour span over the same offsets.
        spannableString.setSpan(spanPayment, 10, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff185cee")), 10, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        this.agreementText.setText(spannableString);
        // LinkMovementMethod is what routes touches to the ClickableSpans; without it, taps on the
        // agreement text do nothing.
        this.agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        this.menu1Layout = this.findViewById(R.id.rl_buy_menu1);

        this.menu2Layout = this.findViewById(R.id.rl_buy_menu2);
        this.wechatImage2 = this.findViewById(R.id.qb_buy_button_wechat2);

        this.alipayLayout2 = this.findViewById(R.id.ll_buy_button_alipay2);
        this.alipayText2 = this.findViewById(R.id.qb_buy_button_alipay2);

        this.wechatImage = this.findViewById(R.id.qb_buy_button_wechat);

        // Both WeChat buttons go through payWithSelectedMethod, which may open a mini program
        // instead of app pay, depending on the session's pay type.
        this.wechatImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payWithSelectedMethod();
            }
        });
        this.wechatImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payWithSelectedMethod();
            }
        });

        this.alipayImage = this.findViewById(R.id.qb_buy_button_alipay);
        this.alipayImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payWithAlipay();
            }
        });

        // Underlines the second Alipay text by setting flags on its paint directly. Any failure
        // here is ignored so the listener below is still attached.
        try {
            this.alipayText2.getPaint().setUnderlineText(true);
            this.alipayText2.getPaint().setAntiAlias(true);
            this.alipayText2.postInvalidate();
        } catch (Exception e) {
        }

        this.alipayText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payWithAlipay();
            }
        });

        // recyclerview

        recyclerView = findViewById(R.id.recycleview_binfo);
        // Focus, fixed size and nested scrolling are turned off so the list behaves as a static
        // block inside the page's own scrolling layout.
        recyclerView.setFocusable(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new BuyAdapter(this);
        recyclerView.setAdapter(adapter);

        // Both calls use cached session data here; the getMine reply repeats them with fresh
        // values.
        updateMenuVisibility();

        loadProducts();
    }

    /**
     * 修改底部按钮显示选项
     */
    private void updateMenuVisibility() {
        // Banner type picks the button row: 1 or any unknown value shows menu1; 2 shows menu2; 3
        // shows menu2 without the Alipay link. Nothing here makes alipayLayout2 visible again
        // after type 3 has hidden it.
        int type = UserSession.getInstance().getBannerType();

        if (1 == type) {
            this.menu1Layout.setVisibility(View.VISIBLE);
            this.menu2Layout.setVisibility(View.GONE);
        } else if (2 == type) {
            this.menu1Layout.setVisibility(View.GONE);
            this.menu2Layout.setVisibility(View.VISIBLE);
        } else if (3 == type) {
            this.menu1Layout.setVisibility(View.GONE);
            this.menu2Layout.setVisibility(View.VISIBLE);

            this.alipayLayout2.setVisibility(View.GONE);
        } else {
            this.menu1Layout.setVisibility(View.VISIBLE);
            this.menu2Layout.setVisibility(View.GONE);
        }
    }

    /**
     * 逐个加载购买选项
     */
    private void loadProducts() {
        try {
            // A new list is made on every call. If binfo is empty, or an exception is thrown
            // before setItems, the adapter keeps showing the previous list.
            items = new ArrayList<PayProduct>();

            String binfo = UserSession.getInstance().getBinfo();

            if (DateUtils.isNotEmpty(binfo)) {
                JSONArray array = new JSONArray(binfo);
                int count = array.length();

                if (count > 0) {
                    for (int index = 0; index < count; index++) {
                        JSONObject object = array.getJSONObject(index);

                        PayProduct product = new PayProduct();
                        // The first card is preselected, and each branch below copies its amount
                        // into the amount field. payType is not updated to match.
                        if (0 == index) {
                            product.setSelected(true);
                        } else {
                            product.setSelected(false);
                        }

                        product.setType(object.getInt("tt"));
                        product.setAmount(object.getInt("mm"));
                        product.setDays(object.getInt("dd"));
                        product.setOriginalPrice(object.getString("org_mm"));
                        product.setUnitPrice(object.getString("unit"));
                        product.setSubType(object.getString("sub_type"));
                        product.setName(object.getString("name"));
                        product.setFav(object.getString("fav"));
                        product.setRightRedText(object.getString("sub_expire"));

                        // Discount branch: scene type is a percentage applied to each price, and
                        // the countdown text replaces the right-hand red text.
                        if (UserSession.getInstance().isFeature50()) {
                            payParams = UserSession.getInstance().getFeatureLevel();

                            int sceneType = UserSession.getInstance().getSceneType();
                            if (sceneType > 0 && sceneType < 100) {
                                // Rounds the discounted price up. For example, scene type 50 and
                                // amount 139 give ceil(6950 / 100.0) = ceil(69.5) = 70. Values of
                                // 0 or 100 and above skip this block and keep the server price.
                                int price = new Double(Math.ceil(sceneType * product.getAmount() / 100.0)).intValue();
                                product.setAmount(price);

                                if (0 == index) {
                                    this.amount = product.getAmount();
                                }

                                // Type 5 keeps the server's unit-price text. Other types get price
                                // per day: 70 over 30 days gives about 2.33, formatted by the
                                // resource pattern. Zero days gives Infinity or NaN rather than a
                                // throw, because this is float division.
                                if (5 != product.getType()) {
                                    float unitPrice = (float) price / (float) product.getDays();
                                    String unitPriceText = String.format(getString(R.string.text_buy_unit_amount), unitPrice);
                                    product.setUnitPrice(unitPriceText);
                                }
                            }

                            product.setSubType(UserSession.getInstance().getAdSource());

                            String countDown = UserSession.getInstance().getPendingCode();
                            if (DateUtils.isNotEmpty(countDown)) {
                                product.setRightRedText(getString(R.string.text_buy_count_down) + countDown);
                            }
                        } else if (UserSession.getInstance().isFeature200()) {
                            payParams = UserSession.getInstance().getFeatureLevel();

                            if (0 == index) {
                                this.amount = product.getAmount();
                            }

                            product.setSubType(UserSession.getInstance().getAdSource());

                            if (2 == product.getType()) {
                                product.setSubType(getString(R.string.text_buy_one_to_two));
                                product.setDays(product.getDays() * 3 / 2);
                            } else {
                                product.setDays(product.getDays() * 2);
                            }

                            if (5 != product.getType()) {
                                float unitPrice = (float) product.getAmount() / (float) product.getDays();
                                String unitPriceText = String.format(getString(R.string.text_buy_unit_amount), unitPrice);
                                product.setUnitPrice(unitPriceText);
                            }

                            String countDown = UserSession.getInstance().getPendingCode();
                            if (DateUtils.isNotEmpty(countDown)) {
                                product.setRightRedText(getString(R.string.text_buy_count_down) + countDown);
                            }
                        } else {
                            if (0 == index) {
                                this.amount = product.getAmount();
                            }
                        }

                        this.items.add(product);
                    }

                    // Passes the list object itself, so later selection changes in the adapter are
                    // seen through this.items.
                    this.adapter.setItems(items);
                }
            }
        } catch (Exception e) {
        }
    }

    private void payWithSelectedMethod() {
        // A cleared agreement only shows a toast; no request is made.
        if (this.agreed == 0) {
            DialogUtils.showShortToast(this, getString(R.string.text_please_agree_privacy_and_payment));
        } else {
            String payTypeValue = UserSession.getInstance().getPayType();
            DialogUtils.showToastAndHideLoading(BuyActivity.this, getString(R.string.text_jumping_pay));

            // "app" and any other value, including null, use WeChat app pay; only "xcx" opens a
            // mini program.
            if ("app".equals(payTypeValue)) {
                requestWechatPay();
            } else {
                if ("xcx".equals(payTypeValue)) {
                    requestMiniProgramPay();
                } else {
                    requestWechatPay();
                }
            }
        }
    }

    private void payWithAlipay() {
        if (this.agreed == 0) {
            DialogUtils.showShortToast(this, getString(R.string.text_please_agree_privacy_and_payment));
        } else {
            DialogUtils.showToastAndHideLoading(BuyActivity.this, getString(R.string.text_jumping_pay));
            requestAlipayOrder();
        }
    }

    /**
     * Asks the server for mini-program launch data using the current payType, amount and
     * payParams, then asks WeChat to open that program.
     */
    private void requestMiniProgramPay() {
        String userId = UserSession.getInstance().getUserId();

        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", userId);
        params.put("os", "android");
        params.put("tt", String.valueOf(payType));
        params.put("mm", String.valueOf(amount));

        if (DateUtils.isNotEmpty(payParams)) {
            params.put("pp", payParams);
        }

        ApiClient.getInstance(BuyActivity.this).xcxPay(params, new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    if (DateUtils.isNotEmpty(result)) {
                        JSONObject json = new JSONObject(result);

                        if (json.has("r")) {
                            int r = json.getInt("r");

                            if (0 == r) {
                                // getJSONObject throws if result is missing, so nothing is
                                // launched. Any failure is swallowed, and the loading dialog is
                                // still dismissed in onFinished.
                                JSONObject payRequest = json.getJSONObject("result");

                                String appId = payRequest.getString("appid");
                                WxConfig.getInstance().setAppId(appId);
                                // A fresh IWXAPI is made for each order and registered with the
                                // app id from the reply. That id is also stored in WxConfig for
                                // other code that reads it.
                                wxApi = WXAPIFactory.createWXAPI(BuyActivity.this, null);
                                wxApi.registerApp(appId);

                                String ghId = payRequest.getString("ghid");
                                String path = payRequest.getString("path");
                                int status = payRequest.getInt("status");

                                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                req.userName = ghId;
                                req.path = path;

                                // Status 1 opens the released program; any other status opens the
                                // preview build.
                                if (1 == status) {
                                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                                } else {
                                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
                                }

                                wxApi.sendReq(req);
                            }
                        }
                    }
                } catch (Exception e) {
                    // 小程序支付失败
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // 小程序支付失败
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                // 小程序支付失败
            }

            @Override
            public void onFinished() {
                // Dismissal is done here rather than in onSuccess, so the loading dialog closes
                // whatever the outcome.
                LoadingDialogHelper.dismiss();
            }
        });
    }

    /**
     * Same request shape as the mini-program path, but the reply carries a signed WeChat app-pay
     * request, copied field by field into PayReq.
     */
    private void requestWechatPay() {
        String userId = UserSession.getInstance().getUserId();

        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", userId);
        params.put("os", "android");
        params.put("tt", String.valueOf(payType));
        params.put("mm", String.valueOf(amount));

        if (DateUtils.isNotEmpty(payParams)) {
            params.put("pp", payParams);
        }

        ApiClient.getInstance(BuyActivity.this).appPay(params, new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    if (DateUtils.isNotEmpty(result)) {
                        JSONObject json = new JSONObject(result);

                        if (json.has("r")) {
                            int r = json.getInt("r");

                            if (0 == r) {
                                JSONObject payRequest = json.getJSONObject("result");

                                String appId = payRequest.getString("appid");
                                WxConfig.getInstance().setAppId(appId);
                                wxApi = WXAPIFactory.createWXAPI(BuyActivity.this, null);
                                wxApi.registerApp(appId);

                                // appid is read a second time from the same reply. Every field is
                                // required, and a missing one throws before sendReq.
                                PayReq req = new PayReq();
                                req.appId = payRequest.getString("appid");
                                req.partnerId = payRequest.getString("partnerid");
                                req.prepayId = payRequest.getString("prepayid");
                                req.nonceStr = payRequest.getString("noncestr");
                                req.timeStamp = payRequest.getString("timestamp");
                                req.packageValue = payRequest.getString("package");
                                req.sign = payRequest.getString("sign");

                                wxApi.sendReq(req);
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
     * Requests a signed Alipay order string. On r 0 it is handed to AlipayTask together with
     * payType as text; on r -1 the server's errmsg is toasted when it is non-empty; any other code
     * is ignored.
     */
    private void requestAlipayOrder() {
        String userId = UserSession.getInstance().getUserId();

        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", userId);
        params.put("os", "android");
        params.put("tt", String.valueOf(payType));
        params.put("mm", String.valueOf(amount));

        if (DateUtils.isNotEmpty(payParams)) {
            params.put("pp", payParams);
        }

        ApiClient.getInstance(BuyActivity.this).aliAppPay(params, new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    if (DateUtils.isNotEmpty(result)) {
                        JSONObject json = new JSONObject(result);

                        if (json.has("r")) {
                            int r = json.getInt("r");

                            if (0 == r) {
                                String payOrder = json.getString("result");
                                String localPayType = String.valueOf(payType);
                                AlipayTask task = new AlipayTask(BuyActivity.this, payOrder, localPayType);
                                task.execute();
                            } else {
                                if (-1 == r) {
                                    String errMsg = "";
                                    if (json.has("errmsg")) {
                                        errMsg = json.getString("errmsg");
                                    }

                                    if (DateUtils.isNotEmpty(errMsg)) {
                                        DialogUtils.showShortToast(BuyActivity.this, errMsg);
                                    }
                                }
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
     * Calls getIntent and drops the result. onNewIntent keeps that intent current.
     */
    private void readIntent() {
        this.getIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent instead of the one that
        // started the activity.
        this.setIntent(intent);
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
        boolean ret = false;

        // Only the back key records stay time; both branches then use the default handling, which
        // finishes the activity on back.
        if(KeyEvent.KEYCODE_BACK == keyCode) {
            recordStayTime();
            ret = super.onKeyDown(keyCode, event);
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onEvent(this, "onResume");
        readIntent();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Inner, non-static adapter: it reads the activity's resources and writes its payType and
     * amount fields when a card is tapped.
     */
    public class BuyAdapter extends RecyclerView.Adapter {

        private List<PayProduct> items;

        private Context context;

        public BuyAdapter(Context ctx) {
            // Starts with an empty list, so getItemCount is 0 until setItems is called.
            this.items = new ArrayList<PayProduct>();
            this.context = ctx;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateItem(parent, viewType);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        public ItemViewHolder inflateItem(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false, because RecyclerView attaches item views itself.
            final View root = LayoutInflater.from(this.context).inflate(R.layout.item_binfo, parent, false);
            ItemViewHolder holder = new ItemViewHolder(root);
            return holder;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void bindItem(ItemViewHolder itemViewHolder, int position) {
            final PayProduct product = items.get(position);

            itemViewHolder.priceText.setText(String.valueOf(product.getAmount()));
            itemViewHolder.infoText.setText(product.getOriginalPrice());
            // setFlags replaces every paint flag with strike-through, so anti-aliasing is switched
            // back on by the next line.
            itemViewHolder.infoText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            itemViewHolder.infoText.getPaint().setAntiAlias(true);
            itemViewHolder.unitPriceText.setText(product.getUnitPrice());

            // The red label and the expire label are hidden when empty. A recycled row would
            // otherwise keep a previous card's visibility and text.
            if (DateUtils.isNotEmpty(product.getRightRedText())) {
                itemViewHolder.rightRedText.setVisibility(View.VISIBLE);
                itemViewHolder.rightRedText.setText(product.getRightRedText());
            } else {
                itemViewHolder.rightRedText.setVisibility(View.GONE);
            }

            itemViewHolder.nameText.setText(product.getName());
            itemViewHolder.topRedText.setText(product.getTopRedText());

            if (DateUtils.isNotEmpty(product.getExpireText())) {
                itemViewHolder.expireText.setVisibility(View.VISIBLE);
                itemViewHolder.expireText.setText(product.getExpireText());
            } else {
                itemViewHolder.expireText.setVisibility(View.GONE);
            }

            // Both selected and unselected styles set the same views, so a recycled holder never
            // keeps the other state's colours.
            if (product.isSelected()) {
                itemViewHolder.bgView.setBackgroundResource(R.drawable.corner_border_solid_yellow_14);
                itemViewHolder.checkImage.setImageResource(R.mipmap.buy_checked);
                itemViewHolder.priceText.setTextColor(getResources().getColor(R.color.text_price_color_select));
                itemViewHolder.infoText.setTextColor(getResources().getColor(R.color.text_info_color_select));
                itemViewHolder.nameText.setTextColor(getResources().getColor(R.color.text_name_color_select));
            } else {
                itemViewHolder.bgView.setBackgroundResource(R.drawable.corner_border_solid_grey_14);
                itemViewHolder.checkImage.setImageResource(R.mipmap.buy_unchecked);
                itemViewHolder.priceText.setTextColor(getResources().getColor(R.color.text_price_color_normal));
                itemViewHolder.infoText.setTextColor(getResources().getColor(R.color.text_info_color_normal));
                itemViewHolder.nameText.setTextColor(getResources().getColor(R.color.text_name_color_normal));
            }

            // Captures this card's product, so each click acts on the card the row was bound to.
            itemViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The order fields are written on every tap, even when the card is already
                    // selected.
                    BuyActivity.this.payType = product.getType();
                    BuyActivity.this.amount = product.getAmount();

                    // Single selection: clear every flag, select this product, then rebind all
                    // rows with notifyDataSetChanged.
                    if (!product.isSelected()) {
                        for (int index = 0, count = items.size(); index < count; index++) {
                            items.get(index).setSelected(false);
                        }

                        product.setSelected(true);
                        refreshItems();
                    }
                }
            });
        }

        /**
         * Keeps the caller's list rather than a copy, so the activity and the adapter share the
         * same product objects.
         */
        public void setItems(List<PayProduct> items) {
            this.items = items;
            refreshItems();
        }

        public void refreshItems() {
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        /**
         * Caches the ten card sub-views once per inflated row, so binding does no view lookups.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout layout;
            public View bgView;
            public TextView priceText;
            public TextView infoText;
            public TextView unitPriceText;
            public TextView rightRedText;
            public TextView nameText;
            public TextView topRedText;
            public TextView expireText;
            public ImageView checkImage;

            public ItemViewHolder(View root) {
                super(root);

                layout = root.findViewById(R.id.qb_buy_layout);
                bgView = root.findViewById(R.id.qb_buy_layout_bg);
                priceText = root.findViewById(R.id.qb_buy_layout_text_price);
                infoText = root.findViewById(R.id.qb_buy_layout_text_info);
                unitPriceText = root.findViewById(R.id.qb_buy_layout_text_unit_price);
                rightRedText = root.findViewById(R.id.qb_buy_layout_right_red);
                nameText = root.findViewById(R.id.qb_buy_layout_text_name);
                topRedText = root.findViewById(R.id.qb_buy_layout_top_red);
                expireText = root.findViewById(R.id.qb_buy_layout_expire);
                checkImage = root.findViewById(R.id.qb_buy_layout_check_image);
            }
        }
    }
}
