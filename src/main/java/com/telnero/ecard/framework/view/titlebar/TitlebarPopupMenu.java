package com.telnero.ecard.framework.view.titlebar;

import android.content.Context;

/**
 * The title bar's popup menu holder: SimpleTitleBar makes one per bar and hands it the listener
 * that setPopWindowListener receives. Nothing in the app opens the menu or listens to it yet.
 */
public class TitlebarPopupMenu {

    /** Hears the choice made in the title bar's popup menu. */
    public interface Callback {
    }

    private final Context context;
    private Callback listener;

    public TitlebarPopupMenu(Context context) {
        this.context = context;
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }
}
