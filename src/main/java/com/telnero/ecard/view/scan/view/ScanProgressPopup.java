/*
 * A full-screen, non-focusable popup showing a message and two vertically drawn buttons over a
 * translucent dark backdrop. The constructor stores both click listeners and then calls initViews,
 * which inflates the layout, attaches the listeners and colours to the buttons, and plays a 300 ms
 * scale-in from the centre. animateOut plays the matching scale-out but does not dismiss the
 * popup, so dismissing stays with the caller.
 */
package com.telnero.ecard.view.scan.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.PopupWindow;

import com.telnero.ecard.R;

@SuppressLint("ViewConstructor")
public class ScanProgressPopup extends PopupWindow {
    private View.OnClickListener negativeListener;
    private View.OnClickListener positiveListener;

    private Context context;
    private View contentView;
    private VerticalTextView positiveButton, negativeButton;
    private VerticalTextView messageView;

    /**
     * The listeners must be stored before initViews runs, because it attaches them at once; a null
     * listener leaves that button without a click handler.
     */
    public ScanProgressPopup(Context c, View.OnClickListener nl, View.OnClickListener pl) {
        context = c;
        negativeListener = nl;
        positiveListener = pl;
        initViews();
    }

    public void initViews() {
        LayoutInflater inflator = (LayoutInflater) context.getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, the layout's own root params are ignored, and the popup's size comes
        // from the setWidth and setHeight calls below.
        contentView = inflator.inflate(R.layout.batch_scan_progress, null);
        this.setContentView(contentView);

        negativeButton = (VerticalTextView) contentView.findViewById(R.id.cs_dialog_negative);
        positiveButton = (VerticalTextView) contentView.findViewById(R.id.cs_dialog_positive);
        messageView = (VerticalTextView) contentView.findViewById(R.id.scan_dialog_message);

        negativeButton.setOnClickListener(negativeListener);
        positiveButton.setOnClickListener(positiveListener);

        negativeButton.setTextColor(context.getResources().getColor(R.color.popup_box_button_text));
        positiveButton.setTextColor(context.getResources().getColor(R.color.popup_box_button_text));

        messageView.setTextColor(context.getResources().getColor(R.color.pop_up_box_text));

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(false);
        // An alpha of 0xb0 (176 of 255) over black dims what lies behind the popup by about 69%.
        ColorDrawable backColor = new ColorDrawable(0xb0000000);
        setBackgroundDrawable(backColor);

        // Scales from 0 to 1 on both axes, pivoting on the content's own centre; fill-after false
        // returns the view to its normal state when the animation ends.
        ScaleAnimation aniSlide = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        aniSlide.setDuration(300);
        aniSlide.setFillAfter(false);
        contentView.startAnimation(aniSlide);
    }

    public void animateOut() {
        ScaleAnimation aniSlide = new ScaleAnimation(1, 0, 1, 0, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        aniSlide.setDuration(300);
        aniSlide.setFillAfter(false);
        contentView.startAnimation(aniSlide);
    }
}
