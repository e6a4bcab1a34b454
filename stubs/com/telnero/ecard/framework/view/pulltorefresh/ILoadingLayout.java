// Stand-in for the PullToRefresh library's ILoadingLayout (see PullToRefreshBase): the label of
// the loading row.
package com.telnero.ecard.framework.view.pulltorefresh;

public interface ILoadingLayout {
    void setPullLabel(CharSequence label);
}
