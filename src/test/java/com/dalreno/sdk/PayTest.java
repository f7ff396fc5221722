/*
 * Robolectric tests of PayCouponActivity's pricing and payment flow against the local Backend
 * server, driven through the game.Start helpers. open starts a payment for an amount in fen, text
 * and view read views by resource name, calls records PayListener calls as name(message), and
 * controller drives the page's lifecycle. The asserts show that each open starts calls afresh.
 */
package com.dalreno.sdk;

import static game.Start.calls;
import static game.Start.controller;
import static game.Start.open;
import static game.Start.settle;
import static game.Start.signIn;
import static game.Start.text;
import static game.Start.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import backend.Backend;

import com.dalreno.sdk.coupon.CouponManager;
import com.dalreno.sdk.pay.PayCouponActivity;
import com.ipaynow.plugin.manager.route.PayPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

	/**
	 * At 3000 fen (30元), c1 is the best usable coupon: (3000 - 500) * 0.9 = 2250 fen, shown as
	 * 22.50.
	 */
	@Test
	public void payCallOpensThePageWithPriceBalanceBestCouponAndServiceHint() throws Exception {
		signIn("10001");
		PayCouponActivity page = open("3000");
		assertEquals(PayCouponActivity.class.getName(), page.getIntent().getComponent().getClassName());
		assertEquals("30.00元", text(page, "per_price"));
		assertEquals("(余额:5000币)", text(page, "vqs_vqspay_coin_tv"));
		assertEquals("VIP9折", text(page, "vip_info"));
		// best first: c2 (省10, 满50) is above the price, c1 (省5, 满30) is the best usable one
		assertFalse(CouponManager.getUnused().get(0).isCanUse());
		assertEquals("-￥5.00", text(page, "coupon_describe_left"));
		assertEquals("22.50", text(page, "final_price"));
		assertTrue(text(page, "vqs_pay_activity_service_tv")
				.endsWith("客服QQ1：800012345   客服QQ2：800067890 \n24小时热线: 400-000-1234"));
	}

	/**
	 * 10 fen is refused as too small, and a non-number finishes the page after a toast.
	 */
	@Test
	public void moneyRules() throws Exception {
		signIn("10001");
		// (3001 - 500) * 0.9 = 2250.9, rounded up
		assertEquals("22.51", text(open("3001"), "final_price"));
		open("10");
		assertEquals("额度太小！", ShadowToast.getTextOfLatestToast());
		PayCouponActivity page = open("abc");
		assertTrue(ShadowToast.showedToast("支付金额异常"));
		assertTrue(page.isFinishing());
	}

	/**
	 * Coins show the same 2250 as a coin count, one coin per fen, and move the check mark; the wx
	 * row shows yuan again.
	 */
	@Test
	public void payModeShowsItsMarkAndUnit() throws Exception {
		signIn("10001");
		PayCouponActivity page = open("3000");
		assertEquals(View.VISIBLE, view(page, "vqs_vqspay_ali_iv").getVisibility());
		view(page, "vqs_coin_rl").performClick();
		assertEquals("2250币", text(page, "need_price"));
		assertEquals("币", text(page, "final_price_dw"));
		assertEquals(View.VISIBLE, view(page, "vqs_vqspay_456_iv").getVisibility());
		assertEquals(View.INVISIBLE, view(page, "vqs_vqspay_ali_iv").getVisibility());
		view(page, "vqs_vqspay_wx_rl").performClick();
		assertEquals("22.50元", text(page, "need_price"));
		assertEquals(View.VISIBLE, view(page, "vqs_vqspay_wechat_iv").getVisibility());
		assertEquals(View.INVISIBLE, view(page, "vqs_vqspay_456_iv").getVisibility());
	}

	/**
	 * With a usable coupon, the row opens a dialog instead of CouponActivity.
	 */
	@Test
	public void chooseCouponDialogRecomputesThePrice() throws Exception {
		signIn("10001");
		PayCouponActivity page = open("3000");
		view(page, "coupon_select_rl").performClick();
		assertNull(shadowOf(page).getNextStartedActivity());
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup rows = dialog.findViewById(page.getResources().getIdentifier("choose_coupon_lay", "id", page.getPackageName()));
		// rows best first: c2 (省10, 满50), c1 (省5, 满30, chosen), c3 (省3, 满10)
		((ViewGroup) rows.getChildAt(1)).getChildAt(1).performClick();
		// Tapping the chosen c1 unselects it: 3000 * 0.9 = 2700, shown as 27.00.
		assertEquals("27.00", text(page, "final_price"));
		((ViewGroup) rows.getChildAt(2)).getChildAt(1).performClick();
		assertEquals("-￥3.00", text(page, "coupon_describe_left"));
		// c3 takes 300 fen off: (3000 - 300) * 0.9 = 2430, shown as 24.30.
		assertEquals("24.30", text(page, "final_price"));
		((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick();
		// c2 needs 50元, more than 30元, so it is refused and the price stays.
		assertEquals("此券不可用", ShadowToast.getTextOfLatestToast());
		assertEquals("24.30", text(page, "final_price"));
		dialog.findViewById(page.getResources().getIdentifier("finish_tv", "id", page.getPackageName())).performClick();
		assertFalse(dialog.isShowing());
	}

	/**
	 * 30元 is within the 50元 single-payment limit, reaches the payment plugin and ends as a cancel.
	 * 60元 is over the limit, so a dialog appears and the listener is never called.
	 */
	@Test
	public void payLimitStopsAPaymentAboveIt() throws Exception {
		signIn("10002");  // limited: 50元 a payment, 100元 a day
		PayCouponActivity page = open("3000");
		view(page, "xe_icon").performClick();
		assertEquals("限额提醒", text(ShadowDialog.getLatestDialog(), "xe_title"));
		view(page, "to_pay").performClick();
		settle();
		assertEquals(Arrays.asList("PayCancel(cancel)"), calls);
		page = open("6000");
		view(page, "to_pay").performClick();
		settle();
		assertEquals("超出充值限额", text(ShadowDialog.getLatestDialog(), "xe_title"));
		assertTrue(calls.isEmpty());
	}

	/**
	 * Cancel, then failure, then success on one page. Each cancelled or failed order releases c1
	 * so the next order can hold it; the success marks it used and finishes the page.
	 */
	@Test
	public void payReleasesTheCouponUntilPaid() throws Exception {
		signIn("10001");
		PayCouponActivity page = open("3000");
		view(page, "to_pay").performClick();
		settle();
		assertEquals("交易状态:取消", ShadowToast.getTextOfLatestToast());
		// the backend holds c1 for an order only until it fails: each order here takes it again
		PayPlugin.setNextResult("01");
		view(page, "to_pay").performClick();
		settle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("交易状态:失败"));
		PayPlugin.setNextResult("00");
		view(page, "to_pay").performClick();
		settle();
		assertEquals(Arrays.asList("PayCancel(cancel)", "PayFailure(failure)", "PaySuccess(success)"), calls);
		assertTrue(page.isFinishing());
		assertEquals("c1", CouponManager.getUsed().get(CouponManager.getUsed().size() - 1).getId());
	}

	/**
	 * An unpaid coin order ends as a cancel but keeps lastOrderid, so each resume queries it.
	 * Success is reported, and the page finished, only once the backend says the order is paid.
	 */
	@Test
	public void coinPaymentIsReportedOnResumeOncePaid() throws Exception {
		signIn("10001");
		PayCouponActivity page = open("3000");
		view(page, "vqs_coin_rl").performClick();
		view(page, "to_pay").performClick();
		settle();
		assertEquals(Arrays.asList("PayCancel(cancel)"), calls);
		// This query still finds the order unpaid, so no new call is recorded.
		controller.pause().resume();
		settle();
		assertEquals(Arrays.asList("PayCancel(cancel)"), calls);
		Backend.setPaid(true);
		controller.pause().resume();
		settle();
		assertEquals(Arrays.asList("PayCancel(cancel)", "PaySuccess(success)"), calls);
		assertTrue(page.isFinishing());
	}

	/**
	 * The back key and the back text each report one cancel; the second open starts calls afresh,
	 * so the list still holds a single entry.
	 */
	@Test
	public void backKeyAndBackTextCancel() throws Exception {
		signIn("10001");
		open("3000").onBackPressed();
		assertEquals(Arrays.asList("PayCancel(cancel)"), calls);
		PayCouponActivity page = open("3000");
		view(page, "vqs_vqspay_activity_back_tv").performClick();
		assertEquals(Arrays.asList("PayCancel(cancel)"), calls);
		assertTrue(page.isFinishing());
	}
}
