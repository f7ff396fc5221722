/*
 * A coupon read from JSON: id, amount off and the threshold, both in whole yuan. setData never
 * touches canUse, which stays false until a caller sets it.
 */
package com.dalreno.sdk.coupon;

import org.json.JSONObject;

public class CouponItem {

	private String id;

	private long price;  //优惠金额, 元

	private long maxPrice;  //满多少元可用

	private boolean canUse;

	public void setData(JSONObject json) {
		id = json.optString("id");
		// Missing amounts give 0.
		price = json.optLong("price");
		maxPrice = json.optLong("max_price");
	}

	public String getId() {
		return id;
	}

	public long getPrice() {
		return price;
	}

	public long getMaxPrice() {
		return maxPrice;
	}

	public boolean isCanUse() {
		return canUse;
	}

	public void setCanUse(boolean canUse) {
		this.canUse = canUse;
	}
}
