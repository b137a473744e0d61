/*
 * Lists the current user's contacts fetched from the server, lets one be checked, and sends it
 * through ApiClient.sendSosAlert when the police row is tapped. onResume calls loadContacts each
 * time, which rebuilds the adapter's items and resets selectedPhone, so a selection lasts only
 * until the screen resumes again. Row clicks in the inner adapter toggle a single checked contact
 * and write selectedPhone, and the police row reads it. Users for whom UserSession.isVip is false
 * get a dialog leading to BuyActivity instead of the request. Both requests show a loading dialog
 * that only onFinished removes.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;
import com.yb.loc.model.ContactItem;
import com.yb.loc.data.ApiClient;
import com.yb.loc.data.RequestCallback;
import com.yb.loc.data.UserSession;
import com.yb.loc.util.DateUtils;
import com.yb.loc.util.DialogUtils;
import com.yb.loc.view.LoadingDialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class ContactActivity extends YBActivity {
    private RecyclerView recyclerView;
    private ContactAdapter adapter;
    private LinearLayout backButton;
    private TextView titleText;
    private LinearLayout addContactLayout;
    private LinearLayout policeLayout;
    private TextView emptyText;
    private LinearLayout listLayout;

    /**
     * Phone of the checked contact, or null when none is checked; row clicks set and clear it, and
     * loadContacts clears it whenever it replaces the rows.
     */
    private String selectedPhone;

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        MobclickAgent.onEvent(this, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_contact);
        initViews();
    }

    private void initViews() {
        backButton = findViewById(R.id.btn_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleText = findViewById(R.id.title_name);
        titleText.setText(getString(R.string.title_contact));

        // AddContactActivity returns no result; the new contact shows up because onResume reloads
        // the list when this screen comes back.
        addContactLayout = findViewById(R.id.layout_add_contact);
        addContactLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactActivity.this, AddContactActivity.class);
                startActivity(intent);
            }
        });

        policeLayout = findViewById(R.id.layout_police);
        policeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The VIP state is read from the session on every tap, so becoming VIP after the
                // buy screen takes effect on the next tap.
                if (!UserSession.getInstance().isVip()) {
                    // Inflated with no parent because the dialog's window becomes the parent once
                    // setContentView is called below.
                    View view = LayoutInflater.from(ContactActivity.this).inflate(R.layout.yb_unlock_pop, null);
                    final Dialog dialog = new Dialog(ContactActivity.this);
                    TextView textView = view.findViewById(R.id.qb_unlock_pop_msg);
                    textView.setText(getResources().getString(R.string.text_unlock_get_sos));
                    Button unlockButton = view.findViewById(R.id.qb_unlock_pop_button_unlock);
                    unlockButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 付费，进入购买页面
                            Intent intent = new Intent(ContactActivity.this, BuyActivity.class);
                            // The buy screen is started before the dialog is dismissed, so the
                            // dialog closes whichever way startActivity goes.
                            startActivity(intent);
                            if (dialog != null) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {}
                            }
                        }
                    });
                    Button cancelButton = view.findViewById(R.id.qb_unlock_pop_button_cancel);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {}
                            }
                        }
                    });
                    dialog.setContentView(view);
                    Window dialogWindow = dialog.getWindow();
                    // The window is stretched to fill the screen with a transparent background and
                    // centered gravity, so the inflated layout alone decides what is drawn.
                    if (dialogWindow != null) {
                        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
                        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                        dialogWindow.setAttributes(lp);
                        dialogWindow.setGravity(Gravity.CENTER);
                    }
                    // Back key can close the dialog but touches outside it cannot; otherwise it
                    // closes only through its two buttons.
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {
                    // Checks run in order: no rows at all, then rows with none checked, then the
                    // request. With two rows and none tapped, the second toast is shown.
                    if (adapter.getItemCount() <= 0) {
                        DialogUtils.showShortToast(ContactActivity.this, getResources().getString(R.string.tips_no_contact));
                    } else if (DateUtils.isEmpty(selectedPhone)) {
                        DialogUtils.showShortToast(ContactActivity.this, getResources().getString(R.string.tips_no_select_contact));
                    } else {
                        // The loading dialog stays up until onFinished dismisses it; the success
                        // and error paths do not touch it.
                        LoadingDialogHelper.show(ContactActivity.this);
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("uid", UserSession.getInstance().getUserId());
                        map.put("phone", selectedPhone);
                        ApiClient.getInstance(ContactActivity.this).sendSosAlert(map, new RequestCallback() {
                            @Override
                            public void onSuccess(String result) {
                                try {
                                    if (DateUtils.isNotEmpty(result)) {
                                        JSONObject jsonObject = new JSONObject(result);
                                        // Replies without "r", empty replies and JSON that fails
                                        // to parse end in the catch and show nothing. Codes 0 and
                                        // -1 only toast a non-empty "errmsg"; any other code
                                        // except -2 is ignored.
                                        if (jsonObject.has("r")) {
                                            int code = jsonObject.getInt("r");
                                            String message = "";
                                            if (jsonObject.has("errmsg")) {
                                                message = jsonObject.getString("errmsg");
                                            }
                                            if (code == 0) {
                                                if (DateUtils.isNotEmpty(message)) {
                                                    DialogUtils.showShortToast(ContactActivity.this, message);
                                                }
                                            } else if (-1 == code) {
                                                if (DateUtils.isNotEmpty(message)) {
                                                    DialogUtils.showShortToast(ContactActivity.this, message);
                                                }
                                            } else if (-2 == code) {
                                                try {
                                                    // ACTION_DIAL opens the dialer with the number
                                                    // filled in and does not place the call, so no call
                                                    // permission is involved.
                                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                                    // selectedPhone is read when the reply arrives, not
                                                    // when the request was sent. For a selected phone of
                                                    // 5551234 the data becomes tel:5551234.
                                                    Uri data = Uri.parse("tel:" + selectedPhone);
                                                    intent.setData(data);
                                                    startActivity(intent);
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                // A failed request only toasts; selectedPhone and the list stay as
                                // they were.
                                DialogUtils.showShortToast(ContactActivity.this, getString(R.string.tips_request_failed));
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
            }
        });

        // Both views are toggled by loadContacts; until its first reply the adapter has no rows.
        emptyText = findViewById(R.id.tv_empty_contact);
        listLayout = findViewById(R.id.ll_contact_list);
        recyclerView = findViewById(R.id.recycleview_contact);
        adapter = new ContactAdapter(this);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Fetches the contact list for the session's user id and rebuilds the adapter from the
     * "result" array in the reply.
     */
    private void loadContacts() {
        getIntent();

        Map<String, String> map = new HashMap<String, String>();
        map.put("uid", UserSession.getInstance().getUserId());
        // Shown before the request starts and dismissed only in onFinished.
        LoadingDialogHelper.show(this);
        ApiClient.getInstance(this).getCategoryList(map, new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    if (DateUtils.isNotEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("r")) {
                            int code = jsonObject.getInt("r");
                            String message = "";
                            if (jsonObject.has("errmsg")) {
                                message = jsonObject.getString("errmsg");
                            }
                            // Success starts by assuming the empty state and switches to the list
                            // only if "result" is an array with at least one element. A reply with
                            // "result" as an empty array keeps the empty text, and the check
                            // further down then clears the rows.
                            if (code == 0) {
                                emptyText.setVisibility(View.VISIBLE);
                                listLayout.setVisibility(View.GONE);
                                if (jsonObject.has("result")) {
                                    JSONArray array = jsonObject.getJSONArray("result");
                                    if (array.length() > 0) {
                                        emptyText.setVisibility(View.GONE);
                                        listLayout.setVisibility(View.VISIBLE);
                                        List<ContactItem> contacts = new ArrayList<ContactItem>();
                                        for (int i = 0, length = array.length(); i < length; i++) {
                                            JSONObject obj = array.getJSONObject(i);
                                            ContactItem item = new ContactItem();
                                            // getString throws when "name" or "phone" is missing;
                                            // the throw jumps to the outer catch before setItems,
                                            // so the adapter keeps its earlier rows and
                                            // selectedPhone is unchanged.
                                            item.setName(obj.getString("name"));
                                            item.setPhone(obj.getString("phone"));
                                            contacts.add(item);
                                        }
                                        // Every load builds new ContactItem objects, so flags set
                                        // on the previous objects are not carried over, and neither
                                        // is the checked phone.
                                        selectedPhone = null;
                                        adapter.setItems(contacts);
                                    }
                                }
                            } else if (-1 == code) {
                                emptyText.setVisibility(View.VISIBLE);
                                listLayout.setVisibility(View.GONE);
                            }
                            // Once the empty text shows, the old rows and the checked phone go too,
                            // so SOS finds no contact.
                            if (emptyText.getVisibility() == View.VISIBLE) {
                                selectedPhone = null;
                                adapter.setItems(new ArrayList<ContactItem>());
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                DialogUtils.showShortToast(ContactActivity.this, getString(R.string.tips_request_failed));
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
        // Runs on every resume, including the first after onCreate, so the list is refetched each
        // time and any checked contact is cleared.
        loadContacts();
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

    /**
     * Binds each ContactItem to a row and keeps at most one row checked; unlike the attention
     * list, tapping the checked row unchecks it.
     */
    public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {
        private List<ContactItem> items = new ArrayList<ContactItem>();
        private Context context;

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onBindViewHolder(ContactViewHolder holder, int position) {
            final ContactItem item = items.get(position);
            holder.nameText.setText(item.getName());
            holder.phoneText.setText(item.getPhone());

            if (item.isSelected()) {
                holder.checkIcon.setSelected(true);
            } else {
                holder.checkIcon.setSelected(false);
            }

            holder.container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggle rule: with rows A and B, tapping A checks A and sets selectedPhone to
                    // A's phone, tapping A again clears every flag and sets it to null, and
                    // tapping B from there checks only B.
                    if (item.isSelected()) {
                        selectedPhone = null;
                        for (int i = 0, size = items.size(); i < size; i++) {
                            items.get(i).setSelected(false);
                        }
                        // Redraws every row because the checked mark can move between any
                        // positions.
                        refresh();
                    } else {
                        selectedPhone = item.getPhone();
                        for (int i = 0, size = items.size(); i < size; i++) {
                            items.get(i).setSelected(false);
                        }

                        item.setSelected(true);
                        refresh();
                    }
                }
            });
        }

        public ContactAdapter(Context context) {
            this.context = context;
        }

        // 创建新View，被LayoutManager所调用
        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View groupView = LayoutInflater.from(context).inflate(R.layout.item_contact_list, parent, false);
            return new ContactViewHolder(groupView);
        }

        /**
         * Keeps the given list object; loadContacts always passes a freshly built list, so flags
         * from earlier loads never come back.
         */
        public void setItems(List<ContactItem> items) {
            this.items = items;
            refresh();
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        // 获取数据的数量
        @Override
        public int getItemCount() {
            return items.size();
        }

        // 自定义的ViewHolder，持有每个Item的的所有界面元素
        public class ContactViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout container;
            public TextView nameText;
            public TextView phoneText;
            public ImageView checkIcon;

            public ContactViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.ll_contact);
                nameText = view.findViewById(R.id.tv_contact_user_name);
                phoneText = view.findViewById(R.id.tv_contact_user_phone);
                checkIcon = view.findViewById(R.id.iv_contact_check);
            }
        }

    }
}
