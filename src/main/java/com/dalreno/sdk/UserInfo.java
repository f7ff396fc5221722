/*
 * Parses the signed-in member from a JSON answer and keeps the member id, coin balance, VIP
 * discount ratio, and a limit status and type. setData overwrites every plain field. The Limit
 * object is updated only when the JSON has a "limit" object, so an answer without one keeps the
 * previous limit values. The static getVipDiscount turns a ratio into display text.
 */
package com.dalreno.sdk;

import org.json.JSONObject;

import java.text.DecimalFormat;

public class UserInfo {

	private String memberid;

	private long usercoin;

	private double vipDiscount = 1;  //VIP折扣比例, 1为无折扣

	private Limit limit = new Limit();

	public void setData(JSONObject json) {
		memberid = json.optString("memberid");
		usercoin = json.optLong("usercoin");
		// A missing vip_discount gives 1, which means no discount.
		vipDiscount = json.optDouble("vip_discount", 1);
		JSONObject limitJson = json.optJSONObject("limit");
		if (limitJson != null) {
			limit.limit_status = limitJson.optInt("limit_status");
			limit.limit_type = limitJson.optInt("limit_type");
		}
	}

	public String getMemberid() {
		return memberid;
	}

	public long getUsercoin() {
		return usercoin;
	}

	public double getVipDiscount() {
		return vipDiscount;
	}

	public Limit getLimit() {
		return limit;
	}

	public static String getVipDiscount(double discount) {
		// Any ratio of 1 or above counts as no discount.
		if (discount >= 1) {
			return "暂无VIP折扣";
		}
		// The ratio is shown in tenths: 0.9 gives 9 and "VIP9折", and 0.75 gives 7.5. The "#.#"
		// pattern keeps at most one decimal and drops a trailing zero.
		return "VIP" + new DecimalFormat("#.#").format(discount * 10) + "折";
	}

	public static class Limit {

		private int limit_status;

		private int limit_type;

		public int getLimit_status() {
			return limit_status;
		}

		public int getLimit_type() {
			return limit_type;
		}
	}
}
