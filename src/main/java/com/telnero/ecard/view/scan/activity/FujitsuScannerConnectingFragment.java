/*
 * While the scanner connection is in progress, this screen shows two loading images, white and
 * gray, spinning side by side. The host reports a failure by calling handleConnectFailure, which
 * stops any timers and both animations and then opens one modal dialog. Pressing that dialog's
 * button finishes the hosting activity. The dialogShown flag lets repeated failure reports share a
 * single dialog. onDetach runs the same timer and animation teardown.
 */
package com.telnero.ecard.view.scan.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class FujitsuScannerConnectingFragment extends Fragment {
    private static final String TAG = FujitsuScannerConnectingFragment.class.getSimpleName();
    private TextView promptText = null;
    private OnEventListener listener = null;
    private Timer timer = null;
    private TimerTask timerTask = null;
    private CountdownHandler countdownHandler = null;
    /**
     * True from when the failure dialog is built until its button is pressed, so repeated
     * handleConnectFailure calls show at most one dialog.
     */
    private boolean dialogShown = false;
    private ImageView loadingWhite;
    private ImageView loadingGray;

    private void setupTitleBar(View rootView) {
        SimpleTitleBar titleBar = (SimpleTitleBar) rootView.findViewById(R.id.title_bar);
        titleBar.setTitleText(R.string.fujitsu_scanner_connecting_title);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FujitsuScannerConnectingFragment.this.getActivity().finish();
            }
        });
    }

    /**
     * Each part is null-checked because any of them may be unset. Repeated calls have no further
     * effect, which lets both handleConnectFailure and onDetach use it.
     */
    private void cancelTimers() {
        if (timer != null) {
            timer.cancel();
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (countdownHandler != null) {
            countdownHandler.removeMessages(1);
        }
    }

    /**
     * Loads fresh white and gray animations and restarts each image. Clearing first drops any
     * animation already running, so the two start together.
     */
    private void startLoadingAnimation() {
        Animation animaWhite = AnimationUtils.loadAnimation(getActivity(), R.anim.card_extend_loading_anima_white);
        // A linear interpolator keeps the speed constant, with no easing at the start or end of
        // each cycle.
        animaWhite.setInterpolator(new LinearInterpolator());
        loadingWhite.clearAnimation();
        loadingWhite.startAnimation(animaWhite);

        Animation animaGray = AnimationUtils.loadAnimation(getActivity(), R.anim.card_extend_loading_anima_gray);
        animaGray.setInterpolator(new LinearInterpolator());
        loadingGray.clearAnimation();
        loadingGray.startAnimation(animaGray);
    }

    /**
     * Needs the views found in onCreateView; before that, both image fields are null.
     */
    private void clearLoadingAnimation() {
        loadingWhite.clearAnimation();
        loadingGray.clearAnimation();
    }

    /**
     * The flag is set before building so that a second failure report arriving meanwhile does not
     * open another dialog.
     */
    private void showConnectFailedDialog() {
        dialogShown = true;
        OraDialog.Builder builder = new OraDialog.Builder(getActivity());

        View view = View.inflate(getActivity(), R.layout.ora_dialog_content_layout, null);
        TextView message = (TextView) view.findViewById(R.id.dialog_message);
        message.setText(R.string.fujitsu_scanner_connect_failed_prompt);
        builder.setCustomView(view);
        builder.setPositiveButton(R.string.dialog_info_sured, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogShown = false;
                dialog.dismiss();
                // Finishing the activity ends the whole connect flow rather than returning to an
                // earlier screen.
                FujitsuScannerConnectingFragment.this.getActivity().finish();
            }
        });
        Dialog dialog2 = builder.create(true);
        // A touch outside does not dismiss the dialog, which keeps the positive button as the way
        // out through the handler above.
        dialog2.setCanceledOnTouchOutside(false);
        dialog2.show();
    }

    /**
     * Called by the host on failure. It stops ticks and the spinner before the dialog opens, and
     * it needs an attached fragment with its views created, because it uses getActivity() and the
     * image fields.
     */
    public void handleConnectFailure() {
        cancelTimers();
        clearLoadingAnimation();
        if (!dialogShown) {
            showConnectFailedDialog();
        }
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
        rootView = inflater.inflate(R.layout.fragment_fujitsu_scanner_connecting, container, false);

        setupTitleBar(rootView);

        promptText = (TextView) rootView.findViewById(R.id.fujitsu_scanner_connecting_prompt);
        loadingWhite = (ImageView) rootView.findViewById(R.id.fujitsu_scanner_connecting_loading_white);
        loadingGray = (ImageView) rootView.findViewById(R.id.fujitsu_scanner_connecting_loading_gray);

        startLoadingAnimation();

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
        // The same teardown as a failure, so no timer tick or animation outlives the host.
        cancelTimers();
        clearLoadingAnimation();
    }

    /**
     * Host callback for a connect countdown reaching zero in CountdownHandler.
     */
    public interface OnEventListener {
        void onConnectTimeout();
    }

    private static class CountdownHandler extends Handler {
        private WeakReference<FujitsuScannerConnectingFragment> activityRef;
        private int remainingSeconds;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The weak reference lets a detached fragment be collected. Messages arriving after
            // that do nothing.
            FujitsuScannerConnectingFragment fragment = activityRef.get();
            if (fragment != null) {
                if (msg.what == 1) {
                    remainingSeconds -= 1;
                    if (remainingSeconds <= 0) {
                        fragment.timer.cancel();
                        fragment.listener.onConnectTimeout();
                    }
                }
            }
        }
    }
}
