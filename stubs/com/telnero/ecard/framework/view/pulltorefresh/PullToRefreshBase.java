// Stand-in for the PullToRefresh library (chrisbanes style) that the app carried in this package
// and that is not in the tree: the modes and listener types its callers name.
package com.telnero.ecard.framework.view.pulltorefresh;

public interface PullToRefreshBase {

    enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean fromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean fromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    interface OnRefreshListener {
        void onRefresh(PullToRefreshBase refreshView);
    }

    interface OnRefreshListener2 {
        void onPullDownToRefresh(PullToRefreshBase refreshView);

        void onPullUpToRefresh(PullToRefreshBase refreshView);
    }
}
