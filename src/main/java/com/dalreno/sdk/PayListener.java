/*
 * Game-side callbacks for how a payment ended, each with a message.
 */
package com.dalreno.sdk;

public interface PayListener {

	void PaySuccess(String msg);

	void PayCancel(String msg);

	void PayFailure(String msg);
}
