/*
 * Lets the user pick cards from a letter-sorted, letter-indexed list in one of three modes read
 * from the launching intent: mode 1 saves a new named group with the picked cards, mode 2 returns
 * the group with its edited name, and mode 3 hands the picks to a group-picking screen. The card
 * lists enter and leave through the static fields previousSelectedCards and resultSelectedCards,
 * while the intent extras "card_beans" and "card_beans_selected" only signal that those lists
 * should be used. allCards holds every card, and displayedCards is either allCards or a search
 * result; sortLetters is kept index-for-index with displayedCards. Tapping a row toggles the card
 * in selectedCards, which is shown in a horizontal strip whose last cell is a search box feeding
 * onSearchTextChanged. In mode 1 with no supplied cards, loading runs off the main thread and
 * handler message 0 then sorts the cards and refreshes the list.
 */
package com.telnero.ecard.view.cards.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.ImageUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.SideBar;
import com.telnero.ecard.framework.view.search.PinyinUitls;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardGroupModel;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.cards.group.CardGroup;
import com.telnero.ecard.model.message.util.SnsUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CardGroupSelectCardActivity extends EventBusActivity {
    private static final String tag = "MoveFriendsCardsListActivity";

    private ContactCardsModel contactCardsModel;
    private SimpleTitleBar titleBar = null;
    private ListView listView = null;
    private CardListAdapter cardAdapter = null;
    private TextView selectedCountView = null;
    private EditText groupNameEdit = null;
    private View groupNameDivider = null;

    /**
     * Shared between screens: previousSelectedCards seeds selectedCards, while resultSelectedCards
     * is both read as the source of allCards and overwritten with selectedCards when the user
     * confirms.
     */
    public static List<CardInfo> previousSelectedCards = null;//选中
    public static List<CardInfo> resultSelectedCards = null;
    private SideBar sideBar = null;
    private Context context = null;
    private CardLetterComparator letterComparator = null;
    /**
     * The adapter reads sortLetters at the same positions as displayedCards, so both lists must be
     * built from the same list in the same order.
     */
    private List<CardInfo> allCards = new ArrayList<>();//所有
    private List<CardInfo> displayedCards = new ArrayList<>();//界面显示
    private ArrayList<String> sortLetters = new ArrayList<String>();

    private RecyclerView selectedRecycler = null;
    private SelectedCardAdapter selectedAdapter = null;
    /**
     * This same list object is handed to SelectedCardAdapter, so a removal made in the strip
     * changes it directly.
     */
    private List<CardInfo> selectedCards = new ArrayList<>();//选中

    /**
     * Set from the "type" extra; when that extra is absent it stays 0, and every mode switch then
     * takes its default branch.
     */
    private int mode;
    private CardGroupModel cardsController = null;
    private CardGroup groupBean = null;

    /**
     * Runs on the main looper, so a message sent from the loading thread is handled on the UI
     * thread.
     */
    private final ActivityHandler handler = new ActivityHandler(this);

    /**
     * Matches by card id rather than by equals, so a card object from a search result still finds
     * its counterpart in selectedCards; it returns the first match or -1.
     */
    private int indexOfCard(List<CardInfo> container, CardInfo item) {
        int index = -1;

        for (int i = 0; i < container.size(); i++) {
            if (container.get(i).getCardId() == item.getCardId()) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * A blank keyword yields an empty list. Otherwise a card matches when its name contains the
     * keyword or, failing that, when the first item of its first company does; the match is
     * case-sensitive and keeps allCards order, so "Li" matches "Li Wei" but not "li wei".
     */
    private List<CardInfo> searchCards(String keyword) {
        List<CardInfo> resultCards = new ArrayList<CardInfo>();
        if (!StringUtils2.isBlank(keyword)) {
            for (int i = 0; i < allCards.size(); i++) {
                CardInfo cardInfo = allCards.get(i);

                if (!StringUtils2.isBlank(cardInfo.getName()) && cardInfo.getName().contains(keyword)) {
                    resultCards.add(cardInfo);
                } else if (cardInfo.getCompanies() != null && cardInfo.getCompanies().size() > 0 && cardInfo.getCompanies().get(0).getItems() != null && cardInfo.getCompanies().get(0).getItems().size() > 0 && cardInfo.getCompanies().get(0).getItems().get(0).getValue()
                        .contains(keyword)) {
                    resultCards.add(cardInfo);
                }
            }
        }

        return resultCards;
    }

    /**
     * Does nothing when the name is blank. The provisional id is the current time in whole seconds
     * (123456789 ms gives 123456), and the group is stored with type 3 and a note holding the
     * name's index letter.
     */
    private void saveNewGroup(String name, List<CardInfo> cards) {
        CardGroup newGroup = new CardGroup();

        if (!StringUtils2.isBlank(name)) {
            newGroup.setId((int) (System.currentTimeMillis() / 1000));
            newGroup.setType(3);
            newGroup.setName(name);
            newGroup.setNote(SnsUtils.getIndexLetter(newGroup.getName()));

            // The id returned by addGroup replaces the provisional one, so updateGroupMembers
            // below works with that id; the remote update runs only when addGroup reports a result
            // through the callback.
            newGroup.setId(cardsController.addGroup(newGroup, new CardGroupModel.GroupCallback() {
                @Override
                public void onComplete() {

                }

                @Override
                public void onResult(Object obj) {
                    CardGroup group = (CardGroup) obj;
                    cardsController.updateRemoteGroup(group, null, true);
                }
            }));

            // An empty selection still creates the group; it just receives no members.
            if (cards.size() > 0) {
                cardsController.updateGroupMembers(newGroup, cards, null);
            }
        }
    }

    /**
     * Holds the activity through a WeakReference, so a message that arrives after the activity has
     * been collected is dropped. Only what 0 is acted on: it sorts the freshly loaded cards and
     * then refreshes the list, in that order.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<CardGroupSelectCardActivity> activityRef;

        private ActivityHandler(CardGroupSelectCardActivity activity) {
            this.activityRef = new WeakReference<CardGroupSelectCardActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final CardGroupSelectCardActivity activity = activityRef.get();

            if (activity != null) {
                switch (msg.what) {
                    case 0:
                        activity.sortAndIndexCards();
                        activity.refreshList();
                        break;
                }
            }
        }
    }

    /**
     * Returns true only when the view is an EditText and the touch falls outside its on-screen
     * box; a null or non-EditText view gives false. With an EditText at left 0, top 100, size
     * 300×50, a touch at (150,120) is inside, while (150,200) is outside; the bounds are strict,
     * so a touch exactly on an edge counts as outside.
     */
    public static boolean isTouchOutside(View view, MotionEvent event){
        boolean isOutside = false;
        if(view != null){
            int[] location = {0, 0};
            view.getLocationInWindow(location);
            int left = location[0], top = location[1], right =
                    left + view.getWidth(), bottom = top + view.getHeight();
            if(view instanceof EditText){
                if(!(event.getX() > left && event.getX() < right
                        && event.getY() > top && event.getY() < bottom)){
                    isOutside = true;
                }
            }
        }
        return isOutside;
    }

    /**
     * Sorts allCards in place and makes displayedCards the same list. Head characters are appended
     * to sortLetters, not rebuilt, so sortLetters must be empty on entry; cards with a blank name
     * use the head character of "#".
     */
    public void sortAndIndexCards() {
        Collections.sort(allCards, letterComparator);
        displayedCards = allCards;

        for (int i = 0; i < allCards.size(); i++) {
            if (!StringUtils2.isBlank(allCards.get(i).getName())) {
                sortLetters.add(PinyinUitls.getPinYinHeadChar(allCards.get(i).getName()));
            } else {
                sortLetters.add(PinyinUitls.getPinYinHeadChar("#"));
            }
        }
    }

    /**
     * Highlights the side bar letter of the first displayed card, then redraws the list.
     */
    public void refreshList() {
        if (displayedCards != null && displayedCards.size() > 0) {
            String headerText = displayedCards.get(0).getSortLetters();

            if (!TextUtils.isEmpty(headerText)) {
                sideBar.setSelectChar(headerText.charAt(0));
            }
        }

        cardAdapter.notifyDataSetChanged();
    }

    /**
     * On a press, the keyboard is hidden when the focused view is an EditText and the touch lands
     * outside it, and the event then goes through normal dispatch. Other actions go to the window
     * first and reach onTouchEvent only when no view consumed them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean flag = false;
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            View view =getCurrentFocus();
            if(isTouchOutside(view, event)){
                // getCurrentFocus may be null, but isTouchOutside then returns false, so the view
                // is never dereferenced here.
                InputMethodManager _iHandler = (InputMethodManager) BaseApplication.getAppContext().getSystemService(context.INPUT_METHOD_SERVICE);

                if (_iHandler != null) {
                    _iHandler.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }

            return super.dispatchTouchEvent(event);
        } else{
            flag = getWindow().superDispatchTouchEvent(event);
            if (flag) {
                return true;
            } else {
                return  this.onTouchEvent(event);
            }
        }
    }

    /**
     * Uses the group name field's window token, so it relies on initViews having run; it is called
     * from onPause.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(groupNameEdit.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Modes 1 to 3 close the screen without setting a result, and mode 1 also logs an analytics
     * event first; any other mode leaves the screen open.
     */
    public void cancelSelection() {
        switch (mode) {
            case 1:
                com.umeng.analytics.MobclickAgent.onEvent(this, "HM0401");
                finish();
                break;
            case 2:
                finish();
                break;
            case 3:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Logs a mode-specific analytics event; onSearchTextChanged calls it each time a search
     * returns at least one match.
     */
    public void reportPageView() {
        switch (mode) {
            case 1:
                com.umeng.analytics.MobclickAgent.onEvent(this, "HM0403");
                break;
            case 2:
                com.umeng.analytics.MobclickAgent.onEvent(this, "HM1003");
                break;
            case 3:
                com.umeng.analytics.MobclickAgent.onEvent(this, "HM1103");
                break;
            default:
                break;
        }
    }

    /**
     * The order matters: readIntentExtras sorts with letterComparator, so the comparator must
     * exist first, and initViews reads the mode, groupBean and selectedCards set by
     * readIntentExtras. A load started by readIntentExtras cannot be handled before the views
     * exist, because its message is processed on this same thread only after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_listview);

        cardsController = new CardGroupModel(this);
        this.context = this;
        this.letterComparator = new CardLetterComparator();
        this.contactCardsModel = new ContactCardsModel(this);

        readIntentExtras();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Page timing is recorded only in mode 1, paired with onPageStart in onResume.
        if (mode == 1) {
            com.umeng.analytics.MobclickAgent.onPageEnd("GP02");
        }

        hideKeyboard();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mode == 1) {
            com.umeng.analytics.MobclickAgent.onPageStart("GP02");
        }
    }

    /**
     * The "card_beans" and "card_beans_selected" extras act only as flags: the lists themselves
     * are copied from the static fields, and a null static gives an empty list. Without a
     * "group_bean" extra, groupBean is created only in mode 1, so mode 2 needs that extra because
     * initViews reads groupBean's name.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();

        if (intent.hasExtra("card_beans")) {
            allCards = new ArrayList<>();
            if (resultSelectedCards != null) {
                allCards.addAll(resultSelectedCards);
            }
        }

        if (intent.hasExtra("type")) {
            mode = intent.getIntExtra("type", -1);
        }

        if (intent.hasExtra("group_bean")) {
            groupBean = (CardGroup) intent.getSerializableExtra("group_bean");
        } else if (mode == 1) {
            groupBean = new CardGroup();
        }

        if (intent.hasExtra("card_beans_selected")) {
            selectedCards = new ArrayList<>();

            if (previousSelectedCards != null) {
                selectedCards.addAll(previousSelectedCards);
            }
        }

        // Mode 1 with no supplied cards loads them asynchronously. Every other case sorts and
        // indexes the cards at once, which may be the initial empty list when "card_beans" was
        // absent.
        if (mode == 1 && (allCards == null || allCards.size() == 0)) {
            loadCardsAsync();
        } else {
            Collections.sort(allCards, letterComparator);
            displayedCards = allCards;

            for (int i = 0; i < allCards.size(); i++) {
                if (!StringUtils2.isBlank(allCards.get(i).getName())) {
                    sortLetters.add(PinyinUitls.getPinYinHeadChar(allCards.get(i).getName()));
                } else {
                    sortLetters.add(PinyinUitls.getPinYinHeadChar("#"));
                }
            }
        }
    }

    /**
     * Wires the title bar, group name field, card list, side bar and selected-card strip;
     * updateHeader needs titleBar, groupNameEdit and selectedCountView to be assigned before its
     * first call.
     */
    private void initViews() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitleText(R.string.cards_move_friend_moveto);
        titleBar.setLeftImage(R.drawable.btn_cancel);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelSelection();
            }
        });
        // The caller receives an empty list under "card_beans", while the picked cards are handed
        // over through the static resultSelectedCards.
        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = getIntent();
                switch (mode) {
                    // In mode 1, resultSelectedCards is assigned before the name check.
                    // updateHeader already disables this button while the name is empty, and the
                    // check repeats that rule.
                    case 1:
                        intent.putExtra("card_beans", new ArrayList<CardInfo>());
                        resultSelectedCards = selectedCards;
                        if (!TextUtils.isEmpty(groupNameEdit.getText().toString())) {
                            groupBean.setName(groupNameEdit.getText().toString());
                            intent.putExtra("group_bean", groupBean);
                            setResult(RESULT_OK, intent);
                            com.umeng.analytics.MobclickAgent.onEvent(CardGroupSelectCardActivity.this, "GP0202");
                            saveNewGroup(groupNameEdit.getText().toString(), selectedCards);
                            finish();
                        }
                        break;
                    case 2:
                        if (!TextUtils.isEmpty(groupNameEdit.getText().toString())) {
                            intent.putExtra("card_beans", new ArrayList<CardInfo>());
                            resultSelectedCards = selectedCards;
                            groupBean.setName(groupNameEdit.getText().toString());
                            intent.putExtra("group_bean", groupBean);
                            setResult(RESULT_OK, intent);
                            com.umeng.analytics.MobclickAgent.onEvent(CardGroupSelectCardActivity.this, "HM1002");
                            finish();
                        }
                        break;
                    // Mode 3 opens the group picker only when at least one card is selected; its
                    // answer arrives in onActivityResult.
                    case 3:
                        if (selectedCards.size() != 0) {
                            Intent intent2 = new Intent(CardGroupSelectCardActivity.this, CardGroupSelectGroupActivity.class);
                            intent2.putExtra("card_beans", new ArrayList<CardInfo>());
                            resultSelectedCards = selectedCards;
                            intent2.putExtra("group_bean", groupBean);
                            startActivityForResult(intent2, 0);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        selectedCountView = (TextView) findViewById(R.id.selected_count);
        groupNameEdit = (EditText) findViewById(R.id.edit_group_name);

        // The name field is shown only in modes 1 and 2. Each edit re-runs updateHeader, which
        // enables the save button once the name is non-empty.
        if (mode == 1 || mode == 2) {
            groupNameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable e) {
                    updateHeader(selectedCards.size());
                }
            });
            groupNameDivider = findViewById(R.id.edit_group_name_devide);
            groupNameEdit.setVisibility(View.VISIBLE);
            groupNameDivider.setVisibility(View.VISIBLE);
            // Setting the text fires the watcher above, so the header already reflects the
            // existing name.
            groupNameEdit.setText(groupBean.getName());
        }

        updateHeader(selectedCards.size());

        // When an existing group in mode 2 reports getEditable() as 0, the name field is locked,
        // shows the group's display name and is greyed out.
        if (mode == 2) {
            if (groupBean.getEditable() == 0) {
                groupNameEdit.setEnabled(false);
                groupNameEdit.setText(groupBean.getDisplayName(this));
                groupNameEdit.setTextColor(getResources().getColor(R.color.disable_text_color));
            }
        }

        listView = (ListView) findViewById(R.id.listview);
        cardAdapter = new CardListAdapter();
        listView.setAdapter(cardAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //选择
                ImageView checkbox = (ImageView) view.findViewById(R.id.checkbox);
                // The row's checkbox state decides the direction of the toggle. Each addition or
                // removal is reported to the strip with its exact index so the strip can animate
                // it.
                boolean old = checkbox.isSelected();
                checkbox.setSelected(!old);

                if (old) {
                    int index = indexOfCard(selectedCards, displayedCards.get(i));

                    if (index > -1) {
                        selectedCards.remove(index);
                        selectedAdapter.notifyItemRemoved(index);
                    }
                } else {
                    int index = indexOfCard(selectedCards, displayedCards.get(i));

                    if (index == -1) {
                        selectedCards.add(displayedCards.get(i));
                        int position = selectedCards.indexOf(displayedCards.get(i));
                        selectedAdapter.notifyItemInserted(position);
                    }
                }

                // The strip holds selectedCards.size() cards followed by the search cell, so this
                // position is always the search box. For example, with 3 cards selected it scrolls
                // to position 3.
                selectedRecycler.smoothScrollToPosition(selectedCards.size());
                updateHeader(selectedCards.size());
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The side bar follows the first visible row, but only when at least one card
                // comes after it. With 5 cards and row 4 first visible, 5 > 5 is false and the
                // letter is not updated.
                if (displayedCards.size() > firstVisibleItem + 1) {
                    CardInfo c = displayedCards.get(firstVisibleItem);

                    if (c != null && sideBar != null && c.getSortLetters() != null && c.getSortLetters().length() > 0) {
                        sideBar.setSelectChar(displayedCards.get(firstVisibleItem).getSortLetters().charAt(0));
                    }
                }
            }
        });

        sideBar = (SideBar) findViewById(R.id.sidebar);
        sideBar.setRank(ContactCardsModel.Rank.NAME);
        sideBar.setShowType(0);
        // A tapped letter jumps the list to the first row whose sortLetters entry starts with it;
        // -1 means no such row, and the list stays where it is.
        sideBar.setOnItemClickListener(new SideBar.OnItemClickListener() {
            @Override
            public void onItemSelected(ContactCardsModel.Rank selectedRank, int id, String selectedStr) {
                if (cardAdapter != null) {
                    int position = cardAdapter.getPositionForSection(selectedStr.charAt(0));
                    if (position != -1) {
                        listView.setSelection(position);
                    }
                }
            }

            @Override
            public void onTouchReleased() {
            }
        });

        // This covers cards that were sorted synchronously in readIntentExtras; the asynchronous
        // path sets the same highlight in refreshList.
        if (displayedCards != null && displayedCards.size() > 0) {
            String headerText = displayedCards.get(0).getSortLetters();

            if (!TextUtils.isEmpty(headerText)) {
                sideBar.setSelectChar(headerText.charAt(0));
            }
        }

        // Removing a chip in the strip calls back here to update the count, and the main list is
        // redrawn so getView unchecks that card. Text typed in the strip's search cell is routed
        // to onSearchTextChanged.
        selectedAdapter = new SelectedCardAdapter(this, selectedCards, new OnSelectionListener() {
            @Override
            public void onSelectionChanged() {
                updateHeader(selectedCards.size());
                cardAdapter.notifyDataSetChanged();
            }

            @Override
            public void onTextChanged2(Editable editable) {
                onSearchTextChanged(editable);
            }
        });
        selectedRecycler = (RecyclerView) findViewById(R.id.selected_card);
        selectedRecycler.setItemAnimator(new DefaultItemAnimator());
        selectedRecycler.getItemAnimator().setMoveDuration(200);
        selectedRecycler.getItemAnimator().setAddDuration(200);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        lm.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedRecycler.setLayoutManager(lm);
        selectedRecycler.setAdapter(selectedAdapter);
        selectedRecycler.smoothScrollToPosition(selectedCards.size());
    }

    /**
     * Reads every cached card on a background thread and then posts message 0, so sorting and
     * adapter updates happen on the UI thread.
     */
    private void loadCardsAsync() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                allCards = ContactCardsCache.getInstance().getAllCards();
                handler.sendEmptyMessage(0);

                return null;
            }
        }.execute();
    }

    /**
     * Does nothing until allCards has cards. Non-blank text with matches shows the sorted matches;
     * text with no matches falls back to the full list rather than an empty one, and blank text
     * restores the full list. allCards is not re-sorted here because it was sorted when loaded.
     */
    public void onSearchTextChanged(Editable s) {
        if (allCards != null && allCards.size() > 0) {
            List<CardInfo> result = searchCards(s.toString());

            if (!StringUtils2.isBlank(s.toString())) {
                if (result != null && result.size() > 0) {
                    Collections.sort(result, letterComparator);
                    // sortLetters is replaced with a new list, never appended to, so it stays
                    // aligned with the new displayedCards.
                    sortLetters = new ArrayList<String>();

                    for (int i = 0; i < result.size(); i++) {
                        if (!StringUtils2.isBlank(result.get(i).getName())) {
                            sortLetters.add(PinyinUitls.getPinYinHeadChar(result.get(i).getName()));
                        } else {
                            sortLetters.add(PinyinUitls.getPinYinHeadChar("#"));
                        }
                    }

                    displayedCards = result;
                    reportPageView();
                } else {
                    sortLetters = new ArrayList<String>();
                    displayedCards = allCards;
                    for (int i = 0; i < displayedCards.size(); i++) {
                        if (!StringUtils2.isBlank(displayedCards.get(i).getName())) {
                            sortLetters.add(PinyinUitls.getPinYinHeadChar(displayedCards.get(i).getName()));
                        } else {
                            sortLetters.add(PinyinUitls.getPinYinHeadChar("#"));
                        }
                    }
                    cardAdapter.notifyDataSetChanged();
                }
                cardAdapter.notifyDataSetChanged();
            } else {
                sortLetters = new ArrayList<String>();
                displayedCards = allCards;
                for (int i = 0; i < displayedCards.size(); i++) {
                    if (!StringUtils2.isBlank(displayedCards.get(i).getName())) {
                        sortLetters.add(PinyinUitls.getPinYinHeadChar(displayedCards.get(i).getName()));
                    } else {
                        sortLetters.add(PinyinUitls.getPinYinHeadChar("#"));
                    }
                }
                cardAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the title, save button text and count label for the mode. In modes 1 and 2 the save
     * button is enabled only while the name is non-empty; in mode 3 it needs at least one selected
     * card. Any other mode leaves the header unchanged.
     */
    private void updateHeader(int selectedCount) {
        switch (mode) {
            case 1:
                titleBar.setTitleText(getResources().getString(R.string.add_group));
                if (groupNameEdit.getText().length() == 0) {
                    titleBar.setRightText1Color(getResources().getColor(R.color.text_gray));
                    titleBar.setRight1Enable(false);
                } else {
                    titleBar.setRightText1Color(getResources().getColor(R.color.text_white));
                    titleBar.setRight1Enable(true);
                }
                titleBar.setRightText1(getResources().getString(R.string.contactlist_title_add_save_0));
                selectedCountView.setText(getResources().getString(R.string.card_group_add_card, selectedCount));
                break;
            case 2:
                titleBar.setTitleText(getResources().getString(R.string.edit_group));
                if (groupNameEdit.getText().length() == 0) {
                    titleBar.setRightText1Color(getResources().getColor(R.color.text_gray));
                    titleBar.setRight1Enable(false);
                } else {
                    titleBar.setRightText1Color(getResources().getColor(R.color.text_white));
                    titleBar.setRight1Enable(true);
                }
                titleBar.setRightText1(getResources().getString(R.string.contactlist_title_delete_save_0));
                selectedCountView.setText(getResources().getString(R.string.card_group_add_card, selectedCount));
                break;
            case 3:
                titleBar.setTitleText(getResources().getString(R.string.card_group_menu_move_people));
                if (selectedCount == 0) {
                    titleBar.setRightText1Color(getResources().getColor(R.color.text_gray));
                    titleBar.setRight1Enable(false);
                } else {
                    titleBar.setRightText1Color(getResources().getColor(R.color.text_white));
                    titleBar.setRight1Enable(true);
                }
                titleBar.setRightText1(getResources().getString(R.string.contactlist_title_move_save_0));
                selectedCountView.setText(getResources().getString(R.string.card_group_transfer_card, selectedCount));
                break;
            default:
                break;
        }
    }

    /**
     * Any RESULT_OK, whatever its request code, forwards the group picker's "group_bean" value to
     * this screen's caller and closes it; a missing extra forwards an empty list. Any other result
     * keeps the screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            List groups = new ArrayList<>();

            if (data != null && data.hasExtra("group_bean")) {
                groups = (List) data.getSerializableExtra("group_bean");
            }

            Intent intent = new Intent();

            intent.putExtra("card_beans", new ArrayList<CardInfo>());
            resultSelectedCards = selectedCards;
            intent.putExtra("group_bean", (Serializable) groups);
            setResult(RESULT_OK, intent);

            finish();
        }
    }

    /**
     * The default back handling runs first, and cancelSelection then applies the per-mode close
     * and logging.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cancelSelection();
    }

    /**
     * Lets the strip adapter, which is static, report back to the activity without holding a
     * reference to it.
     */
    public interface OnSelectionListener {
        void onSelectionChanged();

        void onTextChanged2(Editable s);
    }

    /**
     * Reads displayedCards, selectedCards and sortLetters straight from the activity. The
     * item-click listener indexes displayedCards by position rather than going through getItem.
     */
    public class CardListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return displayedCards == null ? 0 : displayedCards.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Returns the char code of the card's first sort letter, or '#' when the sort letters are
         * blank; "Wang" gives 87.
         */
        private int getSortLetterAt(int position) {
            CardInfo c = displayedCards.get(position);
            return !StringUtils2.isBlank(displayedCards.get(position).getSortLetters()) ? c.getSortLetters().charAt(0) : "#".charAt(0);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ItemViewHolder holder = null;

            if (view == null) {
                holder = new ItemViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.activity_move_friends_cards_item, null);
                holder.catalogView = (TextView) view.findViewById(R.id.catalog);
                holder.checkboxView = (ImageView) view.findViewById(R.id.checkbox);
                holder.avatarView = (ImageView) view.findViewById(R.id.imageview);
                holder.nameView = (TextView) view.findViewById(R.id.textview_name);
                holder.titleView = (TextView) view.findViewById(R.id.textview_title);
                holder.companyView = (TextView) view.findViewById(R.id.textview_company);
                view.setTag(holder);
            } else {
                holder = (ItemViewHolder) view.getTag();
            }

            final CardInfo c = displayedCards.get(position);

            holder.checkboxView.setSelected(false);

            if (selectedCards != null && selectedCards.size() > 0) {
                for (CardInfo s : selectedCards) {
                    if (s.getCardId() == c.getCardId()) {
                        holder.checkboxView.setSelected(true);
                    }
                }
            }

            holder.checkboxView.setTag(position);
            String headImageUrl = c.getFrontImageUrl();

            // Uses the front image, falls back to the back image, and clears the avatar when
            // neither exists.
            if (StringUtils2.isBlank(headImageUrl)) {
                headImageUrl = c.getBackImageUrl();
            }

            // Tagging the avatar with the card allows a late image load for a recycled row to be
            // recognised and ignored in onResourceReady.
            holder.avatarView.setTag(c);

            if (!StringUtils2.isBlank(headImageUrl)) {
                final ItemViewHolder finalHolder = holder;
                Glide.with(context.getApplicationContext())
                        .load(headImageUrl).asBitmap().placeholder(R.drawable.default_card_bg).error(R.drawable.default_card_bg)
                        .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> anim) {
                                if (finalHolder.avatarView.getTag() != c) {
                                    return;
                                }
                                // 竖向图片旋转为横向显示
                                Bitmap resultBitmap = bitmap.getHeight() > bitmap.getWidth() ? ImageUtil.rotateBitmap(-90, bitmap) : bitmap;
                                finalHolder.avatarView.setImageBitmap(resultBitmap);
                            }
                        });
            } else {
                holder.avatarView.setImageDrawable(null);
            }

            if (!StringUtils2.isBlank(c.getName())) {
                holder.nameView.setText(c.getName());
            } else {
                holder.nameView.setText("");
            }

            if (!StringUtils2.isBlank(c.findFirstFax())) {
                holder.titleView.setText(c.findFirstFax());
            } else {
                holder.titleView.setText("");
            }

            if (c.getCompanies() != null && c.getCompanies().size() > 0 && c.getCompanies().get(0).getItems() != null && c.getCompanies().get(0).getItems().size() > 0) {
                String value = "";
                value = c.getCompanies().get(0).getItems().get(0).getValue();
                holder.companyView.setText(value);
            } else {
                holder.companyView.setText("");
            }

            int section = getSortLetterAt(position);

            // The section header appears only on the first row of its letter group. The letter
            // comes from sortLetters and shows as "#" unless it is A to Z, so an entry "z" shows
            // "Z" and "3" shows "#".
            if (position == getPositionForSection(section)) {
                holder.catalogView.setVisibility(View.VISIBLE);
                String letter = sortLetters.get(position).substring(0, 1).toUpperCase();

                if (letter.matches("[A-Z]")) {
                    letter = letter.toUpperCase();
                } else {
                    letter = "#";
                }

                holder.catalogView.setText(letter);
            } else {
                holder.catalogView.setVisibility(View.GONE);
            }

            return view;
        }

        /* 根据首字母的Char值获取其第一次出现的位置，找不到返回-1 */
        public int getPositionForSection(int section) {
            // Compares the upper-cased first character of each sortLetters entry, so an entry "w"
            // matches 'W'. It scans up to getCount(), so sortLetters must hold at least as many
            // entries as displayedCards.
            for (int i = 0; i < getCount(); i++) {
                String sortStr = sortLetters.get(i);
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }

            return -1;
        }

        class ItemViewHolder {
            TextView catalogView;
            ImageView checkboxView;
            ImageView avatarView;
            TextView nameView;
            TextView titleView;
            TextView companyView;
        }
    }

    /**
     * Orders cards by their sort letters, treating an empty value as "#". "@" sorts before
     * everything and "#" after everything; other values use String.compareTo, so "B" against "A"
     * gives a positive result. Each comparison is logged.
     */
    public class CardLetterComparator implements Comparator {
        public int compare(Object lhs, Object rhs) {
            return compareLetters((CardInfo) lhs, (CardInfo) rhs);
        }

        public int compareLetters(CardInfo o1, CardInfo o2) {
            String sortLetters1 = o1.getSortLetters();
            String sortLetters2 = o2.getSortLetters();

            Logger.error(tag, "compare sortLetters1：" + sortLetters1);
            Logger.error(tag, "compare sortLetters2：" + sortLetters2);

            if (TextUtils.isEmpty(sortLetters1)) {
                sortLetters1 = "#";
            }
            if (TextUtils.isEmpty(sortLetters2)) {
                sortLetters2 = "#";
            }

            int result = -1;
            // Equal values are checked first, so two "#" cards compare as 0 and never reach the
            // special cases below.
            if (sortLetters1.equals(sortLetters2)) {
                result = 0;
            } else if (sortLetters1.equals("@") || sortLetters2.equals("#")) {
                result = -1;
                Logger.error(tag, "compare  return -1：");
            } else if (sortLetters1.equals("#") || sortLetters2.equals("@")) {
                result = 1;
                Logger.error(tag, "compare  return 1：");
            } else {
                result = sortLetters1.compareTo(sortLetters2);
                Logger.error(tag, "compare return ：" + result);
            }

            return result;
        }
    }

    /**
     * Shows the selected cards followed by one extra search cell. items is the activity's own
     * selectedCards list, so any change made here is seen by the activity.
     */
    private static class SelectedCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<CardInfo> items = null;
        private Context context = null;
        private LayoutInflater inflater;
        private CardGroupSelectCardActivity.OnSelectionListener listener = null;

        public SelectedCardAdapter(Context context, List<CardInfo> items, CardGroupSelectCardActivity.OnSelectionListener listener) {
            this.items = items;
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.listener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            // View type 1 is the search cell, whose text watcher forwards every edit to
            // listener.onTextChanged2.
            if (viewType == 0) {
                holder = new SelectedCardViewHolder(inflater.inflate(R.layout.item_group_selected_card, parent, false));
            } else {
                View v = inflater.inflate(R.layout.item_group_search, parent, false);
                holder = new SearchViewHolder(v);
                ((SearchViewHolder) holder).searchEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (listener != null) {
                            listener.onTextChanged2(s);
                        }
                    }
                });
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Only card positions are bound; the search cell at the last position is left alone,
            // so its typed text survives rebinds.
            if (position < items.size()) {
                SelectedCardViewHolder holder = (SelectedCardViewHolder) viewHolder;
                holder.cardNameView.setText(items.get(position).getName());
                holder.itemView.setTag(items.get(position));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the card from the view's tag rather than the bound position, so
                        // removal still targets the right card after earlier removals have shifted
                        // positions.
                        CardInfo item = (CardInfo) view.getTag();

                        if (item != null) {
                            // Unlike the activity's id-based lookup, this uses indexOf and equals;
                            // when the card is not found, nothing is removed, but the listener is
                            // still notified.
                            int index = items.indexOf(item);

                            if (index >= 0) {
                                items.remove(item);
                                notifyItemRemoved(index);
                            }

                            if (listener != null) {
                                listener.onSelectionChanged();
                            }
                        }
                    }
                });
            }
        }

        // 末尾额外一项为搜索框
        @Override
        public int getItemCount() {

            // A null list gives only the search cell; 3 items give 4 cells, with the search cell
            // at position 3.
            return items == null ? 1 : items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {

            // Only the last position is the search cell (type 1); every other position is a card
            // chip (type 0).
            return position == getItemCount() - 1 ? 1 : 0;
        }
    }

    private static class SelectedCardViewHolder extends RecyclerView.ViewHolder {
        private TextView cardNameView = null;

        public SelectedCardViewHolder(View view) {
            super(view);

            cardNameView = (TextView) view.findViewById(R.id.card_name);
        }
    }

    private static class SearchViewHolder extends RecyclerView.ViewHolder {
        private EditText searchEdit = null;

        public SearchViewHolder(View view) {
            super(view);

            searchEdit = (EditText) view.findViewById(R.id.edittext);
        }
    }
}
