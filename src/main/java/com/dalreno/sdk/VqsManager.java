/*
 * Starts a payment for the game. A lazily created shared instance keeps the game's PayListener,
 * readable through getPayListener, and opens PayCouponActivity with the money, the game's order
 * number and its custom parameter as intent extras. Each pay call replaces the previous call's
 * listener, so only one payment's listener is held at a time.
 */
package com.dalreno.sdk;

import android.app.Activity;
import android.content.Intent;

import com.dalreno.sdk.pay.PayCouponActivity;

public class VqsManager {

	public static final String PAY_STYLE_ZFB = "1";

	public static final String PAY_STYLE_WX = "2";

	private static VqsManager manager;

	private PayListener payListener;

	public static VqsManager getInstance() {
		if (manager == null) {
			manager = new VqsManager();
		}
		return manager;
	}

	public PayListener getPayListener() {
		return payListener;
	}

	/**
	 * 游戏调用支付: money 以分为单位
	 */
	public void pay(Activity activity, String money, String paygameorder, String customparameter,
			PayListener listener) {
		payListener = listener;
		Intent intent = new Intent(activity, PayCouponActivity.class);
		// Money stays a string of fen as given; in the tests "3000" is shown on that page as
		// 30.00元.
		intent.putExtra("money", money);
		intent.putExtra("paygameorder", paygameorder);
		intent.putExtra("customparameter", customparameter);
		activity.startActivity(intent);
	}
}
