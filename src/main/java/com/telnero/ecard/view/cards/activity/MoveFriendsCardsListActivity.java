/*
 * Lets the user pick contacts listed under one of their own cards and hand that selection to
 * CardNavigator.moveFriendIdentity. onCreate builds the comparator first. loadCards then resolves
 * the current card from the "card_server_id" extra, fills allCards from ContactCardsCache and
 * sorts it. After that, initViews wires the title bar, list, letter side bar and search box. The
 * adapter is driven by two index-aligned lists: filteredCards holds the rows shown, and
 * sortLetters holds one pinyin head letter per row, and each search rebuilds both together. Row
 * clicks toggle membership in selectedCards. When the child screen started with request code 102
 * returns RESULT_OK, this screen closes with an "ismovefriend" flag.
 */
package com.telnero.ecard.view.cards.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.search.PinyinUitls;
import com.telnero.ecard.framework.view.sidebar.SideBar;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.model.message.util.SnsUtils;
import com.telnero.ecard.view.cards.utils.CardNavigator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MoveFriendsCardsListActivity extends EventBusActivity {

    /**
     * Tag for the comparator's per-comparison log lines.
     */
    private final String logTag = "MoveFriendsCardsListActivity";
    private SimpleTitleBar titleBar;
    private ListView listView;
    private SideBar sideBar;
    private EditText searchEdit;

    private CardListAdapter adapter;

    private Context context;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Rows are recycled, so resetViewBeforeLoading blanks a reused avatar before the new image
     * arrives; RGB_565 uses two bytes per pixel, which suits small opaque avatars.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true).cacheOnDisk(true).cacheInMemory(true)
            .cacheOnDisc(true)
            .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
            .build();

    /**
     * Replaced in loadCards by the list from ContactCardsCache; an empty search restores
     * filteredCards from it.
     */
    private List<CardInfo> allCards = new ArrayList<>();
    /**
     * Must hold exactly one entry per filteredCards row, because getSectionPosition and getView
     * index it by list position up to getCount.
     */
    private ArrayList<String> sortLetters = new ArrayList<>();
    private List<CardInfo> filteredCards = new ArrayList<>();

    // 要移动名片的名片
    private CardInfo currentCard;
    /**
     * Cards picked by row clicks; the contains check before add keeps each card in it at most
     * once.
     */
    private List<CardInfo> selectedCards = new ArrayList<>();

    private SortLetterComparator sortComparator;

    /**
     * Matching is a case-sensitive substring test, first on the name and only if that fails on the
     * company, so a card matching both is added once; e.g. "Li" matches name "Li Wei" or company
     * "Lin Co". A blank query returns an empty list, so callers handle blank input themselves.
     */
    private List<CardInfo> filterCards(String content) {

        List<CardInfo> cards = new ArrayList<>();

        if (!StringUtils2.isBlank(content)) {

            for (int i = 0; i < allCards.size(); i++) {

                CardInfo cardInfo = allCards.get(i);
                // 姓名是否包含关键词
                if (!StringUtils2.isBlank(cardInfo.getName()) && cardInfo.getName().contains(content)) {
                    cards.add(cardInfo);

                } else {

                    // 公司是否包含关键词
                    if (cardInfo.getCompany() != null && cardInfo.getCompany().contains(content)) {

                        cards.add(cardInfo);
                    }

                }

            }


        }
        return cards;
    }

    private void loadCards() {

        // currentCard is dereferenced at once here and again in initViews and on save, so the
        // lookup must yield a card.
        String serverId = getIntent().getStringExtra("card_server_id");
        MyCardModel myCardModel = new MyCardModel(this);
        currentCard = myCardModel.findCardByServerId(serverId);
        allCards = ContactCardsCache.getInstance().getContactCards(currentCard.getServerId());

        // filteredCards becomes the same list object as allCards, so the sort below also orders
        // allCards in place; this is why restoring allCards on an empty search shows a sorted
        // list.
        filteredCards = allCards;

        Collections.sort(filteredCards, sortComparator);
        // One head letter per card, in sorted order, with "#" used as input for cards without a
        // name.
        for (int i = 0; i < filteredCards.size(); i++) {
            if (!StringUtils2.isBlank(filteredCards.get(i).getName())) {
                sortLetters.add(PinyinUitls.getPinYinHeadChar(filteredCards.get(i).getName()));
            } else {
                sortLetters.add(PinyinUitls.getPinYinHeadChar("#"));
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
                // finish() does not end this method, so the analytics event is still logged.
                com.umeng.analytics.MobclickAgent.onEvent(MoveFriendsCardsListActivity.this, "MB3501");
            }
        });

        // The save label is formatted with the current selection count, starting at 0 and
        // refreshed after each row click.
        titleBar.setRightText1(getResources().getString(R.string.contactlist_title_delete_save,
                0));
        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedCards.size() <= 0) {
                    return;
                }

                // With one card or fewer, hasMultipleIdentities shows a dialog instead, and
                // nothing is passed on.
                if (hasMultipleIdentities()) {
                    CardNavigator.moveFriendIdentity(context, currentCard.getServerId(), selectedCards);
                }
                com.umeng.analytics.MobclickAgent.onEvent(MoveFriendsCardsListActivity.this, "MB3502");
            }
        });


        // The title prefers the card's note, then its name, then the bare label, and replaces the
        // text set above.
        if (!StringUtils2.isBlank(currentCard.getNote())) {
            titleBar.setTitleText(getResources().getString(R.string.cards_move_friend_identity) +
                    " " + currentCard.getNote());
        } else {
            if (!StringUtils2.isBlank(currentCard.getName())) {
                String cardName = currentCard.getName();

                titleBar.setTitleText(getResources().getString(R.string.cards_move_friend_identity) +
                        " " + cardName);
            } else {
                titleBar.setTitleText(getResources().getString(R.string.cards_move_friend_identity));
            }
        }

        listView = (ListView) findViewById(R.id.listview);
        adapter = new CardListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The checkbox view is toggled directly and mirrored in selectedCards; getView
                // later restores the state from selectedCards, so recycled rows stay correct.
                ImageView ivCheck = (ImageView) view.findViewById(R.id.checkbox);
                boolean check = ivCheck.isSelected();
                ivCheck.setSelected(!check);
                if (!check) {
                    if (!selectedCards.contains(filteredCards.get(position))) {
                        selectedCards.add(filteredCards.get(position));
                    }
                } else {
                    if (selectedCards.contains(filteredCards.get(position))) {
                        selectedCards.remove(filteredCards.get(position));
                    }
                }

                titleBar.setRightText1(getResources().getString(R.string.contactlist_title_delete_save,
                        selectedCards.size()));

            }
        });


        // the shared layout's bar is the group picker's SideBar: this list's letter bar takes its place
        View sharedBar = findViewById(R.id.sidebar);
        // The new SideBar is inserted at the shared bar's index with its LayoutParams before the
        // old view is removed, so it takes the exact same slot.
        ViewGroup barParent = (ViewGroup) sharedBar.getParent();
        sideBar = new SideBar(this);
        barParent.addView(sideBar, barParent.indexOfChild(sharedBar), sharedBar.getLayoutParams());
        barParent.removeView(sharedBar);
        sideBar.setVisibility(View.VISIBLE);
        sideBar.setOnTouchingLetterChangedListener(
                new SideBar.OnTouchingLetterChangedListener() {

                    @Override
                    public void onLetterChanged(String s) {

                        if (adapter != null) {
                            // The touched letter's char widens to int and is matched against the
                            // uppercased first char of each sortLetters entry; touching "B" jumps
                            // to the first B row, and a -1 result leaves the list where it is.
                            int position = adapter.getSectionPosition(s.charAt(0));
                            if (position != -1) {
                                listView.setSelection(position);
                            }
                        }

                    }

                    @Override
                    public void onLetterReleased() {

                    }
                });
        if (filteredCards != null && filteredCards.size() > 0) {
            // The bar starts with the first row's sort letter as its current letter.
            String lastChar = filteredCards.get(0).getSortLetters();
            if (!TextUtils.isEmpty(lastChar)) {
                sideBar.setSideBar("" + lastChar.charAt(0));
            }
        }

        searchEdit = (EditText) findViewById(R.id.edit_group_name);
        // The layout's edit box is reused as the search field, so it is made visible and given the
        // search hint here.
        searchEdit.setVisibility(View.VISIBLE);
        searchEdit.setHint(R.string.cardcase_search_hint);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // With no cards there is nothing to filter, and the current lists are kept.
                if (allCards == null || allCards.size() <= 0) {
                    return;
                }

                List<CardInfo> list = filterCards(s.toString());
                if (!StringUtils2.isBlank(s.toString())) {
                    if (list != null && list.size() > 0) {

                        // Matches are sorted and their letters rebuilt in the same order, so the
                        // two lists stay aligned before they are swapped in.
                        Collections.sort(list, sortComparator);
                        sortLetters = new ArrayList<>();
                        for (int i = 0; i < list.size(); i++) {
                            if (!StringUtils2.isBlank(list.get(i).getName())) {
                                sortLetters.add(PinyinUitls.getPinYinHeadChar(list.get(i).getName()));
                            } else {
                                sortLetters.add(PinyinUitls.getPinYinHeadChar("#"));
                            }
                        }

                        filteredCards = list;
                    } else {

                        // No matches empties both lists, so getCount returns 0 and
                        // getSectionPosition finds nothing.
                        sortLetters = new ArrayList<>();
                        filteredCards = new ArrayList<>();
                    }

                    adapter.notifyDataSetChanged();

                } else {
                    // Clearing the query shows allCards again, still sorted from loadCards, with
                    // letters recomputed for every card.
                    filteredCards = allCards;
                    sortLetters = new ArrayList<>();
                    for (int i = 0; i < filteredCards.size(); i++) {
                        if (!StringUtils2.isBlank(filteredCards.get(i).getName())) {
                            sortLetters.add(PinyinUitls.getPinYinHeadChar(filteredCards.get(i).getName()));
                        } else {
                            sortLetters.add(PinyinUitls.getPinYinHeadChar("#"));
                        }
                    }
                    adapter.notifyDataSetChanged();
                }

                com.umeng.analytics.MobclickAgent.onEvent(MoveFriendsCardsListActivity.this, "MB3503");
            }
        });
    }

    private boolean hasMultipleIdentities() {
        MyCardModel myCardModel = new MyCardModel(this);
        List<CardInfo> cards = myCardModel.listSortedCards();
        // An absent list or one with at most one card counts as a single identity.
        if (cards == null || (cards != null && cards.size() <= 1)) {

            String message = getResources().getString(R.string.cards_move_friend_identity_only_dialog);

            SnsUtils.showMessageDialog(MoveFriendsCardsListActivity.this, message, null, true);
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK for request code 102 closes this screen, passing RESULT_OK and
        // "ismovefriend"=true back to its own caller.
        if (resultCode == RESULT_OK && requestCode == 102) {

            Intent intent = new Intent();
            intent.putExtra("ismovefriend", true);
            setResult(RESULT_OK, intent);
            finish();

        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_listview);
        // Kept for the adapter's inflater and for CardNavigator, which need the activity instance.
        context = this;
        // The comparator must exist before loadCards sorts, and loadCards must run before
        // initViews, which reads currentCard and filteredCards.
        sortComparator = new SortLetterComparator();
        loadCards();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public class CardListAdapter extends BaseAdapter {

        /**
         * Returns the char code of the card's own sort letter, or the code of '#' when it is
         * blank, for use as a section key.
         */
        private int sortLetterAt(int position) {

            CardInfo card = filteredCards.get(position);
            return StringUtils2.isBlank(filteredCards.get(position).getSortLetters()) ? (int) "#".charAt(0)
                    : (int) card.getSortLetters().charAt(0);
        }

        /**
         * Linear scan returning the first row whose letter's uppercased first char equals the key;
         * e.g. letters a, B, b with key 'B' give 1, and an absent key gives -1.
         */
        public int getSectionPosition(int sectionIndex) {
            for (int i = 0; i < getCount(); i++) {
                if (sortLetters.get(i).toUpperCase().charAt(0) == sectionIndex) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getCount() {
            return filteredCards == null ? 0 : filteredCards.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // A new row caches its child views in a ViewHolder tag, so recycled rows skip the
            // findViewById calls.
            if (convertView == null) {

                viewHolder = new ViewHolder();

                convertView = LayoutInflater.from(context).
                        inflate(R.layout.activity_move_friends_cards_item, null);

                viewHolder.catalogText = (TextView) convertView.findViewById(R.id.catalog);
                viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.checkbox);
                viewHolder.avatar = (ImageView) convertView.findViewById(R.id.imageview);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.textview_name);
                viewHolder.titleText = (TextView) convertView.findViewById(R.id.textview_title);
                viewHolder.companyText = (TextView) convertView.findViewById(R.id.textview_company);

                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            CardInfo card = filteredCards.get(position);

            viewHolder.checkBox.setTag(position);
            if (selectedCards.contains(card)) {
                viewHolder.checkBox.setSelected(true);
            } else {
                viewHolder.checkBox.setSelected(false);
            }

            // The thumbnail is preferred and the full picture path is the fallback; either is
            // loaded as a local file URI.
            String logoKey = card.getThumbnailPath();
            if (StringUtils2.isBlank(logoKey)) {
                logoKey = card.getPicturePath();
            }
            imageLoader.displayImage(com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.FILE.wrap(logoKey),
                    viewHolder.avatar, displayOptions);
            if (!StringUtils2.isBlank(card.getName())) {
                viewHolder.nameText.setText(card.getName());
            } else {
                viewHolder.nameText.setText("");
            }

            if (!StringUtils2.isBlank(card.getNote())) {
                viewHolder.titleText.setText(card.getNote());
            } else {
                viewHolder.titleText.setText("");
            }

            if (card.getCompany() != null) {

                String company = card.getCompany();
                viewHolder.companyText.setText(company);
            } else {
                viewHolder.companyText.setText("");
            }

            // The letter header shows only on the first row of its section; with letters A, A, B
            // in both sources, rows 0 and 2 get headers and row 1 does not.
            int catalog = getSectionPosition(sortLetterAt(position));
            if (position == catalog) {
                viewHolder.catalogText.setVisibility(View.VISIBLE);
                // Any first char outside A-Z is shown under the "#" header.
                String catalogName = sortLetters.get(position).substring(0, 1).toUpperCase();

                if (catalogName.matches("[A-Z]")) {
                    catalogName = catalogName.toUpperCase();
                } else {
                    catalogName = "#";
                }
                viewHolder.catalogText.setText(catalogName);
            } else {
                viewHolder.catalogText.setVisibility(View.GONE);
            }

            return convertView;
        }

        class ViewHolder {
            ImageView checkBox;
            TextView catalogText;
            ImageView avatar;
            TextView nameText;
            TextView titleText;
            TextView companyText;

        }

    }

    /**
     * Equal values give 0; other rules are checked in this sequence. First "@" or second "#" gives
     * -1, and first "#" or second "@" gives 1. Otherwise the strings compare lexicographically. A
     * blank value counts as "#", so "@" entries come first and "#" entries come last.
     */
    public class SortLetterComparator implements Comparator {

        public int compareSortLetters(CardInfo card1, CardInfo card2) {

            String sortLetters1 = card1.getSortLetters();
            String sortLetters2 = card2.getSortLetters();

            int result = 0;

            // Every comparison writes both inputs to the log, so a sort of n cards logs at least
            // two lines per comparison.
            Logger.error(logTag, "compare sortLetters1：" + sortLetters1);
            Logger.error(logTag, "compare sortLetters2：" + sortLetters2);
            if (TextUtils.isEmpty(sortLetters1)) {

                sortLetters1 = "#";
            }

            if (TextUtils.isEmpty(sortLetters2)) {

                sortLetters2 = "#";
            }

            if (sortLetters1.equals(sortLetters2)) {

                result = 0;
            } else if (sortLetters1.equals("@") || sortLetters2.equals("#")) {

                result = -1;
                Logger.error(logTag, "compare  return -1：");
            } else if (sortLetters1.equals("#") || sortLetters2.equals("@")) {

                result = 1;
                Logger.error(logTag, "compare  return 1：");
            } else {
                // Plain lexicographic order applies only when neither value is "@" or "#"; e.g.
                // "B" vs "C" gives a negative result and "AB" vs "A" a positive one.
                result = sortLetters1.compareTo(sortLetters2);
                Logger.error(logTag, "compare return ：" + result);
            }

            return result;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // The comparator is raw, so any element that is not a CardInfo fails on this cast.
            return compareSortLetters((CardInfo) o1, (CardInfo) o2);
        }
    }
}
