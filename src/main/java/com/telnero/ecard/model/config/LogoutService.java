/*
 * Logs the user out by first running verifyBinding on a MyselfModel, then sending a DELETE to the
 * logout endpoint with isdelete=1 and the caller's token. The outcome reaches the caller through
 * LogoutListener. A head status that parses to 0 reports true. A non-zero status, a thrown
 * exception while parsing, or a transport failure reports false.
 */
package com.telnero.ecard.model.config;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.profile.MyselfModel;

import org.apache.http.Header;
import org.json.JSONObject;

public class LogoutService {

	public interface LogoutListener {
		void onLogOutResult(boolean ready);
	}

	public void logOut(final Context context, String token, final LogoutListener listener) {
		MyselfModel bindingModel = new MyselfModel(context);
		bindingModel.verifyBinding();

		RequestParams requestParams = new RequestParams();
		requestParams.put("isdelete", 1);

		SettingsNetService.requestLogOut(context, token, null, requestParams,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							if (response.has("head")) {
								JSONObject head = response.getJSONObject("head");
								String status = head.getString("status");
								Logger.debug("SettingsModel",
										"logOut() status = " + status);

								// The status arrives as a string, and a non-numeric value makes
								// parseInt throw NumberFormatException, which the catch below
								// turns into false.
								if (Integer.parseInt(status) == 0) {
									listener.onLogOutResult(true);
								} else {
									// A non-zero status expects head.error.errorcode. If either
									// key is absent, getJSONObject or getString throws
									// JSONException, and the catch reports false instead.
									JSONObject error = head
											.getJSONObject("error");
									String errorcode = error.getString("errorcode");
									Logger.debug("SettingsModel",
											"logOut()  errorcode = ("
													+ errorcode + ")");
									Logger.debug("SettingsModel",
											"logOut() error");
									listener.onLogOutResult(false);
								}

							}
						} catch (Exception e) {
							listener.onLogOutResult(false);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Logger.debug("SettingsModel", "logOut()  onFailure");
						listener.onLogOutResult(false);
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

				});
	}

}
