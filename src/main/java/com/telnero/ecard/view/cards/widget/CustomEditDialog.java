/*
 * A dialog with one text field and two buttons, assembled by the nested builder. Builder setters
 * collect the title, hint, button texts and callbacks. create() then inflates the layout, applies
 * the length filter, input type and initial text, and installs a TextWatcher that enables the
 * confirm button only for acceptable input. Confirm hands the typed text to its callback and
 * cancel hands null; both hide the keyboard and dismiss. The EditText lives in a static field that
 * each create() overwrites, so showKeyboard and hideKeyboard act on the field of the most recently
 * created dialog.
 */
package com.telnero.ecard.view.cards.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.view.myself.util.InputLengthFilter;

public class CustomEditDialog extends Dialog {
	
	private static EditText editText;

    public CustomEditDialog(Context context, boolean cancelable, int theme) {
    	
        super(context, theme);
        setCancelable(cancelable);
    }

    @Override
    public Window getWindow() {
    	
        return super.getWindow();
    }

    
    /**
     * The window animation style is applied right after the window is shown.
     */
    @Override
    public void show() {
    	
        super.show();
        getWindow().setWindowAnimations(R.style.DialogAnimation);
    }
	
	public interface InputCallback {
		
		void onInputConfirm(String string);
	}
	
	public static class CustomEditDialogBuilder {
		
		private Context context;
		
		private String title;
		
		private String hint;
		
		private String positiveText;
		
		private String negativeText;
		
		private String initialText;
		
		private InputCallback positiveCallback;
		
		private InputCallback negativeCallback;
		
		private int theme = R.style.OraDialogDefault;
		
		/**
		 * -1 keeps the plain text input type set in create(); any value from 0 up replaces it.
		 */
		private int inputType = -1;
		
		private CustomEditDialog dialog;
		
		private TextView titleView;
		
		private Button positiveButton;
		
		private Button negativeButton;
		
		private int maxLength;
		
		private boolean allowEmpty;
		
		private boolean checkRange;
		
		/**
		 * With checkRange set, only whole numbers from minValue to maxValue inclusive enable the
		 * confirm button.
		 */
		private int minValue = -1;
		
		private int maxValue = -1;
		
		private boolean keepOnTouchOutside;
		 
		public CustomEditDialogBuilder(Context context, int maxLength) {
			
			this.context = context;
			this.maxLength = maxLength;
		}
		
		public CustomEditDialogBuilder setMessage(int resource) {
			
			this.title = context.getText(resource).toString();
			return this;
		}
		
		private void hideKeyboard() {
			
			InputMethodManager im = (InputMethodManager) context.getApplicationContext().getSystemService(context.INPUT_METHOD_SERVICE);
			 im.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
		
		public CustomEditDialogBuilder setHint(int resource) {
			
			this.hint = context.getText(resource).toString();
			return this;
		}
		
		public CustomEditDialogBuilder setPositiveButton(String text, InputCallback callback) {
			
			this.positiveText = text;
			this.positiveCallback = callback;
			return this;
		}
			
		
		public CustomEditDialogBuilder setNegativeButton(String text, InputCallback callback) {
			
			this.negativeText = text;
			this.negativeCallback = callback;
			return this;
		}
			
	
		/**
		 * Makes the field focusable, focuses it and asks the input method to show; it does nothing
		 * while no dialog has been created.
		 */
		public void showKeyboard() {
			if (editText != null) {
					editText.setFocusable(true); 
				    editText.setFocusableInTouchMode(true); 
				    editText.requestFocus();
				    InputMethodManager pManager = (InputMethodManager) editText.getContext().getApplicationContext() 
		                    .getSystemService(Context.INPUT_METHOD_SERVICE); 
				    pManager.showSoftInput(editText, 0);
			}
			
		}
			
		public CustomEditDialog create(boolean cancelable) {
			
			LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			dialog = new CustomEditDialog(context, cancelable,theme);
			
			View layout = inflater.inflate(R.layout.card_custom_exit_dialog, null);
			
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			editText = (EditText) layout.findViewById(R.id.edittext);
			// Input is limited through InputLengthFilter using the maxLength given to the builder.
			editText.setFilters(new InputFilter[] { new InputLengthFilter(maxLength, context,true) });
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					Logger.debug("CardCustomEditDialog", s.toString() + "-" + before + "-" + count);
					// When empty input is allowed the button is always enabled. Otherwise
					// emptiness is checked first, and the range check, if on, runs after it and
					// overrides its result.
					if(!allowEmpty){
						if(s.length() > 0){
							positiveButton.setEnabled(true);
							positiveButton.setTextColor(context.getResources().getColor(R.color.public_blue));
						}else{
							positiveButton.setEnabled(false);
							positiveButton.setTextColor(context.getResources().getColor(R.color.text_gray));
						}
						if(checkRange){
							// Blank text counts as 0. With min 1 and max 99, "" and "0" disable
							// the button, "42" enables it and "150" disables it.
							int input = 0;
							if(!StringUtils2.isBlank(s.toString())){
								input = Integer.parseInt(s.toString());
							}
							if(input< minValue || input> maxValue){
								positiveButton.setEnabled(false);
								positiveButton.setTextColor(context.getResources().getColor(R.color.text_gray));
							}else{
								positiveButton.setEnabled(true);
								positiveButton.setTextColor(context.getResources().getColor(R.color.public_blue));
							}
						}
						
					}else{
						positiveButton.setEnabled(true);
						positiveButton.setTextColor(context.getResources().getColor(R.color.public_blue));
					}
				}
				
			});
			
			positiveButton = (Button) layout.findViewById(R.id.button_positive);
			negativeButton = (Button) layout.findViewById(R.id.button_negative);
			
			if (title != null) {
				
				titleView = (TextView) layout.findViewById(R.id.textview_title);
				titleView.setText(title);
			}
			
			
			if (hint != null) {
				editText.setHint(hint);
			}
			if(inputType > -1){
				editText.setInputType(inputType);
			}
			
			// Empty initial text is skipped, leaving the hint visible.
			if(initialText != null && !initialText.equals("")){
				editText.setText(initialText);
			}
			
			if (positiveText != null) {
				positiveButton.setText(positiveText);
			}
			if (negativeText != null) {
				negativeButton.setText(negativeText);
			}
			// The button starts disabled even when initial text was set just above, and only the
			// watcher re-enables it on the next change.
			positiveButton.setEnabled(false);
			positiveButton.setTextColor(context.getResources().getColor(R.color.text_gray));
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The keyboard is hidden before the callback runs, and the dialog is dismissed
					// after it.
					hideKeyboard();
					positiveCallback.onInputConfirm(editText.getText().toString());
					dialog.dismiss();
				}
			});
			
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideKeyboard();
					// Cancel always reports null, never the current text.
					negativeCallback.onInputConfirm(null);
					dialog.dismiss();
				}
			});
			// keepOnTouchOutside set means taps outside the dialog do not cancel it; otherwise
			// they do.
			if(keepOnTouchOutside){
				dialog.setCanceledOnTouchOutside(false);
			} else {
				dialog.setCanceledOnTouchOutside(true);
			}
			dialog.setContentView(layout);
			
			return dialog;
		}
		
	}

}
