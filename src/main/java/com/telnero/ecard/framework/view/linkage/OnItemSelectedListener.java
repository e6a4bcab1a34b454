/*
 * Callback that receives the index of the newly selected wheel item.
 */
package com.telnero.ecard.framework.view.linkage;

/**
 * 当滚轮数据选中变更的时候，调用的回调函数
 */

public interface OnItemSelectedListener {

    public void onItemSelected(int position);

}
