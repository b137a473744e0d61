/*
 * Shows the extra locations held by UserSession as a single-choice list and hands the chosen
 * entry's phone back to the activity that started this one. initViews runs once from onCreate: it
 * clears every entry's selected flag, and when the launching Intent has a non-empty "phone" extra
 * it also checks the entry with that phone and preselects it. Row clicks in the inner adapter and
 * the confirm button share the activity's selectedPhone field, so whatever the list last marked is
 * what gets returned. With no entries, the list and confirm button are hidden and a button leading
 * to AddFriendActivity is shown. Lifecycle callbacks log MobclickAgent events.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;
import com.yb.loc.model.AvatarInfo;
import com.yb.loc.data.AppConstants;
import com.yb.loc.data.UserSession;
import com.yb.loc.util.DateUtils;
import com.yb.loc.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 关注
 *
 */
public class AttentionActivity extends YBActivity {
    private RecyclerView recyclerView;
    private AttentionAdapter adapter;
    private LinearLayout backButton;
    private TextView titleText;
    private TextView emptyText;
    private TextView addFriendButton;
    private TextView confirmButton;

    /**
     * Phone of the checked entry, written by the "phone" extra in initViews and by row clicks,
     * read by the confirm button. It is taken from a non-empty extra even when no entry has that
     * phone, so confirm can return that phone while no row shows as checked.
     */
    private String selectedPhone;

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        MobclickAgent.onEvent(this, "onCreate");
        // requestWindowFeature has to come before setContentView; Android rejects feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_attention);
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
        titleText.setText(getString(R.string.title_attention));

        addFriendButton = findViewById(R.id.tv_attention_confirm_add);
        confirmButton = findViewById(R.id.tv_attention_confirm_select);
        emptyText = findViewById(R.id.tv_empty_attention);
        recyclerView = findViewById(R.id.recycler_view_attention_list);

        // The selected flags below are written onto the entries returned here, and the same list
        // is later given to the adapter, so the adapter sees these flags on first bind.
        List<AvatarInfo> avatars = UserSession.getInstance().getExtraLocations();
        Intent intent = getIntent();
        // Preselection case: with extra "123" and entries whose phones are "555" and "123", the
        // loop leaves the first unchecked and the second checked, and selectedPhone becomes "123".
        if (intent != null && intent.hasExtra("phone")) {
            String phone = intent.getStringExtra("phone");
            // A present but empty "phone" extra skips both loops, so the flags stay as they came
            // from the session and selectedPhone stays null.
            if (DateUtils.isNotEmpty(phone)) {
                selectedPhone = phone;
                if (!avatars.isEmpty()) {
                    // Each entry is cleared before its phone is compared, so only entries equal to
                    // the extra end up checked; two entries sharing that phone would both be
                    // checked.
                    for (int i = 0, size = avatars.size(); i < size; i++) {
                        avatars.get(i).setSelected(false);
                        if (phone.equals(avatars.get(i).getPhone())) {
                            avatars.get(i).setSelected(true);
                        }
                    }
                }
            }
        } else {
            // Without a "phone" extra nothing is preselected and selectedPhone stays null until a
            // row is tapped.
            if (!avatars.isEmpty()) {
                for (int i = 0, size = avatars.size(); i < size; i++) {
                    avatars.get(i).setSelected(false);
                }
            }
        }

        // Exactly one of the two layouts is set up: the empty text with the add-friend button, or
        // the list with the confirm button.
        if (avatars.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

            addFriendButton.setVisibility(View.VISIBLE);
            addFriendButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AttentionActivity.this, AddFriendActivity.class);
                    startActivity(intent);
                }
            });
            confirmButton.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            addFriendButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The result carries the phone under "phoneS", not the "phone" key read on
                    // entry, and uses AppConstants.resultCodeFriend as the result code. The
                    // caller has to match both.
                    if (DateUtils.isNotEmpty(selectedPhone)) {
                        Intent intent = new Intent();
                        intent.putExtra("phoneS", selectedPhone);
                        setResult(AppConstants.resultCodeFriend, intent);
                        finish();
                    } else {
                        DialogUtils.showShortToast(AttentionActivity.this, getResources().getString(R.string.please_select_attent));
                    }
                }
            });

            // The adapter is only created when there are entries, so it stays null on the empty
            // screen.
            adapter = new AttentionAdapter(this);

            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
            // setItems keeps this list object and calls notifyDataSetChanged, so the rows are
            // drawn from the flags set above.
            adapter.setItems(avatars);
        }
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the stored Intent is replaced; initViews read the extras once in onCreate, so a new
        // "phone" extra here does not change the list or selectedPhone.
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

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds each AvatarInfo to a row and keeps single selection: a tap clears every flag, checks
     * the tapped entry and copies its phone into the activity's selectedPhone.
     */
    public class AttentionAdapter extends RecyclerView.Adapter<AttentionAdapter.AttentionViewHolder> {
        private List<AvatarInfo> items = new ArrayList<AvatarInfo>();
        private Context context;

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onBindViewHolder(AttentionViewHolder holder, int position) {
            final AvatarInfo info = items.get(position);
            // The avatar is a drawable resource id taken from the entry, not a loaded image.
            holder.avatar.setImageResource(info.getIconRes());
            holder.nameText.setText(info.getName());
            if (info.isSelected()) {
                holder.selectIcon.setSelected(true);
            } else {
                holder.selectIcon.setSelected(false);
            }

            // The listener is replaced on every bind and captures the entry for this position.
            // Tapping an already checked row leaves it checked.
            holder.container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectedPhone = info.getPhone();
                    for (int i = 0, size = items.size(); i < size; i++) {
                        items.get(i).setSelected(false);
                    }

                    info.setSelected(true);
                    // The whole list is redrawn because the previously checked row, at any
                    // position, has to lose its mark.
                    refresh();
                }
            });
        }

        public AttentionAdapter(Context context) {
            this.context = context;
        }

        // 创建新View，被LayoutManager所调用
        @Override
        public AttentionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View groupView = LayoutInflater.from(context).inflate(R.layout.item_attention_list, parent, false);
            return new AttentionViewHolder(groupView);
        }

        /**
         * Stores the given list itself rather than a copy, so later flag changes act on the
         * caller's entries.
         */
        public void setItems(List<AvatarInfo> items) {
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
        public class AttentionViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout container;
            public RoundedImageView avatar;
            public TextView nameText;
            public ImageView selectIcon;

            public AttentionViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.ll_attention_user);
                avatar = view.findViewById(R.id.iv_attention_user_icon);
                nameText = view.findViewById(R.id.tv_attention_user_name);
                selectIcon = view.findViewById(R.id.iv_attention_select);
            }
        }

    }
}
