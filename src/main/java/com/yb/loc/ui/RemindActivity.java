/*
 * Shows the signed-in user's reminder list and restricts adding reminders to VIP users. Each
 * onResume calls loadReminders. A non-VIP user gets the empty layout and an unlock popup that
 * leads to BuyActivity. A VIP user gets a getAppointmentList request for their uid, whose JSON
 * reply is parsed into Reminder objects and handed to the inner RemindAdapter. RemindAdapter binds
 * each reminder to a row with an avatar looked up by phone. The unlockDialog field is shared by
 * loadReminders and onDestroy; the add button's popup is built the same way but kept only locally.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;
import com.yb.loc.data.ApiClient;
import com.yb.loc.data.RequestCallback;
import com.yb.loc.data.UserSession;
import com.yb.loc.model.AvatarInfo;
import com.yb.loc.model.Reminder;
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

/**
 * 提醒页面
 */
public class RemindActivity extends YBActivity {

    private LinearLayout btnLeft;
    private TextView titleView;

    private RecyclerView recyclerView;
    private RemindAdapter adapter;

    private LinearLayout emptyLayout;

    /**
     * Tap target for adding a reminder. The VIP check runs at click time, so a status change after
     * the last load is still honored.
     */
    private LinearLayout addActionLayout;

    /** The unlock popup last shown, dismissed before the next one and at destroy. */
    private Dialog unlockDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "onCreate");
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_remind);

        // Only views are wired here. Reminders are first loaded by onResume, which always follows
        // onCreate.
        initViews();
    }

    private void initViews() {
        btnLeft = findViewById(R.id.btn_left);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView = findViewById(R.id.title_name);
        titleView.setText(getString(R.string.title_appoint));

        recyclerView = findViewById(R.id.recycleview_remind);
        emptyLayout = findViewById(R.id.layout_empty);
        addActionLayout = findViewById(R.id.layout_add_action);
        addActionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserSession.getInstance().isVip()) {
                    Intent intent = new Intent(RemindActivity.this, AddRemindActivity.class);
                    RemindActivity.this.startActivity(intent);
                } else {
                    // This popup is held only in the local dialog variable and not in
                    // unlockDialog, so loadReminders and onDestroy do not dismiss it.
                    View view = LayoutInflater.from(RemindActivity.this).inflate(R.layout.yb_unlock_pop, null);
                    final Dialog dialog = new Dialog(RemindActivity.this);

                    TextView messageView = view.findViewById(R.id.qb_unlock_pop_msg);
                    messageView.setText(getResources().getString(R.string.text_unlock_arrive_leave));

                    Button buyButton = view.findViewById(R.id.qb_unlock_pop_button_unlock);
                    buyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(RemindActivity.this, BuyActivity.class);
                            // Leaving for BuyActivity and coming back runs onResume again, so
                            // loadReminders re-checks VIP status after a purchase.
                            startActivity(intent);

                            if (dialog != null) {
                                // Any exception thrown by dismiss is swallowed, so the click
                                // handler never propagates it.
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                }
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
                                } catch (Exception e) {
                                }
                            }
                        }
                    });

                    dialog.setContentView(view);
                    Window window = dialog.getWindow();
                    if (window != null) {
                        // A transparent window background plus MATCH_PARENT width and height lets
                        // the inflated layout draw the whole popup itself, centred on screen.
                        window.setBackgroundDrawableResource(android.R.color.transparent);
                        WindowManager.LayoutParams params = window.getAttributes();
                        params.width = WindowManager.LayoutParams.MATCH_PARENT;
                        params.height = WindowManager.LayoutParams.MATCH_PARENT;
                        window.setAttributes(params);
                        window.setGravity(Gravity.CENTER);
                    }

                    // The back key closes the popup, but a touch outside its content does not.
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(false);

                    dialog.show();
                }
            }
        });

        // The adapter starts with an empty list, so the RecyclerView shows no rows until
        // loadReminders calls setItems.
        adapter = new RemindAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Content changes are declared not to change the RecyclerView's own size, so the
        // RecyclerView can skip re-measuring itself when items change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Runs on every onResume, so the list is reloaded after returning from AddRemindActivity or
     * BuyActivity. A non-VIP user gets the empty state and a fresh unlock dialog each time, in place
     * of the last one, and no request is sent.
     */
    private void loadReminders() {
        getIntent();
        if (!UserSession.getInstance().isVip()) {
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            View view = LayoutInflater.from(this).inflate(R.layout.yb_unlock_pop, null);
            if (null != unlockDialog) {
                unlockDialog.dismiss();
            }
            final Dialog dialog = new Dialog(this);
            // Kept in the field so onDestroy, and the next loadReminders call, can dismiss this
            // popup.
            unlockDialog = dialog;

            TextView messageView = view.findViewById(R.id.qb_unlock_pop_msg);
            messageView.setText(getResources().getString(R.string.text_unlock_arrive_leave));

            Button buyButton = view.findViewById(R.id.qb_unlock_pop_button_unlock);
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RemindActivity.this, BuyActivity.class);
                    startActivity(intent);

                    if (dialog != null) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                        }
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
                        } catch (Exception e) {
                        }
                    }
                }
            });

            dialog.setContentView(view);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(params);
                window.setGravity(Gravity.CENTER);
            }

            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
            return;
        }

        // The loading dialog is shown before the request and closed in onFinished.
        LoadingDialogHelper.show(this);
        Map<String, String> params = new HashMap<>();
        // The server selects reminders by this uid alone; no other parameter is sent.
        params.put("uid", UserSession.getInstance().getUserId());
        ApiClient.getInstance(this).getAppointmentList(params, new RequestCallback() {
            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onSuccess(String result) {
                try {
                    // A body that fails the isNotEmpty check is ignored, with no toast and no
                    // change to the views.
                    if (DateUtils.isNotEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("r")) {
                            // r is the status. With 0 the result array is shown, and with -1 the
                            // empty layout is shown. Any other value leaves the views as they
                            // were.
                            int r = jsonObject.getInt("r");
                            if (jsonObject.has("errmsg")) {
                                jsonObject.getString("errmsg");
                            }
                            if (r == 0) {
                                // The empty state is set first, so an r of 0 with no "result" key,
                                // or with an empty array, ends on the empty layout. For example,
                                // {"r":0,"result":[]} gives len 0 and the list stays hidden.
                                recyclerView.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);

                                if (jsonObject.has("result")) {
                                    JSONArray arrayObj = jsonObject.getJSONArray("result");
                                    int len = arrayObj.length();
                                    if (len > 0) {
                                        recyclerView.setVisibility(View.VISIBLE);
                                        emptyLayout.setVisibility(View.GONE);

                                        List<Reminder> reminders = new ArrayList<>();
                                        // Every field is read with a strict getter, so one missing
                                        // or mistyped field throws. The catch below then drops the
                                        // whole batch with the failure toast. The list is already
                                        // visible at that point and keeps showing the previous items.
                                        for (int i = 0; i < len; i++) {
                                            JSONObject obj = arrayObj.getJSONObject(i);
                                            Reminder item = new Reminder();
                                            item.setId(obj.getInt("id"));
                                            item.setPhone(obj.getString("phone"));
                                            item.setName(obj.getString("name"));
                                            item.setLat(obj.getDouble("lat"));
                                            item.setLng(obj.getDouble("lng"));
                                            item.setLocAddr(obj.getString("locaddr"));
                                            item.setArrive(obj.getInt("arrive"));
                                            item.setLeave(obj.getInt("leave"));
                                            reminders.add(item);
                                        }

                                        // Items are handed over only after every entry has parsed,
                                        // so the adapter never holds a half-built list.
                                        adapter.setItems(reminders);
                                    }
                                }
                            } else if (-1 == r) {
                                // The adapter keeps its previous items here. They are hidden, not
                                // cleared.
                                recyclerView.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Exception e) {
                    // This also catches a body that is not a JSON object, or a "result" that is
                    // not an array.
                    DialogUtils.showShortToast(RemindActivity.this, getString(R.string.tips_request_failed));
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onFinished() {
                // Closes the loading dialog opened before the request.
                LoadingDialogHelper.dismiss();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newest intent so later getIntent calls return it instead of the one the
        // activity was created with.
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
        // Dismissing here keeps the stored popup from staying attached to the window of a
        // destroyed activity.
        if (null != unlockDialog) {
            unlockDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onEvent(this, "onResume");
        // Reloading on every resume means the list reflects reminders added in AddRemindActivity
        // and status changes made in BuyActivity.
        loadReminders();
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
     * An inner, non-static class, so it can reach RemindActivity.this for strings. The Context
     * passed in is used only for inflating rows.
     */
    public class RemindAdapter extends RecyclerView.Adapter<RemindAdapter.ReminderViewHolder> {

        private List<Reminder> items = new ArrayList<>();
        private Context context;

        public RemindAdapter(Context context) {
            this.context = context;
        }

        @Override
        public ReminderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_location_appoint_friend, parent, false);
            ReminderViewHolder holder = new ReminderViewHolder(view);
            return holder;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onBindViewHolder(final ReminderViewHolder holder, final int position) {
            Reminder item = items.get(position);
            final String phone = item.getPhone();
            // The avatar is matched by the reminder's phone number. Without a match, the default
            // avatar resource is shown.
            AvatarInfo avatarInfo = UserSession.getInstance().findLocationByPhone(phone);
            if (avatarInfo != null) {
                holder.avatarView.setImageResource(avatarInfo.getAvatarResId());
            } else {
                holder.avatarView.setImageResource(AvatarInfo.getDefaultAvatarResId());
            }

            // The username view shows the phone. The name view gets the name plus a suffix for
            // each enabled flag; for example, a name "Home" with both arrive and leave set becomes
            // "Home-" + text_arrive + "-" + text_leave.
            holder.usernameView.setText(phone);
            String textName = item.getName();
            if (item.isArrive()) {
                textName = textName + "-" + RemindActivity.this.getResources().getString(R.string.text_arrive);
            }
            if (item.isLeave()) {
                textName = textName + "-" + RemindActivity.this.getResources().getString(R.string.text_leave);
            }
            holder.nameView.setText(textName);
            // The address is shown behind the text_location prefix string.
            final String address = RemindActivity.this.getString(R.string.text_location) + item.getLocAddr();
            holder.addressView.setText(address);
        }

        /**
         * Stores the given list itself, with no copy, and rebinds every row. loadReminders always
         * passes a new, non-null list.
         */
        public void setItems(List<Reminder> items) {
            this.items = items;
            refresh();
        }

        public void refresh() {
            // A full data-set change notification, so every visible row is rebound.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the four row views once per inflated row, so onBindViewHolder only sets their
         * content.
         */
        public class ReminderViewHolder extends RecyclerView.ViewHolder {
            public RoundedImageView avatarView;
            public TextView usernameView;
            public TextView nameView;
            public TextView addressView;

            public ReminderViewHolder(View itemView) {
                super(itemView);

                avatarView = itemView.findViewById(R.id.img_avatar_appoint);
                usernameView = itemView.findViewById(R.id.tv_username_appoint);
                nameView = itemView.findViewById(R.id.tv_name_appoint);
                addressView = itemView.findViewById(R.id.tv_show_address_appoint);
            }
        }
    }
}
