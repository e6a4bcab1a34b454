package com.telnero.ecard.framework.view.gridpager;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * A popup menu of entries (icon and name) in one row; style 1 lays them out in a column instead.
 * A tap on an entry tells the listener its position; the caller dismisses the popup. A tap
 * outside dismisses it.
 */
public class AppMenuPopupWindow extends PopupWindow {

    public interface OnAppSelectListener {
        void onAppSelected(int position);
    }

    private OnAppSelectListener listener;

    public AppMenuPopupWindow(Context context, List<AppInfo> items) {
        this(context, items, 0);
    }

    public AppMenuPopupWindow(Context context, List<AppInfo> items, int style) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(style == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        content.setBackgroundColor(0xFFFFFFFF);
        int padding = (int) (16 * density);
        content.setPadding(padding, padding, padding, padding);
        for (int i = 0; i < items.size(); i++) {
            AppInfo info = items.get(i);
            LinearLayout entry = new LinearLayout(context);
            entry.setOrientation(LinearLayout.VERTICAL);
            entry.setGravity(Gravity.CENTER);
            entry.setPadding(padding, padding / 2, padding, padding / 2);
            ImageView icon = new ImageView(context);
            if (info.getIconResId() != 0) {
                icon.setImageResource(info.getIconResId());
            }
            entry.addView(icon);
            if (!TextUtils.isEmpty(info.getName())) {
                TextView name = new TextView(context);
                name.setText(info.getName());
                entry.addView(name);
            }
            final int position = i;
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAppSelected(position);
                    }
                }
            });
            content.addView(entry);
        }
        setContentView(content);
        setWidth(style == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
    }

    public void setOnAppSelectListener(OnAppSelectListener listener) {
        this.listener = listener;
    }
}
