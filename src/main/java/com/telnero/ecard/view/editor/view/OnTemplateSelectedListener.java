/*
 * Callback that receives the index of the template the user tapped.
 */
package com.telnero.ecard.view.editor.view;

public interface OnTemplateSelectedListener {
	void onTemplateSelected(int position);
}
