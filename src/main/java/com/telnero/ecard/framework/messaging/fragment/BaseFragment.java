/*
 * Base fragment that joins the app-wide message dispatcher, keeps its argument bundle across
 * recreation, and reuses one root view whenever its view is recreated. onAttach remembers the
 * activity and, for four known host types, registers this fragment as their back listener;
 * onDestroyView removes it again. onCreate builds arguments, runs initViews, then creates the
 * ListenerHandler and registers it with the singleton MessageDispatcher, which onDestroy undoes.
 * Lifecycle steps are logged under the class name, and pause and resume are reported to the Umeng
 * analytics agent.
 */
package com.telnero.ecard.framework.messaging.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.messaging.ListenerHandler;
import com.telnero.ecard.framework.messaging.MessageDispatcher;
import com.telnero.ecard.framework.messaging.MessageListener;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.view.home.MainTabActivity;
import com.telnero.ecard.view.login.activity.OraRegLoginActivity;
import com.telnero.ecard.view.myself.activity.ModifyAccountPhoneActivity;
import com.telnero.ecard.view.myself.activity.ModifyPasswordActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

/**
 * An abstract base class for fragment.
 * <p/>
 */
public abstract class BaseFragment extends Fragment implements MessageListener,
        Refreshable {

    protected Bundle arguments;
    protected MessageDispatcher dispatcher;
    protected String tag = this.getClass().getSimpleName();
    protected Activity activity;
    protected ListenerHandler listener;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    protected boolean hintPending = false;
    protected boolean cacheViews = true;
    /**
     * Set in onCreate and cleared in onDestroy, not in onAttach or onDetach. It gates showToast.
     */
    protected boolean attached = false;

    /**
     * The view layout of fragment, such as the return value of
     * inflater.inflate(layoutResID, null);
     *
     * @param inflater  layout inflater
     * @param container container view
     * @param savedInstanceState the fragment's argument bundle
     * @return root view of fragment, or null
     */
    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Called only after listener exists. The registration lasts until onDestroy.
     */
    private void initDispatcher() {
        dispatcher = MessageDispatcher.getInstance();
        dispatcher.addHandler(listener);
    }

    /**
     * Only returns tag, which serves as the log tag for lifecycle messages.
     */
    private String onGroupClick() {
        return tag;
    }

    /**
     * Empty default for Refreshable; subclasses override it.
     */
    @Override
    public void refresh() {

    }

    protected abstract void initViews(Bundle savedInstanceState);

    /**
     * Same as the two-argument form, using the launcher icon.
     */
    protected void setupActionBar(String title) {
        this.setupActionBar(title, R.drawable.ic_launcher);
    }

    protected void setupActionBar(String title, int iconResId) {
        // Acts on the host activity's framework action bar, so onAttach must already have stored
        // activity. Nothing changes when that bar is null.
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setIcon(iconResId);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater inflator = (LayoutInflater) activity.getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflator.inflate(R.layout.customactionbar, null);
            actionBar.setCustomView(v, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            TextView textview = (TextView) v.findViewById(R.id.center_title);
            textview.setText(title);
        }
    }

    /**
     * The default message callbacks ignore every message and return false; subclasses override
     * them.
     */
    @Override
    public boolean handleNetMessage(Message msg) {
        return false;
    }

    protected void showToast(int msgResid) {
        // Uses the visible frame top as the status bar height, as the activity version does. A
        // missing activity or any other exception is printed and swallowed.
        if (attached) {
            try {
                Rect frame = new Rect();
                getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                int statusBarHeight = frame.top;
                ToastUtils.showToastWithIcon(getActivity(), getString(msgResid), Toast.LENGTH_SHORT, statusBarHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public boolean handleLocalMessage(Message msg) {
        return false;
    }

    /**
     * implemented from fragment lifecycle
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(this.onGroupClick(), "onActivityCreated");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored for setupActionBar and the back-listener cleanup in onDestroyView.
        this.activity = activity;
        // Only these four host types receive the back listener; any other activity just hosts the
        // fragment.
        if (activity instanceof MainTabActivity) {
            ((MainTabActivity) activity).setBackPressListener(this);
            ((MainTabActivity) activity).setAddShown(true);
        } else if (activity instanceof OraRegLoginActivity) {
            ((OraRegLoginActivity) activity).setBackListener(this);
            ((OraRegLoginActivity) activity).setBackEnabled(true);
        } else if (activity instanceof ModifyPasswordActivity) {
            ((ModifyPasswordActivity) activity).setBackListener(this);
            ((ModifyPasswordActivity) activity).setBackInterceptEnabled(true);
        } else if (activity instanceof ModifyAccountPhoneActivity) {
            ((ModifyAccountPhoneActivity) activity).setBackListener(this);
            ((ModifyAccountPhoneActivity) activity).setBackInterceptEnabled(true);
        }

        Logger.debug(this.onGroupClick(), "onAttach");

    }

    /**
     * should call initViews(bundle) in fragment life cycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(this.onGroupClick(), "onCreate");
        attached = true;
        // A fresh start copies the arguments so later changes do not touch the fragment's own
        // bundle, and with no arguments an empty Bundle avoids null. After recreation the saved
        // bundle is used as is; it already holds the arguments because onSaveInstanceState copied
        // them in.
        if (savedInstanceState == null) {
            this.arguments = getArguments() == null ? new Bundle() : new Bundle(
                    getArguments());
        } else {
            this.arguments = savedInstanceState;
        }

        // initViews runs before onCreateView, so no layout exists yet and it sees only the bundle.
        // The handler is created afterwards, so messages dispatched during initViews are not
        // delivered here.
        initViews(this.arguments);
        listener = new ListenerHandler(this);
        initDispatcher();
    }

    /**
     * should call createView in life cycle of fragment, in this method the
     * new layout can be inflated and returned also can find views in this
     * method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.debug(this.onGroupClick(), "onCreateView");
        // The root view is built once per fragment instance. Later calls after onDestroyView
        // return the same view, first removing it from its old parent, because a view that still
        // has a parent cannot be added again.
        if (rootView == null) {
            this.rootView = createView(inflater, container, this.arguments);
        }
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    /**
     * Never reset, so it lives as long as the fragment instance.
     */
    private View rootView;

    @Override
    public void onDestroy() {
        // Cleared first, so toasts stop before teardown. Unregistering keeps
        // the singleton dispatcher from holding this fragment.
        attached = false;
        super.onDestroy();

        Logger.debug(this.onGroupClick(), "onDestroy");
        if (this.dispatcher != null) {
            this.dispatcher.removeHandler(listener);
        }
    }

    @Override
    public void onDestroyView() {
        Logger.debug(this.onGroupClick(), "onDestroyView");
        super.onDestroyView();
        // Reverses onAttach's back-listener registration for the same four host types.
        if (getActivity() instanceof MainTabActivity) {
            ((MainTabActivity) getActivity()).setBackPressListener(null);
            ((MainTabActivity) getActivity()).setAddShown(false);
        } else if (activity instanceof OraRegLoginActivity) {
            ((OraRegLoginActivity) activity).setBackListener(null);
            ((OraRegLoginActivity) activity).setBackEnabled(false);
        } else if (activity instanceof ModifyPasswordActivity) {
            ((ModifyPasswordActivity) activity).setBackListener(null);
            ((ModifyPasswordActivity) activity).setBackInterceptEnabled(false);
        } else if (activity instanceof ModifyAccountPhoneActivity) {
            ((ModifyAccountPhoneActivity) activity).setBackListener(null);
            ((ModifyAccountPhoneActivity) activity).setBackInterceptEnabled(false);
        }

    }

    @Override
    public void onDetach() {
        Logger.debug(this.onGroupClick(), "onDetach");
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause and resume are reported against the host activity for analytics.
        MobclickAgent.onPause(getActivity());
        Logger.debug(this.onGroupClick(), "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(getActivity());
        Logger.debug(this.onGroupClick(), "onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Arguments are merged into the saved state, so onCreate can rebuild them from
        // savedInstanceState alone.
        outState.putAll(this.arguments);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Passed on at any time: a pager sets the hint before the fragment's onCreate runs.
        super.setUserVisibleHint(isVisibleToUser);
        Logger.debug(this.onGroupClick(), "setUserVisibleHint "+isVisibleToUser);
    }
}
