/*
 * Caps the length of an EditText from inside onTextChanged. Any excess is cut from the characters
 * just before the cursor, the cursor is moved back, and a tip dialog is shown. Every change then
 * reports the current length to a LengthListener. That listener is the Context passed in, so the
 * Context must implement LengthListener.
 */
package com.telnero.ecard.view.settings.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.view.dialog.OraDialog;

/**
 * @Description：TextLengthWatcher . 意见反馈字符检测，并显示Tips
 *             <p>
 */

public class TextLengthWatcher implements TextWatcher {
    private int maxLength = 0;
    private EditText editText = null;
    private LengthListener listener;
    private OraDialog.Builder dialog;
    private Context context;

    public TextLengthWatcher(int maxLen, EditText editText, Context context) {
        this.maxLength = maxLen;
        this.editText = editText;
        this.context = context;
        // A Context that does not implement LengthListener makes this cast throw
        // ClassCastException.
        listener = (LengthListener) this.context;

    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

        Editable editable = editText.getText();
        int len = editable.length();
        if (len > maxLength) {
            int selEndIndex = Selection.getSelectionEnd(editable);
            String str = editable.toString();
            // 截取新字符串
            String newStr = str.substring(0, selEndIndex - (len - maxLength)) + str.substring(selEndIndex, str.length());
            // setText calls onTextChanged again; that nested call sees a length equal to the max,
            // skips trimming and only reports the length.
            editText.setText(newStr);
            editText.invalidate();
            editable = editText.getText();
            // 新光标位置超过字符串长度
            if (selEndIndex - (len - maxLength) >= editable.length()) {
                // 新光标对象
                selEndIndex = editable.length();
            } else {
                // 新光标对象
                selEndIndex = selEndIndex - (len - maxLength);
            }
            // Continuing the example, the cursor moves to 8 - 2 = 6, or to the end if that would
            // pass the new length.
            Selection.setSelection(editable, selEndIndex);

            showTipDialog(context.getResources().getString(R.string.feed_back_tips));
        }
        // Runs on every change, trimmed or not, with the length after any trimming.
        listener.onLengthChanged(editText, editable.length());
    }

    public void afterTextChanged(Editable s) {
    }

    public interface LengthListener {
        public abstract void onLengthChanged(EditText edit, int length);
    }

    /**
     * Each overflow builds and shows a new dialog; the OK button only closes it.
     */
    private void showTipDialog(String tipStr) {
        dialog = new OraDialog.Builder(context, R.style.OraDialogDefault);
        // 自定义镶嵌布局
        View view = View.inflate(context, R.layout.settings_dialog_default,
                null);
        TextView dialogText = (TextView) view.findViewById(R.id.dialog_message);
        dialog.setCustomView(view);
        dialogText.setText(tipStr);
        String btnText = context.getResources().getString(R.string.ora_ok);
        dialog.setPositiveButton(btnText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        dialog.create(true).show();
    }


}
