/*
 * Builds a title bar in code from a centred title, a left slot and two right slots. The left slot
 * holds an image, a badge text and a label, and each right slot holds an image and a label.
 * Initial text, sizes, colours, padding and clickability come from the OraTitleBar styled
 * attributes, read through the shared styledAttributes field. Outside edit mode, the first right
 * slot must be built before the second, because the second is placed left of it by id. Afterwards,
 * setters switch each slot between image and text by toggling visibility and attach listeners to
 * the slot layouts. applySearchStyle restyles the title as a search field.
 */
package com.telnero.ecard.framework.view.titlebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.m7.imkfsdk.util.DensityUtil;

/**
 * Represent a title bar
 */
public class SimpleTitleBar extends RelativeLayout {

    protected TextView titleText;
    protected TextView leftText,rightText1,rightText2;
    protected ImageView leftImage, rightImage1, rightImage2;
    protected FrameLayout rightLayout1, rightLayout2, leftLayout, titleLayout;
    protected TextView leftMessageNum ;
    /**
     * Display density used to turn dp fallbacks into pixels; at density 3 the default title size
     * is 18 × 3 = 54 px.
     */
    protected float density;
    /**
     * Read by the init methods and recycled at the end of initViews outside edit mode, so later
     * code must not read it.
     */
    protected TypedArray styledAttributes;
    /**
     * Created in initViews; here only setPopWindowListener uses it.
     */
    protected TitlebarPopupMenu popWindowHelper;

    private Context context;

    public SimpleTitleBar(Context context) {
        super(context);
        this.context = context;
        // With a null AttributeSet only theme values apply, and otherwise the fallbacks given in
        // the init methods.
        styledAttributes = context.obtainStyledAttributes(null, R.styleable.OraTitleBar);
        initViews(context);
    }

    public SimpleTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.OraTitleBar);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        popWindowHelper = new TitlebarPopupMenu(this.context);
        // In the layout editor no child views are built, so the view fields stay null there.
        if(!isInEditMode()){
            initTitleView(context);
            initLeftView(context);
            initRightView1(context);
            initRightView2(context);
            styledAttributes.recycle();
        }
    }

    /**
     * Attribute indices used here are 0 for text, 1 for colour, 2 for size and 9 for horizontal
     * padding.
     */
    private void initTitleView(Context context) {
        titleText = new TextView(context);

        CharSequence tileString = styledAttributes.getText(0);
        // getDimensionPixelSize returns whole pixels, and the fallback is truncated too: 18 ×
        // 2.625 = 47.25 becomes 47 px.
        float titleTextSize = styledAttributes.getDimensionPixelSize(
                2, (int)(18 * density));

        int titleTextColor = styledAttributes.getColor(1,
                getResources().getColor(R.color.titlebar_text));

        titleText.setText(tileString);
        // The size is already in pixels, so COMPLEX_UNIT_PX keeps it from being scaled a second
        // time.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        titleText.setTextColor(titleTextColor);
        titleText.setSingleLine();
        titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A single-line TextView runs its marquee only while focused or selected, which is why the
        // title is made focusable.
        titleText.setFocusable(true);
        titleText.setFocusableInTouchMode(true);
        // show bold text
        titleText.getPaint().setFakeBoldText(true);

        titleLayout = new FrameLayout(context);
        FrameLayout.LayoutParams titleTextLp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleTextLp.gravity = Gravity.CENTER;

        // Equal padding on both sides keeps the text centred but narrows it; with 60 dp a side, a
        // 360 dp wide title area leaves at most 240 dp for text.
        int titleTextPadding = styledAttributes.getDimensionPixelSize(9,
                (int) (60 * density));
        titleText.setPadding(titleTextPadding, 0, titleTextPadding, 0);
        // Making the wrapper clickable lets a listener from setTitleClickListener cover the whole
        // padded area.
        titleLayout.setClickable(true);
        titleLayout.addView(titleText, titleTextLp);

        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        titleLp.addRule(CENTER_IN_PARENT);

        addView(titleLayout, titleLp);
    }

    private void initLeftView(Context context) {
        // The left slot stacks the image at the start, the badge at the top end and the label in
        // the centre; the setters later decide which one shows.
        leftLayout = new FrameLayout(context);
        leftLayout.setId(R.id.title_left_layout);

        // Attribute 8 sets clickability (default true) and attribute 10 sets the start padding
        // (default 5 dp).
        boolean isLeftClickable = styledAttributes.getBoolean(
                8, true);
        int leftLayoutPadding = styledAttributes.getDimensionPixelSize(
                10,
                (int)(5 * density));
        leftLayout.setClickable(isLeftClickable);
        leftLayout.setPadding(leftLayoutPadding, 0, 0, 0);

        leftImage = new ImageView(context);
        int leftImageRes = styledAttributes.getResourceId(3, -1);

        // When attribute 3 names any drawable, the image shows the standard back drawable;
        // otherwise it stays empty.
        if (leftImageRes !=-1) {
            leftImage.setImageDrawable(
                    getResources().getDrawable(R.drawable.simple_title_bar_back_select));
        }
        leftImage.setScaleType(ImageView.ScaleType.FIT_XY);
        leftImage.setId(R.id.title_bar_notification);
        FrameLayout.LayoutParams leftImageLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        leftImageLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        leftLayout.addView(leftImage, leftImageLp);

        // leftMessage
        leftMessageNum = new TextView(context);
        CharSequence leftMsgNumText = styledAttributes.getText(5);
        // The badge size is fixed at 9 dp and is not read from attributes.
        float leftMsgNumTextSize = (int)(9 * density);
        leftMessageNum.setText(leftMsgNumText);
        leftMessageNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftMsgNumTextSize);
        leftMessageNum.setTextColor(getResources().getColor(R.color.titlebar_text));
        leftMessageNum.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams leftTextLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        leftTextLp.gravity = Gravity.END | Gravity.TOP;
        // A fixed 30 dp start and 12 dp top margin place the badge over the image's upper end.
        leftTextLp.setMargins((int) (30 * density), (int) (12 * density), 0, 0);
        leftLayout.addView(leftMessageNum, leftTextLp);

        leftText = new TextView(context);
        leftText.setPadding((int)DimenUtil.dpToPx(context, 10), 0, 0, 0);
        CharSequence leftTextString = styledAttributes.getText(4);
        float leftTextSize = styledAttributes.getDimensionPixelSize(
                7,
                (int)(13 * density));
        int leftTextColor = styledAttributes.getColor(6,
                getResources().getColor(R.color.titlebar_text));
        leftText.setText(leftTextString);
        leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftTextSize);
        leftText.setTextColor(leftTextColor);

        FrameLayout.LayoutParams titleTextLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleTextLp.gravity = Gravity.CENTER;
        leftLayout.addView(leftText, titleTextLp);

        RelativeLayout.LayoutParams leftLp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        leftLp.addRule(ALIGN_PARENT_LEFT);

        addView(leftLayout, leftLp);
    }

    private void initRightView1(Context context) {
        this.context = context;
        rightLayout1 = new FrameLayout(context);
        rightLayout1.setContentDescription(
                getResources().getString(R.string.title_bar_right1_click_view_description));

        // Attribute 21 sets clickability (default true) and attribute 11 sets the end padding
        // (default 5 dp).
        boolean isRight1Clickable = styledAttributes.getBoolean(
                21, true);
        int rightLayoutPadding1 = styledAttributes.getDimensionPixelSize(
                11,
                (int)(5 * density));
        rightLayout1.setClickable(isRight1Clickable);
        rightLayout1.setPadding(0, 0, rightLayoutPadding1, 0);
        // This id is what initRightView2 and applySearchStyle anchor to, so it must be set before
        // either runs.
        rightLayout1.setId(R.id.title_right_layout_1);

        rightImage1 = new ImageView(context);
        int rightImageRes1 = styledAttributes.getResourceId(13, -1);
        if (rightImageRes1 != -1) {
            rightImage1.setImageDrawable(getResources().getDrawable(R.drawable.simple_title_bar_cancle_select));
        }
        // Both maximum sizes come from the btn_size dimension.
        rightImage1.setMaxWidth(getResources().getDimensionPixelSize(R.dimen.btn_size));
        rightImage1.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.btn_size));

        FrameLayout.LayoutParams rightLayoutLp1 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightLayoutLp1.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        rightLayout1.addView(rightImage1, rightLayoutLp1);

        rightText1 = new TextView(context);
        CharSequence rightText1String = styledAttributes.getText(15);
        float rightText1TextSize = styledAttributes.getDimensionPixelSize(
                17,
                (int) (16 * density));
        int rightText1TextColor = styledAttributes.getColor(
                19, getResources().getColor(R.color.titlebar_text));
        rightText1.setText(rightText1String);
        rightText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, rightText1TextSize);
        rightText1.setTextColor(rightText1TextColor);

        FrameLayout.LayoutParams rightTextLp1 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightTextLp1.gravity = Gravity.CENTER;
        rightLayout1.addView(rightText1, rightTextLp1);

        RelativeLayout.LayoutParams rightLp1 = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // This 10 dp margin adds to the slot's own end padding.
        rightLp1.rightMargin = (int)DimenUtil.dpToPx(SimpleTitleBar.this.context, 10);
        rightLp1.addRule(ALIGN_PARENT_RIGHT);
        addView(rightLayout1, rightLp1);
    }

    public void showLeftText() {
        leftText.setVisibility(VISIBLE);
        leftImage.setVisibility(GONE);
    }

    public void setLeftPadding(int left, int top, int right, int bottom) {
        leftLayout.setPadding(left, top, right, bottom);
    }

    protected void initRightView2(Context context) {
        rightLayout2 = new FrameLayout(context);

        // Attribute 22 sets clickability and attribute 12 sets the end padding, with the same
        // defaults as the first right slot.
        boolean isRight2Clickable = styledAttributes.getBoolean(
                22, true);
        int rightLayoutPadding2 = styledAttributes.getDimensionPixelSize(
                12,
                (int)(5 * density));
        rightLayout2.setClickable(isRight2Clickable);
        rightLayout2.setPadding(0, 0, rightLayoutPadding2, 0);

        rightImage2 = new ImageView(context);
        // When attribute 14 names any drawable, the image shows the search drawable.
        int rightImageRes2 = styledAttributes.getResourceId(14, -1);
        if (rightImageRes2 != -1) {
            rightImage2.setImageDrawable(
                    getResources().getDrawable(R.drawable.btn_text_search));
        }
        rightImage2.setScaleType(ImageView.ScaleType.FIT_XY);

        FrameLayout.LayoutParams rightLayoutLp2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightLayoutLp2.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        rightLayout2.addView(rightImage2, rightLayoutLp2);

        rightText2 = new TextView(context);
        CharSequence rightText2String = styledAttributes.getText(16);
        float rightText2TextSize = styledAttributes.getDimensionPixelSize(
                18,
                (int) (13 * density));
        int rightText2TextColor = styledAttributes.getColor(
                20, getResources().getColor(R.color.titlebar_text));
        rightText2.setText(rightText2String);
        rightText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, rightText2TextSize);
        rightText2.setTextColor(rightText2TextColor);

        FrameLayout.LayoutParams rightTextLp2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightTextLp2.gravity = Gravity.CENTER;
        rightLayout2.addView(rightText2, rightTextLp2);

        RelativeLayout.LayoutParams rightLp2 = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        rightLp2.addRule(LEFT_OF, rightLayout1.getId());
        addView(rightLayout2, rightLp2);
    }

    /**
     * Shows the message badge next to the left image.
     * @param txt badge text; an empty text shows no badge background
     * @param color image resource shown in the left image
     */
    public void showLeftMessage(String txt, int color) {
        leftMessageNum.setText(txt);
        leftMessageNum.setVisibility(View.VISIBLE);
        // TextUtils.isEmpty also treats null as empty.
        if(TextUtils.isEmpty(txt)){
            leftMessageNum.setBackgroundColor(getResources().getColor(R.color.translucent));
        }else{
            leftMessageNum.setBackgroundResource(R.drawable.hp_icon_more);
        }
        // Message mode hides the label and shows the image, so the badge sits over the image.
        leftText.setVisibility(View.GONE);
        leftImage.setVisibility(View.VISIBLE);
        leftImage.setImageResource(color);
    }

    public boolean isRightLayout1Hidden() {
        // Only GONE counts as hidden; an INVISIBLE slot returns false.
        return rightLayout1.getVisibility() == GONE;
    }

    public void showRightLayout1() {
        rightLayout1.setVisibility(VISIBLE);
    }

    public void hideRightLayout1() {
        rightLayout1.setVisibility(GONE);
    }

    public void showLeftLayout() {
        leftLayout.setVisibility(VISIBLE);
    }

    public void hideLeftLayout() {
        leftLayout.setVisibility(GONE);
    }

    public void showRightLayout2() {
        rightLayout2.setVisibility(VISIBLE);
    }

    public ImageView getLeftImage() {
        return leftImage;
    }

    public FrameLayout getLeftLayout() {
        return leftLayout;
    }

    public TextView getLeftMessageNumText() {
        return leftMessageNum;
    }

    public ImageView getRightImage1() {
        return rightImage1;
    }

    public boolean getRightImage1Enabled() {
        // Reads the image's own enabled state, which both setRight1Enable and
        // setRightImage1Enabled change.
        return rightImage1.isEnabled();
    }

    public ImageView getRightImage2() {
        return rightImage2;
    }

    public FrameLayout getRightLayout1() {
        return rightLayout1;
    }

    public void hideRightLayout2() {
        rightLayout2.setVisibility(GONE);
    }

    /**
     * Rewrites the layout params built in initTitleView. The title fills its wrapper with 8 dp
     * side margins and 4 dp padding, start-aligned with a search icon and background. The wrapper
     * spans from leftLayout's right edge to rightLayout1's left edge, using the ids set in
     * initLeftView and initRightView1.
     */
    public void applySearchStyle() {
        //title
        FrameLayout.LayoutParams titleTextLp = (FrameLayout.LayoutParams) titleText.getLayoutParams();
        titleTextLp.width = LayoutParams.MATCH_PARENT;
        titleTextLp.setMargins(DensityUtil.dpToPx(8.0f), 0, DensityUtil.dpToPx(8.0f), 0);
        titleText.setLayoutParams(titleTextLp);
        // The size switches to sp, so unlike the pixel size from attributes it follows the user's
        // font scale.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        // END ellipsizing replaces the marquee set at construction.
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        int padding = DensityUtil.dpToPx(4.0f);
        titleText.setPadding(padding, padding, padding, padding);

        titleText.getPaint().setFakeBoldText(false);
        titleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_bar_search_icon, 0, 0, 0);
        titleText.setBackgroundResource(R.drawable.title_text_search_bg);

        RelativeLayout.LayoutParams titleLp = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
        titleLp.width = LayoutParams.MATCH_PARENT;

        titleLp.addRule(RelativeLayout.LEFT_OF, rightLayout1.getId());
        titleLp.addRule(RelativeLayout.RIGHT_OF, leftLayout.getId());
        titleLp.addRule(CENTER_IN_PARENT);
        titleLayout.setLayoutParams(titleLp);
    }

    public void setLeftClickListener(OnClickListener leftClickListener) {
        leftLayout.setOnClickListener(leftClickListener);
    }

    public void setLeftClickable(boolean clickable) {
        leftLayout.setClickable(clickable);
    }

    public void setLeftImage(int drawableId) {
        // A zero or negative id falls back to the back drawable, so setLeftImage(0) restores it.
        // Image mode hides both the badge and the label.
        if (drawableId > 0) {
            leftImage.setImageResource(drawableId);
        } else {
            leftImage.setImageDrawable(getResources().getDrawable(R.drawable.simple_title_bar_back_select));
        }
        leftMessageNum.setVisibility(View.GONE);
        leftImage.setVisibility(View.VISIBLE);
        leftText.setVisibility(View.GONE);
    }

    public void setLeftText(int textId) {
        // Label mode hides both the badge and the image.
        leftText.setText(textId);
        leftText.setVisibility(View.VISIBLE);
        leftMessageNum.setVisibility(View.GONE);
        leftImage.setVisibility(View.GONE);
    }

    public void setLeftText(String text) {
        leftText.setText(text);
        leftText.setVisibility(View.VISIBLE);
        leftMessageNum.setVisibility(View.GONE);
        leftImage.setVisibility(View.GONE);
    }

    public void setLeftTextColor(int colorId) {
        // setTextColor takes a colour value, not a resource id. The label is also shown and the
        // image hidden, while the badge keeps its visibility.
        leftText.setTextColor(colorId);
        leftText.setVisibility(View.VISIBLE);
        leftImage.setVisibility(View.GONE);
    }

    public void setLeftTextSize(int textSize) {
        // The size is in sp, so setLeftTextSize(14) shows 14 sp text scaled by the user's font
        // setting.
        leftText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        leftText.setVisibility(View.VISIBLE);
        leftImage.setVisibility(View.GONE);
    }

    public void setPopWindowListener(final TitlebarPopupMenu.Callback listener) {
        popWindowHelper.setListener(listener);
    }

    public void setRight1ClickListener(OnClickListener click) {
        rightLayout1.setOnClickListener(click);
    }

    public void setRight1Clickable(boolean clickable) {
        // The children are made non-clickable whatever the flag, so touches on the image or label
        // fall through to rightLayout1 and its listener.
        rightLayout1.setClickable(clickable);
        if(rightText1!=null){
            rightText1.setClickable(false);
        }

        if (rightImage1 != null) {
            rightImage1.setClickable(false);
        }
    }

    public void setRight1Enable(boolean enable) {
        // A view's enabled state does not pass down to its children, so the image and label are
        // set one by one for their state-dependent drawables and colours.
        rightLayout1.setEnabled(enable);
        if (rightImage1 != null) {
            rightImage1.setEnabled(enable);
        }
        if (rightText1 != null) {
            rightText1.setEnabled(enable);
        }
    }

    /**
     * set listener for onTouchEvent
     * @param listener
     */
    public void setRight1TouchListener(OnTouchListener listener) {
        rightLayout1.setOnTouchListener(listener);
    }

    public void setRight2ClickListener(OnClickListener click) {
        rightLayout2.setOnClickListener(click);
    }

    public void setRight2Clickable(boolean clickable) {
        rightLayout2.setClickable(clickable);
    }

    public void setRight2Enable(boolean enable) {
        rightLayout2.setEnabled(enable);
        if (rightImage2 != null) {
            rightImage2.setEnabled(enable);
        }
        if (rightText2 != null) {
            rightText2.setEnabled(enable);
        }

    }

    public void setRightImage1(int resourceId) {
        // Image mode hides the label in the same slot.
        rightImage1.setImageResource(resourceId);
        rightImage1.setVisibility(View.VISIBLE);
        rightText1.setVisibility(View.GONE);
    }

    public void setRightImage1Enabled(boolean enabled) {
        rightImage1.setEnabled(enabled);
    }

    public void setRightImage2(int resourceId) {
        rightImage2.setImageResource(resourceId);
        rightImage2.setVisibility(View.VISIBLE);
        rightText2.setVisibility(View.GONE);
    }

    public void setRightImage2(Drawable drawable) {
        rightImage2.setImageDrawable(drawable);
        rightImage2.setVisibility(View.VISIBLE);
        rightText2.setVisibility(View.GONE);
    }

    public void setRightText1(int textResId) {
        rightText1.setText(textResId);
        rightText1.setVisibility(View.VISIBLE);
        rightImage1.setVisibility(View.GONE);
    }

    public void setRightText1(String text) {
        rightText1.setText(text);
        rightText1.setVisibility(View.VISIBLE);
        rightImage1.setVisibility(View.GONE);
    }

    public void setRightText1Color(int colorRes) {
        // Takes a colour value, not a resource id, and switches the slot to label mode.
        rightText1.setTextColor(colorRes);
        rightText1.setVisibility(View.VISIBLE);
        rightImage1.setVisibility(View.GONE);
    }

    public void setRightText1Size(int size) {
        // The size is in sp and switches the slot to label mode.
        rightText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        rightText1.setVisibility(View.VISIBLE);
        rightImage1.setVisibility(View.GONE);
    }

    public void setRightText2(int textResId) {
        rightText2.setText(textResId);
        rightText2.setVisibility(View.VISIBLE);
        rightImage2.setVisibility(View.GONE);
    }

    public void setRightText2(String text) {
        rightText2.setText(text);
        rightText2.setVisibility(View.VISIBLE);
        rightImage2.setVisibility(View.GONE);
    }

    public void setRightText2Color(int colorRes) {
        // Takes a colour value, not a resource id, and switches the slot to label mode.
        rightText2.setTextColor(colorRes);
        rightText2.setVisibility(View.VISIBLE);
        rightImage2.setVisibility(View.GONE);
    }

    public void setRightText2Size(int size) {
        // The size is in sp and switches the slot to label mode.
        rightText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        rightText2.setVisibility(View.VISIBLE);
        rightImage2.setVisibility(View.GONE);
    }

    public void setTitleClickListener(OnClickListener titleClickListener) {
        titleLayout.setOnClickListener(titleClickListener);
    }

    public void setTitleImage(Drawable drawable) {
        // setCompoundDrawables needs the drawable's bounds to be set already; the drawable is
        // drawn to the right of the text.
        titleText.setCompoundDrawables(null, null, drawable, null);
    }

    public void setTitleImageRotation(int degree) {
        // Rotates the whole title TextView, text included, not only its drawable.
        titleText.setRotation(degree);
    }

    public void setTitleText(int titleText) {
        // Unlike the String overload, this keeps the current ellipsize mode.
        this.titleText.setText(titleText);
    }

    public void setTitleText(String titleText) {
        this.titleText.setText(titleText);
        // valueOf("MIDDLE") gives TruncateAt.MIDDLE, which replaces the marquee, so long titles
        // lose their middle instead of scrolling.
        this.titleText.setEllipsize(TextUtils.TruncateAt.valueOf("MIDDLE"));
    }

    public void setTitleTextColor(int colorRes) {
        titleText.setTextColor(colorRes);
    }

    public void setTitleTextEllipsize(TextUtils.TruncateAt truncateAt) {
        titleText.setEllipsize(truncateAt);
    }

    public void setTitleTextSize(int size) {
        // The size is in sp, which overrides the pixel size read from attributes.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setmTitleTextFocusableState(boolean flag){
        // Turning focus off also stops the marquee, which runs only while the title is focused or
        // selected.
        titleText.setFocusable(flag);
        titleText.setFocusableInTouchMode(flag);
    }

}
