/*
 * Shows the relation map fragment only when location permission is held. If onCreate finds the
 * permission, it sets up the title bar and puts in a RelationMapFragment, passing a non-zero
 * card_id from the launching intent together with type 3. If the permission is missing and the
 * fine-location app op is also off, an error dialog offers to open settings or to cancel, and both
 * choices finish the activity. A permission result for request code 101 either shows the map or
 * shows that same dialog.
 */
package com.telnero.ecard.view.cards;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.PermissionUtils;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;

public class RelationMapActivity extends EventBusActivity {

    private SimpleTitleBar titleBar;

    /**
     * Touching outside does not close the dialog, so the user has to pick one of the two buttons,
     * and each of them finishes the activity.
     */
    private void showErrorDialog(String error) {
        OraDialog.Builder builder = new OraDialog.Builder(this);
        View customView  = View.inflate(this, R.layout.fujitsu_scanner_err_dialog_default, null);
        TextView tv = (TextView)customView.findViewById(R.id.dialog_message);
        tv.setText(error);
        customView.findViewById(R.id.message_view_top).setVisibility(View.VISIBLE);
        customView.findViewById(R.id.message_img).setVisibility(View.GONE);
        builder.setCustomView(customView);
        builder.setPositiveButton(R.string.relation_map_gps_alert_button_open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                DeviceUtil.openSettings(RelationMapActivity.this);
                RelationMapActivity.this.finish();
            }
        });
        builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                RelationMapActivity.this.finish();
            }
        });
        Dialog dialog = builder.create(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * A RelationMapFragment already in the container, for example one restored after recreation,
     * is reused instead of adding another. commitAllowingStateLoss lets the replace go ahead even
     * if the activity state has already been saved.
     */
    private void showMapFragment() {
        initTitleBar();
        Fragment relationMapFragment = getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
        if (relationMapFragment == null || !(relationMapFragment instanceof RelationMapFragment)) {
            relationMapFragment = new RelationMapFragment();
            Intent intent = getIntent();
            // A card_id of 0 counts as absent, and then the fragment gets no arguments at all.
            if (intent != null && intent.getLongExtra("card_id", 0) != 0) {
                Bundle bundle = new Bundle();
                bundle.putLong("card_id", intent.getLongExtra("card_id", 0));
                bundle.putInt("type", 3);
                relationMapFragment.setArguments(bundle);
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.layout_fragment, relationMapFragment)
                    .commitAllowingStateLoss();
        }
        com.umeng.analytics.MobclickAgent.onEvent(RelationMapActivity.this, "RM01");
    }

    /**
     * Runs each time the map is shown; the left button only finishes the activity.
     */
    private void initTitleBar() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setTitleText(R.string.relation_map);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relation_map);

        // permission is the runtime permission check; appops is the fine-location app op, which is
        // used only when the permission check fails.
        boolean permission = PermissionUtils.checkLocationPermissions(this);
        Boolean appops = PermissionUtils.hasFineLocationOp(this);
        Logger.debug("RelationMapActivity", "onCreate permission : " + permission + " , appops : " + appops);
        if (permission) {
            showMapFragment();
        } else {
            Logger.debug("RelationMapActivity", "PermissionUtil.checkLocationPermission is false");

            // When the permission check fails but the app op is on, nothing more is shown here.
            if (!appops) {
                showErrorDialog(getResources().getString(R.string.map_start_error));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Only request code 101 is handled; results for any other code are ignored.
            case 101: {
                Logger.error("RelationMapActivity", "onRequestPermissionsResult LOCATION_REQUEST_CODE : " + PermissionUtils.verifyPermissions(grantResults) + " , " + PermissionUtils.hasFineLocationOp(this));
                // The decision rests on grantResults alone; the app op is only logged.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    showMapFragment();
                } else {
                    showErrorDialog(getResources().getString(R.string.map_start_error));
                }
                break;
            }
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("RelationMapActivity", " onResume ");
    }
}
