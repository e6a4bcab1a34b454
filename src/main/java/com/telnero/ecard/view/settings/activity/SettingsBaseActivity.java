package com.telnero.ecard.view.settings.activity;

import com.telnero.ecard.framework.base.EventBusActivity;

/**
 * Base of the settings, account, about and FAQ screens. They use only plain activity members, so it
 * adds nothing to EventBusActivity.
 */
public class SettingsBaseActivity extends EventBusActivity {
}
