// Stand-in for a game that embeds the SDK (the host program isn't rebuilt): signs a member in from
// stubs/backend.json, sets the game id, loads the coupons and makes the pay call, under Robolectric.
// Run: mvn -q test -Dtest=Start -Dmoney=3000 -Dmode=ali|wx|coin [-Dmember=10001]
package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.Backend;

import com.dalreno.sdk.PayListener;
import com.dalreno.sdk.UserInfo;
import com.dalreno.sdk.VqsManager;
import com.dalreno.sdk.coupon.CouponManager;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.pay.PayCouponActivity;
import com.dalreno.sdk.utils.DeviceUtils;
import com.dalreno.sdk.utils.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Start {

	/** What reached the game's PayListener. */
	public static final List<String> calls = new ArrayList<>();

	/** The last page opened. */
	public static ActivityController<PayCouponActivity> controller;

	/** Starts the backend, signs the member in with its answer, sets the game id and loads the coupons. */
	public static void signIn(String memberid) throws Exception {
		Backend.start();
		UserInfo user = new UserInfo();
		user.setData(Backend.member(memberid));
		LoginManager.getInstance().setUserInfo(user);
		DeviceUtils.gameid = "1001";
		CouponManager.Init();
		settle();
	}

	/** The game's pay call, and the page opened from the intent that it starts. */
	public static PayCouponActivity open(String money) throws Exception {
		calls.clear();
		Activity game = Robolectric.setupActivity(Activity.class);
		VqsManager.getInstance().pay(game, money, "game-order-1", "custom", new PayListener() {
			public void PaySuccess(String msg) {
				calls.add("PaySuccess(" + msg + ")");
			}

			public void PayCancel(String msg) {
				calls.add("PayCancel(" + msg + ")");
			}

			public void PayFailure(String msg) {
				calls.add("PayFailure(" + msg + ")");
			}
		});
		controller = Robolectric.buildActivity(PayCouponActivity.class, shadowOf(game).getNextStartedActivity()).setup();
		settle();
		return controller.get();
	}

	/** Runs the main looper until no HttpUrl request is on its way, 10 s at most. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				busy |= thread.getName().equals("HttpUrl");
			}
			if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("requests still running after 10 s");
	}

	public static <T extends View> T view(Activity activity, String id) {
		return ViewUtils.find(activity, "id", id);
	}

	public static String text(Object root, String id) {
		View view = root instanceof Dialog ? ((Dialog) root).getWindow().getDecorView() : ((Activity) root).getWindow().getDecorView();
		return ((TextView) ViewUtils.find(view, "id", id)).getText().toString();
	}

	@Test
	public void start() throws Exception {
		signIn(System.getProperty("member", "10001"));
		PayCouponActivity page = open(System.getProperty("money", "3000"));
		String mode = System.getProperty("mode", "ali");
		view(page, mode.equals("coin") ? "vqs_coin_rl" : mode.equals("wx") ? "vqs_vqspay_wx_rl" : "vqs_vqspay_ali_rl")
				.performClick();
		for (String id : new String[] {"per_price", "vqs_vqspay_coin_tv", "vip_info", "coupon_describe_left",
				"coupon_describe_right", "need_price", "final_price", "final_price_dw", "vqs_pay_activity_service_tv"}) {
			System.out.println(id + ": " + text(page, id));
		}
		view(page, "to_pay").performClick();
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("tap to_pay -> dialog: " + (dialog != null && dialog.isShowing() ? text(dialog, "xe_title") : "none")
				+ ", toast: " + ShadowToast.getTextOfLatestToast() + ", PayListener: " + calls);
	}
}
