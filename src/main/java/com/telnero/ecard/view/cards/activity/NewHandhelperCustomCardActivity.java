/*
 * Shows a one-screen helper layout that is dismissed by its button or by Back, both calling finish
 * and then overridePendingTransition(0, 0) so the close plays no window animation. The other
 * lifecycle overrides only call their superclass methods.
 */
package com.telnero.ecard.view.cards.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;

public class NewHandhelperCustomCardActivity extends EventBusActivity{
    private Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newhandhelper_custom_card);

        backButton = (Button) findViewById(R.id.button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back does not call super; it closes the same way as the button.
        finish();
        overridePendingTransition(0, 0);
    }
}
