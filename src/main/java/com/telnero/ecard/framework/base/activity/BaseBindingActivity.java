package com.telnero.ecard.framework.base.activity;

import android.os.Bundle;

import com.telnero.ecard.framework.base.EventBusActivity;

/**
 * Base of the screens whose content is a data-binding layout: onCreate reads the state first
 * (initData), then builds the view (setupView), so subclasses can use their binding right after
 * super.onCreate.
 */
public abstract class BaseBindingActivity extends EventBusActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData(savedInstanceState);
        setupView();
    }

    protected abstract void initData(Bundle savedInstanceState);

    protected abstract void setupView();
}
