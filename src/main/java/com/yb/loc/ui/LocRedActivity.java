/*
 * Shows a wallet balance and a two-column grid of records fetched from the server, and sends taps
 * on to the recharge, send, detail, tutorial and purchase screens. Every onResume calls loadData,
 * which shows a loading dialog and requests the list with the current user id. On a reply with r
 * equal to 0, it writes the balance text, stores two counters in UserSession, replaces the
 * adapter's items and rebinds the add button using has_rwc and rwc from that same reply.
 * RedAdapter keeps its own item list and binds each record into an ItemHolder; the lifecycle
 * callbacks also report events to Umeng analytics.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;
import com.yb.loc.model.LocRedRecord;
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

public class LocRedActivity extends YBActivity {
    /**
     * Views found once in initViews; addButton is the exception and is looked up again inside each
     * successful load.
     */
    private LinearLayout backButton;
    private TextView titleView;
    private TextView courseView;

    private RecyclerView recyclerView;
    private TextView emptyView;
    private RedAdapter adapter;
    /**
     * Rebuilt as a fresh list on every non-empty reply and then handed to the adapter, which
     * copies the entries into its own list.
     */
    private List<LocRedRecord> redRecords;

    private TextView walletView;
    private ImageView walletButton;
    private ImageView addButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "onCreate");
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.yb_loc_red);
        // Only wires views and listeners here; no data is fetched until onResume calls loadData.
        initViews();
    }

    private void initViews() {
        backButton = findViewById(R.id.btn_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        titleView = findViewById(R.id.title_name);
        titleView.setText(getString(R.string.title_loc_red));

        // The underline is drawn through the text paint's flags rather than through styled text,
        // and postInvalidate asks for a redraw with the new flags; any failure is ignored and the
        // text stays plain.
        courseView = findViewById(R.id.tv_loc_red_course);
        try {
            courseView.getPaint().setUnderlineText(true);
            courseView.getPaint().setAntiAlias(true);//抗锯齿
            courseView.postInvalidate();
        } catch (Exception e) {
        }

        courseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LocRedActivity.this, WebActivity.class);
                intent.putExtra("title", LocRedActivity.this.getString(R.string.text_loc_course));
                // The page address is read from the ApiClient singleton at tap time, so it
                // reflects whatever courseRedUrl holds at that moment.
                intent.putExtra("url", ApiClient.getInstance(LocRedActivity.this).courseRedUrl);
                LocRedActivity.this.startActivity(intent);
            }
        });

        walletView = findViewById(R.id.loc_red_wallet_value);
        walletButton = findViewById(R.id.loc_red_wallet_button);
        walletButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LocRedActivity.this, LocRedRechargeActivity.class);
                LocRedActivity.this.startActivity(intent);
            }
        });

        emptyView = findViewById(R.id.tv_not_send_red);


        // Two columns per row; setHasFixedSize tells RecyclerView that item changes do not resize
        // the list itself.
        recyclerView = findViewById(R.id.loc_red_recycler);
        adapter = new RedAdapter(this);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Reached from onResume, so the balance, records and add-button rules are reloaded each time
     * the screen returns to the foreground, for example after a send or a recharge screen closes.
     */
    private void loadData() {
        getIntent();
        LoadingDialogHelper.show(this);
        Map<String, String> params = new HashMap<>();
        // The request is keyed only by the user id held in UserSession.
        params.put("uid", UserSession.getInstance().getUserId());
        ApiClient.getInstance(this).getRouteList(params, new RequestCallback() {

            @Override
            public void onSuccess(String result) {
                try {
                    // An empty reply is ignored, as is one without "r" or with r other than 0; in
                    // those cases the views keep what the previous load showed.
                    if (DateUtils.isNotEmpty(result)) {
                        JSONObject json = new JSONObject(result);

                        if (json.has("r")) {
                            int r = json.getInt("r");
                            // Captured as final so the add-button listener below can show it
                            // later; it is an empty string when the reply has no "errmsg".
                            final String errmsg = (json.has("errmsg")) ? json.getString("errmsg") : "";

                            if (r == 0) {
                                String money = json.getString("money");
                                // For a money value of "12.50" the text becomes the balance label,
                                // a line break, then "12.50" directly followed by the currency
                                // unit string.
                                walletView.setText(getString(R.string.text_balance) + "\n" + money + getString(R.string.text_unit_yuan));

                                // Both counters are read together, so a reply that has "rff" must
                                // also carry "rfa"; otherwise getInt throws and the outer catch
                                // skips every step below, including the record list.
                                if (json.has("rff")) {
                                    int rff = json.getInt("rff");
                                    UserSession.getInstance().setBuyStep(rff);
                                    int rfa = json.getInt("rfa");
                                    UserSession.getInstance().setBuyCount(rfa);
                                }

                                //红包记录
                                JSONArray results = json.getJSONArray("result");
                                // A present but empty "result" array shows the empty text and
                                // clears the grid, while records fill the grid and hide that text.
                                if (results.length() > 0) {
                                    emptyView.setVisibility(View.GONE);
                                    redRecords = new ArrayList<>();
                                    for (int i = 0, len = results.length(); i < len; i++) {
                                        JSONObject obj = results.getJSONObject(i);
                                        LocRedRecord record = new LocRedRecord();
                                        // Every field is mandatory; one missing key in any record
                                        // throws, so the whole list update and the add-button
                                        // wiring are skipped for that reply.
                                        record.setId(obj.getInt("id"));
                                        record.setName(obj.getString("name"));
                                        record.setMoney(obj.getString("money"));
                                        record.setStatus(obj.getInt("status"));
                                        record.setStatusDesc(obj.getString("status_desc"));
                                        record.setCreateTime(obj.getString("createtime"));
                                        redRecords.add(record);
                                    }

                                    // The list is replaced by the records the server returns;
                                    // an empty reply clears it behind the empty text.
                                    adapter.clearItems();
                                    adapter.addItems(redRecords);
                                } else {
                                    emptyView.setVisibility(View.VISIBLE);
                                    adapter.clearItems();
                                }

                                // Both values are fixed at load time; a tap uses the values from
                                // the last successful load, not live ones.
                                final int hasRwc = json.getInt("has_rwc");
                                final int rwc = json.getInt("rwc");
                                // The listener is replaced on every successful load, so the button
                                // has no handler until the first load succeeds.
                                addButton = findViewById(R.id.loc_red_add_button);
                                addButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // VIP status is checked at tap time and bypasses both
                                        // counters. Otherwise: has_rwc 1 with rwc 3 opens the send
                                        // screen; has_rwc 1 with rwc 0 shows errmsg if it is
                                        // non-empty; any other has_rwc, such as 0, opens the
                                        // unlock dialog.
                                        if (UserSession.getInstance().isVip()) {
                                            Intent intent = new Intent(LocRedActivity.this, LocRedSendActivity.class);
                                            LocRedActivity.this.startActivity(intent);
                                            return;
                                        }

                                        if (1 == hasRwc) {  //可发
                                            if (rwc > 0) {
                                                Intent intent = new Intent(LocRedActivity.this, LocRedSendActivity.class);
                                                LocRedActivity.this.startActivity(intent);
                                            } else {
                                                if (DateUtils.isNotEmpty(errmsg)) {
                                                    DialogUtils.showAlertDialog(LocRedActivity.this, errmsg);
                                                }
                                            }
                                        } else {
                                            //解锁提示弹窗，跳转到购买页
                                            View popView = LayoutInflater.from(LocRedActivity.this).inflate(R.layout.yb_unlock_pop, null);
                                            // A plain Dialog whose whole content is the inflated
                                            // yb_unlock_pop layout, so the layout's own buttons
                                            // handle unlock and cancel.
                                            final Dialog alertDialog = new Dialog(LocRedActivity.this);
                                            TextView text = popView.findViewById(R.id.qb_unlock_pop_msg);
                                            text.setText(LocRedActivity.this.getResources().getString(R.string.text_unlock_loc_red_tips));

                                            Button unlockButton = popView.findViewById(R.id.qb_unlock_pop_button_unlock);
                                            unlockButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Intent intent = new Intent(LocRedActivity.this, BuyActivity.class);
                                                    LocRedActivity.this.startActivity(intent);
                                                }
                                            });
                                            Button cancelButton = popView.findViewById(R.id.qb_unlock_pop_button_cancel);

                                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    if (null != alertDialog) {
                                                        try {
                                                            alertDialog.dismiss();
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                }
                                            });

                                            // The content has to be set before the window
                                            // attributes below are adjusted and before show.
                                            alertDialog.setContentView(popView);
                                            Window window = alertDialog.getWindow();
                                            // The transparent background lets the layout draw its
                                            // own panel, and the full-width, full-height size
                                            // makes the window cover the screen, with the popup
                                            // centred inside it.
                                            if (null != window) {
                                                window.setBackgroundDrawableResource(android.R.color.transparent);
                                                WindowManager.LayoutParams params = window.getAttributes();
                                                params.width = ViewGroup.LayoutParams.FILL_PARENT;
                                                params.height = ViewGroup.LayoutParams.FILL_PARENT;
                                                window.setAttributes(params);
                                                window.setGravity(Gravity.CENTER);
                                            }
                                            // Back closes the dialog, but a touch outside its
                                            // content does not; the cancel button dismisses it
                                            // explicitly.
                                            alertDialog.setCancelable(true);
                                            alertDialog.setCanceledOnTouchOutside(false);
                                            alertDialog.show();
                                        }
                                    }
                                });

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

            // Closes the loading dialog that loadData opened before sending the request.
            @Override
            public void onFinished() {
                LoadingDialogHelper.dismiss();
            }

        });
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later calls to getIntent see the newest one instead of
        // the intent that first started the activity.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Umeng events are named after the lifecycle callback that sends them.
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
        // Running the load here rather than in onCreate refreshes the screen on every return to
        // it, not only on first creation.
        loadData();

        // Called right after the request is sent, so it does not wait for the reply.
        showPrivacyDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 适配器
     */
    public class RedAdapter extends RecyclerView.Adapter {

        /**
         * Used only to inflate item layouts; strings and screen launches go through the enclosing
         * activity.
         */
        private Context context;
        /**
         * Owned by the adapter and changed only through addItems and clearItems, which both notify
         * the RecyclerView afterwards.
         */
        private List<LocRedRecord> items = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because every holder comes from createHolder, which only builds
            // ItemHolder instances.
            onBindViewHolder((ItemHolder) holder, position);
        }

        public RedAdapter(Context context) {
            this.context = context;
        }

        public ItemHolder createHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching it, so the grid's layout parameters
            // apply and RecyclerView adds the view itself.
            View view = LayoutInflater.from(context).inflate(R.layout.item_loc_red, parent, false);
            ItemHolder holder = new ItemHolder(view);
            return holder;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onBindViewHolder(ItemHolder holder, int position) {
            LocRedRecord item = items.get(position);
            holder.nameView.setText(item.getName());
            // The amount string is shown as sent, with the unit appended: "5" becomes "5" plus the
            // currency unit.
            holder.valueView.setText(item.getMoney() + getString(R.string.text_unit_yuan));
            holder.infoView.setText(item.getCreateTime());
            holder.statusView.setText(item.getStatusDesc());

            // The record id is copied into a final local so the click listener opens the detail
            // screen for this row's record, even after the holder is rebound to another position.
            final int id = item.getId();
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LocRedActivity.this, LocRedLookActivity.class);
                    intent.putExtra("rid", id);
                    LocRedActivity.this.startActivity(intent);
                }
            });
        }

        /**
         * A null or empty list adds nothing but still triggers a full refresh; entries are
         * appended, so callers clear first when they want a replacement.
         */
        public void addItems(List<LocRedRecord> items) {
            if (items != null && !items.isEmpty()) {
                this.items.addAll(items);
            }
            this.refresh();
        }

        /**
         * Empties the list and redraws, which makes getItemCount return 0 until items are added
         * again.
         */
        public void clearItems() {
            items.clear();
            this.notifyDataSetChanged();
        }

        /**
         * Rebinds every visible row; no per-item change notifications are used anywhere in this
         * adapter.
         */
        public void refresh() {
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ItemHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public TextView valueView;
            public TextView infoView;
            public TextView statusView;
            public RelativeLayout itemLayout;

            /**
             * Looks up the row views once per holder, so binding only sets text and the click
             * listener.
             */
            public ItemHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.tv_red_name);
                valueView = itemView.findViewById(R.id.tv_red_val);
                infoView = itemView.findViewById(R.id.tv_reg_grt);
                statusView = itemView.findViewById(R.id.tv_red_status_desc);
                itemLayout = itemView.findViewById(R.id.rl_loc_red);
            }
        }
    }
}
