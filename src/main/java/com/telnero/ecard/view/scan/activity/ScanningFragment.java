/*
 * Drives a card-scanning screen that switches between a running scan animation and a waiting
 * state, which shows the scanned-card list, a count prompt and continue/finish buttons. The host
 * activity must implement OnEventListener; it supplies the list adapter and receives the continue,
 * finish and exit events. In the waiting state a background Timer posts a tick each second to
 * CountdownHandler, which counts down from 60, rewrites the finish button and finishes the scan at
 * zero. The scanFinished flag is shared by the finish button and the handler, so onScanFinish runs
 * at most once. Methods that touch views need onCreateView to have run first.
 */
package com.telnero.ecard.view.scan.activity;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.view.scan.view.SafeLinearLayoutManager;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class ScanningFragment extends Fragment {
    private static final String TAG = ScanningFragment.class.getSimpleName();
    private ImageView scanImage;
    private AnimationDrawable scanAnimation;
    private OnEventListener listener = null;
    private LinearLayout bottomButtonBar = null;
    private Button finishButton = null;
    private Button continueButton = null;
    private View scanningLayout = null;
    private TextView promptText = null;
    private TextView exitPrompt = null;

    private RecyclerView listView = null;
    /**
     * Scan mode from the "scanner_scan_type" argument: 2 picks the alternate title, exit prompt
     * and analytics ids, and any other value picks the default ones.
     */
    private int scanType = 1;
    private Timer timer = null;
    private TimerTask timerTask = null;
    private CountdownHandler handler = null;
    /**
     * Both flags come from the arguments; if either is set, onCreateView keeps the list and prompt
     * visible instead of showing the animation alone.
     */
    private boolean isScanWaiting = false;
    private boolean isBackScanning = false;
    /**
     * Expected number of cards: above zero the prompt shows the count against this total,
     * otherwise the count alone.
     */
    private int cardTotal = 0;
    /**
     * Read from the "START_SCANNER_SCANNING" argument; the exit prompt shows only while this is 2
     * or less.
     */
    private int startScannerScanning = 0;
    protected SimpleTitleBar titleBar = null;
    /**
     * Set once the scan is finished by the button or by the countdown, and never cleared, so later
     * clicks or ticks cannot call onScanFinish again.
     */
    private boolean scanFinished = false;

    public ScanningFragment() {
        // Required empty public constructor
    }

    private void initTitleBar(View container) {
        // scanType is read here rather than with the other arguments in onCreateView, because the
        // title text chosen below depends on it.
        if (getArguments() != null) {
            scanType = getArguments().getInt("scanner_scan_type", 1);
        }
        titleBar = (SimpleTitleBar) container.findViewById(R.id.title_bar);
        if (scanType == 2) {
            titleBar.setTitleText(R.string.fujitsu_scanner_function_card_scan);
        } else {
            titleBar.setTitleText(R.string.fujitsu_scanner_card_scan);
        }

        titleBar.setLeftImage(R.drawable.simple_title_bar_back_select);
        titleBar.showLeftLayout();
        titleBar.hideRightLayout1();
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With cards already in the list, back does not leave: it switches to the waiting
                // state and restarts the countdown; with an empty list it asks the host to exit.
                if (getScannedCount() > 0) {
                    showScanWaiting(true);
                    startCountdown();
                } else {
                    if (listener != null) {
                        listener.onExit();
                    }
                }
            }
        });
        titleBar.setRightText1(R.string.fujitsu_scanner_continue_scan);
        titleBar.hideRightLayout1();

    }

    /**
     * Counts list items only when the adapter is the card adapter nested in the scan activity; no
     * adapter or any other adapter gives 0. It reads listView, so it works only after
     * onCreateView.
     */
    private int getScannedCount() {
        int count = 0;
        if (listView.getAdapter() != null && listView.getAdapter() instanceof FujitsuScannerCardScanActivity.CardAdapter) {
            count = ((FujitsuScannerCardScanActivity.CardAdapter) listView.getAdapter()).getItemCount();
        }

        return count;
    }

    /**
     * Like showScanWaiting, but continuing is disabled: the button is disabled and dimmed to 20%
     * alpha. The countdown also restarts.
     */
    public void showNoNetworkState() {
        Logger.error(TAG, "setScanNotNetWorkState");
        bottomButtonBar.setVisibility(View.VISIBLE);
        titleBar.hideRightLayout1();
        int count = getScannedCount();
        // The back button is hidden while any card is listed and shown while the list is empty.
        if (count > 0) {
            titleBar.hideLeftLayout();
        } else {
            titleBar.showLeftLayout();
        }
        continueButton.setEnabled(false);
        continueButton.setAlpha(0.2f);

        promptText.setVisibility(View.VISIBLE);
        String prompt = "";
        // For example, 3 scanned with a total of 10 fills the two-value prompt with 3 and 10; with
        // a total of 0, only 3 goes into the single-value prompt.
        if (cardTotal > 0) {
            prompt = String.format(getString(R.string.fujitsu_scanner_scan_finish_prompt2), count, cardTotal);
            promptText.setText(prompt);
        } else {
            prompt = String.format(getString(R.string.fujitsu_scanner_scan_finish_prompt), count);
            promptText.setText(prompt);
        }

        scanningLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        if (scanAnimation != null) {
            scanAnimation.stop();
        }

        // The exit hint shows only when startScannerScanning is 2 or less, and its text depends on
        // scanType.
        if (startScannerScanning <= 2) {
            if (scanType == 2) {
                exitPrompt.setText(getResources().getString((R.string.fujitsu_scanner_exit_prompt1)));
            } else {
                exitPrompt.setText(getResources().getString((R.string.fujitsu_scanner_exit_prompt)));
            }
            exitPrompt.setVisibility(View.VISIBLE);
        } else {
            exitPrompt.setVisibility(View.GONE);
        }

        // Unlike showScanWaiting, this method starts the countdown itself.
        startCountdown();
    }

    /**
     * Stores the total and refreshes the prompt and back button with the current count; it changes
     * no visibility, so the prompt shows only if another method has made it visible.
     */
    public void setTotalCount(int total) {
        cardTotal = total;
        String prompt = "";
        int count = getScannedCount();
        Logger.info(TAG, "  setTotal mTotal = " + cardTotal);
        if (cardTotal > 0) {
            prompt = String.format(getString(R.string.fujitsu_scanner_scan_finish_prompt2), count, cardTotal);
            promptText.setText(prompt);
        } else {
            prompt = String.format(getString(R.string.fujitsu_scanner_scan_finish_prompt), count);
            promptText.setText(prompt);
        }
        if (count > 0) {
            titleBar.hideLeftLayout();
        } else {
            titleBar.showLeftLayout();
        }
    }

    /**
     * Switches to the waiting state: the bottom bar is shown with continue enabled at full alpha,
     * the animation is stopped and hidden, and the list and prompt are shown. The countdown is not
     * started here; callers pair this with startCountdown.
     */
    public void showScanWaiting(boolean isBack) {
        Logger.error(TAG, "setScanWaiting");
        bottomButtonBar.setVisibility(View.VISIBLE);
        continueButton.setEnabled(true);
        continueButton.setAlpha(1f);
        titleBar.hideRightLayout1();
        int count = getScannedCount();
        if (count > 0) {
            titleBar.hideLeftLayout();
        } else {
            titleBar.showLeftLayout();
        }

        // At 200 or more cards, the right title-bar button gets a handler that only shows the
        // maximum-cards toast.
        if (count >= 200) {
            titleBar.setRight1ClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = getActivity();
                    ToastUtils.showToast(context, context.getResources().getString(R.string.fujitsu_scanner_max_card_prompt));
                }
            });

        }

        promptText.setVisibility(View.VISIBLE);
        String prompt = "";
        Logger.info(TAG, "  setScanWaiting mTotal = " + cardTotal);
        if (cardTotal > 0) {
            prompt = String.format(getString(R.string.fujitsu_scanner_scan_finish_prompt2), count, cardTotal);
            promptText.setText(prompt);
        } else {
            prompt = String.format(getString(R.string.fujitsu_scanner_scan_finish_prompt), count);
            promptText.setText(prompt);
        }

        scanningLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        if (scanAnimation != null) {
            scanAnimation.stop();
        }

        if (startScannerScanning <= 2) {
            if (scanType == 2) {
                exitPrompt.setText(getResources().getString((R.string.fujitsu_scanner_exit_prompt1)));
            } else {
                exitPrompt.setText(getResources().getString((R.string.fujitsu_scanner_exit_prompt)));
            }
            exitPrompt.setVisibility(View.VISIBLE);
        } else {
            exitPrompt.setVisibility(View.GONE);
        }
    }

    /**
     * Each call replaces any running timer and task, because a cancelled java.util.Timer cannot
     * schedule again and a TimerTask can be scheduled only once. The task runs on the timer's
     * thread, so it only posts a what=1 message, and the handler does the counting. It needs
     * handler, which onCreateView creates.
     */
    public void startCountdown() {
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        if (timerTask != null) {
            timerTask.cancel();
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        };

        // Resetting to 60 before scheduling makes a restart count from the full time; the first
        // tick comes after 1 s and then one every second.
        handler.setCountdown(60);
        timer.schedule(timerTask, 1000, 1000);
    }

    /**
     * Shows the list and prompt with the current count and stops the animation, but leaves the
     * bottom bar and the countdown as they are.
     */
    public void showBackScanning() {
        int count = getScannedCount();
        listView.setVisibility(View.VISIBLE);
        promptText.setVisibility(View.VISIBLE);
        String prompt = "";
        if (cardTotal > 0) {
            prompt = String.format(getString(R.string.fujitsu_scanner_scan_finish_prompt2), count, cardTotal);
            promptText.setText(prompt);
        } else {
            prompt = String.format(getString(R.string.fujitsu_scanner_scan_finish_prompt), count);
            promptText.setText(prompt);
        }

        scanningLayout.setVisibility(View.GONE);
        if (scanAnimation != null) {
            scanAnimation.stop();
        }

        if (count > 0) {
            titleBar.hideLeftLayout();
        } else {
            titleBar.showLeftLayout();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.error(TAG, "onAttach");
        // Any context that does not implement OnEventListener throws here, so the fragment cannot
        // attach to such a host.
        if (context instanceof OnEventListener) {
            listener = (OnEventListener) context;
        } else {
            throw new RuntimeException(context.getClass().getSimpleName() + " must implement " +
                    "FujitsuScannerScanningFragment.OnEventListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View curView = inflater.inflate(R.layout.fragment_fujitsu_scanner_scanning, container, false);
        scanImage = (ImageView) curView.findViewById(R.id.scanner_scanning_image);
        // The image's drawable must be an AnimationDrawable, or this cast throws
        // ClassCastException.
        scanAnimation = (AnimationDrawable) scanImage.getDrawable();
        scanAnimation.start();
        initTitleBar(curView);
        if (getArguments() != null) {
            cardTotal = getArguments().getInt("CARD_TOTAL", 0);
            startScannerScanning = getArguments().getInt("START_SCANNER_SCANNING", 0);
            Logger.error(TAG, "onCreateView mStartScannerScanning1 = " + startScannerScanning);
        }

        Logger.error(TAG, "onCreateView mStartScannerScanning2 = " + startScannerScanning);
        scanningLayout = curView.findViewById(R.id.scanner_scanning_layout);

        continueButton = (Button) curView.findViewById(R.id.continue_scan_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the timer and drops any tick already queued, so a pending message cannot
                // keep counting or finish the scan after the user continues.
                if (timer != null) {
                    timer.cancel();
                }
                if (timerTask != null) {
                    timerTask.cancel();
                }
                handler.removeMessages(1);
                if (bottomButtonBar != null) {
                    bottomButtonBar.setVisibility(View.GONE);
                    exitPrompt.setVisibility(View.GONE);
                    titleBar.hideRightLayout1();
                }
                if (listener != null) {
                    listener.onContinueScan();
                }
                // The analytics event id depends on scanType.
                if(scanType == 2) {
                    MobclickAgent.onEvent(getActivity(), "SC04_201");
                }else{
                    MobclickAgent.onEvent(getActivity(), "SC04_101");
                }
            }
        });

        finishButton = (Button) curView.findViewById(R.id.scan_finish_button);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scanFinished check, shared with CountdownHandler, blocks a second finish;
                // timer and task are set to null so later null checks skip them.
                if (listener != null &&
                        !scanFinished) {
                    scanFinished = true;
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    if (timerTask != null) {
                        timerTask.cancel();
                        timerTask = null;
                    }

                    listener.onScanFinish();

                    if(scanType == 2) {
                        MobclickAgent.onEvent(getActivity(), "SC04_202");
                    }else{
                        MobclickAgent.onEvent(getActivity(), "SC04_102");
                    }
                }
            }
        });
        // This is the same view as finishButton; its label starts at the full 60 seconds before
        // any tick.
        Button finishBtn = (Button) curView.findViewById(R.id.scan_finish_button);
        finishBtn.setText(String.format(getString(R.string.fujitsu_scanner_scan_finish), "60"));

        listView = (RecyclerView) curView.findViewById(R.id.list_view);
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new SafeLinearLayoutManager(getActivity()));
        // The host attaches its adapter to the list here; getScannedCount counts only if it is the
        // card adapter.
        if (listener != null) {
            listener.setAdapter(listView);
        }

        bottomButtonBar = (LinearLayout) curView.findViewById(R.id.bottom_button_bar);
        bottomButtonBar.setVisibility(View.GONE);
        titleBar.hideRightLayout1();

        promptText = (TextView) curView.findViewById(R.id.text_view);
        exitPrompt = (TextView) curView.findViewById(R.id.fujitsu_prompt);
        exitPrompt.setVisibility(View.GONE);

        // The handler must exist before the argument check below, because the waiting path starts
        // the countdown, which sends ticks to it.
        handler = new CountdownHandler(this);

        if (getArguments() != null) {
            isScanWaiting = getArguments().getBoolean("IS_SCAN_WAITING", false);
            isBackScanning = getArguments().getBoolean("IS_BACK_SCANNING", false);
            // When reopened in the waiting state, the buttons are shown and the countdown starts
            // at once.
            if (isScanWaiting) {
                showScanWaiting(true);
                startCountdown();
            }
        }

        // When an adapter is set and this is neither back scanning nor waiting, the list and
        // prompt are hidden so the scanning animation shows alone.
        if (listView.getAdapter() != null && !isBackScanning && !isScanWaiting) {
            listView.setVisibility(View.GONE);
            promptText.setVisibility(View.GONE);
        }

        return curView;
    }

    @Override
    public void onDetach() {
        // Stops the animation and timer and drops queued ticks, so the countdown does not go on
        // while the fragment is detached.
        super.onDetach();
        Logger.error(TAG, "onDetach");
        if (scanAnimation != null) {
            scanAnimation.stop();
        }
        if (timer != null) {
            timer.cancel();
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (handler != null) {
            handler.removeMessages(1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Page start and end use the same scanType-based name, so each resume is paired with its
        // pause.
        if (scanType == 2) {
            MobclickAgent.onPageEnd("SC04_2");
        } else {
            MobclickAgent.onPageEnd("SC04_1");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (scanType == 2) {
            MobclickAgent.onPageStart("SC04_2");
        } else {
            MobclickAgent.onPageStart("SC04_1");
        }
    }

    /**
     * Callbacks the host activity implements; setAdapter receives the list view so the host can
     * attach an adapter to it.
     */
    public interface OnEventListener {
        public void setAdapter(RecyclerView adapter);

        public void onContinueScan();

        public void onScanFinish();

        public void onExit();
    }

    /**
     * Counts the auto-finish time down once per tick and finishes the scan when it runs out.
     */
    private static class CountdownHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep the fragment reachable; once it is
         * cleared, ticks do nothing.
         */
        private final WeakReference<ScanningFragment> fragmentRef;
        /**
         * Seconds left; setCountdown resets it and each tick decrements it.
         */
        private int mCountdown = 60;

        public CountdownHandler(ScanningFragment fragment) {
            fragmentRef = new WeakReference<ScanningFragment>(fragment);
        }

        public void setCountdown(int countdown) {
            mCountdown = countdown;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ScanningFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    case 1:
                        // For example, after setCountdown(60) the first tick shows 59 and the
                        // sixtieth tick reaches 0 and finishes the scan; ticks already queued go
                        // below zero, but scanFinished stops a second finish.
                        mCountdown--;
                        if (mCountdown > 0) {
                            String info = String.format(fragment.getString(R.string.fujitsu_scanner_scan_finish), "" + mCountdown);
                            fragment.finishButton.setText(info);
                        } else {
                            // The flag also keeps this branch from running after the finish button
                            // has set timer to null.
                            if (!fragment.scanFinished) {
                                fragment.scanFinished = true;
                                fragment.timer.cancel();
                                fragment.listener.onScanFinish();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
