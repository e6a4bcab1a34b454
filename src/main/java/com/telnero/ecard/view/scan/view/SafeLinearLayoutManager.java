/*
 * A LinearLayoutManager whose layout pass catches an IndexOutOfBoundsException from RecyclerView
 * and logs it instead of letting it propagate.
 */
package com.telnero.ecard.view.scan.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.telnero.ecard.framework.util.Logger;

public class SafeLinearLayoutManager extends LinearLayoutManager {
	public SafeLinearLayoutManager(Context context) {
		super(context);
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		try {
			super.onLayoutChildren(recycler, state);
		} catch (IndexOutOfBoundsException e) {
			Logger.info("problem", "meet a IOOBE in RecyclerView");
		}
	}
}
