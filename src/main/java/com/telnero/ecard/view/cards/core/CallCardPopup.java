package com.telnero.ecard.view.cards.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.card.CardInfo;

import java.util.List;

/**
 * The window shown over the incoming-call screen with the saved cards whose number matches the
 * caller: one line per card with name, title and company. A tap closes it.
 */
public class CallCardPopup {
    private static final String TAG = "CallCardPopup";
    private final Context context;
    private final List<CardInfo> cards;
    private final WindowManager windowManager;
    private View contentView;

    public CallCardPopup(Context context, List<CardInfo> cards) {
        this.context = context;
        this.cards = cards;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void show() {
        if (contentView != null) {
            return;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.parseColor("#E6FFFFFF"));
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        for (CardInfo card : cards) {
            TextView line = new TextView(context);
            StringBuilder text = new StringBuilder(TextUtils.isEmpty(card.getName()) ? "" : card.getName());
            if (!TextUtils.isEmpty(card.getTitle())) {
                text.append("  ").append(card.getTitle());
            }
            if (!TextUtils.isEmpty(card.getCompany())) {
                text.append("\n").append(card.getCompany());
            }
            line.setText(text);
            line.setTextColor(Color.BLACK);
            layout.addView(line);
        }
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP;
        try {
            windowManager.addView(layout, params);
            contentView = layout;
        } catch (RuntimeException e) {
            // no overlay permission: the call goes on without the popup
            Logger.error(TAG, "show failed: " + e.getMessage());
        }
    }

    public void dismiss() {
        if (contentView != null) {
            try {
                windowManager.removeView(contentView);
            } catch (RuntimeException e) {
                Logger.error(TAG, "dismiss failed: " + e.getMessage());
            }
            contentView = null;
        }
    }
}
