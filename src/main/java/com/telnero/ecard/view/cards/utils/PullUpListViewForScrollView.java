/*
 * A ListView meant to sit inside a ScrollView. It measures itself at full content height, and it
 * calls an OnPullUpListener when scrolling stops with the last item visible and the list not at
 * its top.
 */
package com.telnero.ecard.view.cards.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class PullUpListViewForScrollView extends ListView implements
		AbsListView.OnScrollListener {
	private View footerView=null;

	private int firstVisibleItem;
	private Context context;

	/**
	 * 上拉监听器, 到了最底部的上拉加载操作
	 */
	public interface OnPullUpListener {

		/**
		 * 底部出现上拉时执行此方法，加载更多数据
		 */
		void onPullUp();
	}

	private OnPullUpListener listener;

	/**
	 * 设置上拉监听器
	 *
	 * @param listener
	 */
	public void setMyPullUpListViewCallBack(OnPullUpListener listener) {
		this.listener = listener;
	}

	public PullUpListViewForScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public PullUpListViewForScrollView(Context context) {
		super(context);
		this.context = context;

		init();
	}

	private void init() {
		setOnScrollListener(this);

		setFooterDividersEnabled(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MeasureSpec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 is the largest
		// size that fits. With AT_MOST, the list measures tall enough for every row instead of
		// scrolling internally.
		int expandSpec = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2,MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;

		if(footerView!=null) {
			if (visibleItemCount == totalItemCount) {
				footerView.setVisibility(View.GONE);
			} else {
				footerView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			// A listener must be set beforehand, or this throws NullPointerException.
			// firstVisibleItem comes from the latest onScroll, so a list whose first row is
			// showing never triggers loading.
			if (firstVisibleItem != 0
					&& view.getLastVisiblePosition()+1 == view.getCount()) {
				listener.onPullUp();
			}
		}
	}

}
