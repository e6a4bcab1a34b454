/*
 * Runs the first step of phone registration: the user enters a phone number and country code, asks
 * for an SMS code, then submits that code. A verify tap starts a 60-second countdown on the button
 * through the handler, then asks the server whether the number already has an account. Status 0
 * goes on to request the SMS, whose reply supplies messageId; other results stop the countdown,
 * and one error code sends the user to the login fragment. The Next tap sends the number, the code
 * and messageId for checking, and on success the hosting activity shows the password fragment. The
 * fields phoneNumber, countryCode, messageId and countdown carry state between these steps;
 * countryCode comes from preferences in onResume or from the country picker's result.
 */
package com.telnero.ecard.view.login.register;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.messaging.fragment.BaseFragment;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.net.ApiEndpoints;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.editext.ClearEditText;
import com.telnero.ecard.view.login.activity.OraCountryCodeActivity;
import com.telnero.ecard.view.login.activity.OraRegLoginActivity;
import com.telnero.ecard.view.settings.activity.TelneroHtmlActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration screen that is also the click listener for every view initDispatcher registers.
 */
public class RegisterFragment extends BaseFragment implements
		View.OnClickListener {
	private static String TAG = "RegisterFragment1";

	private LinearLayout registerLayout;

	/**
	 * Last trimmed text of the phone field, rewritten by the text watcher and by each request and
	 * click handler, so it holds the field's value at the most recent of those calls.
	 */
	private String phoneNumber;
	private TextView countryCodeText;
	/**
	 * Dial code with its leading plus, e.g. "+86"; every request strips the plus to build the
	 * mcode parameter, so "+86" is sent as "86".
	 */
	private String countryCode;
	private ImageView userImage;
	private ClearEditText phoneEdit,verifEdit;
	protected ImageView userLine1,userLine2;
	protected ImageView passLine1;
	protected ImageView passLine2;
	private Button verifyButton;

	/**
	 * Id from a successful SMS request; Next refuses to check a code while it is empty, and
	 * checkVerifyCode sends it back with the typed code.
	 */
	private String messageId;
	/**
	 * Created on the first showLoading call and reused by later calls; dismissed by the check
	 * callbacks and by onDestroy.
	 */
	private Dialog progressDialog;
	private OraDialog.Builder builder2;

	/**
	 * Seconds left before another code may be requested; each tick decrements it, and every path
	 * that stops the countdown sets it back to 60.
	 */
	private int countdown = 60;

	private View rootView;
	private Button nextButton = null;

	protected TextView hipText,hintText = null;

	private LinearLayout userNoteInput;
	/**
	 * Set false when the account check returns status 0 and true on error code 999005.
	 */
	private boolean phoneAvailable = true;

	protected ImageView titleBar = null;

	/**
	 * Button label holding the formatted remaining seconds.
	 */
	protected String verifyText;

	// Ticks the resend countdown on the verify button once per second.
	final Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// A detached fragment ends the chain here, because the next tick is only posted
			// further down.
			if (getActivity() == null)
				return false;
			switch (msg.what) {
			// Message 1 is the only countdown tick, so hasMessages(1) elsewhere tells whether a
			// countdown is pending.
			case 1:
				countdown--;
				String fmt = activity.getResources().getString(R.string.resend_verif);

				// resend_verif is a format string that takes the remaining seconds, e.g. 59 after
				// the first tick.
				verifyText = String.format(fmt, countdown);

				verifyButton.setEnabled(false);
				verifyButton.setText(verifyText);
				verifyButton.setBackgroundResource(R.drawable.verify_background2);
				verifyButton.setTextColor(getResources().getColor(R.color.public_40));

				// Reposts itself every 1000 ms while time remains: from 60, the first tick shows
				// 59 and the 59th shows 1; the 60th reaches 0 and takes the else branch, about a
				// minute after the tap.
				if (countdown > 0) {
					Message msg2 = RegisterFragment.this.handler.obtainMessage(1);
					RegisterFragment.this.handler.sendMessageDelayed(msg2, 1000);
				} else {
					// At zero the counter goes back to 60, the phone, country and code inputs are
					// enabled again, and the button gets back its orange idle look and label.
					RegisterFragment.this.handler.removeMessages(1);
					countdown = 60;
					verifyButton.setBackgroundResource(R.drawable.verify_background);
					verifyButton.setTextColor(getResources().getColor(R.color.public_orange));
					phoneEdit.setEnabled(true);
					countryCodeText.setEnabled(true);
					verifEdit.setEnabled(true);
					verifyButton.setEnabled(true);
					if (isAdded()) {
						verifEdit.setHint(getResources().getString(R.string.phone_verif));
						verifyButton.setText(getResources().getString(R.string.get_phone_verif));
					}
				}
				break;
			}
			return false;
		}
	});


	/**
	 * Only the first call passes str to the dialog; later calls show the same dialog again.
	 */
	private void showLoading(String str) {
		if (progressDialog == null) {
			progressDialog = LoadingDialogs.showLoading(activity, str);
		}
		progressDialog.show();
	}

	/**
	 * Asks the server to text a code to the number in the phone field, sending mcode and the
	 * device's local IP. It is called only from the account check after status 0, while the
	 * countdown started by the verify tap is running. While the fragment is attached, every reply
	 * except a successful messageid stops the countdown and resets the button.
	 */
	private void requestVerifyCode() {
		phoneNumber = phoneEdit.getText().toString().trim();
		Logger.debug(TAG, "getVerifCodeBySMS() mRegisterPhone = " + phoneNumber);

		RequestParams param = new RequestParams();
		param.put("mobile", phoneNumber);
		param.put("module", "account");
		String mcode = countryCode.replace("+", "");
		param.put("mcode", mcode);
		param.put("ip", DeviceUtil.getLocalIpAddress());
		
		// The request is sent with this map.
		Map<String,String> params = new HashMap<String, String>();
		params.put("mobile", phoneNumber);
		params.put("module", "account");
		params.put("mcode", mcode);
		params.put("ip", DeviceUtil.getLocalIpAddress());
		
		// Each callback first checks getActivity(), since the reply can arrive after the fragment
		// has left its activity.
		ApiEndpoints.requestSms(activity, params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, Throwable the) {
				super.onFailure(statusCode, headers, responseString, the);
				Logger.debug(TAG, "getVerifCodeBySMS() responseString = " + responseString);
				if (getActivity() == null)
					return;

				handler.removeMessages(1);
				countdown = 60;
				verifyButton.setText(getResources().getString(R.string.get_phone_verif));

				verifyButton.setEnabled(true);

				verifyButton.setBackgroundResource(R.drawable.verify_background);
				verifyButton.setTextColor(getResources().getColor(R.color.public_orange));
				ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
			}

			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable,
					org.json.JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Logger.debug(TAG, "getVerifCodeBySMS() onFailure.");

				if (getActivity() == null)
					return;

				handler.removeMessages(1);
				countdown = 60;
				verifyButton.setText(getResources().getString(R.string.get_phone_verif));

				verifyButton.setEnabled(true);

				verifyButton.setBackgroundResource(R.drawable.verify_background);
				verifyButton.setTextColor(getResources().getColor(R.color.public_orange));
				ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));

			}

			@Override
			public void onSuccess(int statusCode, org.apache.http.Header[] headers,org.json.JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.debug(TAG, "getVerifCodeBySMS response = " + response.toString());
				if (getActivity() == null)
					return;
				try {
					// The countdown keeps running only when head.status parses to 0 and
					// body.messageid is present; only that path stores messageId and returns
					// before the reset below.
					if (response.has("head")) {
						JSONObject headObj = response.getJSONObject("head");
						if (Integer.parseInt(headObj.getString("status")) == 0) {
							if (response.has("body")) {
								JSONObject body = response.getJSONObject("body");
								if (body.has("messageid")) {
									messageId = body.getString("messageid");
									Logger.debug(TAG, "getVerifCodeBySMS messageid = " + messageId);

									ToastUtils.showToast(activity, getResources().getString(R.string.get_verifcode_ok));
									return;
								}
							}
						} else {
							// On a non-zero status, head.error.errorcode is read; a code that is
							// not numeric makes parseInt throw, and the catch below handles it as
							// a generic error.
							JSONObject error = headObj.getJSONObject("error");
							String errorCode = error.getString("errorcode");
							Logger.debug(TAG, "getVerifCodeBySMS errorcode = (" + errorCode + ")");

							// Codes other than 999005 reset the button and show the phone-check
							// toast. 999005 falls through to the shared reset with the verify-code
							// error toast.
							if (Integer.parseInt(errorCode) != 999005) {
								handler.removeMessages(1);
								countdown = 60;
								verifyButton.setText(getResources().getString(R.string.get_phone_verif));

								verifyButton.setEnabled(true);

								verifyButton.setBackgroundResource(R.drawable.verify_background);
								verifyButton.setTextColor(getResources().getColor(R.color.public_orange));
								ToastUtils.showToast(activity, getResources().getString(R.string.get_phone_check));
								return;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Reached when head is missing, when status is 0 but body or messageid is missing,
				// on code 999005, or after an exception.
				handler.removeMessages(1);
				countdown = 60;
				verifyButton.setText(getResources().getString(R.string.get_phone_verif));

				verifyButton.setEnabled(true);

				verifyButton.setBackgroundResource(R.drawable.verify_background);
				verifyButton.setTextColor(getResources().getColor(R.color.public_orange));
				ToastUtils.showToast(activity,getResources().getString(R.string.get_verifcode_error));

			}
		});
	}

	/**
	 * Sends the number, mcode, typed code and stored messageId to be checked. Next calls it only
	 * after showLoading, so every callback that runs while attached dismisses the loading dialog
	 * before doing anything else. On status 0 the countdown is cleared and the host shows
	 * RegisterPasswordFragment with the phone number.
	 */
	private void checkVerifyCode() {
		phoneNumber = phoneEdit.getText().toString().trim();
		String smsVerif= verifEdit.getText().toString().trim();

		RequestParams params = new RequestParams();
		params.put("mobile", phoneNumber);
		String mcode = countryCode.replace("+", "");
		params.put("mcode", mcode);
		params.put("code", smsVerif);
		params.put("messageid", messageId);
		Logger.debug(TAG, "checkVerificationCodeBySMS() mRegisterPhone = " + phoneNumber);
		Logger.debug(TAG, "checkVerificationCodeBySMS() smsVerif = " + smsVerif);
		Logger.debug(TAG, "checkVerificationCodeBySMS() mMessageid = " + messageId);
		Map<String,String> param2 = new HashMap<String, String>();
		param2.put("mobile", phoneNumber);
		param2.put("mcode", mcode);
		param2.put("code", smsVerif);
		param2.put("messageid", messageId);
		
		// The request is sent with param2.
		ApiEndpoints.requestSmsGet(activity, param2,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (getActivity() == null)
					return;
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				try {
					if (response.has("head")) {
						org.json.JSONObject headObj = response.getJSONObject("head");

						String status = headObj.getString("status");
						Logger.debug(TAG, "checkVerificationCodeBySMS() status = " + status);

						// Status 0 means the code was accepted.
						if (Integer.parseInt(status) == 0) {
							Logger.debug(TAG, "checkVerificationCodeBySMS() xxxxxxxxxxxxxxx");

							// Clears the pending tick so the countdown stops before this screen is
							// replaced.
							handler.removeMessages(1);
							countdown = 60;

							// The host is cast to OraRegLoginActivity, so any other host activity
							// would throw ClassCastException here.
							RegisterPasswordFragment dx1 = new RegisterPasswordFragment();
							((OraRegLoginActivity) activity).showFragment(dx1, phoneNumber, "");

						} else {
							JSONObject error = headObj.getJSONObject("error");
							String errorCode = error.getString("errorcode");
							Logger.error(TAG, "checkVerificationCodeBySMS errorcode = (" + errorCode + ")");
							// 999010 shows the verification_code_expired text; 999011 and 999003
							// show the fill error; 999020 opens the password fragment, as status 0
							// does; any other code shows the generic verification error.
							if (999010 == Integer.parseInt(errorCode)) {
								ToastUtils.showToast(activity,getResources().getString(R.string.verification_code_expired));
							} else if (999011 == Integer.parseInt(errorCode)) {
								ToastUtils.showToast(activity,getResources().getString(R.string.verification_fill_error));
							} else if (999003 == Integer.parseInt(errorCode)) {
								ToastUtils.showToast(activity,getResources().getString(R.string.verification_fill_error));
							} else if (999020 == Integer.parseInt(errorCode)) {
								RegisterPasswordFragment dx1 = new RegisterPasswordFragment();
								((OraRegLoginActivity) activity).showFragment(dx1, phoneNumber, "");
							} else {
								ToastUtils.showToast(activity,getResources().getString(R.string.username_verif_error));
							}
						}
					}
				} catch (Exception e) {
					Logger.debug(TAG, "checkVerificationCodeBySMS() e = " + e.getMessage());
					ToastUtils.showToast(activity,getResources().getString(R.string.username_verif_error));
				}
			}

			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable,
					org.json.JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Logger.debug(TAG, "checkVerificationCodeBySMS() errorResponse = " + errorResponse);

				if (getActivity() == null)
					return;

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
			}

			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, Throwable the) {
				super.onFailure(statusCode, headers, responseString, the);
				Logger.debug(TAG, "checkVerificationCodeBySMS() responseString = " + responseString);

				if (getActivity() == null)
					return;

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
			}

		});
	}

	/**
	 * Inflates the layout, gives the title bar its listener, wires the other views through
	 * initDispatcher and logs an analytics event before returning the root.
	 */
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.ora_register_fragment1, container, false);
		titleBar = (ImageView) rootView.findViewById(R.id.title_bar);
		titleBar.setOnClickListener(this);
		initDispatcher();

		MobclickAgent.onEvent(activity, "LR05");

		return rootView;
	}



	/**
	 * Clears the countdown and switches the host to LoginFragment, passing the current phone text.
	 */
	@Override
	public void refresh() {
		handler.removeMessages(1);
		countdown = 60;

		LoginFragment dx1 = new LoginFragment();
		((OraRegLoginActivity) activity).showFragment(dx1, phoneEdit.getText().toString().trim());
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {

	}

	/**
	 * Reads the fragment arguments, finds the views and installs their listeners. getArguments()
	 * must not be null, or the getStringArray call throws. A bundle without "UserInfo" leaves
	 * phoneNumber as it was.
	 */
	public void initDispatcher() {

		Bundle bundle = getArguments();
		// Only the first element, the prefilled phone number, is used.
		String[] accountInfo = bundle.getStringArray("UserInfo");

		if (accountInfo != null) {
			phoneNumber = accountInfo[0];
		}

		Logger.info(TAG, "mRegisterPhone = " + phoneNumber);

		registerLayout = (LinearLayout) rootView.findViewById(R.id.registerlayout);
		registerLayout.setOnClickListener(this);

		userLine1 = (ImageView) rootView.findViewById(R.id.et_user_line1);
		userLine2 = (ImageView) rootView.findViewById(R.id.et_user_line2);
		passLine1 = (ImageView) rootView.findViewById(R.id.et_pass_line1);
		passLine2 = (ImageView) rootView.findViewById(R.id.et_pass_line);

		hipText = (TextView) rootView.findViewById(R.id.register_hip);
		verifyButton = (Button) rootView.findViewById(R.id.creGetVerifCode_input);
		nextButton = (Button) rootView.findViewById(R.id.register_next);

		phoneEdit = (ClearEditText) rootView.findViewById(R.id.et_user_name_input);

		phoneEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps phoneNumber equal to the field on every keystroke.
				phoneNumber = phoneEdit.getText().toString().trim();
				Logger.debug(TAG, "onTextChanged  mRegisterPhone =" + phoneNumber);

				// An edit re-enables the button unless a countdown is running.
				if (!handler.hasMessages(1)) {
					verifyButton.setEnabled(true);
				}

				// A number that fails validation, such as one still being typed, cancels any
				// countdown and restores the button, so changing to another number does not have
				// to wait for the old timer.
				if (!StringUtils2.isValidPhoneNumber(countryCode, phoneNumber)) {
					handler.removeMessages(1);
					countdown = 60;
					verifyButton.setEnabled(true);

					verifyButton.setText(getResources().getString(R.string.get_phone_verif));

					verifyButton.setBackgroundResource(R.drawable.verify_background);
					verifyButton.setTextColor(getResources().getColor(R.color.public_orange));

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Setting the text fires the watcher above, so a prefilled number goes through the same
		// check.
		phoneEdit.setText(phoneNumber);
		phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Calls the field's own onFocusChange first, then on focus grows the underline
				// from scaleX 0 to 1, linearly over 500 ms, once; losing focus hides it.
				phoneEdit.onFocusChange(phoneEdit, hasFocus);
				if (hasFocus) {
					userLine1.setVisibility(View.VISIBLE);
					ObjectAnimator animator = ObjectAnimator.ofFloat(userLine1, "scaleX", 0f,1f);
					animator.setDuration(500);
					animator.setInterpolator(new LinearInterpolator());
					animator.setRepeatCount(0);
					animator.start();
				} else {
					userLine1.setVisibility(View.INVISIBLE);
				}
			}
		});

		phoneEdit.setFocusable(true);
		phoneEdit.setFocusableInTouchMode(true);
		phoneEdit.requestFocus();

		// Runs 300 ms after requestFocus. It is posted as a Runnable, not as message 1, so
		// hasMessages(1) and removeMessages(1) neither see nor cancel it. The guard skips it once
		// activity or the field is gone.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (null == activity || null == phoneEdit)
					return;

				InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(phoneEdit, 0);
			}
		}, 300);

		countryCodeText = (TextView) rootView.findViewById(R.id.creCountryCode_input);
		countryCodeText.setOnClickListener(this);

		userImage = (ImageView) rootView.findViewById(R.id.et_user_image);
		userImage.setOnClickListener(this);

		verifEdit = (ClearEditText) rootView.findViewById(R.id.crePhoneVerif_input);

		verifEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		verifEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Same focus handling as the phone field, using the code field's underline.
				verifEdit.onFocusChange(verifEdit, hasFocus);
				if (hasFocus) {
					passLine1.setVisibility(View.VISIBLE);
					ObjectAnimator animator = ObjectAnimator.ofFloat(passLine1, "scaleX", 0f,1f);
					animator.setDuration(500);
					animator.setInterpolator(new LinearInterpolator());
					animator.setRepeatCount(0);
					animator.start();
				} else {
					passLine1.setVisibility(View.INVISIBLE);
				}
			}
		});

		// Both buttons start enabled; the verify button's label is set to the idle "get code" text
		// below.
		nextButton.setOnClickListener(this);
		nextButton.setEnabled(true);

		verifyButton.setOnClickListener(this);
		verifyButton.setEnabled(true);

		String verifCode = getResources().getString(R.string.get_phone_verif);
		verifyButton.setText(verifCode);

		// Tapping the note row opens the user agreement page in onClick.
		userNoteInput = (LinearLayout) rootView.findViewById(R.id.user_note_input);
		userNoteInput.setOnClickListener(this);
	}

	/**
	 * Checks with the server whether the typed number already has an account. Status 0 leads to
	 * requestVerifyCode. Any other status stops the countdown and resets the button. Error 999005
	 * also hides the keyboard, closes the loading dialog, shows the user_exist toast and, 200 ms
	 * later, switches to LoginFragment with the number. Other codes and JSON errors end with the
	 * phone-check toast.
	 */
	public void onGroupClick() {
		phoneNumber = phoneEdit.getText().toString().trim();
		Logger.debug(TAG, "checkPhoneNumberValid  mRegisterPhone =" + phoneNumber);

		RequestParams params = new RequestParams();
		params.put("type", "basic");
		params.put("ip", DeviceUtil.getLocalIpAddress());
		params.put("mobile", phoneNumber);
		// mcode here comes from the displayed label, which onResume and onActivityResult set to
		// the same value as countryCode.
		String code = countryCodeText.getText().toString().trim();
		String orCode = code.replace("+", "");
		params.put("mcode", orCode);

		ApiClient.checkAccount(activity, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.debug(TAG, "checkPhoneNumberValid response" + response.toString());
				if (getActivity() == null || !response.has("head")) {
					return;
				}

				try {
					org.json.JSONObject headObj = response.getJSONObject("head");

					String status = headObj.getString("status");
					Logger.debug(TAG, "checkPhoneNumberValid status" + status);
					// Status 0 marks the number as free to register, so the SMS request follows at
					// once, with the countdown still running.
					if (Integer.parseInt(status) == 0) {
						phoneAvailable = false;
						requestVerifyCode();
						return;
					} else {

						// Any non-zero status stops the countdown that the verify tap started and
						// restores the button.
						handler.removeMessages(1);
						countdown = 60;
						verifyButton.setText(getResources().getString(R.string.get_phone_verif));
						verifyButton.setEnabled(true);
						verifyButton.setBackgroundResource(R.drawable.verify_background);
						verifyButton.setTextColor(getResources().getColor(R.color.public_orange));

						org.json.JSONObject error = headObj.getJSONObject("error");
						String errorCode = error.getString("errorcode");
						Logger.debug(TAG, "isUserNameExist  errorcode = (" + errorCode + ")");
						if (Integer.parseInt(errorCode) == 999005) {
							View view = activity.getWindow().peekDecorView();
							if (view != null) {
								InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext()
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
							}
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							phoneAvailable = true;
							ToastUtils.showToast(activity, getResources().getString(R.string.user_exist));
							// The 200 ms delay lets the toast appear before the fragment is
							// replaced.
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									LoginFragment dx1 = new LoginFragment();
									((OraRegLoginActivity) activity).showFragment(dx1, phoneEdit.getText().toString()
											.trim());
								}
							}, (long) 200);

							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Reached on non-zero codes other than 999005 and on JSONException.
				ToastUtils.showToast(activity, getResources().getString(R.string.get_phone_check));

			}

			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, Throwable the) {
				super.onFailure(statusCode, headers, responseString, the);
				Logger.debug(TAG, "checkPhoneNumberValid() responseString = " + responseString);
				if (getActivity() == null)
					return;
				handler.removeMessages(1);
				countdown = 60;
				verifyButton.setText(getResources().getString(R.string.get_phone_verif));
				verifyButton.setEnabled(true);
				verifyButton.setBackgroundResource(R.drawable.verify_background);
				verifyButton.setTextColor(getResources().getColor(R.color.public_orange));
				ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));

			}


			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable,
					org.json.JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Logger.debug(TAG, "checkPhoneNumberValid() responseString = " + errorResponse);
				if (getActivity() == null)
					return;
				handler.removeMessages(1);
				countdown = 60;
				verifyButton.setText(getResources().getString(R.string.get_phone_verif));
				verifyButton.setEnabled(true);
				verifyButton.setBackgroundResource(R.drawable.verify_background);
				verifyButton.setTextColor(getResources().getColor(R.color.public_orange));
				ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));

			}

		});
	}

	/**
	 * Request 10 is the country picker started from onClick; its "countrycode" extra replaces
	 * countryCode and the label. A fragment's onActivityResult is delivered before onResume, which
	 * then reads countryCode from preferences again. Request 11 finishes the host activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 10 && intent != null) {
			Bundle b = intent.getExtras();
			countryCode = b.getString("countrycode");
			countryCodeText.setText(countryCode);
		} else if(requestCode == 11){
			activity.finish();
		}
	}

	@Override
	public void onClick(View v) {

		// Repeated taps that isFastClick reports are dropped before any branch runs.
		if (DimenUtil.isFastClick(v)) {
			return;
		}

		// peekDecorView returns null if the window has no decor yet, so each branch that hides the
		// keyboard checks it.
		View view = activity.getWindow().peekDecorView();
		switch (v.getId()) {
		case R.id.registerlayout:
			if (view != null) {
				InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			break;
		case R.id.title_bar:
			if (view != null) {
				InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}

			// Leaving for login stops the countdown and closes the loading dialog first.
			if (handler.hasMessages(1)) {
				handler.removeMessages(1);
			}

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			LoginFragment dx1 = new LoginFragment();
			((OraRegLoginActivity) activity).showFragment(dx1, phoneEdit.getText().toString().trim());

			MobclickAgent.onEvent(activity, "LR0501");
			break;
		case R.id.et_user_image:
		// The user image and the country label both open the picker with the current code; the
		// result comes back as request 10.
		case R.id.creCountryCode_input:
			Intent intent = new Intent(getActivity(), OraCountryCodeActivity.class);
			intent.putExtra("country_code", countryCode);
			startActivityForResult(intent, 10);
			MobclickAgent.onEvent(activity, "LR0502");
			break;
		case R.id.creGetVerifCode_input:
			// The button is disabled at once; an empty or invalid number enables it again with a
			// toast. With a network, the first tick is queued for 1000 ms before the account check
			// starts, so the countdown runs while the requests are in flight and their failure
			// paths must stop it.
			verifyButton.setEnabled(false);
			phoneNumber = phoneEdit.getText().toString().trim();

			if (TextUtils.isEmpty(phoneNumber)) {
				ToastUtils.showToast(activity, getResources().getString(R.string.phone_input_hint));
				verifyButton.setEnabled(true);
			}
			else if (!StringUtils2.isValidPhoneNumber(countryCode, phoneNumber)) {
				ToastUtils.showToast(activity, getResources().getString(R.string.get_phone_check));
				verifyButton.setEnabled(true);
			}
			else {
				if (NetworkUtils.isNetworkAvailable(activity)) {
					Message msg = handler.obtainMessage(1);
					handler.sendMessageDelayed(msg, 1000);
					onGroupClick();
				} else {
					phoneEdit.setEnabled(true);
					verifyButton.setEnabled(true);

					ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
				}
			}
			MobclickAgent.onEvent(activity, "LR0505");
			break;

		case R.id.register_next:

			// Checks run in order: empty number, invalid number, empty code, no messageId yet, no
			// network; only when all pass is the loading dialog shown and the code sent.
			phoneNumber = phoneEdit.getText().toString().trim();
			String mSmsVerif = verifEdit.getText().toString().trim();
			
			if (view != null) {
				InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}

			if (TextUtils.isEmpty(phoneNumber)) {
				ToastUtils.showToast(activity, getResources().getString(R.string.phone_input_hint));
			} else {
				if (!StringUtils2.isValidPhoneNumber(countryCode, phoneNumber)) {

					ToastUtils.showToast(activity, getResources().getString(R.string.get_phone_check));
				} else {
					if (TextUtils.isEmpty(mSmsVerif)) {
						ToastUtils.showToast(activity, getResources().getString(R.string.phone_verif));
					} else {
						if (TextUtils.isEmpty(messageId)) {
							ToastUtils.showToast(activity, getResources().getString(R.string.verification_fill_error));
						} else if (NetworkUtils.isNetworkAvailable(activity)) {
							showLoading(getResources().getString(R.string.register_check_verif_now));
							checkVerifyCode();
						} else {
							ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
						}
					}
				}
			}
			
			MobclickAgent.onEvent(activity, "LR0506");
			break;
		// The agreement page needs the network, so without it only a toast is shown.
		case R.id.user_note_input:
			if (view != null) {
				InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				Intent intent2 = new Intent(activity, TelneroHtmlActivity.class);
				intent2.putExtra("AboutHtmlType", "userregister");
				intent2.putExtra("Login", "Login");
				startActivity(intent2);
			} else {
				ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Removes any queued tick and dismisses both dialogs.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (handler.hasMessages(1)) {
			handler.removeMessages(1);
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (builder2 != null) {
			builder2.dismiss();
		}

	}

	/**
	 * Ends the analytics page and hides the keyboard when the screen stops being active.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("LR05");

		View view = activity.getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Starts the analytics page and reloads the dial code from the "language_code" preferences,
	 * "countrycode" key, defaulting to "+86".
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("LR05");

		if (activity != null) {
			SharedPreferences localConfig = activity.getSharedPreferences("language_code", Context.MODE_PRIVATE);
			countryCode = localConfig.getString("countrycode", "+86");
			countryCodeText.setText(countryCode);
		}
	}
}
