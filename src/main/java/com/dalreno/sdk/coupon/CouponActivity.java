/*
 * Shows the coupons the member has not yet received, one row per coupon, and claims a coupon when
 * its row is tapped. Layouts and views are found by resource name through ViewUtils. A claim posts
 * the member id and the coupon id. On an error code of 0, the coupon is dropped from the
 * unreceived list, CouponManager.getCouponList is called and the row is removed; otherwise the
 * server's msg is shown in a toast.
 */
package com.dalreno.sdk.coupon;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.ViewUtils;

import org.json.JSONObject;

/**
 * 领取优惠券
 */
public class CouponActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewUtils.getLayout(this, "vqs_coupon_activity"));
		LinearLayout root = ViewUtils.find(this, "id", "coupon_lay");
		// Rows are built once, from the list as it stands at creation; an empty list leaves
		// coupon_lay empty.
		for (final CouponItem coupon : CouponManager.getUnreceived()) {
			final View item = View.inflate(this, ViewUtils.getLayout(this, "vqs_choose_coupon_dialog_item"), null);
			TextView tv = ViewUtils.find(item, "id", "coupon_describe");
			// Amounts are whole yuan: price 5 with maxPrice 30 reads 省5元:满30优惠.
			tv.setText("省" + coupon.getPrice() + "元:满" + coupon.getMaxPrice() + "优惠");
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					receive(coupon, item);
				}
			});
			root.addView(item);
		}
	}

	private void receive(final CouponItem coupon, final View item) {
		// Sends field a as the member id and field b as the coupon id. A member must be signed in,
		// since getUserInfo is null before LoginManager.setUserInfo and this line would then
		// throw.
		byte[] data = Encrypt.bytesWithABC(LoginManager.getInstance().getUserInfo().getMemberid(), coupon.getId());
		HttpUrl.Post("http://v3.coupon-service.example/api/coupon/receive",
				new HttpCallBackInterface() {

					@Override
					public void onSuccess(String result) {
						// HttpUrl calls back on the main thread, so showing toasts and removing
						// the row are allowed here.
						try {
							JSONObject json = new JSONObject(Encrypt.decode(result));
							if (json.optInt("error") == 0) {
								// Only a success removes the row; its parent is coupon_lay, where
								// onCreate added it.
								CouponManager.removeUnreceived(coupon);
								CouponManager.getCouponList();
								((ViewGroup) item.getParent()).removeView(item);
								Toast.makeText(CouponActivity.this, "领取成功", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(CouponActivity.this, json.optString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							// A body that fails Base64 or JSON decoding is only printed, and no
							// toast appears.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String errorID) {
						// Reached on a non-200 status or a network exception.
						Toast.makeText(CouponActivity.this, "领取失败", Toast.LENGTH_SHORT).show();
					}
				}, data);
	}
}
