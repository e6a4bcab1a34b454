/*
 * A vertical letter index that draws one cell per entry of LETTERS and reports which letter the
 * finger is over. The letters shown are those of LETTERS that also appear in the filtered list set
 * through setSideBarFilterLetter. With no filter, the whole list is shown. dispatchTouchEvent maps
 * the touch Y to a cell index, stores it in selectedIndex and calls the listener. onDraw then
 * paints that cell highlighted and clears selectedIndex. setSideBar highlights a cell by its
 * letter text instead. Colours and text size come from resources at construction, and the setters
 * can replace them for the next redraw.
 */
package com.telnero.ecard.framework.view.sidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;

import java.util.Arrays;

/*****************************************************************
 * @file SideBar
 * @brief 自定义的一个侧面栏view
 *****************************************************************/
public class SideBar extends View {
    private OnTouchingLetterChangedListener listener;
    /**
     * Fixed order of all index entries. Its length of 27 sets both the cell height and the
     * touch-to-cell mapping, whatever the filtered list holds.
     */
    public static String[] LETTERS = {"A", "B", "C", "D", "E", "F",
            "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
            "T", "U", "V", "W","X", "Y", "Z","#"};
    /**
     * Upper-cased, sorted letters to show. It stays null until a filter is set or the first draw
     * copies LETTERS into it.
     */
    private String[] filteredLetters;
    /**
     * Index into filteredLetters of the cell last touched, or -1 for none. Because onDraw resets
     * it to -1, the next move event reports even the same cell again.
     */
    private int selectedIndex = -1;
    private Paint paint = new Paint();
    /**
     * Letter to highlight by its text, set by setSideBar. Any accepted touch selection clears it.
     */
    private String filterText = "";

    /**
     * These start as #00ffffff, which has zero alpha, so they are invisible until a setter
     * replaces them. textColor is replaced from resources in every constructor outside edit mode.
     */
    private int normalBackgroundColor = Color.parseColor("#00ffffff");
    private int highlightBackgroundColor = Color.parseColor("#00ffffff");
    private int textColor = Color.parseColor("#00ffffff");
    private int highlightTextColor = getResources().getColor(R.color.index_current_text);
    private Context context;
    private int textSize = getResources().getDimensionPixelOffset(R.dimen.sidebar_text_size);
    /**
     * onLetterChanged receives the letter of a newly entered cell, and onLetterReleased fires on
     * finger up or cancel.
     */
    public interface OnTouchingLetterChangedListener {
        public void onLetterChanged(String s);
        public void onLetterReleased();
    }

    /**
     * Passing null restores the full LETTERS list. The view is not invalidated here, so the change
     * shows on the next draw.
     */
    public void setSideBarFilterLetter(String[] letters) {
        Logger.error("SideBar","setSideBarFilterLetter");
        handleLetterData(letters);
    }
    private void handleLetterData(String[] letterArray){
        Logger.error("SideBar","handleLetterData letterArray is "+ Arrays.toString(letterArray));
        if (letterArray == null) {
            filteredLetters = Arrays.copyOf(LETTERS, LETTERS.length);
        } else {
            storeLetters(letterArray);
        }
    }
    /**
     * Every element must be non-null, since toUpperCase is called on each one. Arrays.sort uses
     * natural String order, so "#" sorts ahead of the letters: {"z","#","a"} becomes
     * {"#","A","Z"}.
     */
    private void storeLetters(String[] array){
        filteredLetters = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            filteredLetters[i] = array[i].toUpperCase();
        }
        Arrays.sort(filteredLetters);
    }

    /**
     * Each constructor swaps the transparent default text colour for the index_text resource,
     * except in the layout editor.
     */
    public SideBar(Context context) {
        super(context);
        if (!isInEditMode()){
            textColor = getResources().getColor(R.color.index_text);
        }
        this.context = context;
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()){
            textColor = getResources().getColor(R.color.index_text);
        }
        this.context = context;
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()){
            textColor = getResources().getColor(R.color.index_text);
        }
        this.context = context;
    }

    /**
     * Always returns true, so the bar consumes the whole gesture. The cell is y / height × 27,
     * truncated: on a 540 px bar, y = 100 gives (int)(100/540×27) = 5. The listener fires only
     * when that index differs from selectedIndex and lies inside filteredLetters, so touches past
     * the array's length are ignored.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldChoose = selectedIndex;
        final OnTouchingLetterChangedListener listener = SideBar.this.listener;
        final int c = (int) (y / getHeight() * LETTERS.length);
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release or cancel restores the normal background, clears the text highlight and
                // notifies the listener. selectedIndex is left unchanged.
                setBackgroundColor(normalBackgroundColor);
                filterText = "";
                if (listener != null) {
                    listener.onLetterReleased();
                }
                break;
            default:
                // Down and move events both switch to the highlight background, even when the cell
                // has not changed.
                setBackgroundColor(highlightBackgroundColor);
                if (oldChoose != c&&(filteredLetters != null)) {
                    if (c >= 0 && c < filteredLetters.length) {
                        if (listener != null) {
                            listener.onLetterChanged(filteredLetters[c]);
                        }
                        selectedIndex = c;
                        filterText = "";
                        invalidate();
                    }
                }

                break;
        }
        return true;
    }

    /**
     * For each entry of LETTERS, this scans filteredLetters for a case-insensitive match and draws
     * that entry. The baseline comes from the match's index j: cellHeight × (j + 1). With filter
     * {"B","D"} and 20 px cells, B is drawn at y 20 and D at y 40.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Falls back to the full list, so filteredLetters is non-null from the first draw on.
        if (filteredLetters == null) {
            Logger.debug("SideBar","mFilterLetterValue == null");
            filteredLetters = Arrays.copyOf(LETTERS, LETTERS.length);
        }
        int height = getHeight();
        int width = getWidth();
        // This is integer division. A 530 px bar gives 19 px cells (19 × 27 = 513), leaving 17 px
        // unused at the bottom.
        int cellHeight = height / LETTERS.length;

        for (int i = 0; i < LETTERS.length; i++) {
            for (int j = 0; j < filteredLetters.length; j++) {
                if (LETTERS[i].equalsIgnoreCase(filteredLetters[j])) {
                    paint.setColor(textColor);//letter color
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    paint.setAntiAlias(true);
                    paint.setTextSize(textSize);
                    float xPos = width / 2 - paint.measureText(filteredLetters[j]) / 2;
                    float yPos = cellHeight * j + cellHeight;
                    // A cell is highlighted when it was just touched or when its text equals
                    // filterText. The full-width rectangle spans from one padding above the text
                    // top to two paddings below the baseline, where padding = (width − textSize) /
                    // 2.
                    if (j == selectedIndex || filterText.equals(filteredLetters[j])) {
                        int circleYPos = (int)(yPos) - textSize;
                        int paddingStart = (width - textSize) / 2;
                        paint.setColor(getResources().getColor(R.color.black));
                        paint.setColor(getResources().getColor(R.color.index_current_color));
                        canvas.drawRect(0, circleYPos-paddingStart, width, yPos+paddingStart*2, paint);
                        paint.setColor(highlightTextColor);
                        paint.setFakeBoldText(true);
                        canvas.drawText(LETTERS[i], xPos, yPos, paint);
                        // Clearing the selection here means a touched highlight lasts only until
                        // the next redraw.
                        selectedIndex = -1;
                    } else {
                        canvas.drawText(LETTERS[i], xPos, yPos, paint);
                    }
                }
            }
            // Resetting after each row drops the fake-bold flag and highlight colour. The next
            // match sets colour, typeface, antialias and size again.
            paint.reset();// 重置画笔
        }
    }

    public void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    /**
     * The comparison is exact and case-sensitive against the upper-cased filtered letters, so "a"
     * matches nothing. filter must not be null, because onDraw calls equals on it.
     */
    public void setSideBar(String filter){
        filterText = filter;
        invalidate();
    }

    /**
     * None of these setters invalidate the view, so new values appear on the next draw.
     */
    public void setSideBarTextSize(int size){
        this.textSize = size;
    }

    public void setBackgroundHighLightColor(int colorHighLight){
        this.highlightBackgroundColor = colorHighLight;
    }

    public void setBackgroundColorID(int colorID){
        this.normalBackgroundColor = colorID;
    }

    public void setTextHighLightColor(int textHighLightColor){
        highlightTextColor = textHighLightColor;
    }

    public void setTextDefaultColor(int textDefaultColor){
        textColor = textDefaultColor;
    }
}
