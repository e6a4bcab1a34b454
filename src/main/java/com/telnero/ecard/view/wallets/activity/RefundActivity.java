/*
 * Collects a written refund reason and submits it for the order whose id arrives in the orderid
 * extra, then closes. A text watcher updates a character counter on each edit and trims input past
 * maxLength. The watcher also enables the submit button only when there are at least 10
 * characters. Submitting calls WalletModel.handleOrder with operation code 6 and finishes without
 * waiting for the callback.
 */
package com.telnero.ecard.view.wallets.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.BaseActivity;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.wallet.WalletModel;

/**
 * 退款
 */
public class RefundActivity extends BaseActivity {
    private WalletModel orderManager;
    private SimpleTitleBar titleBar = null;
    private TextView countText;
    private Button refundButton;
    private EditText descEdit;
    /**
     * Upper bound on the reason length, enforced in afterTextChanged.
     */
    int maxLength = 150; // 150个字数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund);

        orderManager = new WalletModel(getApplicationContext());
        initViews();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
    }

    @Override
    protected void loadData() {
    }

    private void initViews() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        countText = (TextView) findViewById(R.id.tv_num_refund);
        refundButton = (Button) findViewById(R.id.btn_refund_money);
        descEdit = (EditText) findViewById(R.id.et_desc);
        // Stays disabled until the reason reaches 10 characters.
        refundButton.setEnabled(false);
        descEdit.addTextChangedListener(new TextWatcher() {
            private CharSequence textBefore;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Keeps the text as it stood before the edit, for the length check in
                // afterTextChanged.
                textBefore = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the current length followed by the counter label text.
                countText.setText(s.length() + getResources().getString(R.string.refund_num));
                selectionStart = descEdit.getSelectionStart();
                selectionEnd = descEdit.getSelectionEnd();

                // Over the limit, deletes from the character just before the cursor up to the
                // selection end, then writes the text back and restores the cursor.
                if (textBefore.length() > maxLength) { // 判断光标位置，最大字数
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionStart;
                    descEdit.setText(s);
                    descEdit.setSelection(tempSelection);
                }

                // At 10 or more characters the button is enabled and recoloured, and a new click
                // listener replaces the previous one on every edit.
                if (s.length() >= 10) {
                    refundButton.setBackgroundColor(getResources().getColor(R.color.popup_button));
                    refundButton.setEnabled(true);

                    refundButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The order id is read from the intent when the button is clicked, not
                            // when the screen opens.
                            String orderId = getIntent().getStringExtra("orderid");
                            String evaluation = descEdit.getText().toString();
                            // Sends the reason with operation code 6 and flag true; the completion
                            // callback does nothing.
                            orderManager.handleOrder(evaluation, 6, orderId, true, new WalletModel.SimpleCallback() {
                                @Override
                                public void onComplete() {
                                }
                            });
                            // Closes right after sending, so the request's result is never shown
                            // here.
                            finish();
                        }
                    });

                } else {
                    // Below 10 characters the button is greyed and disabled again, even if it was
                    // enabled earlier.
                    refundButton.setBackgroundColor(getResources().getColor(R.color.text_gray));
                    refundButton.setEnabled(false);
                }
            }

        });


        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
