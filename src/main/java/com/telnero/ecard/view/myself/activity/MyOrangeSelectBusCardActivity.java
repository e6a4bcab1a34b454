/*
 * Lists bus card types read from one string array and, on tap, opens the app whose package name
 * sits at the same index in a second array, or the market page for that package when it is not
 * installed. The two arrays are index-aligned: list position i maps to packageNames.get(i), so the
 * package array must have at least as many entries as the type array.
 */
package com.telnero.ecard.view.myself.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *  MyOrange选择公交卡界面
 */
public class MyOrangeSelectBusCardActivity extends EventBusActivity implements AdapterView.OnItemClickListener {

    private SimpleTitleBar titleBar;
    /**
     * Parallel to packageNames; the adapter displays this same list object.
     */
    private List<String> busTypes;
    private List<String> packageNames;
    private ListView listView;
    private BusCardAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orange_select_bus_card);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter shows busTypes in order, so position is also the index into packageNames.
        String packageName = packageNames.get(position);
        if (isPackageInstalled(packageName)) {
            startActivity(getPackageManager().getLaunchIntentForPackage(packageName));
        } else {
            // Packages that are not installed open the market page for that package, with an empty
            // third argument.
            DeviceUtil.openMarket(this, packageName, "");
        }
    }

    /**
     * 判断package是否存在
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager manager = this.getPackageManager();
        // Builds the names of every installed package (flags 0) and checks membership; a null list
        // gives false, which leads to the market page.
        List<PackageInfo> packages = manager.getInstalledPackages(0);
        List<String> names = new ArrayList<>();
        if(packages != null){
            for(int i = 0; i<packages.size(); i++) {
                names.add(packages.get(i).packageName);
            }
        }
        return names.contains(packageName);
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.my_orange_bus_card_list);
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.hideRightLayout2();
        titleBar.hideRightLayout1();
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both lists must exist before loadBusTypes fills them and before the adapter takes its
        // reference to busTypes.
        busTypes = new ArrayList<>();
        packageNames = new ArrayList<>();

        loadBusTypes();
        adapter = new BusCardAdapter(this, busTypes);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * 公交卡类型
     */

    private void loadBusTypes() {
        String[] busTypesArray = getResources().getStringArray(R.array.my_orange_bus_type);
        String[] packagesArray = getResources().getStringArray(R.array.my_orange_bus_package_name);
        // Entries are appended in resource order, which keeps the index alignment between the two
        // lists.
        Collections.addAll(busTypes, busTypesArray);
        Collections.addAll(packageNames, packagesArray);
    }

    public class BusCardAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<String> items;

        public BusCardAdapter(Context context, List<String> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id; it is not used elsewhere in this activity.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows reuse the ViewHolder stored in their tag, so the text view lookup
            // happens only once for each inflated row.
            if (view == null) {
                view = inflater.inflate(R.layout.my_orange_select_bus_card_list_item, null);
                view.setTag(new ViewHolder(view));
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            String name = items.get(i);
            holder.nameView.setText(name);
            return view;
        }

        /**
         * Caches the name TextView of one row so getView avoids findViewById on every bind.
         */
        class ViewHolder {

            public TextView nameView;

            public ViewHolder(View view) {
                nameView = (TextView) view.findViewById(R.id.my_orange_bus_card_list_name);
            }
        }
    }
}
