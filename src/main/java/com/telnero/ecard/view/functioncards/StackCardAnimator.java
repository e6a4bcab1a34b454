package com.telnero.ecard.view.functioncards;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the single-page template stack: cards move and fade a little faster than
 * the default, so a swiped card gives way to the next one at once.
 */
public class StackCardAnimator extends DefaultItemAnimator {

    private static final long DURATION = 200;

    public StackCardAnimator() {
        setMoveDuration(DURATION);
        setAddDuration(DURATION);
        setRemoveDuration(DURATION);
        setChangeDuration(DURATION);
    }
}
