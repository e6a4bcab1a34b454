/*
 * Builds a search bar by inflating a layout into this centred LinearLayout, then routes the bar's
 * events to one OnSearchActionListener. The view is its own click, editor-action and text-change
 * listener. Text changes are passed on and also show or hide the clear icon. The text-search icon
 * and editor actions send the trimmed text to startSearch, while the voice icon clears the input
 * before calling onVoiceSearch. Each callback checks the listener for null, so the bar works
 * before one is set. The soft keyboard is requested on touch and hidden after each search, delete
 * and voice action.
 */
package com.telnero.ecard.framework.view.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;

public class OraSearchView extends LinearLayout implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {
    private static final String TAG = "OraSearchView";
    private Context mContext;
    //语音搜索icon
    private View mVoiceSearchView;
    //删除icon
    private ImageView mClearView;
    //文本搜索icon
    private ImageView mTextSearchView;

    private EditText mSearchEdit;
    /**
     * Holds a single listener: setOnSearchActionListener replaces it rather than adding another,
     * and it stays null until set.
     */
    private OnSearchActionListener mListener;
    private boolean isMeasure = true;
    /**
     * 搜索框的竖线，分割搜索框和cancel
     */
    private View mVerticalLine;

    public OraSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must be assigned before initView, which inflates the layout and looks up system services
        // through this context.
        mContext = context;
        initView();
    }

    public OraSearchView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    private void deleteInput() {
        // Setting null text fires the TextWatcher callbacks, so the listener also sees the box
        // become empty.
        mSearchEdit.setText(null);
        mClearView.setVisibility(View.GONE);
    }

    private void initView() {
        // Inflated with no parent; the children are looked up and wired on the detached layout,
        // which is attached by addView at the end.
        View view = View.inflate(mContext, R.layout.ora_text_search, null);
        mVoiceSearchView = view.findViewById(R.id.btn_voice_search);
        mVoiceSearchView.setOnClickListener(this);
        mClearView = (ImageView) view.findViewById(R.id.btn_delete);
        mClearView.setOnClickListener(this);
        mTextSearchView = (ImageView)view.findViewById(R.id.search_text_image);
        mTextSearchView.setOnClickListener(this);
        mSearchEdit = (EditText) view.findViewById(R.id.search_edit);
        mSearchEdit.setOnEditorActionListener(this);
        mSearchEdit.addTextChangedListener(this);
        mSearchEdit.setTextColor(getResources().getColor(R.color.text_white));
        mSearchEdit.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showInputMethod();
                if (null != mListener) {
                    mListener.onTextTouch();
                }
                // Returning false leaves the touch unconsumed, so the EditText still takes focus
                // and places the cursor. The keyboard request and onTextTouch run on every touch
                // event the field receives, not only the first.
                return false;
            }
        });
        mVerticalLine = view.findViewById(R.id.view);
        //设置内部布局居中显示
        setGravity(Gravity.CENTER);
        addView(view);
    }

    private void showInputMethod(){
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline to
        // show it.
        InputMethodManager imm = (InputMethodManager) mContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchEdit, InputMethodManager.SHOW_IMPLICIT);
    }



    private void switchToVoiceSearch() {
        // Hides the keyboard and empties the box before notifying, so onVoiceSearch sees an empty
        // search text.
        hideInputMethod();
        mSearchEdit.setText(null);
        mClearView.setVisibility(View.GONE);
        if (null != mListener) {
            mListener.onVoiceSearch();
        }
    }


    @Override
    public void afterTextChanged(Editable s) {
        if (null != mListener) {
            mListener.afterTextChanged(s);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (null != mListener) {
            mListener.beforeTextChanged(s, start, count, after);
        }

    }

    /**
     * 获取搜索框内容
     */
    public String getText() {
        // Unlike the text passed to startSearch, this value is returned untrimmed.
        return mSearchEdit.getText().toString();
    }

    /**
     * 获取语音icon
     */
    public View getVoiceIcon() {
        return mVoiceSearchView;
    }

    public void hideInputMethod(){
        InputMethodManager imm =(InputMethodManager) mContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Runs only while the input method is active, and uses this view's application window
        // token so it works whichever child holds focus.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.btn_cancel) {
            if (null != mListener) {
                mListener.onCancel();
            }
            hideInputMethod();

        } else if (id == R.id.btn_voice_search) {
            switchToVoiceSearch();

        } else if (id == R.id.btn_delete) {
            deleteInput();
            hideInputMethod();
        } else if(id == R.id.search_text_image){
            if (null != mListener) {
                mListener.startSearch(mSearchEdit.getText().toString().trim());
            }
            hideInputMethod();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean flag = false;
        // The event is null when an IME action button triggers the call rather than a key press,
        // so it is logged only when present.
        if(event != null) {
            Logger.debug(TAG, "event.getAction : " + event.getAction() + ", getKeyCode : " + event.getKeyCode());
        }
        // Action 0 starts a search but returns false, leaving further handling to the TextView.
        // Actions 2, 3 and 6 run the same search and return true to consume the action.
        switch (actionId) {
            case 0:
                hideInputMethod();
                if (null != mListener) {
                    mListener.startSearch(mSearchEdit.getText().toString().trim());
                }
                break;

            case 3:
            case 2:
            case 6:
                Logger.verbose(TAG, "IME_ACTION_SEARCH");
                hideInputMethod();
                if (null != mListener) {
                    mListener.startSearch(mSearchEdit.getText().toString().trim());
                }
                flag = true;
                break;
        }
        return flag;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (isMeasure) {
            isMeasure = false;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (null != mListener) {
            mListener.onTextChanged(s, start, before, count);
        }
        // A null or empty text hides the clear icon, and any character, even a space, shows it.
        if (null == s || s.toString().equals("")) {
            mClearView.setVisibility(View.GONE);
        } else {
            mClearView.setVisibility(View.VISIBLE);
        }

    }

    public void setHideCancelView() {
        mVerticalLine.setVisibility(View.GONE);
    }

    public void setHideVerticalLine(boolean showVerticalLine) {
        // Passing true hides the line and passing false makes it visible.
        if(showVerticalLine) {
            mVerticalLine.setVisibility(View.GONE);
        } else {
            mVerticalLine.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 输入框状态监听事件
     */
    public void setOnSearchActionListener(OnSearchActionListener listener) {
        // Passing null stops all callbacks, since every call site checks for null first.
        mListener = listener;
    }

    public static interface OnSearchActionListener {
        public void onVoiceSearch();

        public void onCancel();

        public void startSearch(String search);

        public void afterTextChanged(Editable s);

        public void beforeTextChanged(CharSequence s, int start, int count, int after);

        public void onTextChanged(CharSequence s, int start, int before, int count);

        public void onTextTouch();

        public void onTextSearch();
    }

    /**
     * 设置清楚按钮icon样式
     */
    public void setSearchClearImageIcon(int resId) {
        mClearView.setImageResource(resId);
    }

    public void setSearchHint(String hint) {
        mSearchEdit.setHint(hint);
    }

    public void setText(String string) {
        // Goes through the TextWatcher callbacks like typed input does. The cursor is then moved
        // to the end, so "abc" leaves it at 3, while null clears the box and skips the selection.
        mSearchEdit.setText(string);
        if(string != null) {
            mSearchEdit.setSelection(string.length());
        }
    }

    public void setVoiceIcon(Drawable drawable) {
        // The voice control is held as a plain View, so the drawable replaces its background
        // rather than an image.
        mVoiceSearchView.setBackgroundDrawable(drawable);
    }

    public void setVoiceIconNotClick() {
        // After this, clicks on the voice icon no longer reach switchToVoiceSearch, and
        // setVoiceIcon does not restore the listener.
        mVoiceSearchView.setOnClickListener(null);
    }
}
