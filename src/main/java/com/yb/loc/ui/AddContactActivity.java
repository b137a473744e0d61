/*
 * Collects a contact name and phone, requires both to be non-empty after trimming, and sends them
 * to ApiClient.addContact with the session user id. A loading dialog is shown just before the
 * request and dismissed in onFinished. The reply is JSON: any errmsg is toasted whatever r is, and
 * only r == 0 closes the screen. Network errors, cancellation, an empty body or an unparsable
 * reply leave the screen open with no message.
 */
package com.yb.loc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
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

import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 添加紧急联系人. A saved contact closes this screen; ContactActivity reloads its list on resume.
 */
public class AddContactActivity extends YBActivity {

    private LinearLayout backButton;
    private TextView titleView;
    private EditText nameEdit;
    private EditText phoneEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "onCreate");
        // requestWindowFeature must precede setContentView or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.yb_add_contact);
        initViews();
    }

    private void initViews() {
        backButton = findViewById(R.id.btn_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddContactActivity.this.finish();
            }
        });
        titleView = findViewById(R.id.title_name);
        titleView.setText(getString(R.string.title_add_contact));

        nameEdit = findViewById(R.id.et_contact_name);
        phoneEdit = findViewById(R.id.et_contact_phone);
        saveButton = findViewById(R.id.btn_add_contact_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveContact();
            }
        });
    }

    private void saveContact() {
        // Trimmed, so input made only of spaces counts as empty.
        String name = nameEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        // The name is checked first; each empty field stops with its own toast.
        if (DateUtils.isEmpty(name)) {
            DialogUtils.showShortToast(this, getString(R.string.please_input_contact_name));
            return;
        }
        if (DateUtils.isEmpty(phone)) {
            DialogUtils.showShortToast(this, getString(R.string.please_input_contact_phone));
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        // The user id comes from the shared session, not from this screen.
        params.put("uid", UserSession.getInstance().getUserId());
        params.put("name", name);
        params.put("phone", phone);
        // Shown before the call and dismissed only in onFinished.
        LoadingDialogHelper.show(this);
        ApiClient.getInstance(this).addContact(params, new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // An empty body, or a body without r, is ignored with no feedback.
                    if (DateUtils.isNotEmpty(result)) {
                        JSONObject json = new JSONObject(result);
                        if (json.has("r")) {
                            int r = json.getInt("r");
                            String errmsg = json.has("errmsg") ? json.getString("errmsg") : "";
                            // Runs before the r check, so a message is shown on success too.
                            if (DateUtils.isNotEmpty(errmsg)) {
                                DialogUtils.showShortToast(AddContactActivity.this, errmsg);
                            }
                            // Example: {"r":0,"errmsg":""} closes the screen with no toast;
                            // {"r":1,"errmsg":"x"} toasts x and stays open.
                            if (r == 0) {
                                finish();
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            // Errors and cancellation show nothing to the user; the dialog still closes in
            // onFinished.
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

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see the newest intent; this screen reads no extras.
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
        // Runs on every resume, after the analytics event.
        showPrivacyDialog();
    }
}
