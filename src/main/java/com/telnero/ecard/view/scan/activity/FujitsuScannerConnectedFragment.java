/*
 * While waiting for the user to start a scan, this screen runs a looping scanner animation and a
 * countdown that reports onTimeout when it runs out. onCreateView reads the scan type and continue
 * flag from the arguments, chooses the title, prompt and countdown length, and builds a fresh
 * Timer, TimerTask and CountdownHandler. onActivityCreated then schedules the task. Every second
 * the task posts a what-1 message that the handler counts down on the main thread. Start-scan,
 * back and timeout reach the host through OnEventListener, and onDetach stops the animation, the
 * timer and any queued ticks.
 */
package com.telnero.ecard.view.scan.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class FujitsuScannerConnectedFragment extends Fragment {
    private static final String TAG = FujitsuScannerConnectedFragment.class.getSimpleName();
    private ImageView scannerImage;
    private AnimationDrawable scannerAnimation;
    /**
     * Static, so a value set from one instance's arguments is shared by all instances and kept
     * when a later instance has no arguments. CountdownHandler copies it at construction, so it
     * must be set before the handler is built.
     */
    private static int timeoutSeconds = 120; // 120s
    private Timer timer = null;
    private TimerTask timerTask = null;
    private CountdownHandler countdownHandler = null;
    private TextView buttonText = null;
    private TextView promptText = null;
    private OnEventListener listener = null;
    /**
     * Comes from the scanner_scan_type argument, default 1. Title, events and page names test for
     * 2, while the prompt tests for 1, so a value like 3 gets the card title with the other
     * prompt.
     */
    private int scanType = 1;


    private void setupTitleBar(View rootView) {
        SimpleTitleBar titleBar = (SimpleTitleBar) rootView.findViewById(R.id.title_bar);
        if (scanType == 2) {
            titleBar.setTitleText(R.string.fujitsu_scanner_function_card_scan);
        } else {
            titleBar.setTitleText(R.string.fujitsu_scanner_card_scan);
        }
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FujitsuScannerConnectedFragment.this.listener != null) {
                    FujitsuScannerConnectedFragment.this.listener.onBack();
                }
                if (scanType == 2) {
                    MobclickAgent.onEvent(getActivity(), "SC03_202");
                } else {
                    MobclickAgent.onEvent(getActivity(), "SC03_102");
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.error(TAG, "onActivityCreated");
        // The first tick comes after one second, then one every second. This relies on
        // onCreateView having already built timer and timerTask, since the lifecycle calls it
        // before onActivityCreated.
        timer.schedule(timerTask, 1000, 1000);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.error(TAG, "onAttach");
        if (context instanceof OnEventListener) {
            this.listener = (OnEventListener) context;
        } else {
            throw new RuntimeException(context.getClass().getSimpleName() + " must implement FujitsuScannerConnectedFragment.OnEventListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        rootView = inflater.inflate(R.layout.fragment_fujitsu_scanner_connected, container, false);

        scannerImage = (ImageView) rootView.findViewById(R.id.scanner_connect_failed_image);
        promptText = (TextView) rootView.findViewById(R.id.textView);
        // The layout must give this image an AnimationDrawable, or the cast throws. The animation
        // starts at once and is stopped in onDetach.
        scannerAnimation = (AnimationDrawable) scannerImage.getDrawable();
        scannerAnimation.start();

        if (getArguments() != null) {
            scanType = getArguments().getInt("scanner_scan_type", 1);
            // A continued scan gets a 60-tick countdown and a first scan gets 120. At one tick per
            // second, that is about one or two minutes before onTimeout.
            boolean continueScan = getArguments().getBoolean("IS_CONTINUE_SCAN", false);
            if (continueScan) {
                timeoutSeconds = 60; // 60s
            } else {
                timeoutSeconds = 120; // 120s
            }
        }
        if (scanType == 1) {
            promptText.setText(getResources().getString(R.string.fujitsu_scanner_connect_success_prompt1));
        } else {
            promptText.setText(getResources().getString(R.string.fujitsu_scanner_connect_success_prompt));
        }

        // Called after the arguments are read, so the title and the back-click event names use the
        // final scanType.
        setupTitleBar(rootView);

        LinearLayout startScanButton = (LinearLayout) rootView.findViewById(R.id.start_scan_button);
        startScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host starts the actual scan; this fragment only reports the tap and logs an
                // event named for the scan type.
                if (FujitsuScannerConnectedFragment.this.listener != null) {
                    FujitsuScannerConnectedFragment.this.listener.onStartScan();
                }
                if (scanType == 2) {
                    MobclickAgent.onEvent(getActivity(), "SC03_201");
                } else {
                    MobclickAgent.onEvent(getActivity(), "SC03_101");
                }
            }
        });

        TextView mTvPhone = (TextView) rootView.findViewById(R.id.cs_connected_custom_phone);
        mTvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tv = (TextView) v;
                CharSequence c = tv.getText();
                // Only dashes are stripped from the shown text before building the tel URI, so
                // "12-34" dials 1234.
                String num = c.toString().replace("-", "");
                Intent intent = new Intent("android.intent.action.DIAL",
                        Uri.parse("tel:" + num));
                startActivity(intent);
            }
        });

        // The label is the plain start-scan string. Each tick rewrites the same string, so no
        // remaining count is shown.
        String suffix = getString(R.string.fujitsu_scanner_start_scan);
        buttonText = (TextView) rootView.findViewById(R.id.button_text);
        buttonText.setText(suffix);
        // Any timer and pending ticks from an earlier view are stopped before new ones are made,
        // so an older countdown cannot still reach onTimeout.
        if (timer != null) {
            timer.cancel();
        }
        if (countdownHandler != null) {
            countdownHandler.removeMessages(1);
        }
        // Built in onCreateView on the main thread, so the handler uses the main looper and can
        // touch views. It captures timeoutSeconds now.
        countdownHandler = new CountdownHandler(this);
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread and only posts a message, leaving counting
                // and view updates to the handler.
                Message msg = new Message();
                msg.what = 1;
                countdownHandler.sendMessage(msg);
            }
        };

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.error(TAG, "onDetach");
        // Every teardown step is null-checked, so detaching before onCreateView has run does not
        // throw.
        if (scannerAnimation != null) {
            scannerAnimation.stop();
        }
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
        if (scanType == 2) {
            MobclickAgent.onPageEnd("SC03_2");
        } else {
            MobclickAgent.onPageEnd("SC03_1");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (scanType == 2) {
            MobclickAgent.onPageStart("SC03_2");
        } else {
            MobclickAgent.onPageStart("SC03_1");
        }
    }

    /**
     * Host callbacks: onStartScan from the button, onBack from the title bar, and onTimeout from
     * CountdownHandler when the count ends.
     */
    public interface OnEventListener {
        void onStartScan();

        void onTimeout();

        void onBack();
    }

    private static class CountdownHandler extends Handler {
        /**
         * Holds the fragment weakly, so queued ticks do not keep a detached fragment alive. A
         * cleared reference makes each message a no-op.
         */
        private final WeakReference<FujitsuScannerConnectedFragment> activityRef;
        private int remainingSeconds;

        public CountdownHandler(FujitsuScannerConnectedFragment activity) {
            this.remainingSeconds = timeoutSeconds;
            activityRef = new WeakReference<FujitsuScannerConnectedFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FujitsuScannerConnectedFragment fragment = activityRef.get();
            if (fragment != null) {
                if (msg.what == 1) {
                    // With timeoutSeconds 120, ticks 1 to 119 leave 119 down to 1 and only rewrite
                    // the label. The 120th tick reaches 0, about 120 seconds after scheduling,
                    // cancels the timer and calls onTimeout.
                    remainingSeconds -= 1;
                    if (remainingSeconds > 0) {
                        String text = fragment.getString(R.string.fujitsu_scanner_start_scan);
                        if (fragment.buttonText != null) {
                            fragment.buttonText.setText(text);
                        }
                    } else {
                        fragment.timer.cancel();
                        if (fragment.listener != null) {
                            fragment.listener.onTimeout();
                        }
                    }
                }
            }
        }
    }
}
