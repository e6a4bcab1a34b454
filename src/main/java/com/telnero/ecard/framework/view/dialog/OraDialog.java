/*
 * Builds and shows a themed alert-style dialog with these optional parts: a title, a message, an
 * icon or progress animation, a custom view, and up to two buttons. Builder collects the parts
 * through chained setters. create(cancelable) then inflates ora_dialog_layout, makes an OraDialog,
 * and hides or restyles each region depending on which parts were supplied. Theme colors live in
 * static fields shared by every dialog. The Builder constructors and the OraDialog constructor
 * both refill them, so create() paints with the values loaded from the new dialog's own context.
 * The builder keeps the last dialog it created, so dismiss() and isShowing() can act on it.
 */
package com.telnero.ecard.framework.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.view.emoticon.EmoticonUtil;

/*********************************************************************************
 * @description 通用Dialog. 		<br>
 * 
 *
 *********************************************************************************/

public class OraDialog extends Dialog {

	/**
	 * These are shared by all instances and builders, and each loadThemeAttributes call overwrites
	 * them. The values read in create() are therefore the ones loaded by the OraDialog constructor
	 * just before.
	 */
	private static int titleColor;
	private static int messageColor;
	private static int dialogBackgroundColor;
	private static Drawable positiveBackground;
	private static Drawable negativeBackground;

	public OraDialog(Context context, boolean cancelable, int theme) {
		super(context, theme);
		loadThemeAttributes(getContext());
		setCancelable(cancelable);
	}
	
	/**
	 * Multiplies by display density and adds 0.5 before the int cast, which rounds to the nearest
	 * pixel. For 45 dp, density 2.0 gives 90.5 and so 90; density 1.5 gives 68.0 and so 68.
	 */
	public static int dpToPx(Context context, float dp)
    {
       float scale= context.getResources().getDisplayMetrics().density;        
       return (int)(dp * scale + 0.5f);       
    }
	
	/**
	 * This reads from the given context's theme. The dialog passes its own context, whose theme
	 * is the dialog theme laid over the activity's.
	 */
	private static void loadThemeAttributes(Context context) {
		// Index order follows this array: title 0, message 1, background 2, then the positive and
		// negative button backgrounds at 3 and 4. If the theme lacks an attribute, the text colors
		// fall back to text_black and the background to transparent, and getDrawable returns null.
		final TypedArray a = context.getTheme().obtainStyledAttributes(
				new int[] { R.attr.titleColor, R.attr.messageColor,
						R.attr.dialogBackground,
						R.attr.buttonPositiveBackground,
						R.attr.buttonNegativeBackground,
						R.attr.buttonPositiveTextColor,
						R.attr.buttonNegativeTextColor });
		titleColor = a.getColor(0, context.getResources().getColor(
				R.color.text_black));
		messageColor = a.getColor(1, context.getResources().getColor(
				R.color.text_black));
		dialogBackgroundColor = a.getColor(2, context.getResources().getColor(
				android.R.color.transparent));
		positiveBackground = a.getDrawable(3);
		negativeBackground = a.getDrawable(4);
		// Every read happens before recycle, because the TypedArray must not be used after it is
		// returned.
		a.recycle();
	}

	@Override
	public Window getWindow() {

		return super.getWindow();
	}

	@Override
	public void setCancelable(boolean cancelable) {

		super.setCancelable(cancelable);
	}

	@Override
	public void show() {

		super.show();
		Window window = getWindow();

		// The animation style is applied on each call to show, after the base class has shown the
		// window.
		window.setWindowAnimations(R.style.DialogAnimation);
	}

	public static class Builder {

		private String message;
		private String title;
		private String positiveText, negativeText;
		private OnClickListener positiveListener, negativeListener;
		private Drawable icon;

		private Context context;
		/**
		 * Holds the most recent dialog from create() and is null until then. dismiss(),
		 * isShowing() and the button click handlers all reach the dialog through this field.
		 */
		private OraDialog dialog;
		private EmoticonUtil emoticonUtil;
		private View customView;
		private boolean progress;
		/**
		 * Used for every dialog this builder creates, except that create() swaps in
		 * OraDialogProgressBar when progress is set.
		 */
		private int theme = R.style.OraDialogDefault;
		/**
		 * -1 means "use public_blue" unless a color was set through the setter, so a resolved
		 * opaque white (0xFFFFFFFF) is kept.
		 */
		int positiveTextColor = -1, negativeTextColor = -1;
		/**
		 * These flags record that a setter ran, so a resolved color equal to -1 is still applied.
		 */
		private boolean positiveTextColorSet, negativeTextColorSet;
		private int messageGravity = -1;
		/** -1 means the message TextView keeps its layout line count. */
		private int messageLines = -1;

		/**
		 * Fills the shared theme statics from the builder's context. create() later reloads them
		 * from the dialog's own context.
		 */
		public Builder(Context context) {
			this.context = context;
			emoticonUtil = new EmoticonUtil();
			loadThemeAttributes(context);
		}

		public Builder(Context context, int theme) {
			this.context = context;
			this.theme = theme;
			emoticonUtil = new EmoticonUtil();
			loadThemeAttributes(context);
		}

		public Builder setTitle(int titleId) {

			title = context.getText(titleId).toString();
			return this;
		}

		public Builder setPositiveButton(int textId, OnClickListener listener) {

			// Styled text resources are converted to a plain String.
			positiveText = context.getText(textId).toString();
			positiveListener = listener;
			return this;
		}

		public Builder setCustomView(View view) {

			customView = view;
			return this;
		}

		public Builder setTitle(String title) {

			this.title = title;
			return this;
		}

		public Builder setPositiveButton(String text, OnClickListener listener) {

			positiveText = text;
			positiveListener = listener;
			return this;
		}

		/**
		 * When true, create() uses the progress theme and shows the looping load animation at 45
		 * dp in the icon view. It also keeps the content area visible even without a message.
		 */
		public Builder setProgress(boolean shouldShow) {

			progress = shouldShow;
			return this;
		}

		public void dismiss() {

			// Does nothing before the first create().
			if (dialog != null)
				dialog.dismiss();
		}

		public Builder setMessage(int textId) {

			message = context.getText(textId).toString();
			return this;
		}

		public Builder setNegativeButton(int textId, OnClickListener listener) {

			negativeText = context.getText(textId).toString();
			negativeListener = listener;
			return this;
		}

		/**
		 * The gravity of the message text (a Gravity value); unset, the layout's gravity stays.
		 */
		public Builder setMessageGravity(int gravity) {

			messageGravity = gravity;
			return this;
		}

		public Builder setMessage(String message) {

			this.message = message;
			return this;
		}

		public Builder setNegativeButton(String text, OnClickListener listener) {

			negativeText = text;
			negativeListener = listener;
			return this;
		}

		/**
		 * Each call builds a new OraDialog and replaces the builder's dialog reference. Title,
		 * message, buttons and the other settings stay on the builder, so later calls reuse them.
		 */
		public OraDialog create(boolean cancelable) {

			LayoutInflater inflater = (LayoutInflater) context
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);

			// The progress theme applies to this dialog only; the builder's theme field is kept.
			int dialogTheme = theme;
			if (progress)
				dialogTheme = R.style.OraDialogProgressBar;
			dialog = new OraDialog(context, cancelable, dialogTheme);

			View mainLayout = inflater.inflate(R.layout.ora_dialog_layout, null);
			dialog.addContentView(mainLayout,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			dialog.setTitle(title);

			LinearLayout linearLayout = (LinearLayout) mainLayout
					.findViewById(R.id.dialog_linearLayout);
			linearLayout.setBackgroundColor(dialogBackgroundColor);

			if (title != null) {
				TextView titleText = (TextView) mainLayout
						.findViewById(R.id.title);
				titleText.setText(title);
				titleText.setTextColor(titleColor);
				// The title is bold only when a message sits below it; a title-only dialog keeps
				// normal weight.
				if (message != null)
					titleText.getPaint().setFakeBoldText(true);
			} else {
				mainLayout.findViewById(R.id.linearLayout_title).setVisibility(
						View.GONE);
			}

			ImageView imageView = (ImageView) mainLayout
					.findViewById(R.id.ora_dialog_content_imageview);
			if (icon != null) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setBackgroundDrawable(icon);
			} else
				imageView.setVisibility(View.GONE);

			// Progress reuses the icon ImageView and forces it visible. Any icon stays as the
			// view's background under the animation image.
			if (progress) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageResource(R.drawable.ora_load_animation);
				ViewGroup.LayoutParams lp = imageView.getLayoutParams();
				
				lp.width = dpToPx(context, 45);
				lp.height = dpToPx(context, 45);
				
				imageView.setLayoutParams(lp);

				// The cast relies on ora_load_animation loading as an AnimationDrawable. The
				// animation is started only if it is not already running.
				AnimationDrawable pro = (AnimationDrawable) imageView
						.getDrawable();
				if (!pro.isRunning())
					pro.start();
			}

			if (positiveText != null) {
				final Button btn = (Button) mainLayout
						.findViewById(R.id.btn_positive);
				btn.setText(positiveText);

				// Example: a color resource resolving to opaque white stores 0xFFFFFFFF, which
				// equals -1 as an int. Only the flag then keeps white instead of falling back to
				// public_blue.
				if (positiveTextColorSet || positiveTextColor != -1) {
					btn.setTextColor(positiveTextColor);
				} else {
					btn.setTextColor(context.getResources().getColor(
							R.color.public_blue));
				}

				if (positiveListener != null) {
					btn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// ignore repeated clicks in quick succession
							if (DimenUtil.isFastClick(v)) {
								return;
							}
							// The listener runs before dismiss, so it still sees the dialog
							// showing. A click dropped by isFastClick neither calls the listener
							// nor dismisses.
							positiveListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
							dialog.dismiss();
						}
					});
				} else {
					// Without a listener the button only dismisses, with no fast-click check.
					btn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			} else {
				mainLayout.findViewById(R.id.btn_positive).setVisibility(
						View.GONE);
			}
			
			if (negativeText != null) {
				final Button btn = (Button) mainLayout
						.findViewById(R.id.btn_negative);
				btn.setText(negativeText);

				if (negativeTextColorSet || negativeTextColor != -1) {
					btn.setTextColor(negativeTextColor);
				} else {
					btn.setTextColor(context.getResources().getColor(
							R.color.public_blue));
				}

				if (negativeListener != null) {
					btn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (DimenUtil.isFastClick(v)) {
								return;
							}
							negativeListener.onClick(dialog,
									DialogInterface.BUTTON_NEGATIVE);
							dialog.dismiss();
						}
					});
				} else {
					btn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			} else {
				mainLayout.findViewById(R.id.btn_negative)
						.setVisibility(View.GONE);
			}

			// With both buttons, the layout stays as inflated. With neither, both dividers and
			// both buttons are hidden. With exactly one, that button gets the one-button
			// background and the divider between buttons is hidden.
			if (negativeText != null && positiveText != null) {
			} else if (negativeText == null && positiveText == null) {
				mainLayout.findViewById(R.id.btn_content_divider).setVisibility(View.GONE);
				mainLayout.findViewById(R.id.btn_divider).setVisibility(View.GONE);
				mainLayout.findViewById(R.id.btn_negative).setVisibility(View.GONE);
				mainLayout.findViewById(R.id.btn_positive).setVisibility(View.GONE);
			} else if (negativeText != null) {
				Button btn = (Button) mainLayout
						.findViewById(R.id.btn_negative);
				btn.setBackgroundResource(R.drawable.bg_bottom_one_button_dialog);

				mainLayout.findViewById(R.id.btn_divider).setVisibility(
						View.GONE);
			} else if (positiveText != null) {
				Button btn = (Button) mainLayout
						.findViewById(R.id.btn_positive);
				btn.setBackgroundResource(R.drawable.bg_bottom_one_button_dialog);

				mainLayout.findViewById(R.id.btn_divider).setVisibility(
						View.GONE);
			} else {
				mainLayout.findViewById(R.id.btn_divider).setVisibility(
						View.GONE);
			}

			View contentLayout = mainLayout.findViewById(R.id.content_layout);

			// The message goes through buildEmoticonText with no content type, so bracketed
			// drawable names become inline images.
			if (message != null) {
				((TextView) mainLayout.findViewById(R.id.message))
				.setText(EmoticonUtil.buildEmoticonText(context, message, null));
				((TextView) mainLayout.findViewById(R.id.message))
						.setTextColor(messageColor);
				// messageLines belongs to this builder, so only a value set on it applies here.
				if(messageLines != -1)
					((TextView) mainLayout.findViewById(R.id.message)).setLines(messageLines);
				if (messageGravity != -1)
					((TextView) mainLayout.findViewById(R.id.message)).setGravity(messageGravity);
			}

			// A custom view replaces whatever contentView held and hides content_layout. The
			// message and progress area are therefore not shown beside it.
			if (customView != null) {
				((LinearLayout) mainLayout.findViewById(R.id.contentView))
						.removeAllViews();
				((LinearLayout) mainLayout.findViewById(R.id.contentView))
						.addView(customView, new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
				contentLayout.setVisibility(View.GONE);
			} else {
				// Without a custom view, content_layout stays visible only for a message or a
				// progress animation.
				if (message == null && !progress)
					contentLayout.setVisibility(View.GONE);
				mainLayout.findViewById(R.id.contentView).setVisibility(
						View.GONE);
			}

			// The three content views get a background chosen by which parts exist. No title and
			// no buttons gives bg_custom_dialog. No title but a button gives the title variant,
			// and a title with no buttons gives the bottom variant. A title with buttons keeps the
			// layout's own backgrounds.
			if (title != null || negativeText != null || positiveText != null) {
				if (title == null) {
					View topView = mainLayout
							.findViewById(R.id.content_layout);
					topView.setBackgroundResource(R.drawable.bg_title_custom_dialog);

					View topView2 = mainLayout
							.findViewById(R.id.content_layout_2);
					topView2.setBackgroundResource(R.drawable.bg_title_custom_dialog);

					mainLayout.findViewById(R.id.contentView).setBackgroundResource(R.drawable.bg_title_custom_dialog);
				}
				if (negativeText == null && positiveText == null) {
					View topView = mainLayout
							.findViewById(R.id.content_layout);
					topView.setBackgroundResource(R.drawable.bg_bottom_custom_dialog);

					View topView2 = mainLayout
							.findViewById(R.id.content_layout_2);
					topView2.setBackgroundResource(R.drawable.bg_bottom_custom_dialog);

					mainLayout.findViewById(R.id.contentView).setBackgroundResource(R.drawable.bg_bottom_custom_dialog);
				}
			} else {
				View topView = mainLayout.findViewById(R.id.content_layout);
				topView.setBackgroundResource(R.drawable.bg_custom_dialog);

				View topView2 = mainLayout.findViewById(R.id.content_layout_2);
				topView2.setBackgroundResource(R.drawable.bg_custom_dialog);

				mainLayout.findViewById(R.id.contentView).setBackgroundResource(R.drawable.bg_custom_dialog);
			}

			dialog.setContentView(mainLayout);
			return dialog;
		}

		public boolean isShowing() {

			// Returns false before any create() call.
			if (dialog != null)
				return dialog.isShowing();
			else
				return false;
		}

		/**
		 * Takes a color resource id and resolves it at once with the builder's context. The flag
		 * makes create() use the value even when it equals -1.
		 */
		public Builder setPositiveTextColor(int color) {

			positiveTextColor = context.getResources().getColor(color);
			positiveTextColorSet = true;
			return this;
		}

		public Builder setNegativeTextColor(int color) {

			negativeTextColor = context.getResources().getColor(color);
			negativeTextColorSet = true;
			return this;
		}
	    
		/**
		 * This affects only dialogs built afterwards by this builder.
		 */
		public void setMessageLines(int lines){
			messageLines = lines;
		}
	}
}
