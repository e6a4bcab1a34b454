package com.telnero.ecard.framework.view.gridpager;

/**
 * One entry of an AppMenuPopupWindow: an icon and an optional name.
 */
public class AppInfo {
    private int iconResId;
    private String name;

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
