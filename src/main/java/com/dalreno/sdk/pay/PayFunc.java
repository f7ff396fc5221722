/*
 * Runs the payment flow against the backend. goToPay places an order, then pays it with coins when
 * pay_platform is "0" or through PayPlugin otherwise. Every outcome reaches the caller's
 * ReceivePayResult through settle, which marks the coupon used on code "00" and releases it on any
 * other code. lastOrderid and lastCoupon are shared static state: set when an order is placed,
 * lastOrderid cleared on success, and both read by QueryPayState to report an order paid later.
 * Every request needs a signed-in member, and data() turns a non-zero error into an exception.
 */
package com.dalreno.sdk.pay;

import android.app.Activity;

import com.ipaynow.plugin.manager.route.PayPlugin;
import com.ipaynow.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;
import com.dalreno.sdk.coupon.CouponItem;
import com.dalreno.sdk.coupon.CouponManager;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.DeviceUtils;
import com.dalreno.sdk.utils.Encrypt;

import org.json.JSONObject;

public class PayFunc {

	/**
	 * Kept after a failed or cancelled payment so QueryPayState can still report it. Only a "00"
	 * result in settle clears it, and a new order replaces it.
	 */
	private static String lastOrderid;  //最近一笔还未成功的订单

	/**
	 * Coupon of the order in lastOrderid, passed to settle again when QueryPayState finds that
	 * order paid.
	 */
	private static CouponItem lastCoupon;

	/**
	 * 下单, 然后用支付插件或币支付; 结果都回到 receive
	 */
	public static void goToPay(final Activity activity, final ReceivePayResult receive, String name, String price,
			String payAmount, String discount, String mode, String paygameorder, String num,
			String customparameter, final String pay_platform, final CouponItem coupon) {
		// Fields a to l are member id, game id, name, price, payAmount, discount, mode,
		// paygameorder, num, customparameter, pay_platform and coupon id; the coupon id is sent
		// empty when there is no coupon.
		byte[] data = Encrypt.bytesWithABC(getMemberid(), DeviceUtils.gameid, name, price, payAmount, discount,
				mode, paygameorder, num, customparameter, pay_platform, coupon == null ? "" : coupon.getId());
		HttpUrl.Post("http://v3.coupon-service.example/api/pay/order", new HttpCallBackInterface() {

			@Override
			public void onSuccess(String result) {
				try {
					// A server error, an undecodable body or a missing orderid goes to onFailure,
					// so lastOrderid keeps its earlier value.
					lastOrderid = data(result).getString("orderid");
				} catch (Exception e) {
					onFailure(e.getMessage());
					return;
				}
				lastCoupon = coupon;
				// Both payment paths report through settle, so coupon bookkeeping happens
				// whichever way the order is paid.
				ReceivePayResult settle = settle(receive, lastOrderid, coupon);
				// Any value other than "0" goes to PayPlugin as the channel.
				if ("0".equals(pay_platform)) {
					payByCoin(lastOrderid, settle);
				} else {
					PayPlugin.pay(activity, lastOrderid, pay_platform, settle);
				}
			}

			@Override
			public void onFailure(String errorID) {
				// No order was placed, so settle is not involved and no coupon release is asked
				// for; the caller gets code "01" with the error text.
				receive.onIpaynowTransResult(response("01", errorID, "下单失败"));
			}
		}, data);
	}

	/**
	 * 查询最近一笔还未成功的订单, 已支付则回报成功
	 */
	public static void QueryPayState(final Activity activity) {
		// Nothing is pending before the first order or after a success has cleared it.
		if (lastOrderid == null) {
			return;
		}
		final String orderid = lastOrderid;
		HttpUrl.Post("http://v3.coupon-service.example/api/pay/query", new HttpCallBackInterface() {

			@Override
			public void onSuccess(String result) {
				try {
					// The orderid check drops the answer when a newer order was placed or this one
					// was settled meanwhile, so one order is never reported paid twice. Only state
					// "00" is reported.
					if ("00".equals(data(result).optString("state")) && orderid.equals(lastOrderid)) {
						// activity must implement ReceivePayResult; otherwise the
						// ClassCastException is caught below and nothing is reported.
						settle((ReceivePayResult) activity, orderid, lastCoupon)
								.onIpaynowTransResult(response("00", "", ""));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// A failed query is ignored; a later call asks again.
			@Override
			public void onFailure(String errorID) {
			}
		}, Encrypt.bytesWithABC(getMemberid(), orderid));
	}

	/**
	 * 限额: onSuccess 得到含 today_remain, danci_limit 的 JSON
	 */
	public static void IsXianE(final HttpCallBackInterface callBack) {
		HttpUrl.Post("http://v3.coupon-service.example/api/pay/limit", new HttpCallBackInterface() {

			@Override
			public void onSuccess(String result) {
				try {
					// The data object is passed on as JSON text for the caller to parse again.
					callBack.onSuccess(data(result).toString());
				} catch (Exception e) {
					callBack.onFailure(e.getMessage());
				}
			}

			@Override
			public void onFailure(String errorID) {
				callBack.onFailure(errorID);
			}
		}, Encrypt.bytesWithABC(getMemberid()));
	}

	private static void payByCoin(String orderid, final ReceivePayResult settle) {
		HttpUrl.Post("http://v3.coupon-service.example/api/pay/coin", new HttpCallBackInterface() {

			@Override
			public void onSuccess(String result) {
				String state;
				try {
					// The server's state becomes the respCode. "00" counts as paid; anything else,
					// such as an unpaid "02", reaches settle as not paid and releases the coupon.
					state = data(result).getString("state");
				} catch (Exception e) {
					onFailure(e.getMessage());
					return;
				}
				settle.onIpaynowTransResult(response(state, "", ""));
			}

			@Override
			public void onFailure(String errorID) {
				// Request failures and server errors are reported as "01".
				settle.onIpaynowTransResult(response("01", errorID, "币支付失败"));
			}
		}, Encrypt.bytesWithABC(getMemberid(), orderid));
	}

	/**
	 * 成功则优惠券已用, 否则在后台释放订单占用的优惠券
	 */
	private static ReceivePayResult settle(final ReceivePayResult receive, final String orderid,
			final CouponItem coupon) {
		// Wraps receive so the bookkeeping runs before the caller hears the result.
		return new ReceivePayResult() {

			@Override
			public void onIpaynowTransResult(ResponseParams response) {
				if ("00".equals(response.respCode)) {
					// Clearing it stops QueryPayState from reporting this order again.
					lastOrderid = null;
					if (coupon != null) {
						CouponManager.UseCoupon(coupon);
					}
				} else {
					// Any other code, cancel included, releases the coupon by order id; PayTest
					// shows the next order can then take the same coupon again.
					CouponManager.CouponFailure(orderid);
				}
				receive.onIpaynowTransResult(response);
			}
		};
	}

	/**
	 * 应答的 data; error 不为 0 时抛出其 msg
	 */
	private static JSONObject data(String result) throws Exception {
		JSONObject json = new JSONObject(Encrypt.decode(result));
		// A missing error field counts as 0.
		if (json.optInt("error") != 0) {
			throw new Exception(json.optString("msg"));
		}
		// A missing data object throws as well, and every caller treats that as a failure.
		return json.getJSONObject("data");
	}

	/**
	 * Shapes local outcomes like plugin results, so coin payments and ordering failures reach
	 * receive in the same form.
	 */
	private static ResponseParams response(String respCode, String errorCode, String respMsg) {
		ResponseParams response = new ResponseParams();
		response.respCode = respCode;
		response.errorCode = errorCode;
		response.respMsg = respMsg;
		return response;
	}

	private static String getMemberid() {
		// Throws NullPointerException when no member is signed in.
		return LoginManager.getInstance().getUserInfo().getMemberid();
	}
}
