/*
 * Shown once a scanner is connected, this screen lets the user pick one of two layouts and reports
 * the pick to the host activity as an int: the business-card layout reports 1 and the
 * function-card layout reports 2. onAttach stores the host as the only listener, and close and
 * selection are passed back through it. Each tap also records an analytics event, and onResume and
 * onPause bracket the page-view timing under one page name. onDetach releases the countdown timer
 * and handler fields when they are set.
 */
package com.telnero.ecard.view.scan.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class FujitsuScannerChooseFragment extends Fragment {
    private static final String TAG = FujitsuScannerChooseFragment.class.getSimpleName();
    private static int timeoutSeconds = 60; // 60s
    private Timer timer = null;
    private TimerTask timerTask = null;
    private CountdownHandler countdownHandler = null;
    /**
     * Last chosen type code, starting at 1. Each click handler writes it just before passing it to
     * onTypeSelected, so it always matches the most recent report.
     */
    private int selectedType = 1;
    /**
     * Assigned in onAttach from the host context. The null checks before each call keep a click
     * from failing if it is unset.
     */
    private OnEventListener listener = null;
    private LinearLayout businessCardLayout;
    private LinearLayout functionCardLayout;

    /**
     * The left close icon forwards to the host's onClose and does not finish the activity itself,
     * so the host decides what closing means.
     */
    private void setupTitleBar(View rootView) {
        SimpleTitleBar titleBar = (SimpleTitleBar) rootView.findViewById(R.id.title_bar);
        titleBar.setTitleText(R.string.fujitsu_scanner_connect_success);
        titleBar.setLeftImage(R.drawable.icon_close_default);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FujitsuScannerChooseFragment.this.listener != null) {
                    FujitsuScannerChooseFragment.this.listener.onClose();
                }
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
        // Throwing here exposes a host without the interface when the fragment attaches rather
        // than at the first tap. After this check the cast cannot fail.
        if (context instanceof  OnEventListener) {
            this.listener = (OnEventListener)context;
        } else {
            throw new RuntimeException(context.getClass().getSimpleName() + " must implement FujitsuScannerChooseFragment.OnEventListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View rootView = null;
        rootView = inflater.inflate(R.layout.fragment_fujitsu_scanner_choose, container, false);
        setupTitleBar(rootView);

        businessCardLayout = (LinearLayout)rootView.findViewById(R.id.check_business_card);
        businessCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is set before the callback so that it and the reported value agree.
                // The analytics event is sent after the host has handled the selection.
                selectedType = 1;
                if (FujitsuScannerChooseFragment.this.listener != null) {
                    FujitsuScannerChooseFragment.this.listener.onTypeSelected(FujitsuScannerChooseFragment.this.selectedType);
                }
                MobclickAgent.onEvent(getActivity(), "SC0201");
            }
        });

        functionCardLayout = (LinearLayout)rootView.findViewById(R.id.check_function_card);
        functionCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the business-card handler, with type code 2 and its own event
                // name.
                selectedType = 2;
                if (FujitsuScannerChooseFragment.this.listener != null) {
                    FujitsuScannerChooseFragment.this.listener.onTypeSelected(FujitsuScannerChooseFragment.this.selectedType);
                }
                MobclickAgent.onEvent(getActivity(), "SC0202");
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.error(TAG, "onDetach");
        // Cancelling the timer stops new ticks from being posted. Removing pending what-1 messages
        // then drops ticks already queued, so they are not handled after detach.
        if (timer != null) {
            timer.cancel();
        }
        if (countdownHandler != null) {
            countdownHandler.removeMessages(1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Page timing ends here and restarts in onResume, so each visible stretch is counted
        // separately under the same page name.
        MobclickAgent.onPageEnd("SC02");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SC02");
    }


    /**
     * Callbacks the host activity must implement. onTypeSelected receives 1 or 2 from the click
     * handlers, and onCancel comes from CountdownHandler when its count reaches zero.
     */
    public interface OnEventListener {
        void onClose();
        void onTypeSelected(int type);
        void onCancel();
    }

    /**
     * Counts down by one for each message whose what is 1. At zero or below it cancels the
     * fragment's timer and reports onCancel. A queued message holds the fragment only weakly, so
     * it does not keep the fragment alive.
     */
    private static class CountdownHandler extends Handler {
        private WeakReference<FujitsuScannerChooseFragment> activityRef;
        private int remainingSeconds;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FujitsuScannerChooseFragment fragment = activityRef.get();
            if (fragment != null) {
                if (msg.what == 1) {
                    remainingSeconds -= 1;
                    if (remainingSeconds <= 0) {
                        fragment.timer.cancel();
                        if (fragment.listener != null) {
                            fragment.listener.onCancel();
                        }
                    }
                }
            }
        }
    }
}
