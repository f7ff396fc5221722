/*
 * Robolectric tests of coupon handling against the local Backend server, using the game.Start
 * helpers to sign in, open the payment page and find views by resource name. They check three
 * things: sign-in reports the prices file and loads three coupon lists; CouponActivity claims a
 * coupon and updates the lists; ChooseCouponAdapter selects and unselects usable coupons. Each tap
 * that sends a request is followed by settle before asserting, since HttpUrl answers from another
 * thread.
 */
package com.dalreno.sdk;

import static game.Start.open;
import static game.Start.settle;
import static game.Start.signIn;
import static game.Start.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.dalreno.sdk.coupon.ChooseCouponAdapter;
import com.dalreno.sdk.coupon.CouponActivity;
import com.dalreno.sdk.coupon.CouponItem;
import com.dalreno.sdk.coupon.CouponManager;
import com.dalreno.sdk.pay.PayCouponActivity;
import com.dalreno.sdk.utils.ViewUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CouponTest {

	/**
	 * Reduces a coupon list to its ids so the expected order can be checked in one assert.
	 */
	private static List<String> ids(List<CouponItem> coupons) {
		List<String> ids = new ArrayList<>();
		for (CouponItem coupon : coupons) {
			ids.add(coupon.getId());
		}
		return ids;
	}

	@Test
	public void initReportsThePricesAndLoadsTheListsBestFirst() throws Exception {
		// Written before signIn, which reads the file; the Backend member record then holds the
		// reported text.
		Files.write(new File(Environment.getExternalStorageDirectory(), "vqs_prices.txt").toPath(), "6,30,98".getBytes("UTF-8"));
		signIn("10001");
		assertEquals("6,30,98", Backend.member("10001").getString("prices"));
		// Lists come best first: c2 saves 10, c1 saves 5 and c3 saves 3, as PayTest spells out.
		assertEquals(Arrays.asList("c2", "c1", "c3"), ids(CouponManager.getUnused()));
		assertEquals(Arrays.asList("c4"), ids(CouponManager.getUnreceived()));
		assertEquals(Arrays.asList("c5"), ids(CouponManager.getUsed()));
	}

	@Test
	public void couponRowWithoutUsableCouponOpensCouponActivityToReceive() throws Exception {
		signIn("10001");
		// 500 fen is 5元.
		PayCouponActivity page = open("500");  // under every coupon's threshold
		// With no usable coupon and one to receive, the coupon row starts CouponActivity instead
		// of opening a dialog.
		view(page, "coupon_select_rl").performClick();
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(CouponActivity.class.getName(), intent.getComponent().getClassName());
		// Built from the captured intent, as the system would start it.
		CouponActivity activity = Robolectric.buildActivity(CouponActivity.class, intent).setup().get();
		ViewGroup rows = view(activity, "coupon_lay");
		// The only row is c4.
		rows.getChildAt(0).performClick();
		settle();
		assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
		// On success the claimed row is removed from the layout.
		assertEquals(0, rows.getChildCount());
		// c4 now appears among unused in the lists loaded after the claim.
		assertEquals(Arrays.asList("c2", "c4", "c1", "c3"), ids(CouponManager.getUnused()));
		assertEquals(0, CouponManager.getUnreceived().size());
		// nothing left to receive: the row opens nothing
		page = open("500");
		// With nothing to receive and no coupon usable at 5元, the tap starts nothing.
		view(page, "coupon_select_rl").performClick();
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	/**
	 * Builds the adapter directly on a plain Activity from three coupons; the middle one has no
	 * data and is not usable.
	 */
	@Test
	public void adapterSelectsAndUnselectsUsableCoupons() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		CouponItem usable = new CouponItem();
		usable.setData(new JSONObject("{\"id\":\"c1\",\"price\":5,\"max_price\":30}"));
		usable.setCanUse(true);
		CouponItem other = new CouponItem();
		other.setData(new JSONObject("{\"id\":\"c3\",\"price\":3,\"max_price\":10}"));
		other.setCanUse(true);
		ChooseCouponAdapter adapter = new ChooseCouponAdapter(activity, Arrays.asList(usable, new CouponItem(), other));
		final List<CouponItem> chosen = new ArrayList<>();
		adapter.setCallBack(new ChooseCouponAdapter.CouponCallBack() {
			@Override
			public void select(CouponItem item) {
				chosen.add(item);
			}
		});
		ListView list = new ListView(activity);
		list.setAdapter(adapter);
		ViewGroup row = (ViewGroup) adapter.getView(0, null, list);
		// Uses the same describe format as the CouponActivity rows.
		assertEquals("省5元:满30优惠", ((TextView) ViewUtils.find(row, "id", "coupon_describe")).getText());
		// Two taps on the same usable row select it and then unselect it, and unselecting reports
		// null.
		ViewUtils.find(row, "id", "coupon_choose_iv").performClick();
		ViewUtils.find(row, "id", "coupon_choose_iv").performClick();
		assertEquals(Arrays.asList(usable, null), chosen);
		// select it, then another, then it again: the last tap selects it
		ViewUtils.find(row, "id", "coupon_choose_iv").performClick();
		ViewUtils.find(adapter.getView(2, null, list), "id", "coupon_choose_iv").performClick();
		ViewUtils.find(row, "id", "coupon_choose_iv").performClick();
		assertEquals(Arrays.asList(usable, null, usable, other, usable), chosen);
		// An unusable coupon shows a toast and never calls back, so chosen keeps its five entries.
		ViewUtils.find(adapter.getView(1, null, list), "id", "coupon_choose_iv").performClick();
		assertEquals("此券不可用", ShadowToast.getTextOfLatestToast());
		assertEquals(5, chosen.size());
	}
}
