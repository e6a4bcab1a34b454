package com.telnero.ecard.view.cards.widget.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * A bottom action sheet listing text items. A tap reports the item's index; when checkable, the
 * selected index is marked.
 */
public class ActionPopup extends PopupWindow {
    private final Context context;
    private final List<String> items;
    private final LinearLayout container;
    private int selectedIndex = -1;
    private boolean checkable = true;
    private ItemSelectListener itemSelectListener;

    public ActionPopup(Context context, List<String> items) {
        super(context);
        this.context = context;
        this.items = items;
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);
        setContentView(container);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        buildItems();
    }

    private void buildItems() {
        container.removeAllViews();
        int padding = (int) (14 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            TextView itemView = new TextView(context);
            itemView.setGravity(Gravity.CENTER);
            itemView.setPadding(padding, padding, padding, padding);
            String text = items.get(i);
            if (checkable && i == selectedIndex) {
                text = "\u2713 " + text;
            }
            itemView.setText(text);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemSelectListener != null) {
                        itemSelectListener.onItemSelected(index);
                    }
                }
            });
            container.addView(itemView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        buildItems();
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        buildItems();
    }

    public void setItemSelectListener(ItemSelectListener listener) {
        itemSelectListener = listener;
    }

    public interface ItemSelectListener {
        void onItemSelected(int index);
    }
}
