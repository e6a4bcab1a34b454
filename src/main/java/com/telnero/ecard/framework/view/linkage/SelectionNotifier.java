package com.telnero.ecard.framework.view.linkage;

/**
 * Runnable so the callback can be posted; the current item is read when run() executes, not when
 * it is posted.
 */
final class SelectionNotifier implements Runnable {

    /**
     * {@link WheelView} to which this class is attached.
     */
    final WheelView wheelView;

    /**
     * Constructor
     * @param view {@link WheelView} object to which to attach the notifier
     */
    SelectionNotifier(final WheelView view) {
        wheelView = view;
    }

    @Override
    public final void run() {
        wheelView.onItemSelectedListener.onItemSelected(wheelView.getCurrentItem());
    }
}
