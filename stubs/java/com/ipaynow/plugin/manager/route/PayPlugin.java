// Stand-in for the payment plugin (a billing service that can't be had here): no payment is made,
// every payment answers unpaid (respCode 02) unless a test's own call to setNextResult sets another code.
package com.ipaynow.plugin.manager.route;

import android.app.Activity;

import com.ipaynow.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;

public class PayPlugin {

	private static String nextResult = "02";

	/** For tests only: the code that the next payment answers. */
	public static void setNextResult(String respCode) {
		nextResult = respCode;
	}

	public static void pay(Activity activity, String orderid, String payChannel, ReceivePayResult receive) {
		ResponseParams response = new ResponseParams();
		response.respCode = nextResult;
		response.errorCode = "";
		response.respMsg = "";
		// Each payment resets the code to unpaid, so setNextResult covers only the next call.
		nextResult = "02";
		receive.onIpaynowTransResult(response);
	}
}
