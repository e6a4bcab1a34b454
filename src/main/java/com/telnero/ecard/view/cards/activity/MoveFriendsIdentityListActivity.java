/*
 * Lets the user pick a target from the cards listed by MyCardModel, other than the source card,
 * and move a set of contact cards to it. onCreate loads the data and then builds the views;
 * confirming calls ContactCardsModel.recommendCardsToFriend, whose callbacks post message 100 or
 * 101 to ActivityHandler, so the rest runs on the looper of the thread that constructed the
 * activity. On 100 the selected cards are bound to the target locally. When isMoveFriend is true
 * the screen then finishes with RESULT_OK and an 'ismovefriend' extra; otherwise the source card
 * is deleted first, and the same result follows only on the delete's onError path. candidateCards,
 * targetCard and selectedCards are shared by loading, the list adapter and the send path.
 */
package com.telnero.ecard.view.cards.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.model.cards.callback.ResultListener;
import com.telnero.ecard.view.cards.utils.CardUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MoveFriendsIdentityListActivity extends EventBusActivity {
    private final String TAG = "MoveFriendsIdentityListActivity";

    private SimpleTitleBar titleBar;
    private Context context;
    private ListView listView;
    private IdentityAdapter adapter;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Options for every identity image: the view is cleared before each load, results are cached
     * in memory and on disk, and bitmaps are decoded as RGB_565 and scaled to the view's size.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new SimpleBitmapDisplayer()).build();
    /**
     * The cards offered as targets; list rows and their positions match this list one to one.
     */
    private List<CardInfo> candidateCards = new ArrayList<>();
    private CardInfo sourceCard;
    /**
     * The checked identity, or null when none is checked; confirm sends nothing while it is null.
     */
    private CardInfo targetCard;

    // 记录是转移好友还是转移好友之后删除名片，true为转移好友
    public boolean isMoveFriend;

    private List<CardInfo> selectedCards = new ArrayList<>();

    private ContactCardsModel contactCardsModel;

    /**
     * Holds the activity weakly, so a reply arriving after the activity is collected is dropped
     * rather than keeping it alive.
     */
    private final ActivityHandler handler = new ActivityHandler(this);

    private void loadData() {
        Intent intent = getIntent();
        String cardServerId = intent.getStringExtra("card_server_id");
        MyCardModel model = new MyCardModel(MoveFriendsIdentityListActivity.this);
        candidateCards = model.listSortedCards();
        for (int i = 0; i < candidateCards.size(); i++) {
            // Removing inside the loop is fine because the loop breaks at once; the matching card
            // is taken out so it cannot be offered as its own target.
            if (candidateCards.get(i).getServerId().equals(cardServerId)) {
                sourceCard = candidateCards.get(i);
                candidateCards.remove(i);
                break;
            }
        }
        // the first listed identity is the checked target by default
        if (null != candidateCards && candidateCards.size() > 0) {
            targetCard = candidateCards.get(0);
        }
        // When the source is not among the sorted cards it is looked up directly by server id, so
        // it is still set for the send and the delete.
        if (null == sourceCard) {
            sourceCard = model.findCardByServerId(cardServerId);
        }
        // With 'card_beans' present only those contacts move and the source is kept; without it
        // every contact of the source moves and the source is deleted afterward.
        if (intent.hasExtra("card_beans")) {
            List cardBeans = (List) intent.getSerializableExtra("card_beans");
            selectedCards = ContactCardsCache.getInstance().getCardsByIds(cardBeans);
            isMoveFriend = true;
        } else {
            isMoveFriend = false;
            // This branch needs sourceCard to have been found by one of the lookups above.
            List<CardInfo> contactCards = ContactCardsCache.getInstance().getContactCards(sourceCard.getServerId());
            if (null != contactCards) {
                for (int i = 0; i < contactCards.size(); i++) {
                    selectedCards.add(contactCards.get(i));
                }
            }
        }
    }

    private void initViews() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitleText(R.string.cards_move_friend_moveto);
        titleBar.setLeftImage(R.drawable.btn_cancel);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                MobclickAgent.onEvent(MoveFriendsIdentityListActivity.this, "MB3601");
            }
        });
        titleBar.setRightText1(getResources().getString(R.string.ok_import));
        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm sends nothing unless a target is checked and at least one contact is
                // selected. The MobclickAgent.a call runs either way.
                if (targetCard != null
                        && null != selectedCards && selectedCards.size() > 0) {
                    moveFriend();
                }

                MobclickAgent.onEvent(MoveFriendsIdentityListActivity.this, "MB3602");
            }
        });
        listView = (ListView) findViewById(R.id.listview);
        adapter = new IdentityAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                // Tapping a row flips its box; a check makes that row the target and an uncheck
                // clears it, and the redraw unchecks rows whose server id differs from the new
                // target's. With row 0 the target, tapping row 2 makes row 2 the target; tapping
                // row 2 again leaves none.
                checkBox.setChecked(!checkBox.isChecked());
                if (checkBox.isChecked()) {
                    targetCard = candidateCards.get(position);
                } else {
                    targetCard = null;
                }
                adapter.notifyDataSetChanged();

                MobclickAgent.onEvent(MoveFriendsIdentityListActivity.this, "MB3603");
            }
        });
    }

    private void moveFriend() {
        // Nothing is sent offline; checkNetwork has already shown the toast.
        if (!checkNetwork()) {
            return;
        }
        Logger.debug(TAG, "moveFriend() vcardid = " + selectedCards.toString()
                + "; fromuuid = " + sourceCard.getServerId()
                + "; touuid = " + targetCard.getServerId());
        // The server call takes server ids, so each selected card is reduced to its server id; 3
        // selected cards give 3 ids in the same order.
        List<String> cardIds = new ArrayList<>();
        for (CardInfo card : selectedCards) {
            cardIds.add(card.getServerId());
        }
        contactCardsModel.recommendCardsToFriend(cardIds, targetCard.getServerId(), new ContactCardsModel.RecommendLetterCallback() {
            @Override
            public void onFailure(int errCode, JSONObject json) {
                // The callbacks only post a message, so the result handling runs on the handler's
                // looper, not on whatever thread delivers the callback.
                handler.sendEmptyMessage(101);
            }

            @Override
            public void onSuccess() {
                handler.sendEmptyMessage(100);
            }
        });
    }

    private void deleteCard() {
        // Only the onError path sets a result: onResult shows a toast and closes the screen with
        // no result, while onError returns RESULT_OK.
        CardUtils.deleteCard(this, sourceCard, new ResultListener() {
            @Override
            public void onResult(int requestCode, JsonResponseUtil.ErrorInfo errorInfo, Object data) {
                //    在删除失败后，直接关闭当前界面
                ToastUtils.showToast(context, R.string.cardcase_delete_card_fail);
                finish();
            }

            @Override
            public void onError(int errorCode, Object data) {
                //    在删除名片之后，如果当前名片是主名片并且是隐藏的，跳转主名片或添加名片
                if (sourceCard.isPrimary() && sourceCard.isHidden()) {
                    CardUtils.openHomeCardOrAdd(MoveFriendsIdentityListActivity.this);
                }
                Intent intent = new Intent();
                // isMoveFriend is false on this path, so the caller can tell a delete from a plain
                // move.
                intent.putExtra("ismovefriend", isMoveFriend);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private boolean checkNetwork() {
        if (NetworkUtils.isNetworkAvailable(context)) {
            return true;
        }
        ToastUtils.showToast(context, getResources().getString(R.string.no_network_text));
        return false;
    }

    public class IdentityAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return candidateCards == null ? 0 : candidateCards.size();
        }

        @Override
        public Object getItem(int position) {
            return candidateCards.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row, so no checkbox state carries over between rows.
            View convert = LayoutInflater.from(context).inflate(R.layout.dialog_delete_card_move_friend_item, parent, false);
            CheckBox checkBox = (CheckBox) convert.findViewById(R.id.checkbox);
            ImageView imageView = (ImageView) convert.findViewById(R.id.imageview);
            TextView textView = (TextView) convert.findViewById(R.id.textview);
            // 获取当前位置的卡片
            CardInfo card = candidateCards.get(position);
            // A box is checked only when its card's server id equals the target's, which keeps the
            // drawn state in step with targetCard after each notifyDataSetChanged.
            if (targetCard == null) {
                checkBox.setChecked(false);
            } else if (card.getServerId().equals(targetCard.getServerId())) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            checkBox.setTag(position);
            // The image is a local file path taken from getLastName, or from getNickname when that
            // is blank, and is loaded with the file scheme.
            String image = card.getLastName();
            if (StringUtils2.isBlank(image)) {
                image = card.getNickname();
            }
            imageLoader.displayImage(ImageDownloader.Scheme.FILE.wrap(image), imageView, displayOptions);
            // The label is the identity string, followed by a space and the note when the note is
            // not blank.
            if (!StringUtils2.isBlank(card.getNote())) {
                textView.setText(getResources().getString(R.string.cards_move_friend_identity) + " " + card.getNote());
            } else {
                textView.setText(getResources().getString(R.string.cards_move_friend_identity));
            }

            return convert;
        }
    }

    private static class ActivityHandler extends Handler {
        private final WeakReference<MoveFriendsIdentityListActivity> activityRef;

        public ActivityHandler(MoveFriendsIdentityListActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MoveFriendsIdentityListActivity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                case 100:
                    activity.bindCardsToTarget();
                    if (!activity.isMoveFriend) {
                        activity.deleteCard();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("ismovefriend", activity.isMoveFriend);
                        activity.setResult(RESULT_OK, intent);
                        activity.finish();
                    }
                    break;
                case 101:
                    // A failed send keeps the screen open, so the user can confirm again.
                    ToastUtils.showToast(activity, R.string.send_fail);
                    break;
            }
        }
    }

    private void bindCardsToTarget() {
        CardModel model = new CardModel(MoveFriendsIdentityListActivity.this);
        model.setCardsValue(selectedCards, targetCard.getServerId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_listview);
        contactCardsModel = new ContactCardsModel(MoveFriendsIdentityListActivity.this);
        context = this;

        // loadData must run before initViews, because the adapter and row clicks read
        // candidateCards and targetCard; context is set first since the rows inflate through it.
        loadData();
        initViews();
    }

}
