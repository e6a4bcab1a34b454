/*
 * Shows a small popup menu with a single delete button next to a long-pressed view. The
 * constructor inflates the menu and makes it dismiss on an outside tap. showAt either shows or
 * hides the popup. Tapping delete closes the popup, then calls the callback registered through
 * setOnDeleteListener.
 */
package com.telnero.ecard.framework.util;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.telnero.ecard.R;

public class LongPressPopupWindow extends PopupWindow {

    private View                mView;
    private Activity            activity;
    private LinearLayout        menuLayout;
    /**
     * Must be set through setOnDeleteListener before the delete button can be tapped, because the
     * click handler calls it without a check.
     */
    private DeleteCallback      deleteCallback;
    private View                deleteButton;

    private static String TAG = "OraLongPopupWindow";

    public LongPressPopupWindow(Activity context) {
        super(context);
        this.activity = context;
        initView();
    }

    private void initView() {
        mView = activity.getLayoutInflater().inflate(R.layout.fragment_message_options, null);
        menuLayout = (LinearLayout) mView.findViewById(R.id.menu_conversation);

        setWidth(LayoutParams.WRAP_CONTENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        // A background is set together with focusable and outside-touchable so that a tap outside
        // the popup dismisses it.
        setBackgroundDrawable(new BitmapDrawable());
        setFocusable(true);
        setOutsideTouchable(true);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(mView);
        final View.OnClickListener itemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Dismisses first, so the popup is already closed when the delete callback runs.
                dismiss();
                switch (view.getId()) {
                    case R.id.delete:
                        deleteCallback.onDelete();
                        break;
                }
            }
        };
        deleteButton = mView.findViewById(R.id.delete);
        deleteButton.setOnClickListener(itemClickListener);


        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.activity_snspopw_in);
        mView.startAnimation(animation);
    }

    /**
     * Acts as a toggle: if the popup is already showing, the call only dismisses it.
     */
    public void showAt(final View anchor) {
        if (!this.isShowing()) {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            Logger.debug("OraLongPopupWindow", "x : " + location[0]+" , y "+location[1]+" ,density : "+dm.density+" , H : "+anchor.getHeight());
            int height = ScreenUtils.getScreenHeight(activity);
            Logger.debug(TAG, "x "+location[0]);
            Logger.debug(TAG, "y "+location[1]);
            anchor.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // These are the anchor's laid-out size; the measure call above does not change
            // getHeight or getWidth.
            float ivItemHeight = anchor.getHeight();
            float ivItemWidth = anchor.getWidth();
            Logger.debug(TAG, "ivItemHeight "+ivItemHeight);
            Logger.debug(TAG, "ivItemWidth "+ivItemWidth);


            // Density is cast to int before scaling, so on a 2.75 density screen 54 dp becomes 108
            // px. Each branch uses the same x, which is the anchor left plus half the screen width
            // minus 40 dp: at density 3 and 1080 px width, that is left + 540 - 120. In this
            // branch the anchor is near the top, so the popup goes below it, at anchor top +
            // height - 5 dp.
            if(location[1] < 54*((int)dm.density)){
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0, 10*((int)dm.density), 0, 0);
                params.gravity = Gravity.CENTER;
                deleteButton.setLayoutParams(params);
                menuLayout.setBackgroundResource(R.drawable.message_item_top_delete);
                int yOffset = (int)ivItemHeight - 5*(int)dm.density;
                showAtLocation(anchor,Gravity.NO_GRAVITY,location[0]+dm.widthPixels/2-40*(int)dm.density,location[1]+yOffset);
            }else if((height - location[1]  < ((int)(ivItemHeight / 2)))){
                menuLayout.setBackgroundResource(R.drawable.message_item_delete);
                int yOffset = -15*(int)dm.density;
                showAtLocation(anchor,Gravity.NO_GRAVITY,location[0]+dm.widthPixels/2 - 40*(int)dm.density,location[1]+yOffset);
            }
            else {
                menuLayout.setBackgroundResource(R.drawable.message_item_delete);
                int yOffset = (int)(ivItemHeight / 2) - 45*(int)dm.density;
                showAtLocation(anchor,Gravity.NO_GRAVITY,location[0]+dm.widthPixels/2 - 40*(int)dm.density,location[1]+yOffset);
            }
        } else {
            dismiss();
        }
    }

    public void setOnDeleteListener(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public interface DeleteCallback {
        void onDelete();
    }
}
