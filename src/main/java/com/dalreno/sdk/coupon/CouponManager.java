/*
 * Holds the current user's coupons in three lists (unreceived, unused and used) on one lazily
 * created shared instance, reached through static methods. Init reports locally stored prices, and
 * CouponFailure reports an order id. Whether either post succeeds or fails, getCouponList then
 * fetches the coupon lists and refills all three. Between refreshes, removeUnreceived and
 * UseCoupon move coupons locally, and getUnused hands back the unused list sorted. Request bodies
 * are built by Encrypt.bytesWithABC from the member id, and replies go through Encrypt.decode
 * before JSON parsing.
 */
package com.dalreno.sdk.coupon;

import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.DeviceUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.OtherUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponManager {

	private List<CouponItem> unreceived = new ArrayList<>();
	
	private List<CouponItem> unused = new ArrayList<>();
	
	private List<CouponItem> used = new ArrayList<>();

	private static CouponManager manager;

	/**
	 * The instance is created on the first call, and every later call returns that same object.
	 */
	public static CouponManager getInstance() {
		if (OtherUtils.isEmpty(manager)) {
			manager = new CouponManager();
		}
		return manager;
	}

	public static void Init() {
		getInstance().getCouponItems();
	}

	public static List<CouponItem> getUnreceived(){
		return getInstance().unreceived;
	}
	
	/**
	 * Coupons are matched by id, not by identity, and only the first match is removed. Breaking
	 * right after the removal keeps the for-each from stepping over the changed list.
	 */
	public static void removeUnreceived(CouponItem coupon){
		for(CouponItem item : getInstance().unreceived){
			if(item.getId().equals(coupon.getId())){
				getInstance().unreceived.remove(item);
				break;
			}
		}
	}
	
	
	/**
	 * The given coupon is appended to used even when no unused coupon had its id, so used can gain
	 * an item that unused never held.
	 */
	public static void UseCoupon(CouponItem coupon) {
		try {
			for (CouponItem item : getInstance().unused) {
				if (item.getId().equals(coupon.getId())) {
					getInstance().unused.remove(item);
					break;
				}
			}
			getInstance().used.add(coupon);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static List<CouponItem> getUnused() {
		// Sorts the list in place on every call, highest price first. For example, prices 5, 20
		// and 10 come back as 20, 10 and 5.
		Collections.sort(getInstance().unused, new Comparator<CouponItem>() {
			
			@Override
			public int compare(CouponItem o1, CouponItem o2) {
				Long price1 = o1.getPrice();
				Long price2 = o2.getPrice();
				return price2.compareTo(price1);
			}
		});
		return getInstance().unused;
	}

	public static List<CouponItem> getUsed() {
		return getInstance().used;
	}

	private void getCouponItems() {
		// The report body is the price string that PriceUtils reads.
		String prices = getInstance().getKnightCoupons();
		byte[] data = Encrypt.bytesWithABC(LoginManager.getInstance().getUserInfo().getMemberid(), prices);
		HttpUrl.Post("http://v3.coupon-service.example/api/coupon/report",
				new HttpCallBackInterface() {
			
					@Override
					public void onSuccess(String result) {
						try {
							// the response is parsed, but its result is not used
							new JSONObject(Encrypt.decode(result)).optString("error");
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The refresh runs on success and on failure alike, so the lists are
						// reloaded after every report.
						getCouponList();
					}
	
					@Override
					public void onFailure(String errorID) {
						getCouponList();
					}
				}, data);
	}
	
	public static void CouponFailure(String orderid) {
		byte[] data = Encrypt.bytesWithABC(LoginManager.getInstance().getUserInfo().getMemberid(), orderid);
		HttpUrl.Post("http://v3.coupon-service.example/api/coupon/cancel",
				new HttpCallBackInterface() {
			
					@Override
					public void onSuccess(String result) {
						try {
							// the response is parsed, but its result is not used
							new JSONObject(Encrypt.decode(result)).optString("error");
						} catch (Exception e) {
							e.printStackTrace();
						}
						getCouponList();
					}
	
					@Override
					public void onFailure(String errorID) {
						getCouponList();
					}
				}, data);
	}

	public String getKnightCoupons(){
		return PriceUtils.getSDcardPricesToString();
	}
	
	public static void getCouponList() {
		byte[] data = Encrypt.bytesWithABC(LoginManager.getInstance()
				.getUserInfo().getMemberid(), DeviceUtils.gameid);
		HttpUrl.Post("http://v3.coupon-service.example/api/coupon/lists",
				new HttpCallBackInterface() {
					@Override
					public void onSuccess(String result) {
						try {
							JSONObject json = new JSONObject(Encrypt
									.decode(result));
							int error = json.optInt("error");
							// All three lists are cleared before the error code is checked, so a
							// nonzero error leaves them empty.
							CouponManager.getUnreceived().clear();
							CouponManager.getUsed().clear();
							CouponManager.getUnused().clear();
							if (error == 0) {
								JSONObject data = json.optJSONObject("data");
								assert data != null;
								JSONArray unreceived = data.optJSONArray("unreceived");
								// An absent or empty array leaves its list empty.
								if (!OtherUtils.isEmpty(unreceived) && unreceived.length() > 0) {
									for (int i = 0; i < unreceived.length(); i++) {
										JSONObject job = unreceived.optJSONObject(i);
										CouponItem item = new CouponItem();
										// Each CouponItem fills itself from one JSON object.
										item.setData(job);
										CouponManager.getUnreceived().add(item);
									}
								} 
								JSONArray used = data.optJSONArray("used");
								if (!OtherUtils.isEmpty(used) && used.length() > 0) {
									for (int i = 0; i < used.length(); i++) {
										JSONObject job = used.optJSONObject(i);
										CouponItem item = new CouponItem();
										item.setData(job);
										CouponManager.getUsed().add(item);
									}
								} 
								JSONArray unused = data.optJSONArray("unused");
								if (!OtherUtils.isEmpty(unused) && unused.length() > 0) {
									for (int i = 0; i < unused.length(); i++) {
										JSONObject job = unused.optJSONObject(i);
										CouponItem item = new CouponItem();
										item.setData(job);
										CouponManager.getUnused().add(item);
									}
								}
							} 
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// A failed request leaves the lists as they were.
					@Override
					public void onFailure(String errorID) {

					}
				}, data);
	}

}
