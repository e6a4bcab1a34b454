/*
 * Base screen that joins the app-wide message dispatcher and builds a custom action bar. onCreate
 * runs in a fixed order: the inherited setup first, then the intent and a ListenerHandler wrapping
 * this activity, then registration of that handler with the singleton MessageDispatcher, and
 * finally the subclass's initViews and loadData. Broadcast messages reach handleNetMessage or
 * handleLocalMessage through that handler. The resumed flag is true only between onResume and
 * onPause, and it gates every toast. onDestroy unregisters the handler so the singleton no longer
 * posts to a finished activity.
 */
package com.telnero.ecard.framework.base;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.messaging.ListenerHandler;
import com.telnero.ecard.framework.messaging.MessageDispatcher;
import com.telnero.ecard.framework.messaging.MessageListener;
import com.telnero.ecard.framework.util.DeviceUtils;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.util.ArrayList;

public abstract class BaseActivity extends EventBusActivity implements MessageListener,
        View.OnClickListener {
    protected Intent intent;
    protected boolean networkAvailable;
    protected ListenerHandler handler;
    protected String tag = this.getClass().getSimpleName();
    private MessageDispatcher dispatcher;
    private boolean pendingRefresh = false;
    private boolean resumed = false;
    public SimpleTitleBar titleBar;
    public ImageLoader imageLoader = ImageLoader.getInstance();

    private ArrayList<Integer> pendingCodes = new ArrayList<Integer>();
    protected boolean exitOnBack = false;
    protected boolean swipeEnabled = true;

    /**
     * Must run after initIntentAndHandler. Otherwise a null entry is added, which handleMessage
     * skips, and this activity would receive nothing.
     */
    private void initDispatcher() {
        dispatcher = MessageDispatcher.getInstance();
        dispatcher.addHandler(handler);
    }

    private void initIntentAndHandler() {
        intent = this.getIntent();
        handler = new ListenerHandler(this);
    }

    protected abstract void initViews(Bundle savedInstanceState);

    protected abstract void loadData();

    /**
     * Replaces the framework action bar's content with the customactionbar layout and writes title
     * into its center_title view. When getActionBar returns null, nothing changes.
     */
    protected void setupActionBar(String title, int iconResId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setIcon(iconResId);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater inflator = (LayoutInflater) getApplicationContext()
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = inflator.inflate(R.layout.customactionbar, null);
            actionBar.setCustomView(v, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            TextView textview = (TextView) v.findViewById(R.id.center_title);
            textview.setText(title);
        }
    }

    @Override
    public boolean handleNetMessage(Message msg) {
        // The first code only schedules the second one 100 ms later on this activity's own
        // handler. Whether that delayed message comes back here depends on how ListenerHandler
        // classifies its code. The toast case rechecks resumed so nothing shows once the screen
        // has paused. Every path returns false.
        switch (msg.what) {
            case 268451876:
                handler.sendEmptyMessageDelayed(268451877, 100);
                break;

            case 268451877:
                if (resumed) {
                    showToast(R.string.err_no_network_wait);
                }
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Shows a toast only while resumed. The top of the window's visible display frame is taken as
     * the status bar height and passed to ToastUtils to place the toast. Any exception is printed
     * and dropped, so a failing toast does not propagate to the caller.
     */
    public void showToast(int msgResid) {
        if (resumed) {
            try {
                Rect frame = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                int statusBarHeight = frame.top;
                Logger.error("ecard_dev", "enter showToast top = " + statusBarHeight);
                ToastUtils.showToastWithIcon(this, getString(msgResid), Toast.LENGTH_SHORT, statusBarHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean handleLocalMessage(Message msg) {
        return false;
    }


    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initIntentAndHandler();
        networkAvailable = DeviceUtils.isOraDevice();
        // Runs before initViews, so a subclass that calls setupActionBar again with its own title
        // replaces this empty default.
        setupActionBar("", R.drawable.ic_launcher);
        initDispatcher();
        // loadData runs after the handler is registered, so messages dispatched while it loads are
        // delivered to this activity.
        initViews(savedInstanceState);
        loadData();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy. dispatcher stays null only if onCreate stopped
        // before initDispatcher.
        if (dispatcher != null) {
            dispatcher.removeHandler(handler);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so no toast starts while the activity is pausing.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void setTitle(int titleId) {
        // Uses the custom title bar when a subclass has assigned one, otherwise the standard
        // activity title.
        if (titleBar != null) {
            titleBar.setTitleText(titleId);
        } else {
            super.setTitle(titleId);
        }
    }
}
