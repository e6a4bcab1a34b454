/*
 * Shows contact cards grouped by a shared company email value, in a list indexed by letter with a
 * side letter bar. On each resume a background task reads all cached cards and keeps only the
 * email values that two or more distinct cards share. It sorts the resulting groups by index
 * letter, with '#' last, and hands them back to the activity on the main thread. The activity then
 * refills its groups list, which the adapter reads directly, and refreshes the title, visibility
 * and scroll listener. Scrolling moves the side bar highlight to the first visible group's letter,
 * tapping a bar letter scrolls the list to it, and tapping a row opens that group's detail screen.
 */
package com.telnero.ecard.view.cards.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.SideBar;
import com.telnero.ecard.framework.view.search.PinyinUitls;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.model.card.Company;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.cards.group.CardGroup;
import com.telnero.ecard.model.message.util.SnsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 公司分组
 */
public class CardGroupDetailCompanyActivity extends EventBusActivity implements SideBar.OnItemClickListener {

    private static final String TAG = CardGroupDetailActivity.class.getSimpleName();
    private SimpleTitleBar titleBar;
    private ListView groupListView;
    private CompanyAdapter adapter;
    private LayoutInflater inflater;
    private SideBar sideBar;
    private TextView sidebarPrompt;
    /**
     * Shared with CompanyAdapter, which reads it by position, so both must see the same rows at
     * the time notifyDataSetChanged is called.
     */
    private List<CompanyGroupItem> groups;
    /**
     * Rebuilt in onPostExecute with one pinyin head character per group, in the same order as
     * groups.
     */
    private ArrayList<String> firstChars = new ArrayList<String>();
    /**
     * Set just before a programmatic setSelection so that the onScroll it triggers is ignored
     * once, instead of recomputing the side bar highlight.
     */
    private boolean skipScrollEvent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail_company);
        groups = new ArrayList<CompanyGroupItem>();
        adapter = new CompanyAdapter();
        inflater = LayoutInflater.from(this);
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        sideBar = (SideBar) findViewById(R.id.side_bar);
        sideBar.setRank(ContactCardsModel.Rank.NAME);
        sideBar.setOnItemClickListener(this);

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        groupListView = (ListView) findViewById(R.id.cards_group_list);
        groupListView.setAdapter(adapter);
        // Positions map straight to groups because this list has no header view; the chosen group
        // is passed as a serializable extra to the group detail action, then an analytics event is
        // recorded.
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CompanyGroupItem item = groups.get(position);
                Intent detailIntent = new Intent("com.telnero.ecard.action.GROUP_DETAIL");
                detailIntent.putExtra("group_bean", item.getGroup());
                startActivity(detailIntent);

                MobclickAgent.onEvent(CardGroupDetailCompanyActivity.this, "GP06-103");
            }
        });

        sidebarPrompt = (TextView) findViewById(R.id.cardgroup_sidebar_prompt_show);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, not only on create, so returning from the detail screen
        // rebuilds the groups from the current card cache.
        loadGroups();
    }

    private void loadGroups() {
        new LoadGroupsTask(this).execute();
    }

    /**
     * Runs on the main thread after groups has been refilled; the title shows the group count, and
     * when there are no groups the list and side bar are hidden in favour of the prompt.
     */
    private void updateViews() {
        long startTime = System.currentTimeMillis();
        titleBar.setTitleText(getResources().getString(R.string.cardcase_company_group_name_count, groups.size()));
        adapter.notifyDataSetChanged();
        if (this.groups != null && this.groups.size() > 0) {
            groupListView.setVisibility(View.VISIBLE);
            sideBar.setVisibility(View.VISIBLE);
            sidebarPrompt.setVisibility(View.GONE);
            // A new listener replaces the previous one on each refresh that has groups.
            groupListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Consumes the single onScroll caused by onItemSelected's setSelection, which
                    // has already set the side bar highlight itself.
                    if (skipScrollEvent) {
                        skipScrollEvent = false;
                        return;
                    }
                    if (adapter != null && adapter.getCount() > 0) {
                        // firstVisibleItem indexes groups directly, since the list has no header.
                        CompanyGroupItem groupItem = (CompanyGroupItem) adapter.getItem(firstVisibleItem);
                        if (groupItem != null) {
                            char firstChar = groupItem.getFirstChar();
                            sideBar.setSelectChar(firstChar);
                            Logger.verbose(TAG, "onScroll firstChar:" + firstChar);
                        }
                    }
                }
            });
        } else {
            groupListView.setVisibility(View.INVISIBLE);
            sideBar.setVisibility(View.INVISIBLE);
            sidebarPrompt.setVisibility(View.VISIBLE);
        }
        Logger.verbose(TAG, "initview time:" + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Builds and sorts groups off the main thread. It holds the activity only weakly, so a task
     * still running after the activity is destroyed does not keep it in memory, and its result is
     * then dropped.
     */
    private static class LoadGroupsTask extends AsyncTask {

        private WeakReference<CardGroupDetailCompanyActivity> activityRef;

        public LoadGroupsTask(CardGroupDetailCompanyActivity activity) {
            activityRef = new WeakReference<>(activity);
        }


        @Override
        protected Object doInBackground(Object[] params) {
            long startTime = System.currentTimeMillis();
            List<CompanyGroupItem> temp = buildGroups();
            // Groups filed under '#' sort after all others, and the rest sort by character code,
            // so first letters B, #, A come out as A, B, #. Groups with the same letter keep their
            // build order because Collections.sort is stable.
            Collections.sort(temp, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareGroups((CompanyGroupItem) lhs, (CompanyGroupItem) rhs);
                }

                private int compareGroups(CompanyGroupItem lhs, CompanyGroupItem rhs) {
                    if (lhs.firstChar == '#' && rhs.firstChar != '#') {
                        return 1;
                    } else if (lhs.firstChar != '#' && rhs.firstChar == '#') {
                        return -1;
                    }
                    return lhs.firstChar - rhs.firstChar;
                }
            });
            Logger.verbose(TAG, "initData time:" + (System.currentTimeMillis() - startTime) + "ms");
            return temp;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            List<CompanyGroupItem> temps = (List<CompanyGroupItem>) result;
            // A null result is treated as no groups, which leads to the empty prompt.
            if (temps == null) {
                temps = new ArrayList<CompanyGroupItem>();
            }
            CardGroupDetailCompanyActivity activity = activityRef.get();
            // Does nothing if the activity has already been collected.
            if (activity != null) {
                activity.firstChars.clear();
                for (int i = 0; i < temps.size(); i++) {
                    if (!StringUtils2.isBlank(temps.get(i).getGroup().getName())) {
                        activity.firstChars.add(PinyinUitls.getPinYinHeadChar(temps.get(i).getGroup().getName()));
                    } else {
                        // Blank names fall back to the head character of "#".
                        activity.firstChars.add(PinyinUitls.getPinYinHeadChar("#"));
                    }
                }
                // Cleared and refilled rather than reassigned, so the adapter keeps reading the
                // same list object.
                activity.groups.clear();
                activity.groups.addAll(temps);
                activity.updateViews();
            }
        }
    }

    private static List<CompanyGroupItem> buildGroups() {
        List<CardInfo> contactCards = ContactCardsCache.getInstance().getAllCards();
        List<CompanyGroupItem> groups = new ArrayList<CompanyGroupItem>();

        List<String> domainList = new ArrayList<String>();
        Map<String, List<CardInfo>> temp = new HashMap<String, List<CardInfo>>();
        Map<String, List<String>> memberId = new HashMap<String, List<String>>();
        for (CardInfo contactCard : contactCards) {
            if (contactCard.getCompanies() != null && contactCard.getCompanies().size() > 0) {
                List<Company> companies = contactCard.getCompanies();
                for (Company company : companies) {
                    if (company != null && company.getEmails() != null && company.getEmails().size() > 0) {
                        List<CardItem> emails = company.getEmails();
                        for (CardItem item : emails) {
                            // An existing key takes the card only if that card's server id is not
                            // yet recorded for the key.
                            if (domainList.contains(item.getValue()) && !memberId.get(item.getValue()).contains(contactCard.getServerId())) {
                                temp.get(item.getValue()).add(contactCard);
                                memberId.get(item.getValue()).add(contactCard.getServerId());
                            } else if (!domainList.contains(item.getValue()) && !StringUtils2.isBlank(item.getValue())) {
                                domainList.add(item.getValue());
                                List<CardInfo> list = new ArrayList<CardInfo>();
                                list.add(contactCard);
                                temp.put(item.getValue(), list);
                                List<String> itemId = new ArrayList<String>();
                                itemId.add(contactCard.getServerId());
                                memberId.put(item.getValue(), itemId);
                            }
                        }
                    }
                }
            }
        }

        // Iterating domainList rather than the HashMap keeps groups in first-seen order before
        // sorting.
        for (int i = 0; i < domainList.size(); i++) {
            String key = domainList.get(i);
            if (temp.get(key).size() > 1) {

                CompanyGroupItem item = new CompanyGroupItem();
                CardGroup companyGroup = new CardGroup();
                companyGroup.setCount(temp.get(key).size());
                companyGroup.setName(key);
                companyGroup.setType(1);
                companyGroup.setNote(SnsUtils.getIndexLetter(key));

                item.setGroup(companyGroup);
                item.setMembers(temp.get(key));

                String firstChar = SnsUtils.getIndexLetter(key);


                if (!TextUtils.isEmpty(firstChar)) {
                    Character c = firstChar.toUpperCase().charAt(0);
                    // A '{' index letter is filed under '#', so those groups sort last.
                    if (c == '{') {
                        c = '#';
                    }
                    item.setFirstChar(c);
                }

                groups.add(item);
            }
        }

        return groups;
    }

    @Override
    public void onTouchReleased() {

    }

    /**
     * Scans groups in sorted order for the first one whose letter equals the tapped letter or, for
     * any letter except '#', comes after it. Tapping C with only B and D groups therefore lands on
     * the first D group and highlights D, while '#' only matches exactly. A null or empty string,
     * or an empty list, does nothing.
     */
    @Override
    public void onItemSelected(ContactCardsModel.Rank r, int position, String string) {
        if (string != null && !string.equals("")) {
            Logger.verbose(TAG, "onAxisItemClick, content:" + string);
            if (adapter != null && adapter.getCount() > 0) {
                char searchchar = string.toUpperCase().charAt(0);
                for (int i = 0; i < adapter.getCount(); i++) {
                    CompanyGroupItem item = ((CompanyGroupItem) adapter.getItem(i));
                    if (item == null) {
                        continue;
                    }
                    char firstChar = item.getFirstChar();
                    if (firstChar == searchchar || (searchchar != '#' && firstChar > searchchar)) {
                        this.skipScrollEvent = true;
                        this.groupListView.setSelection(i);
                        sideBar.setSelectChar(firstChar);
                        Logger.verbose(TAG, "setSelectChar:" + firstChar + " setposition:" + i);
                        break;
                    }
                }
            }

        }
    }

    /**
     * Reads the activity's groups list directly, so rows change only when groups is refilled and
     * notifyDataSetChanged is called.
     */
    private class CompanyAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_cards_group_first_char, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            //初始化拼音首字母 自带去重功能
            CompanyGroupItem p = groups.get(position);
            String catalog = String.valueOf(p.getFirstChar());
            // The letter header shows only on the first row of each run of equal letters, which
            // relies on groups being sorted: letters A, A, B show headers on rows 0 and 2.
            // Visibility is set in both branches because a recycled row may still carry the other
            // state.
            if (position == 0) {
                holder.catalog.setVisibility(View.VISIBLE);
                holder.catalog.setText(catalog);
            } else {
                CompanyGroupItem nextPhoto = groups.get(position - 1);

                long lastCatalog = nextPhoto.getFirstChar();
                long currentCatalog = p.getFirstChar();

                if (currentCatalog == lastCatalog) {
                    holder.catalog.setVisibility(View.GONE);
                } else {
                    holder.catalog.setVisibility(View.VISIBLE);
                    holder.catalog.setText(catalog);
                }

            }

            holder.companyName.setText(p.getGroup().getName());
            // Concatenated with an empty string so the int count is shown as text; passing the int
            // itself to setText would treat it as a string resource id.
            String companyCount = "" + p.getGroup().getCount();
            holder.countText.setText(companyCount);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }

    /**
     * Caches the row's three text views in the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        public TextView catalog;
        public TextView companyName;
        public TextView countText;

        public ViewHolder(View view) {
            catalog = (TextView) view
                    .findViewById(R.id.catalog);
            companyName = (TextView) view.findViewById(R.id.textview_company);
            countText = (TextView) view.findViewById(R.id.textview_num);
        }
    }

    /**
     * One row: the company CardGroup built from an email value, that group's member cards, and the
     * index letter used for sorting, row headers and side bar sync.
     */
    private static class CompanyGroupItem {
        private CardGroup group;
        private List<CardInfo> members;
        private char firstChar;


        public char getFirstChar() {
            return firstChar;
        }

        public void setFirstChar(char inFirstChar) {
            this.firstChar = inFirstChar;
        }

        public void setGroup(CardGroup group) {
            this.group = group;
        }

        public void setMembers(List<CardInfo> memberIDList) {
            this.members = memberIDList;
        }

        public CardGroup getGroup() {
            return group;
        }

    }
}
