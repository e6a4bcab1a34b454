/*
 * Confirmation dialog that shows a message, an optional title and submit and cancel buttons, and
 * reports the choice through DialogResultListener. The setters only store values; they take effect
 * when onCreate inflates the layout and runs initViews, so they must be called before the dialog
 * is first created. Cancel reports false and dismisses the dialog, while submit reports true and
 * leaves it open, so the listener has to dismiss it. showKnownOnly changes the views directly and
 * so only has an effect once initViews has run.
 */
package com.unionpay.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.telnero.ecard.R;

public class CommonDialog extends Dialog implements View.OnClickListener {
    private DialogResultListener listener;
    private String message, titleText, submitText, cancelText;
    private TextView contentView, contentOnlyView, titleView, submitButton, cancelButton;
    private boolean hideCancel = false;
    private boolean boldText = false;
    private View dividerLine;
    private Context context;
    
    public interface DialogResultListener {
        void onResult(Dialog dialog, boolean isResultTrue);
    }
    
    public CommonDialog(Context context, int theme, String message, DialogResultListener listener) {
        super(context, theme);
        
        this.context = context;
        this.message = message;
        this.listener = listener;
    }

    /**
     * Runs once from onCreate, after setContentView, because findViewById returns null before the
     * layout is set.
     */
    private void initViews() {
        contentView = (TextView)findViewById(R.id.content);
        contentOnlyView = (TextView)findViewById(R.id.content1);
        titleView = (TextView)findViewById(R.id.title);
        submitButton = (TextView)findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
        cancelButton = (TextView)findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        dividerLine = findViewById(R.id.view_line);
        View titleLayout = findViewById(R.id.linearLayout_title);
        View oneLayout = findViewById(R.id.linearLayout_title1);

        // A null or empty text keeps the label defined in the layout.
        if (!TextUtils.isEmpty(submitText)) {
            submitButton.setText(submitText);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            cancelButton.setText(cancelText);
        }
        // The divider sits between the two buttons, so it is hidden together with cancel.
        if (hideCancel) {
            cancelButton.setVisibility(View.GONE);
            dividerLine.setVisibility(View.GONE);
        }

        // With a title the message goes under it, otherwise the message-only layout is shown
        if (!TextUtils.isEmpty(titleText)) {
            titleLayout.setVisibility(View.VISIBLE);
            oneLayout.setVisibility(View.GONE);
            titleView.setText(titleText);
            contentView.setText(message);
        } else  {
            oneLayout.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.GONE);
            contentOnlyView.setText(message);
        }

        // Both text views are set to bold because only one of them is visible, depending on
        // whether a title was given.
        if (boldText) {
            contentView.getPaint().setFakeBoldText(true);
            contentOnlyView.getPaint().setFakeBoldText(true);
        }
    }

    /**
     * The null checks cover calls made before onCreate; such a call changes nothing, and initViews
     * does not apply it later, so call this after the dialog has been shown.
     */
    public CommonDialog showKnownOnly() {
        if (null != cancelButton) {
            cancelButton.setVisibility(View.GONE);
        }
        if (null != dividerLine) {
            dividerLine.setVisibility(View.GONE);
        }
        if (null != submitButton) {
            submitButton.setText(R.string.my_ora_is_known);
        }
        return this;
    }
    
    public CommonDialog setTitleText(String title1) {
        titleText = title1;
        return this;
    }

    public CommonDialog setHideCancel(boolean hide) {
        hideCancel = hide;
        return this;
    }
    
    public CommonDialog setSubmitText(String text) {
        submitText = text;
        return this;
    }

    public CommonDialog setBoldText(boolean bold) {
        boldText = bold;
        return this;
    }
    
    public CommonDialog setCancelText(String text) {
        cancelText = text;
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                if(listener != null)
                    listener.onResult(this, false);
                // Dismissed only after the listener has run, so the listener still gets a live
                // dialog.
                dismiss();
                break;
            case R.id.submit:
                if(listener != null)
                    listener.onResult(this, true);
                // No dismiss here: the dialog stays open until the listener or the caller closes
                // it.
                break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_commom);
        // Touches outside the dialog do not close it, so a result is reported only through one of
        // the buttons; the back key is not affected by this setting.
        setCanceledOnTouchOutside(false);
        initViews();
    }
}
