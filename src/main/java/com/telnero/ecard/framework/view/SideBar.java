/*
 * Draws a vertical column of index slots and turns touches on it into selection callbacks.
 * applyRank computes one rectangle per slot from the view size, rank and showType. onDraw paints
 * those rectangles and checkSelect hit-tests against them, so both depend on a layout pass, which
 * onLayout triggers. Under Rank.TIME the slots are dots; under any other rank they are letter
 * labels. Either way there can be star and warning header bitmaps at the top and a switch slot
 * showing rankIcon at the bottom. Touches reach checkSelect through the GestureDetector, while
 * setSelectChar and setSelectItemByPercent move the highlight from outside.
 */
package com.telnero.ecard.framework.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.cards.ContactCardsModel;

public class SideBar extends View implements GestureDetector.OnGestureListener {

    /**
     * Pixel size stored by onLayout just before each layout rebuild; both stay 0 until the first
     * layout pass.
     */
    private int width;
    private int height;

    /**
     * Label sets for showType 0 to 3, with 27, 28, 28 and 29 entries; each ends with A to Z and
     * '#', and the leading star or '!' slots are drawn as bitmaps rather than text.
     */
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G",
            "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
            "U", "V", "W", "X", "Y", "Z", "#"};

    private static final String[] LETTERS_STAR = {"★", "A", "B", "C", "D", "E", "F", "G",
            "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
            "U", "V", "W", "X", "Y", "Z", "#"};

    private static final String[] LETTERS_BANG = {"!", "A", "B", "C", "D", "E", "F", "G",
            "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
            "U", "V", "W", "X", "Y", "Z", "#"};

    private static final String[] LETTERS_STAR_BANG = {"★", "!", "A", "B", "C", "D", "E", "F", "G",
            "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
            "U", "V", "W", "X", "Y", "Z", "#"};

    /**
     * One rectangle per slot, replaced as a whole by applyRank; until then it holds nulls, and its
     * length decides how many slots are hit-tested.
     */
    private RectF[] itemRects = new RectF[LETTERS.length];
    private Paint paint;
    /**
     * Bitmaps decoded once in initViews and stretched into each slot's rectangle when drawn.
     */
    private Bitmap dotNormal;
    private Bitmap dotSelected;

    private Bitmap starPressed;
    private Bitmap starDefault;
    private Bitmap warningPressed;
    private Bitmap warningDefault;

    /**
     * Image for the switch slot, re-chosen by updateRankIcon on every applyRank call.
     */
    private Bitmap rankIcon;
    
    private OnItemClickListener listener;
    private GestureDetector gestureDetector;
    /**
     * Current ordering; TIME lays out a fixed number of dot slots, any other value one slot per
     * label.
     */
    private ContactCardsModel.Rank rank = ContactCardsModel.Rank.TIME;
    /**
     * Index of the highlighted slot; -1 matches no slot, so nothing is highlighted.
     */
    private int selectedIndex = 0;

    /**
     * Gap between neighbouring slots set by applyRank; checkSelect also adds half of it above and
     * below each slot.
     */
    private float itemSpacing;

    // 0: letters only, 1: star header, 2: warning header, 3: star and warning headers
    private int showType = 0;
    /**
     * When set, one extra slot at the bottom acts as the switch button and is reported with the
     * tag switch_button.
     */
    private boolean hasSwitchButton;

    /**
     * Without attributes the bar keeps showType 0 and no switch button.
     */
    public SideBar(Context context) {
        super(context);
        initViews(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.SideBar);
        // Styled attribute 0 selects showType and sizes itemRects to the matching label set; a
        // value outside 0 to 3 leaves showType 0 with the 27-slot array. Attribute 1 enables the
        // switch slot, off by default.
        if (typedArray.getInt(0, 0) == 0) {
            showType = 0;
            itemRects = new RectF[LETTERS.length];
        } else if (typedArray.getInt(0, 0) == 1) {
            showType = 1;
            itemRects = new RectF[LETTERS_STAR.length];
        } else if (typedArray.getInt(0, 0) == 2) {
            showType = 2;
            itemRects = new RectF[LETTERS_BANG.length];
        } else if (typedArray.getInt(0, 0) == 3) {
            showType = 3;
            itemRects = new RectF[LETTERS_STAR_BANG.length];
        }
        hasSwitchButton = typedArray.getBoolean(1, false);
        // The TypedArray is recycled here, so every attribute read has to come before this line.
        typedArray.recycle();
        initViews(context);
    }

    /**
     * NAME loads the hp_icon_time_default image and any other rank loads hp_icon_az_default; a new
     * bitmap is decoded on each call.
     */
    private void updateRankIcon() {
        if (rank == ContactCardsModel.Rank.NAME) {
            rankIcon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.hp_icon_time_default);
        } else {
            rankIcon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.hp_icon_az_default);
        }
    }

    /**
     * Sets up the one Paint used for text and bitmaps, decodes the dot and header bitmaps once,
     * and registers this view as its own gesture listener. The text size set here also feeds
     * applyRank, whose spacing uses the paint's ascent and descent.
     */
    private void initViews(Context context) {
        paint = new Paint();
        paint.setTextSize(getResources().getDimensionPixelSize(
                R.dimen.cardcase_list_axis_item_text_size));
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        dotNormal = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_contacts_dot_normal);
        dotSelected = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_contacts_dot_selected);
        starPressed = BitmapFactory.decodeResource(getResources(),
                R.drawable.icon_navigation_star_pressed);
        starDefault = BitmapFactory.decodeResource(getResources(),
                R.drawable.icon_navigation_star_default);
        warningPressed = BitmapFactory.decodeResource(getResources(),
                R.drawable.hp_icon_warning_pressed);
        warningDefault = BitmapFactory.decodeResource(getResources(),
                R.drawable.hp_icon_warning_default);
        gestureDetector = new GestureDetector(context, this);
    }

    /**
     * Each slot is widened to the full view width and by half of itemSpacing above and below, so
     * in TIME mode the gaps between dots select too. The first slot holding the point wins; it is
     * reported to the listener if one is set and true is returned. A miss returns false.
     */
    private boolean checkSelect(MotionEvent e) {
        RectF[] rects = itemRects;
        if (rects != null) {
            Logger.debug("CardListTimeAxis", "checkSelect" + " type = " + showType);
            for (int i = 0; i < rects.length; i++) {
                RectF rect_bg = new RectF(0, rects[i].top - itemSpacing / 2, width, rects[i].bottom
                        + itemSpacing / 2);
                if (rect_bg.contains(e.getX(), e.getY())) {
                    if (null != listener) {
                        // The switch slot is tested first, so its index, one past the last label
                        // when ranked by name, is never used to read a label array.
                        String tag =
                                hasSwitchButton && (i == rects.length - 1) ? "switch_button"
                                        : showType == 3 ? LETTERS_STAR_BANG[i] : showType == 2 ? LETTERS_BANG[i]
                                                : showType == 1 ? LETTERS_STAR[i] : LETTERS[i];
                        // Header slots are reported as tag 0 or 1 instead of their star or '!'
                        // label, the same characters setSelectChar accepts for them.
                        if (showType == 3 && i == 0) {
                            tag = "0";
                        } else if (showType == 3 && i == 1) {
                            tag = "1";
                        } else if (showType == 2 && i == 0) {
                            tag = "0";
                        } else if (showType == 1 && i == 0) {
                            tag = "0";
                        }
                        // Maps the slot index to a percent in steps of 5. With header icons i = 1
                        // gives 0, i = 11 gives 50, i = 21 gives 100, and i = 0 gives -5; without
                        // them i = 0 gives 0 and i = 20 gives 100.
                        listener.onItemSelected(rank,
                                (int) ((((getHeaderBitmapNum() == 0 ? i : i - 1)) * 100f) / 20), tag);
                    }
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Label count for the showType plus one for the switch slot, e.g. 29 for showType 3 without a
     * switch. showType 2 reads LETTERS_STAR, which has as many entries as LETTERS_BANG. This count
     * fixes the bar's total height under either rank.
     */
    private int getContentCharNum() {
        int characterSize;
        if (showType == 3) {
            characterSize = LETTERS_STAR_BANG.length;
        } else if (showType == 2) {
            characterSize = LETTERS_STAR.length;
        } else if (showType == 1) {
            characterSize = LETTERS_STAR.length;
        } else {
            characterSize = LETTERS.length;
        }
        if (hasSwitchButton) {
            characterSize++;
        }
        return characterSize;
    }

    /**
     * One header slot for showType 1 or 2, two for 3, none otherwise.
     */
    private int getHeaderBitmapNum() {
        return showType == 1 ? 1 : showType == 2 ? 1 : showType == 3 ? 2 : 0;
    }

    /**
     * Rebuilds every slot rectangle from the stored width and height, so it relies on onLayout
     * having run. The bar's total height always comes from getContentCharNum. Under TIME the fewer
     * dots therefore spread the spare height as itemSpacing. With refresh false no redraw is
     * posted.
     */
    public void applyRank(final ContactCardsModel.Rank rank, boolean refresh) {
        Logger.error("CardListTimeAxis", "setRank rank=" + this.rank
                + ", type=" + showType);
        this.rank = rank;
        updateRankIcon();
        int bitmapSize = getResources().getDimensionPixelSize(
                R.dimen.cardcase_list_axis_item_char_size);
        int characterSize;
        if (ContactCardsModel.Rank.TIME == rank) {
            // 21 dots match the 21 percents 0, 5, ..., 100 that checkSelect reports when there are
            // no header slots; the switch adds one slot.
            characterSize = hasSwitchButton ? 22 : 21;
        } else {
            characterSize = getContentCharNum();
        }
        Logger.error("CardListTimeAxis", "characterSize = " + characterSize
                + ", type=" + showType);
        final RectF[] rects = new RectF[characterSize];
        // Text height of the paint; ascent is negative, so the result is positive.
        final float otherSize = paint.descent() - paint.ascent();
        final int headerBitmapNum = getHeaderBitmapNum();
        final int switchButtonNum = hasSwitchButton ? 1 : 0;
        float left;
        float right;
        float top;

        // totalSpacing is the extra gap after each header slot and before the switch slot: twice
        // the difference between slot size and text height.
        float totalSpacing = (bitmapSize - otherSize) * 2;
        float totalHeight = bitmapSize * getContentCharNum()
                + (headerBitmapNum + switchButtonNum) * totalSpacing;
        // Centers the bar vertically; a negative value means it does not fit.
        top = (height - totalHeight) / 2;
        // Spreads the height left after the slots and extra gaps over the rects.length - 1 gaps.
        // With showType 0 and no switch, a name layout has 27 slots and gets 0. A TIME layout fits
        // 21 slots into the height of 27, so itemSpacing = 6 * bitmapSize / 20 = 0.3 * bitmapSize.
        itemSpacing = (totalHeight - bitmapSize * rects.length - (headerBitmapNum + switchButtonNum)
                * totalSpacing)
                / (rects.length - 1);
        // shrink the items until the whole bar fits into the view height
        while (top < 0) {
            // Shrinks by one pixel per pass and recomputes the derived values, since totalSpacing,
            // totalHeight and itemSpacing all depend on bitmapSize.
            bitmapSize--;
            totalSpacing = (bitmapSize - otherSize) * 2;
            totalHeight = bitmapSize * getContentCharNum() + (headerBitmapNum + switchButtonNum)
                    * totalSpacing;
            top = (height - totalHeight) / 2;
            itemSpacing = (totalHeight - bitmapSize * rects.length - (headerBitmapNum + switchButtonNum)
                    * totalSpacing)
                    / (rects.length - 1);
        }
        // Every slot is centered horizontally with the same width; width - bitmapSize is halved by
        // integer division.
        left = (width - bitmapSize) / 2;
        right = left + bitmapSize;

        for (int i = 0; i < rects.length; i++) {
            // Header slots and the first slot after them get one totalSpacing per earlier header.
            // For example, with one header slot 0 starts at top and slot 1 at top + bitmapSize +
            // totalSpacing + itemSpacing. At i equal to headerBitmapNum this gives the same value
            // as the general formula below, so later slots follow on evenly.
            if (i <= headerBitmapNum) {
                rects[i] = new RectF(left, i * (bitmapSize + totalSpacing + itemSpacing) + top, right,
                        (i + 1) * bitmapSize + i * (itemSpacing + totalSpacing) + top);
            } else if (hasSwitchButton && (i == rects.length - 1)) {
                // The switch slot gets one more totalSpacing than the labels, setting it apart
                // from the last label.
                rects[i] =
                        new RectF(left, i * (bitmapSize + itemSpacing) + (headerBitmapNum + 1)
                                * totalSpacing
                                + top, right, (i + 1) * bitmapSize + i * itemSpacing
                                + (headerBitmapNum + 1) * totalSpacing + top);
            } else {
                rects[i] =
                        new RectF(left, i * (bitmapSize + itemSpacing) + headerBitmapNum * totalSpacing
                                + top, right, (i + 1) * bitmapSize + i * itemSpacing
                                + headerBitmapNum * totalSpacing + top);
            }
        }
        // itemRects is replaced only after all its rectangles are filled, so onDraw never finds a
        // null entry in a finished layout.
        itemRects = rects;
        if (refresh) {
            postInvalidate();
        }
    }

    public int getShowType() {
        return showType;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * Under TIME it draws the header bitmaps, then the dots, with rankIcon in the switch slot.
     * Under other ranks it draws the header bitmaps, then the letters centered in their
     * rectangles.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        RectF[] rects = itemRects;
        int contentSize = getContentCharNum();
        // Under NAME, a rectangle count that differs from getContentCharNum means the layout is
        // stale; it is rebuilt without posting a redraw and nothing is drawn in this pass.
        if (ContactCardsModel.Rank.NAME == rank && contentSize != itemRects.length) {
            Logger.error("testTag", "contentSize:" + contentSize + " itemsRect:"
                    + itemRects.length + " showType:" + showType);
            applyRank(ContactCardsModel.Rank.NAME, false);
        } else
            if (rects.length != 0 && rects[0] != null) {
                if (ContactCardsModel.Rank.TIME == rank) {
                    for (int i = 0; i < rects.length; i++) {
                        // A selected header slot draws the Default bitmap and an unselected one
                        // the Pressed bitmap; the name branch below does the same.
                        if (showType == 3 && i == 0) {
                            if (i == selectedIndex) {
                                canvas.drawBitmap(starDefault, null, rects[i], paint);
                            } else {
                                canvas.drawBitmap(starPressed, null, rects[i], paint);
                            }
                        } else if (showType == 3 && i == 1) {
                            if (i == selectedIndex) {
                                canvas.drawBitmap(warningDefault, null, rects[i], paint);
                            } else {
                                canvas.drawBitmap(warningPressed, null, rects[i], paint);
                            }
                        } else if (showType == 2 && i == 0) {
                            if (i == selectedIndex) {
                                canvas.drawBitmap(warningDefault, null, rects[i], paint);
                            } else {
                                canvas.drawBitmap(warningPressed, null, rects[i], paint);
                            }
                        } else if (showType == 1 && i == 0) {
                            if (i == selectedIndex) {
                                canvas.drawBitmap(starDefault, null, rects[i], paint);
                            } else {
                                canvas.drawBitmap(starPressed, null, rects[i], paint);
                            }
                        } else if (i == selectedIndex && !(hasSwitchButton && i == rects.length - 1)) {
                            canvas.drawBitmap(dotSelected, null, rects[i], paint);
                        } else if (hasSwitchButton && (rects.length - 1 == i)) {
                            canvas.drawBitmap(rankIcon, null, rects[i], paint);
                        } else {
                            canvas.drawBitmap(dotNormal, null, rects[i], paint);
                        }
                    }
                } else {
                    for (int i = 0; i < rects.length; i++) {
                        // x is the rectangle's horizontal center. y is the baseline that centers
                        // the glyphs vertically, since (descent + ascent) / 2 is the offset from
                        // the baseline to the middle of the text.
                        float x = (rects[i].right - rects[i].left) / 2 + rects[i].left;
                        float y =
                                (rects[i].bottom - rects[i].top) / 2 - (paint.descent() + paint.ascent())
                                        / 2 + rects[i].top;

                        if (i == 0 && showType == 3) {
                            if (i == selectedIndex) {
                                canvas.drawBitmap(starDefault, null, rects[i], paint);
                            } else {
                                canvas.drawBitmap(starPressed, null, rects[i], paint);
                            }
                        } else if (i == 1 && showType == 3) {
                            if (i == selectedIndex) {
                                canvas.drawBitmap(warningDefault, null, rects[i], paint);
                            } else {
                                canvas.drawBitmap(warningPressed, null, rects[i], paint);
                            }
                        } else if (i == 0 && showType == 2) {
                            if (i == selectedIndex) {
                                canvas.drawBitmap(warningDefault, null, rects[i], paint);
                            } else {
                                canvas.drawBitmap(warningPressed, null, rects[i], paint);
                            }
                        } else if (i == 0 && showType == 1) {
                            if (i == selectedIndex) {
                                canvas.drawBitmap(starDefault, null, rects[i], paint);
                            } else {
                                canvas.drawBitmap(starPressed, null, rects[i], paint);
                            }
                        } else if (i == selectedIndex) {
                            // Selected letters use public_80 and the rest public_40. Each branch
                            // sets the colour because one shared paint draws every slot.
                            paint.setColor(getResources().getColor(R.color.public_80));
                            if (showType == 3) {
                                canvas.drawText(LETTERS_STAR_BANG[i], x, y, paint);
                            } else if (showType == 2) {
                                canvas.drawText(LETTERS_BANG[i], x, y, paint);
                            } else if (showType == 1) {
                                canvas.drawText(LETTERS_STAR[i], x, y, paint);
                            } else {
                                canvas.drawText(LETTERS[i], x, y, paint);
                            }
                        } else if (hasSwitchButton && (i == rects.length - 1)) {
                            canvas.drawBitmap(rankIcon, null, rects[i], paint);
                        } else {
                            paint.setColor(getResources().getColor(R.color.public_40));
                            if (showType == 3) {
                                canvas.drawText(LETTERS_STAR_BANG[i], x, y, paint);
                            } else if (showType == 2) {
                                canvas.drawText(LETTERS_BANG[i], x, y, paint);
                            } else if (showType == 1) {
                                canvas.drawText(LETTERS_STAR[i], x, y, paint);
                            } else {
                                canvas.drawText(LETTERS[i], x, y, paint);
                            }
                        }
                    }
                }
            }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Stores the new size and rebuilds the layout on every layout pass; setRank also posts a
     * redraw.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        width = r - l;
        height = b - t;
        setRank(rank);
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * During a drag the hit test runs again at the current position e2 whenever the move since the
     * last callback is at least one pixel on either axis, so sliding along the bar keeps
     * selecting.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        float deltaX = Math.abs(distanceX);
        float deltaY = Math.abs(distanceY);
        if (1 <= deltaX || 1 <= deltaY) {
            return checkSelect(e2);
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * A tap selects the slot under the point where the finger lifts.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return checkSelect(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event, including ACTION_DOWN, keeps the rest of the gesture
        // coming to this view even though onDown returns false. ACTION_UP, or ACTION_CANCEL when a
        // parent takes the gesture, reports a release whether or not a slot was hit.
        gestureDetector.onTouchEvent(event);
        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                && null != listener) {
            listener.onTouchReleased();
        }
        return true;
    }

    /**
     * Replaces the single listener; null stops all callbacks, as both call sites check for it.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Same as applyRank with a redraw posted.
     */
    public void setRank(ContactCardsModel.Rank rank) {
        applyRank(rank, true);
    }

    /**
     * '-' clears the highlight, and '0' or '1' select slot 0 or 1 whatever the showType. Any other
     * character is matched case-insensitively against the showType's labels; an unmatched one
     * falls back to the last label, '#'. For showType 1, 'c' selects index 3 because the star
     * takes index 0.
     */
    public void setSelectChar(char ch) {
        if (ch == '-') {
            selectedIndex = -1;
        } else if (ch == '0') {
            selectedIndex = 0;
        } else if (ch == '1') {
            selectedIndex = 1;
        } else {
            if (showType == 3) {
                selectedIndex = LETTERS_STAR_BANG.length - 1;
                for (int i = 0; i < LETTERS_STAR_BANG.length; i++) {
                    if (LETTERS_STAR_BANG[i].toLowerCase().equals(
                            String.valueOf(ch).toLowerCase())) {
                        Logger.error("CardListTimeAxis", "setSelectChar mSelectItem=" + i
                                + " mShowType:" + showType);
                        selectedIndex = i;
                        break;
                    }
                }
            } else if (showType == 2) {
                selectedIndex = LETTERS_BANG.length - 1;
                for (int i = 0; i < LETTERS_BANG.length; i++) {
                    if (LETTERS_BANG[i].toLowerCase().equals(
                            String.valueOf(ch).toLowerCase())) {
                        Logger.error("CardListTimeAxis", "setSelectChar mSelectItem=" + i
                                + " mShowType:" + showType);
                        selectedIndex = i;
                        break;
                    }
                }
            } else if (showType == 1) {
                selectedIndex = LETTERS_STAR.length - 1;
                for (int i = 0; i < LETTERS_STAR.length; i++) {
                    if (LETTERS_STAR[i].toLowerCase().equals(
                            String.valueOf(ch).toLowerCase())) {
                        Logger.error("CardListTimeAxis", "setSelectChar mSelectItem=" + i
                                + " mShowType:" + showType);
                        selectedIndex = i;
                        break;
                    }
                }
            } else {
                selectedIndex = LETTERS.length - 1;
                for (int i = 0; i < LETTERS.length; i++) {
                    if (LETTERS[i].toLowerCase().equals(
                            String.valueOf(ch).toLowerCase())) {
                        Logger.error("CardListTimeAxis", "setSelectChar mSelectItem=" + i
                                + " mShowType:" + showType);
                        selectedIndex = i;
                        break;
                    }
                }
            }
        }
        postInvalidate();
    }

    /**
     * Maps a percent from 0 to 100 onto a slot, leaving out the switch slot. Below -1 clears the
     * highlight and -1 selects slot 0. With showType 0 in TIME mode and no switch, slotCount is
     * 21, so 35 gives 20 * 35 / 100 = 7, the slot checkSelect reports as 35. The cast truncates:
     * showType 1 in TIME mode without a switch maps 50 to 1 + 19 * 0.5 = 10.5, so slot 10.
     */
    public void setSelectItemByPercent(int percent) {
        Logger.debug("CardListTimeAxis", "setSelectItemByPercent - percent : " + percent);
        final RectF[] rects = itemRects;
        if (rects != null) {
            final int slotCount = rects.length - (hasSwitchButton ? 1 : 0);
            if (percent < -1) {
                selectedIndex = -1;
            } else if (percent < 0) {
                selectedIndex = 0;
            } else if (showType == 3) {
                selectedIndex = (int) (1 + (rects.length - 3) * percent / 100f);
            } else if (showType == 2) {
                selectedIndex = (int) (1 + (slotCount - 2) * percent / 100f);
            } else if (showType == 1) {
                selectedIndex = (int) (1 + (slotCount - 2) * percent / 100f);
            } else {
                selectedIndex = (int) ((slotCount - 1) * percent / 100f);
            }
            postInvalidate();
        }
    }
    
    /**
     * Switches the label set and rebuilds the layout at once; any value other than 1, 2 or 3 takes
     * the letters-only branches like 0.
     */
    public void setShowType(int type) {
        showType = type;
        setRank(rank);
    }

    /**
     * onItemSelected receives the rank at touch time, the percent from checkSelect and the slot
     * tag (a label, 0, 1 or switch_button). onTouchReleased follows each up or cancel event.
     */
    public interface OnItemClickListener {
        public void onItemSelected(ContactCardsModel.Rank rank, int percent, String ch);

        public void onTouchReleased();
    }
}
