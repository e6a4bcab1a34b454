/*
 * Shows a helper overlay placed from the int array passed as 'loc': the array is handed to a
 * CircleMaskView that fills the tips root view, and a text tip is positioned from entries 2 and 3
 * of the same array. A tap on the overlay or the tip, or Back, closes the screen with no window
 * animation.
 */
package com.telnero.ecard.view.cards.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.ScreenUtils;
import com.telnero.ecard.framework.view.CircleMaskView;

public class NewHandhelperScanActivity extends EventBusActivity{

    /**
     * Screen coordinates from the 'loc' extra; the extra must be present and hold at least four
     * entries, or initViews fails.
     */
    private int[] location;

    RelativeLayout tipsRootView;
    TextView tipsTextView;

    private void initViews() {
        tipsRootView = (RelativeLayout) findViewById(R.id.tips_rootview);
        tipsTextView = (TextView) findViewById(R.id.textview);

        CircleMaskView cmv = new CircleMaskView(this);
        cmv.setCircleLocation(location);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        tipsRootView.addView(cmv, params);
        tipsRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);
            }
        });

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tipsTextView.getLayoutParams();
        // The tip's right edge is placed at location[2] from the screen's left edge: on a screen
        // 1080 pixels wide with location[2] = 1000, rightMargin is 80. Its top sits 8dp below
        // location[3]. The cast needs the tip's parent to be a FrameLayout.
        layoutParams.rightMargin = ScreenUtils.getScreenWidth(NewHandhelperScanActivity.this) - location[2];
        layoutParams.topMargin = location[3] + (int) DimenUtil.dpToPx(NewHandhelperScanActivity.this, 8.0F);
        tipsTextView.setLayoutParams(layoutParams);
        tipsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newhandhelper_scan);
        // location is read before initViews, which indexes it.
        location = getIntent().getIntArrayExtra("loc");

        initViews();
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, 0);
    }
}
