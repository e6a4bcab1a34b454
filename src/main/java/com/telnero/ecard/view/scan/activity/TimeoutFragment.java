/*
 * Shows a timeout screen whose only action is the title bar's back button, which forwards to the
 * host activity's onTimeoutBack. The host must implement this fragment's OnEventListener, which is
 * checked when the fragment attaches.
 */
package com.telnero.ecard.view.scan.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;

public class TimeoutFragment extends Fragment {
    private static final String TAG = TimeoutFragment.class.getSimpleName();
    private OnEventListener listener = null;
    public TimeoutFragment() {
        // Required empty public constructor
    }

    private void initTitleBar(View container) {
        SimpleTitleBar titleBar = (SimpleTitleBar) container.findViewById(R.id.title_bar);
        titleBar.setTitleText(R.string.fujitsu_scanner_timeout);
        // onAttach sets the listener before onCreateView builds the title bar, so the listener is
        // normally present when this is clicked.
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTimeoutBack();
                }
            }
        });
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
                    "FujitsuScannerConnectedFragment.OnEventListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View curView = inflater.inflate(R.layout.fragment_fujitsu_scanner_timeout, container, false);
        initTitleBar(curView);
        return curView;
    }

    /**
     * The one callback, used when leaving the timeout screen.
     */
    public interface OnEventListener {
        public void onTimeoutBack();
    }
}
