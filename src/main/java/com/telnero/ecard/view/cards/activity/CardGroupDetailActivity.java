/*
 * Shows the cards of one card group as a list with a side index bar, and applies changes to that
 * group's membership. onCreate reads the group from the launching intent and wires the list, side
 * bar, title-bar menu and an RxBus card-event subscription. onResume and later events call
 * refreshCards, which reloads the group's cards, puts failed cards ahead of the rest, and rebuilds
 * the adapter. Side-bar picks and list scrolling are mapped onto each other through the
 * importantCount and normalCount fields that sortCards leaves behind. Menu actions open
 * CardGroupSelectCardActivity, passing card lists both ways through its static resultSelectedCards
 * and previousSelectedCards fields, and onActivityResult turns the answer into group-member
 * updates and, for type 0 groups, relation-permission calls run on a background AsyncTask. While
 * that task runs, a non-cancelable loading dialog blocks back navigation and card events, and its
 * end posts to RefreshHandler to reload the list.
 */
package com.telnero.ecard.view.cards.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.SideBar;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardGroupModel;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.cards.group.CardGroup;
import com.telnero.ecard.model.event.CardEvent;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.model.message.util.SnsUtils;
import com.telnero.ecard.view.cards.CardComparator;
import com.telnero.ecard.view.cards.CardComparator2;
import com.telnero.ecard.view.cards.CardListAdapter;
import com.telnero.ecard.view.cards.utils.CardNavigator;
import com.telnero.ecard.view.cards.widget.CardGroupMenuFragment;
import com.telnero.ecard.view.cards.widget.CardListView;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as the side bar's item listener, the card list's status listener and the group menu's
 * listener, so all three send their callbacks into this one activity's state.
 */
public class CardGroupDetailActivity extends EventBusActivity implements SideBar.OnItemClickListener, CardListView.OnListStatusListener, CardGroupMenuFragment.MenuListener {
    private static final String TAG = CardGroupDetailActivity.class.getSimpleName();
    /**
     * Set to the activity itself in onCreate; used to build dialogs and to look up localized group
     * names.
     */
    private Context context;
    private CardListView cardListView;
    private SideBar sideBar;
    private CardListAdapter cardListAdapter;

    /**
     * contactCardsModel is used only for cancelRelationPermission in the background task, and
     * cardSaveModel only for updateCards.
     */
    private ContactCardsModel contactCardsModel;
    private CardModel cardSaveModel;

    /**
     * Cleared and refilled by refreshCards and reordered in place by sortCards; indexes into it
     * are the positions used by the tap, scroll and side-bar callbacks.
     */
    private List<CardInfo> cardBeans = new ArrayList<>();
    /**
     * -1 means no selection. It holds a local id rather than a position, so the selection survives
     * re-sorting, and scrollToSelectedCard turns it back into a position.
     */
    private long selectedCardId = -1;
    /**
     * Both are written by every sortCards call. importantCount is the number of cards with status
     * "fail", which sit at the head of cardBeans, and normalCount is the number of remaining
     * cards; the side-bar mapping in onPositionChanged and onItemSelected depends on this split.
     */
    private int importantCount = 0;
    private int normalCount = 0;
    /**
     * Current sort order, NAME by default; toggleRank flips it, and it is passed to both sortCards
     * and the side bar.
     */
    private ContactCardsModel.Rank rank = ContactCardsModel.Rank.NAME;

    /**
     * Built on the first showLoading call and reused after that. While it is showing, back
     * presses, the title-bar back button and card events are all ignored.
     */
    private OraDialog loadingDialog;

    private Disposable subscription;

    /**
     * Receives the message sent when a relation-permission task ends and reloads the list on the
     * main thread.
     */
    private final RefreshHandler handler = new RefreshHandler(this);

    private SimpleTitleBar titleBar;
    private View groupListView;
    private View emptyView;
    private TextView emptyText;
    private CardGroup groupBean;

    /**
     * Created in onCreate. It is used to fetch, save and delete groups, to update or move members,
     * and to supply the cards that refreshCards shows.
     */
    private CardGroupModel groupModel;
    // The model holds a fetch's callback weakly; the rename's save is held here until the answer comes.
    private CardGroupModel.GroupCallback renameCallback;

    private View tipView;
    private TextView tipCharView;

    /**
     * Filled by the success callbacks in updateRelationPermissions' background work and handed to
     * cardSaveModel.updateCards. It is cleared at the start of each task and again before the
     * delete pass.
     */
    List<CardInfo> updatedCards = new ArrayList<>();

    /**
     * Holds the activity weakly so a queued message does not keep a destroyed activity alive;
     * onDestroy also removes queued messages. Every message triggers refreshCards, whatever its
     * what value.
     */
    private static class RefreshHandler extends Handler {
        private final WeakReference<CardGroupDetailActivity> activityRef;

        public RefreshHandler(CardGroupDetailActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // If the activity has already been collected, the message is dropped.
            CardGroupDetailActivity context = activityRef.get();
            if (null != context) {
                context.refreshCards();
            }
        }
    }

    /**
     * Compares only the first character of each key, lowercased, and sorts "#" after every other
     * character. For example, "#x" against "b" gives 1, "a" against "#" gives -1, and "b" against
     * "d" falls through to String.compareTo and gives -2. Two keys that both start with "#"
     * compare as 0. Both keys must be non-empty, because substring(0, 1) throws on an empty
     * string.
     */
    private int compareSortKeys(String key1, String key2) {
        int compare = -1;
        String c1 = key1.toLowerCase().substring(0, 1);
        String c2 = key2.toLowerCase().substring(0, 1);

        if (c1.equals("#") && !c2.equals("#")) {
            compare = 1;
        } else if (!c1.equals("#") && c2.equals("#")) {
            compare = -1;
        } else {
            compare = c1.compareTo(c2);
        }

        return compare;
    }

    /**
     * Splits the list into two blocks and sorts each one: CardComparator for NAME rank and
     * CardComparator2 otherwise. Example: 7 cards, 2 of them with status "FAIL", give
     * importantCount 2 and normalCount 5, with the failed cards at positions 0 and 1 and the rest
     * at positions 2 to 6.
     */
    private void sortCards(List<CardInfo> cards, ContactCardsModel.Rank rank) {
        // move the failed one to the top of the list
        List<CardInfo> failedCards = new ArrayList<>();
        List<CardInfo> successCards = new ArrayList<>();
        for (CardInfo card : cards) {
            // A null status counts as success, and the "fail" match ignores case.
            if (card.getStatus() != null && card.getStatus().equalsIgnoreCase("fail")) {
                failedCards.add(card);
            } else {
                successCards.add(card);
            }
        }
        // The counts are written on every call; an empty list sets both to 0.
        importantCount = failedCards.size();
        normalCount = successCards.size();
        if (ContactCardsModel.Rank.NAME == rank) {
            Collections.sort(failedCards, new CardComparator());
            Collections.sort(successCards, new CardComparator());
        } else {
            Collections.sort(failedCards, new CardComparator2());
            Collections.sort(successCards, new CardComparator2());
        }
        // The caller's list is cleared and refilled rather than replaced, so cardBeans keeps its
        // identity.
        cards.clear();
        cards.addAll(failedCards);
        cards.addAll(successCards);

    }

    /**
     * Applies a group that comes back in an activity result. If the group has a non-blank name, it
     * replaces groupBean and its note is set from SnsUtils.getIndexLetter of that name. The group
     * is then fetched through the model and saved with that name.
     */
    private void loadGroupFromIntent(Intent intent) {
        CardGroup bean = null;
        List<CardInfo> cardInfo = new ArrayList<>();
        if (intent.hasExtra("group_bean")) {
            bean = (CardGroup) intent
                    .getSerializableExtra("group_bean");
        }
        if (intent.hasExtra("card_beans")) {
            cardInfo = CardGroupSelectCardActivity.resultSelectedCards;
        }

        // A blank name leaves groupBean as it was, so the screen keeps its earlier group.
        if (!StringUtils2.isBlank(bean.getName())) {
            groupBean = bean;
            bean.setNote(SnsUtils.getIndexLetter(bean.getName()));
            final String newName = bean.getName();
            groupModel.fetchGroup(bean, renameCallback = new CardGroupModel.GroupCallback() {
                @Override
                public void onResult(Object group) {
                    // The fetch fills in the server's (old) name; the new one goes back before the save.
                    ((CardGroup) group).setName(newName);
                    // saveGroup gets a null callback, so this path never learns whether the save
                    // succeeded.
                    groupModel.saveGroup((CardGroup) group, null);
                }

                @Override
                public void onComplete() {
                }
            }, false);
        }
    }

    /**
     * Flips between NAME and TIME, re-sorts through refreshCards, updates the side bar and jumps
     * to the first card. The flip must come first, because refreshCards passes the current rank to
     * sortCards.
     */
    private void toggleRank() {
        if (rank == ContactCardsModel.Rank.TIME) {
            rank = ContactCardsModel.Rank.NAME;
        } else {
            rank = ContactCardsModel.Rank.TIME;
        }

        refreshCards();
        sideBar.setRank(rank);

        onSortChanged();

        // jump to first card
        cardListView.jumpToPosition(0);
    }

    private void onSortChanged() {

    }

    /**
     * Reloads the group's cards from groupModel into cardBeans, sorts them, and rebuilds the
     * adapter, the title count and the empty view. If getGroupCards returns null, cardBeans is
     * left empty while the adapter, title and empty view stay as they were. The side bar is shown
     * only for group types 3 and 0, and only when there are cards; for other types its visibility
     * is not touched.
     */
    private void refreshCards() {
        List<CardInfo> cards = null;
        cards = groupModel.getGroupCards(groupBean);

        cardBeans.clear();
        if (cards != null) {
            cardBeans.addAll(cards);
            sortCards(cardBeans, rank);
            // The list returned by the model is cleared once its cards have been copied into
            // cardBeans.
            cards.clear();
            // The side bar gets show type 2 when any failed card heads the list, and 0 otherwise.
            if (importantCount > 0) {
                sideBar.setShowType(2);
            } else {
                sideBar.setShowType(0);
            }
            // A fresh adapter is built on every refresh and replaces the one from onCreate. Its
            // update listener is empty, so from this point onItemUpdated no longer triggers a
            // refresh.
            cardListAdapter = new CardListAdapter(this, cardBeans);
            // group type 0 is the important-relationship group
            if (groupBean.getType() == 0) {
                cardListAdapter.setDisplayMode(CardListAdapter.DisplayMode.IMPORTANT);
            } else {
                cardListAdapter.setDisplayMode(CardListAdapter.DisplayMode.NORMAL_GROUP);
            }
            cardListAdapter.setCardBackground(R.color.public_backgroud);
            cardListAdapter.setItemListener(new CardListAdapter.ItemListener() {
                @Override
                public void onItemDeleted(int position, View view, CardInfo cardBean) {
                    cardListView.removeView(view);
                    // The card the adapter now reports at the deleted card's position becomes the
                    // selection, and the list jumps to it; if there is no such card, the previous
                    // selection is kept.
                    if (cardListAdapter.getCardAt(position) != null) {
                        selectedCardId = cardListAdapter.getCardAt(position).getLocalId();
                    }
                    scrollToSelectedCard();
                }

                @Override
                public void onItemUpdated(int position, View view, CardInfo cardBean) {
                }
            });
            cardListView.setAdapter(cardListAdapter);
            if (null != cardBeans && cardBeans.size() > 0) {
                // The title reads as the localized group name followed by the count, for example
                // "name(12)" for twelve cards.
                titleBar.setTitleText(groupBean.getLocalizedName(context) + "(" + cardBeans.size() + ")");
                groupListView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                titleBar.setTitleText(groupBean.getLocalizedName(context) + "(0)");
                groupListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                // Type 0 groups get their own empty message; every other type formats the group's
                // name into a general one.
                if (groupBean.getType() == 0) {
                    emptyText.setText(getResources().getString(R.string.cardcase_vip_group_empty));
                } else {
                    emptyText.setText(getResources().getString(R.string.cardcase_group_empty, groupBean.getLocalizedName(context)));
                }
            }
        }

        if (groupBean.getType() == 3 || groupBean.getType() == 0) {
            if (null != cardBeans && cardBeans.size() > 0) {
                sideBar.setVisibility(View.VISIBLE);
            } else {
                sideBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the position of the card whose local id equals selectedCardId with a linear search
     * over cardBeans, then jumps there. Nothing happens if there is no selection or if that card
     * is no longer in the list, for example after it has left the group.
     */
    private void scrollToSelectedCard() {
        if (-1 != selectedCardId) {
            int position = -1;
            for (int i = 0; i < cardBeans.size(); i++) {
                CardInfo bean = cardBeans.get(i);
                if (null != bean && selectedCardId == bean.getLocalId()) {
                    position = i;
                    break;
                }
            }
            if (-1 != position) {
                cardListView.jumpToPosition(position);
            }
        }
    }

    /**
     * Asks for confirmation first. On OK, the group is deleted with no callback, and the activity
     * finishes at once with RESULT_OK without waiting for the delete. Cancel only closes the
     * dialog.
     */
    private void showDeleteGroupDialog() {
        final OraDialog.Builder builder = new OraDialog.Builder(context, R.style.OraDialogDefault);

        View dialogLayout = View.inflate(context, R.layout.card_delete_dialog, null);
        builder.setCustomView(dialogLayout);
        TextView message = dialogLayout.findViewById(R.id.dialog_message);
        message.setText(getString(R.string.card_group_delete_group_dialog));

        builder.setPositiveTextColor(R.color.public_red);
        builder.setNegativeTextColor(R.color.public_blue);
        builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                groupModel.deleteGroup(groupBean, null);
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create(true).show();
    }

    /**
     * One dialog is built lazily and shown again on later calls. The user cannot dismiss it; only
     * hideLoading does.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new OraDialog.Builder(context).setProgress(true).create(false);
            // force user to wait, so disable cancel action
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    /**
     * Does nothing if showLoading has never run.
     */
    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onCardTap(int position, int x, int y, int w, int h) {
        if (position >= 0 && position < cardBeans.size()) {
            CardInfo eCardBean = cardBeans.get(position);
            if (null == eCardBean) {
                Logger.warning(TAG, "onCardClick - error, eCardBean is null");
                return;
            }
            if (null != cardListAdapter && cardListAdapter.getItemId(position) == selectedCardId) {
                CardNavigator.startCardDetail(this, eCardBean.getLocalId(), 4);
            } else {
                if (null != cardListAdapter && cardListAdapter.getCardAt(position) != null) {
                    selectedCardId = cardListAdapter.getCardAt(position).getLocalId();
                }
                scrollToSelectedCard();
            }
        } else {
            Logger.warning(TAG, "onCardClick - error, illegal position : " + position);
        }
    }

    @Override
    public boolean onCardTouch(MotionEvent event) {
        return false;
    }

    @Override
    public void onTouchReleased() {
        tipView.setVisibility(View.GONE);
    }

    @Override
    public void onSwipeDownStart() {

    }

    @Override
    public void onSwipeUpStart() {

    }

    @Override
    public void onScrollEnd() {
    }

    @Override
    public void onScrollStart() {

    }

    /**
     * Keeps the side bar in step with the list as it scrolls, and records the card at the new
     * position as the selection. In TIME rank the bar gets a percentage through the block of
     * non-failed cards, or -1 while a failed card is at that position. In NAME rank it gets the
     * first character of the card's website, or '0' for a failed card.
     */
    @Override
    public void onPositionChanged(int position) {
        if (position >= 0 && position <= cardListAdapter.getCount() - 1) {
            CardInfo cardBean = cardListAdapter.getCardAt(position);
            selectedCardId = cardBean.getLocalId();
            if (ContactCardsModel.Rank.TIME == rank) {
                if (position < importantCount) {
                    sideBar.setSelectItemByPercent(-1);
                } else {
                    // Example: with importantCount 2 and normalCount 5, position 4 gives (4 - 2) *
                    // 100 / 4 = 50. With normalCount 1, the only reachable position gives 0 / 0f,
                    // which is NaN and casts to 0.
                    sideBar.setSelectItemByPercent((int) ((position - importantCount) * 100f / (normalCount - 1)));
                }
            } else if (ContactCardsModel.Rank.NAME == rank) {
                if (position < importantCount) {
                    sideBar.setSelectChar('0');
                } else {
                    // An empty website leaves the side bar's selection where it was.
                    String website = cardBean.getWebsite();
                    if (!TextUtils.isEmpty(website)) {
                        sideBar.setSelectChar(website.charAt(0));
                    }
                }
            }
        } else {
            Logger.warning(TAG, "onTopCardChange - error, position : " + position);
        }
    }

    @Override
    public void onMenuAction(int action) {
        if (groupBean.getType() == 0 && !NetworkUtils.isNetworkConnected(this)) {
            ToastUtils.showToast(this, "修改重要关系失败，请检查网络");
            return;
        }
        switch (action) {
            case 1:
                Intent copyIntent = new Intent(this, CardGroupSelectCardActivity.class);
                copyIntent.putExtra("type", 2);
                copyIntent.putExtra("card_beans", new ArrayList<CardInfo>());
                // The card lists travel through CardGroupSelectCardActivity's static fields; the
                // intent's card extras carry empty lists.
                CardGroupSelectCardActivity.resultSelectedCards = ContactCardsCache.getInstance().getAllCards();
                copyIntent.putExtra("card_beans_selected", new ArrayList<CardInfo>());
                // This is a copy, so a later refreshCards clearing cardBeans does not change the
                // list handed over.
                CardGroupSelectCardActivity.previousSelectedCards = new ArrayList<>(cardBeans);
                copyIntent.putExtra("group_bean", groupBean);
                startActivityForResult(copyIntent, 0);
                break;
            case 2:
                Intent intent = new Intent(this, CardGroupSelectCardActivity.class);
                intent.putExtra("type", 3);
                intent.putExtra("card_beans", new ArrayList<CardInfo>());
                CardGroupSelectCardActivity.resultSelectedCards = new ArrayList<>(cardBeans);
                intent.putExtra("group_bean", groupBean);
                startActivityForResult(intent, 1);
                break;
            case 3:
                showDeleteGroupDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(ContactCardsModel.Rank rank, int percent, String content) {
        int indexPosition = 0;
        Logger.debug(TAG, "onAxisItemClick - rank : " + rank + ", percent : " + percent + ", content : " + content);
        int position = 0;
        // content must be non-null. It is lowercased before every comparison, so "A" and "a" pick
        // the same cards.
        String key = content.toLowerCase();
        if (key.equals("switch_button")) {
            tipView.setVisibility(View.GONE);
            toggleRank();
        } else {

            if (key != null && !key.equals("0") && !key.equals("!")) {
                tipView.setVisibility(View.VISIBLE);
                tipCharView.setText(key.toUpperCase());
            }

            // A negative TIME percentage or the "0" key in NAME rank stands for the failed-card
            // block at the top, so the list goes to position 0.
            if ((ContactCardsModel.Rank.TIME == rank && percent < 0) ||
                    (ContactCardsModel.Rank.NAME == rank && "0".equals(key))) {
                tipView.setVisibility(View.GONE);
                cardListView.jumpToPosition(0);
            } else {
                if (ContactCardsModel.Rank.TIME == this.rank) {
                    // Example: with importantCount 2 and normalCount 5, a percentage of 50 gives 2
                    // + (int) (4 * 50 / 100f) = 4, the same position that onPositionChanged turns
                    // back into 50.
                    position = importantCount + (int) ((normalCount - 1) * percent / 100f);
                    cardListView.jumpToPosition(position);
                } else if (ContactCardsModel.Rank.NAME == this.rank) {
                    // Scans the block of non-failed cards for the first card whose website's first
                    // letter does not come before the key under compareSortKeys. Example: with
                    // sort letters a, c and f, the key "d" lands on the "f" card, while "#"
                    // matches none of them and takes the fallback. If that block is empty, the
                    // loop never runs and indexPosition stays 0.
                    position = -1;
                    for (int i = importantCount; i < cardListAdapter.getCount(); i++) {
                        CardInfo cardBean = cardListAdapter.getCardAt(i);
                        if (null != cardBean) {
                            String website = cardBean.getWebsite();
                            if (!TextUtils.isEmpty(website) && compareSortKeys(website, key) >= 0) {
                                position = i;
                                break;
                            }
                        }
                        indexPosition = i;
                    }
                    if (-1 == position) {
                        // no card matched: fall back to the last one checked
                        position = indexPosition;
                    }
                    cardListView.jumpToPosition(position);
                }

                // The analytics event is sent for every jump except the jumps to the top.
                MobclickAgent.onEvent(this, "HM0603");

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 4 && null != data) {
            long cardId = data.getLongExtra("card_id", -1);
            if (-1 != cardId) {
                selectedCardId = cardId;
                scrollToSelectedCard();
            }
        } else if (requestCode == 0) {
            loadGroupFromIntent(data);

            // previousSelectedCards is cleared here, while resultSelectedCards is left as it is.
            List<CardInfo> selectedCards = CardGroupSelectCardActivity.resultSelectedCards;
            CardGroupSelectCardActivity.previousSelectedCards = null;
            List<CardInfo> mustDelete = new ArrayList<>();
            List<CardInfo> mustAdd = new ArrayList<>();
            if (null == selectedCards) {
                selectedCards = new ArrayList<>();
            }
            // Diffs the current members against the returned selection by local id, using nested
            // loops. Example: members {1, 2, 3} and selection {2, 3, 4} give mustDelete {1} and
            // mustAdd {4}. A null selection counts as empty, so every member is marked for
            // deletion.
            for (CardInfo item1 : cardBeans) {
                boolean bInNewList = false;
                for (CardInfo item2 : selectedCards) {
                    if (item1.getLocalId() == item2.getLocalId()) {
                        bInNewList = true;
                    }
                }
                if (!bInNewList) {
                    mustDelete.add(item1);
                }
            }

            for (CardInfo item1 : selectedCards) {
                boolean bInOldList = false;
                for (CardInfo item2 : cardBeans) {
                    if (item1.getLocalId() == item2.getLocalId()) {
                        bInOldList = true;
                    }
                }
                if (!bInOldList) {
                    mustAdd.add(item1);
                }
            }

            if (null != mustAdd) {
                // Type 0 groups change relation state through updateRelationPermissions, type 3
                // groups update their members through the model, and other types apply neither.
                if (groupBean.getType() == 0) {
                    if (NetworkUtils.isNetworkConnected(this)) {
                        //修改服务器上关系状态
                        updateRelationPermissions(0, mustAdd, mustDelete);
                    } else {
                        ToastUtils.showToast(this, "修改重要关系失败，请检查网络");
                    }
                } else if (groupBean.getType() == 3) {
                    groupModel.updateGroupMembers(groupBean, mustAdd, mustDelete);
                }
            }
        } else if (requestCode == 1) {
            // This local name shadows the field. It holds the cards picked for the move, taken
            // from the static field, which is then cleared. Here the "group_bean" extra is a list
            // of target groups, not the single CardGroup read elsewhere.
            List<CardInfo> cardBeans = CardGroupSelectCardActivity.resultSelectedCards;
            CardGroupSelectCardActivity.resultSelectedCards = null;
            List<CardGroup> groups = (List<CardGroup>) data
                    .getSerializableExtra("group_bean");

            if (cardBeans == null || cardBeans.size() <= 0 || groups == null || groups.size() <= 0) {
                return;
            }

            if (cardBeans != null && cardBeans.size() > 0 &&
                    groups != null && groups.size() > 0) {
                // Only positive local ids are collected for moveGroupMembers; this local name
                // shadows the selectedCardId field.
                List<Long> selectedCardId = new ArrayList<Long>();
                for (CardInfo card : cardBeans) {
                    if (card.getLocalId() > 0) {
                        selectedCardId.add(card.getLocalId());
                    }
                }
                int indexImportantToDelete = -1;
                // Each type 0 target triggers the relation update, but only the index of the last
                // one is remembered and removed, so the targets left in the list are handled by
                // the block below.
                for (int i = 0; i < groups.size(); i++) {
                    CardGroup group = groups.get(i);
                    if (group.getType() == 0) {

                        if (NetworkUtils.isNetworkConnected(this)) {
                            updateRelationPermissions(1, cardBeans, null);
                            groupModel.updateGroupMembers(groupBean, cardBeans, null);
                        } else {
                            ToastUtils.showToast(this, "修改重要关系失败，请检查网络");
                        }
                        indexImportantToDelete = i;
                    }
                }
                if (indexImportantToDelete > -1) {
                    groups.remove(indexImportantToDelete);
                }

                if (groups.size() > 0) {
                    // When this screen's group is type 0, each remaining target gets the cards as
                    // members and their relation permissions are updated with kind 1. Otherwise
                    // the targets and the ids are passed to moveGroupMembers along with this
                    // group.
                    if (groupBean.getType() == 0) {
                        if (NetworkUtils.isNetworkConnected(this)) {
                            for (CardGroup group : groups) {
                                groupModel.updateGroupMembers(group, cardBeans, null);
                            }
                            updateRelationPermissions(1, cardBeans, null);
                        } else {
                            ToastUtils.showToast(this, "修改重要关系失败，请检查网络");
                        }
                    } else {
                        groupModel.moveGroupMembers(groupBean, groups, selectedCardId);
                    }
                }
            }
        } else if (requestCode == 2) {
            // Uses the same static hand-off as request 1: the list is read and the field is then
            // cleared.
            List<CardInfo> cardBeans = CardGroupSelectCardActivity.resultSelectedCards;
            CardGroupSelectCardActivity.resultSelectedCards = null;


            if (cardBeans != null && cardBeans.size() > 0 &&
                    cardBeans != null && cardBeans.size() > 0) {

                // A type 0 group updates relation permissions with kind 2 and saves the cards with
                // friend false; a type 3 group adds them as members. The list is reloaded in
                // either case.
                if (groupBean.getType() == 0) {
                    if (NetworkUtils.isNetworkConnected(this)) {
                        updateRelationPermissions(2, cardBeans, null);
                        cardSaveModel.updateCards(cardBeans, false);
                    } else {
                        ToastUtils.showToast(this, "修改重要关系失败，请检查网络");
                    }
                } else if (groupBean.getType() == 3) {
                    groupModel.updateGroupMembers(groupBean, cardBeans, null);

                }
                refreshCards();
            }
        }
    }

    /**
     * Runs relation-permission calls on an AsyncTask and saves the cards whose calls succeed. type
     * sets the sync type and the friend flag: 0 gives sync type 1 and friend true; 1 gives sync
     * type 2 and friend false when this group is type 0, and otherwise sync type 1 and friend
     * true; 2 gives sync type 2 and friend false. Any other type leaves the sync type at -1, so
     * the added cards are not saved.
     */
    public void updateRelationPermissions(int type, List<CardInfo> mustAddList, List<CardInfo> mustDeleteList) {
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                int type = (int) params[0];
                List<CardInfo> mustAddList = (ArrayList<CardInfo>) params[1];
                List<CardInfo> mustDeleteList = new ArrayList<>();
                // A null delete list is not passed to execute, and the task then works with an
                // empty one.
                if (params.length == 3) {
                    mustDeleteList = (ArrayList<CardInfo>) params[2];
                }

                updatedCards.clear();
                try {
                    boolean isFriend = true;
                    int sync_type = -1;
                    if (type == 0) {
                        isFriend = true;
                        sync_type = 1;
                    } else if (type == 1) {
                        if (groupBean.getType() == 0) {
                            isFriend = false;
                            sync_type = 2;
                        } else {
                            isFriend = true;
                            sync_type = 1;
                        }
                    } else if (type == 2) {
                        isFriend = false;
                        sync_type = 2;
                    }

                    // Each added card gets cancelRelationPermission with the chosen sync type, and
                    // its onSuccess adds the card to updatedCards.
                    if (mustAddList != null && mustAddList.size() > 0) {
                        for (int i = 0; i < mustAddList.size(); ++i) {
                            final CardInfo card = mustAddList.get(i);
                            contactCardsModel.cancelRelationPermission(card.getServerId(), sync_type, new ContactCardsModel.RelationPermissionCallback() {
                                @Override
                                public void onSuccess() {
                                    Logger.debug(TAG, "setRelationPermissionSync success");
                                    updatedCards.add(card);
                                }

                                @Override
                                public void onFailure(int retCode) {
                                    Logger.debug(TAG, "setRelationPermissionSync onFailure");
                                }
                            });
                        }
                    }
                    // The save covers only the cards whose onSuccess has already run when this
                    // check is reached.
                    if (updatedCards.size() > 0 && sync_type > -1) {
                        cardSaveModel.updateCards(updatedCards, isFriend);
                    }
                    // Removed cards always use sync type 2 and are saved with friend false.
                    if (mustDeleteList.size() > 0) {
                        updatedCards.clear();
                        for (int i = 0; i < mustDeleteList.size(); ++i) {
                            final CardInfo card = mustDeleteList.get(i);
                            contactCardsModel.cancelRelationPermission(card.getServerId(), 2, new ContactCardsModel.RelationPermissionCallback() {
                                @Override
                                public void onSuccess() {
                                    updatedCards.add(card);
                                }

                                @Override
                                public void onFailure(int retCode) {
                                }
                            });
                        }

                        if (updatedCards.size() > 0) {
                            cardSaveModel.updateCards(updatedCards, false);
                        }
                    }
                } catch (RuntimeException e) {
                    // A RuntimeException is logged and swallowed, so onPostExecute still hides the
                    // dialog and refreshes the list.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before the background work starts; the dialog cannot be
                // cancelled, so the screen waits.
                showLoading();
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                hideLoading();
                // Refreshes through the handler; the message's what value is never checked.
                handler.sendEmptyMessage(1);
            }

            @Override
            protected void onCancelled() {
                // A cancelled task does the same cleanup as a finished one.
                super.onCancelled();
                hideLoading();
                handler.sendEmptyMessage(1);
            }
        };
        // Passing two or three parameters lets doInBackground tell from params.length whether a
        // delete list was given.
        if (mustDeleteList != null) {
            task.execute(type, mustAddList, mustDeleteList);
        } else {
            task.execute(type, mustAddList);
        }
    }

    /**
     * Back is ignored while the loading dialog is showing. Otherwise an open menu is closed, or
     * the activity finishes with RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        // ignore back while the loading dialog is showing
        if ((loadingDialog == null) || (!loadingDialog.isShowing())) {
            // The result is set before super runs, which either pops the menu fragment from the
            // back stack or finishes the activity.
            setResult(RESULT_OK);
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cards_activity_group_detail_list);

        context = this;
        groupModel = new CardGroupModel(this);

        contactCardsModel = new ContactCardsModel(this);
        cardSaveModel = new CardModel(this);

        Intent intent = getIntent();
        if (null != intent && intent.hasExtra("group_bean")) {
            groupBean = (CardGroup) intent.getSerializableExtra("group_bean");
        }

        if ((null == groupBean)) {
            Logger.error(TAG, "onCreate mGroupBean == null");
            finish();
            return;
        }

        // init title bar
        titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftImage(R.drawable.simple_title_bar_back_select);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same guard as onBackPressed: the title-bar back button does nothing
                // while the loading dialog is showing.
                if ((loadingDialog == null) || (!loadingDialog.isShowing())) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        // The count shows 0 until refreshCards sets the real one.
        titleBar.setTitleText(groupBean.getLocalizedName(context)
                + "(0)");
        titleBar.setTitleTextColor(getResources().getColor(R.color.white));
        // Groups of type 1 and 2 get no menu button.
        if (groupBean.getType() != 1
                && groupBean.getType() != 2) {
            titleBar.setRightImage1(R.drawable.icon_more_defaulf);
            titleBar.setRight1ClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current card count is copied onto the group before the menu is built
                    // from it. The menu fragment goes on the back stack, so back closes it.
                    groupBean.setCount(cardBeans.size());
                    CardGroupMenuFragment fragment = CardGroupMenuFragment
                            .newInstance(groupBean);
                    fragment.setListener(CardGroupDetailActivity.this);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.linearlayout_menu, fragment)
                            .addToBackStack("Menu").commit();
                }
            });
        }

        cardListView = findViewById(R.id.cardcase_list);

        sideBar = findViewById(R.id.cardcase_list_axis);
        sideBar.setOnItemClickListener(this);
        sideBar.setRank(rank);

        // This first adapter's update listener refreshes the list, until the first refreshCards
        // that gets a non-null card list replaces it.
        cardListAdapter = new CardListAdapter(this, cardBeans);
        if (groupBean.getType() == 0) {
            cardListAdapter.setDisplayMode(CardListAdapter.DisplayMode.IMPORTANT);
        } else {
            cardListAdapter.setDisplayMode(CardListAdapter.DisplayMode.NORMAL_GROUP);
        }
        // set card background
        cardListAdapter.setCardBackground(R.color.public_backgroud);
        // react to card deletion and update
        cardListAdapter.setItemListener(new CardListAdapter.ItemListener() {
            @Override
            public void onItemDeleted(int position, View view, CardInfo cardBean) {
                cardListView.removeView(view);
                if (cardListAdapter.getCardAt(position) != null) {
                    selectedCardId = cardListAdapter.getCardAt(position).getLocalId();
                }
                scrollToSelectedCard();
            }

            @Override
            public void onItemUpdated(int position, View view, CardInfo cardBean) {
                refreshCards();
            }
        });
        cardListView.setAdapter(cardListAdapter);
        cardListView.setOnListStatusListener(this);

        // subscribe the card view update event
        subscription = RxBus.getInstance().ofType(CardEvent.class)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread(), false, 128)
                .subscribe(new Consumer<CardEvent>() {
                    @Override
                    public void accept(CardEvent event) throws Exception {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onCardEvent(event);
                                }
                            });
                        } catch (Throwable e) {
                            e.printStackTrace();
                            Logger.error(TAG, "process card update error");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // An error from the bus ends the subscription and is only logged.
                        throwable.printStackTrace();
                        Logger.error(TAG, "process rxbus error");
                    }
                });

        groupListView = findViewById(R.id.group_item_list);
        emptyView = findViewById(R.id.group_item_empty);
        emptyText = findViewById(R.id.group_item_empty_text);

        tipView = findViewById(R.id.tip);
        tipCharView = findViewById(R.id.tip_char);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued refresh message so refreshCards cannot run after destroy. The null
        // check on the subscription covers the early finish in onCreate, where no subscription is
        // made.
        handler.removeCallbacksAndMessages(null);
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onPageStart in onResume for the same analytics page key.
        MobclickAgent.onPageEnd("GP03");
    }

    @Override
    protected void onResume() {
        Logger.verbose(TAG, "on resume");
        super.onResume();
        MobclickAgent.onPageStart("GP03");
        // Every return to the screen, including the return after onActivityResult, reloads the
        // group's cards and scrolls back to the selected card.
        refreshCards();
        scrollToSelectedCard();
    }


    /**
     * Acts only on events whose isEnabled() is false, and drops them while the loading dialog is
     * showing, since the task that owns the dialog refreshes the list when it ends. Operations 1
     * and 2 reload the list and any other operation is ignored; exceptions are only printed.
     */
    public void onCardEvent(CardEvent event) {
        Logger.verbose(TAG, "event received:" + event);
        if (null != event) {
            if (!event.isEnabled()) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    return;
                }

                try {
                    Logger.error("xxx", "onEvent = " + event.getOper());

                    switch (event.getOper()) {
                        case 1:
                        case 2:
                            refreshCards();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
