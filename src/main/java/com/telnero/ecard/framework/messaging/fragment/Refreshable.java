/*
 * A single no-argument refresh hook; BaseFragment supplies an empty default.
 */
package com.telnero.ecard.framework.messaging.fragment;

public interface Refreshable {
	public void refresh();
}
