package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;
import com.yb.loc.data.ApiClient;
import com.yb.loc.data.AppConstants;
import com.yb.loc.data.RequestCallback;
import com.yb.loc.data.UserSession;
import com.yb.loc.util.DateUtils;
import com.yb.loc.util.DialogUtils;
import com.yb.loc.view.LoadingDialogHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * Screen for creating an arrival and departure reminder for a friend at a chosen place. It needs a
 * friend, a note and a location before it sends anything.
 */
public class AddRemindActivity extends YBActivity {

    private LinearLayout backButton;
    private TextView titleText;

    private LinearLayout friendNameLayout;
    private TextView friendNameText;

    private EditText noteInput;

    private LinearLayout friendAddressLayout;
    private TextView friendAddressText;

    private LinearLayout arriveLayout;
    private ImageView arriveImage;
    private LinearLayout leaveLayout;
    private ImageView leaveImage;

    private LinearLayout saveButton;

    /**
     * These stay null until a location comes back from the picker. A coordinate of exactly 0 is
     * also treated as unset by the checks below.
     */
    private Double latitude;
    private Double longitude;
    private String address;
    /**
     * Both flags start at 1 to match the images being preselected in initViews. Each toggle below
     * changes the flag and the image together, so the two never disagree.
     */
    private int arriveFlag =1;
    private int leaveFlag =1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobclickAgent.onEvent(this, "onCreate");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题栏

        setContentView(R.layout.activity_add_remind);
        initViews();
    }

    private void initViews() {
        backButton = findViewById(R.id.btn_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddRemindActivity.this.finish();
            }
        });

        titleText = this.findViewById(R.id.title_name);
        titleText.setText(getString(R.string.title_add_appoint));

        friendNameLayout = this.findViewById(R.id.view_friend_name);
        friendNameText = this.findViewById(R.id.tv_friend_name);
        friendNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddRemindActivity.this, AttentionActivity.class);
                String phoneS = friendNameText.getText().toString();
                if (DateUtils.isNotEmpty(phoneS)) {
                    intent.putExtra("phone", phoneS);
                }
                // The friend picker is started with requestCodeFriend, and onActivityResult pairs
                // that code with this picker, not with any camera.
                AddRemindActivity.this.startActivityForResult(intent, AppConstants.requestCodeFriend);
            }
        });

        noteInput = findViewById(R.id.edt_note_appoint);

        friendAddressLayout = this.findViewById(R.id.view_friend_address);
        friendAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddRemindActivity.this, SelectPointActivity.class);
                // The null checks come first so that the comparison with 0 never unboxes a null
                // Double. The previous point is handed back only when it is complete.
                if (latitude != null && latitude != 0
                        && longitude != null && longitude != 0
                        && DateUtils.isNotEmpty(address)) {
                    intent.putExtra("lat", latitude.doubleValue());
                    intent.putExtra("lng", longitude.doubleValue());
                    intent.putExtra("address", address);
                }
                AddRemindActivity.this.startActivityForResult(intent, AppConstants.requestCodePoint);
            }
        });
        friendAddressText = this.findViewById(R.id.tv_friend_address);

        arriveLayout = findViewById(R.id.layout_arrive);
        arriveImage = findViewById(R.id.img_arrive);
        arriveImage.setSelected(true);
        arriveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (1 == arriveFlag) {
                    arriveFlag = 0;
                    arriveImage.setSelected(false);
                } else {
                    arriveFlag =1;
                    arriveImage.setSelected(true);
                }
            }
        });
        leaveLayout = findViewById(R.id.layout_leave);
        leaveImage = findViewById(R.id.img_leave);
        leaveImage.setSelected(true);
        leaveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (1 == leaveFlag) {
                    leaveFlag = 0;
                    leaveImage.setSelected(false);
                } else {
                    leaveFlag =1;
                    leaveImage.setSelected(true);
                }
            }
        });

        saveButton = findViewById(R.id.ll_save_appoint);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String friendPhone = friendNameText.getText().toString();
                // The friend's phone is read from the label the picker result fills in, so the
                // label text is what gets sent.
                if (DateUtils.isEmpty(friendPhone)) {
                    DialogUtils.showShortToast(AddRemindActivity.this, getString(R.string.please_select_attent));
                    return;
                }

                String appointName = noteInput.getText().toString();
                if (DateUtils.isEmpty(appointName)) {
                    DialogUtils.showShortToast(AddRemindActivity.this, getString(R.string.please_input_appoint_name));
                    return;
                }

                // The same completeness rule as the picker launch applies here. Both coordinates
                // must be non-null and non-zero and the address must be non-empty, otherwise the
                // user is asked to select an address.
                if (latitude != null && latitude != 0
                        && longitude != null && longitude != 0
                        && DateUtils.isNotEmpty(address)) {

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("uid", UserSession.getInstance().getUserId());
                    params.put("phone", friendPhone);
                    params.put("name", appointName);

                    params.put("lat", String.valueOf(latitude));
                    params.put("lng", String.valueOf(longitude));
                    params.put("address", address);
                    // The flags are sent as "1" or "0", matching the selected state of the arrive
                    // and leave images.
                    params.put("arrive", String.valueOf(arriveFlag));
                    params.put("leave", String.valueOf(leaveFlag));

                    DialogUtils.showShortToast(AddRemindActivity.this, getString(R.string.text_saving));
                    LoadingDialogHelper.show(AddRemindActivity.this);
                    ApiClient.getInstance(AddRemindActivity.this).makeAppointment(params, new RequestCallback() {
                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            DialogUtils.showShortToast(AddRemindActivity.this, getString(R.string.tips_request_failed));
                        }

                        @Override
                        public void onSuccess(String result) {
                            try {
                                if (DateUtils.isNotEmpty(result)) {
                                    JSONObject jo = new JSONObject(result);
                                    if (jo.has("r")) {
                                        int code = jo.getInt("r");
                                        String errmsg = "";
                                        if (jo.has("errmsg")) {
                                            errmsg = jo.getString("errmsg");
                                        }
                                        // Only code 0 closes the screen. Code -1 with a message
                                        // shows an alert and keeps the form for editing, and any
                                        // other response leaves it unchanged.
                                        if (code == 0) {
                                            if (DateUtils.isNotEmpty(errmsg)) {
                                                DialogUtils.showShortToast(AddRemindActivity.this, errmsg);
                                            }
                                            AddRemindActivity.this.finish();
                                        } else if (-1 == code && DateUtils.isNotEmpty(errmsg)) {

                                            DialogUtils.showAlertDialog(AddRemindActivity.this, errmsg);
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
                } else {
                    DialogUtils.showShortToast(AddRemindActivity.this, getString(R.string.please_select_address));
                }
            }
        });
    }

    private void readIntent() {
        Intent intent = getIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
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

        readIntent();

        showPrivacyDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Results are matched by request code and then by a specific result code. The location picker
     * must answer with resultCodePoint, with lat, lng and address all present. The friend
     * picker must answer with resultCodeFriend and a "phoneS" extra. Anything else is ignored
     * and the current values are kept.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (AppConstants.requestCodePoint == requestCode) {
            if (AppConstants.resultCodePoint == resultCode && data != null && data.hasExtra("lat") && data.hasExtra("lng") && data.hasExtra("address")) {
                // The 0 defaults are never used, because all three extras were checked above.
                this.latitude = data.getDoubleExtra("lat", 0);
                this.longitude = data.getDoubleExtra("lng", 0);
                this.address = data.getStringExtra("address");
                friendAddressText.setText(address);
            }
        } else if (AppConstants.requestCodeFriend == requestCode) {
            if (AppConstants.resultCodeFriend == resultCode && data != null && data.hasExtra("phoneS")) {
                String phoneS = data.getStringExtra("phoneS");
                friendNameText.setText(phoneS);
            }
        }
    }
}
