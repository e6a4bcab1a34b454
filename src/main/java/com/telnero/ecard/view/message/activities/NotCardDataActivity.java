/*
 * Shows a fixed notice with a matching image for one of two cases chosen by the "start_type"
 * intent extra, with a title bar whose left button closes the screen.
 */
package com.telnero.ecard.view.message.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;

/**
 * 不存在名片数据时的显示界面
 */
public class NotCardDataActivity extends EventBusActivity {
    private SimpleTitleBar titleBar;
    private TextView contentText;
    private ImageView imageView;
    /**
     * 0 is the default when the extra is missing; 0 shows the deleted-card notice and 1 shows the
     * invalid-link notice.
     */
    private int startType = 0;

    private void initContent() {
        contentText = (TextView) findViewById(R.id.not_data_content);
        imageView = (ImageView) findViewById(R.id.not_data_img);
        // Any other value leaves the text and image as the layout defines them.
        if (startType == 0) {
            contentText.setText(R.string.code_card_deleted_prompt);
            imageView.setImageResource(R.drawable.nf_icon_album);
        } else if (startType == 1) {
            contentText.setText(R.string.code_invalid_link);
            imageView.setImageResource(R.drawable.nf_icon_url);
        }
    }

    private void initTitleBar() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.hideRightLayout2();
        titleBar.hideRightLayout1();
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_card_data);
        Intent intent = getIntent();
        // When the extra is missing, startType keeps its default of 0.
        if (intent.hasExtra("start_type")) {
            startType = intent.getIntExtra("start_type", 0);
        }
        initTitleBar();
        initContent();
    }


}
