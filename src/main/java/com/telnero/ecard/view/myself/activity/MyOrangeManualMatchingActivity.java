package com.telnero.ecard.view.myself.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairing without the QR code (the scanner's "manual" button): lists the phone's paired Bluetooth
 * devices; the one tapped is matched through MyOrangeScanMatchingActivity (match_type 2).
 */
public class MyOrangeManualMatchingActivity extends EventBusActivity {

    private final List<String> addresses = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orange_manual_matching);
        SimpleTitleBar titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitleText(R.string.my_orange_manual_matching);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        List<String> names = new ArrayList<String>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.getBondedDevices() != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                names.add(device.getName() + "\n" + device.getAddress());
                addresses.add(device.getAddress());
            }
        }
        ListView listView = (ListView) findViewById(R.id.my_orange_device_list);
        listView.setEmptyView(findViewById(R.id.my_orange_device_empty));
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MyOrangeManualMatchingActivity.this, MyOrangeScanMatchingActivity.class);
                intent.putExtra("address", addresses.get(position));
                intent.putExtra("match_type", 2);
                startActivity(intent);
                finish();
            }
        });
    }
}
