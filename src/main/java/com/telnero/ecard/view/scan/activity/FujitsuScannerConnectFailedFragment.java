/*
 * Shown when the scanner connection fails, this screen offers four ways out. The title bar's left
 * button finishes the hosting activity directly. The retry button hands control to the host
 * through onRetry and logs an analytics event. A phone text opens the dialer with its number
 * filled in, and a Wi-Fi text opens the system Wi-Fi settings. onAttach binds the host as listener
 * and rejects any host without the interface.
 */
package com.telnero.ecard.view.scan.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;

public class FujitsuScannerConnectFailedFragment extends Fragment {
    private static final String TAG = FujitsuScannerConnectFailedFragment.class.getSimpleName();
    /**
     * Host activity cast in onAttach. Its only callback is onRetry, fired from the retry button.
     */
    private OnEventListener listener = null;
    private void setupTitleBar(View rootView) {
        SimpleTitleBar titleBar = (SimpleTitleBar) rootView.findViewById(R.id.title_bar);
        titleBar.setTitleText(R.string.fujitsu_scanner_connect_failed);
        // Unlike retry, this bypasses the listener and ends the whole hosting activity.
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FujitsuScannerConnectFailedFragment.this.getActivity().finish();

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.error(TAG, "onActivityCreated");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.error(TAG, "onAttach");
        // Fails fast at attach time, so the cast below cannot throw and a wrongly built host is
        // caught before any click.
        if (context instanceof  OnEventListener) {
            this.listener = (OnEventListener)context;
        } else {
            throw new RuntimeException(context.getClass().getSimpleName() + " must implement FujitsuScannerConnectFailedFragment.OnEventListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.error(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View rootView = null;
        rootView = inflater.inflate(R.layout.fragment_fujitsu_scanner_connect_failed, container, false);

        setupTitleBar(rootView);

        LinearLayout retryButton = (LinearLayout) rootView.findViewById(R.id.retry_button);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host decides how to retry. The analytics event is sent after the callback
                // returns.
                if (FujitsuScannerConnectFailedFragment.this.listener != null) {
                    FujitsuScannerConnectFailedFragment.this.listener.onRetry();
                }

                MobclickAgent.onEvent(getActivity(), "SC0203");
            }
        });

        TextView mTvPhone = (TextView) rootView.findViewById(R.id.cs_fail_custom_phone);
        mTvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is read from the view's displayed text, so the dial target follows
                // the layout or string resource. Only dashes are removed, so "12-34" becomes
                // tel:1234, while spaces or parentheses would stay.
                TextView tv = (TextView) v;
                CharSequence c = tv.getText();
                String num = c.toString().replace("-", "");
                // This action string is the dial action, which opens the dialer with the number
                // filled in but does not place the call.
                Intent intent = new Intent("android.intent.action.DIAL",
                        Uri.parse("tel:" + num));
                startActivity(intent);
            }
        });

        TextView mTvWifi = (TextView) rootView.findViewById(R.id.cs_fail_custom_wifi);
        mTvWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system Wi-Fi settings screen so the user can change network before
                // tapping retry.
                Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(wifiSettingsIntent);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.error(TAG, "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.error(TAG, "onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.error(TAG, "onDetach");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends page timing for this screen; onResume starts it again, so each visible stretch
        // counts separately.
        MobclickAgent.onPageEnd("SC03");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SC03");
    }

    /**
     * Implemented by the host activity; onRetry is its only method.
     */
    public interface OnEventListener {
        void onRetry();
    }
}
