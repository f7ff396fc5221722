/*
 * Payment screen that takes an order amount in hundredths of a yuan from the launching intent,
 * takes off a coupon and then a VIP discount, and passes the result to PayFunc.goToPay with the
 * chosen payment mode. onCreate reads the amount and discount, loads the service-contact text and
 * selects mode 12. Each onResume picks the coupon again, recomputes payAmount and refreshes the
 * price text. The fields originalPrice, payAmount, mode and choosedCoupon are shared by setCoupon,
 * setText and Pay, so setCoupon has to run before setText shows a new amount. Payment outcomes
 * arrive in onIpaynowTransResult and are passed on to the pay listener held by VqsManager.
 */
package com.dalreno.sdk.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ipaynow.plugin.manager.route.dto.ResponseParams;
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult;
import com.dalreno.sdk.UserInfo;
import com.dalreno.sdk.VqsManager;
import com.dalreno.sdk.coupon.CouponActivity;
import com.dalreno.sdk.coupon.CouponItem;
import com.dalreno.sdk.coupon.CouponManager;
import com.dalreno.sdk.http.HttpCallBackInterface;
import com.dalreno.sdk.http.HttpUrl;
import com.dalreno.sdk.login.LoginManager;
import com.dalreno.sdk.utils.ChannelUtil;
import com.dalreno.sdk.utils.DialogUtils;
import com.dalreno.sdk.utils.Encrypt;
import com.dalreno.sdk.utils.OtherUtils;
import com.dalreno.sdk.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 带优惠券的支付页面
 */
public class PayCouponActivity extends Activity implements OnClickListener, ReceivePayResult {
    /**
     * Amount from the "money" extra in hundredths, e.g. 5000 is shown as 50.00元. setCoupon never
     * changes it, so every recalculation starts from this value.
     */
    private long originalPrice;
    /**
     * Derived in setCoupon: originalPrice minus the coupon price times 100, then times
     * vip_discount rounded up. It is meaningless until setCoupon has run at least once.
     */
    private long payAmount;
    private int mode = 0;  //支付方式

    private String paygameorder;  //游戏提供的订单号
    /**
     * today_remain and danci_limit are filled asynchronously by XE and compared in Pay against
     * originalPrice/100. optInt leaves a missing key at 0.
     */
    private int today_remain = 0;  //今日还能充值的额度
    private int danci_limit = 0;  //单次充值限额
    private boolean isXiane = false;  //是否限额
    private String customparameter;
    private String payMoney1;
    private String mhtOrderAmt1;
    /**
     * Sent as the order name argument of PayFunc.goToPay.
     */
    private String mhtOrderName = "sample游戏";
    /**
     * Multiplier applied to payAmount in setCoupon, e.g. 0.9 turns 4000 into 3600.
     */
    private double vip_discount;  //VIP折扣比例


    private ImageView xe_icon;
    private TextView vqs_pay_activity_service_tv;
    private TextView vqs_vqspay_activity_back_tv, vqs_vqspay_coin_tv;
    private TextView per_price,
            need_price,
            final_price, final_price_dw,
            vip_info;

    private TextView coupon_describe_right, coupon_describe_left;  //优惠券

    private ImageView coupon_select_iv, vqs_vqspay_456_iv, vqs_vqspay_ali_iv, vqs_vqspay_wechat_iv;
    private RelativeLayout coupon_select_rl;  //优惠券选择框
    private RelativeLayout vqs_vqspay_wx_rl, vqs_coin_rl, vqs_vqspay_ali_rl;
    private CouponItem choosedCoupon = null;  //选中的优惠券
    /**
     * Set only from the dialog's click handler. While true, AutoChooseCoupon keeps the current
     * coupon instead of swapping in one with a higher price.
     */
    private boolean userChoseCoupon = false;  //用户在选券框里选了券,不再自动选择
    private TextView to_pay;
    private Dialog xeDialog, chooseCouponDialog;  //限额和选券的dialog


    /**
     * initView has to run before initData, because initData attaches listeners to the views it
     * looks up. If "money" is missing or not a long, the early return stops the rest of setup and
     * the activity finishes. setMode(12) calls setText, but payAmount stays 0 until onResume runs
     * setCoupon and redraws.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewUtils.getLayout(this, "vqs_coupon_pay_activity"));
        initView();
        Intent intent = getIntent();
        paygameorder = intent.getStringExtra("paygameorder");
        try {
            String money = intent.getStringExtra("money");
            originalPrice = Long.parseLong(money);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "支付金额异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        vip_discount = LoginManager.getInstance().getUserInfo().getVipDiscount();
        customparameter = intent.getStringExtra("customparameter");
        initData();
        getQQ();
        setMode(12);
    }

    /**
     * Shows the coin balance and VIP text and wires every clickable view except the coupon row,
     * whose listener depends on the coupon state and is set in setCoupon.
     */
    @SuppressLint("SetTextI18n")
    private void initData() {
        vqs_vqspay_coin_tv.setText("(余额:"+ LoginManager.getInstance().getUserInfo().getUsercoin()+"币)");
        vip_info.setText(UserInfo.getVipDiscount(vip_discount));
        vqs_vqspay_activity_back_tv.setOnClickListener(this);
        vqs_coin_rl.setOnClickListener(this);
        vqs_vqspay_ali_rl.setOnClickListener(this);
        vqs_vqspay_wx_rl.setOnClickListener(this);
        xe_icon.setOnClickListener(this);
        to_pay.setOnClickListener(this);
    }

    //自动选择最优优惠券
    private void AutoChooseCoupon() {
        for (CouponItem cp : CouponManager.getUnused()) {
            if (cp.getMaxPrice() <= (float) originalPrice / 100) {
                cp.setCanUse(true);
                if (OtherUtils.isEmpty(choosedCoupon)) {
                    choosedCoupon = cp;
                } else if (!userChoseCoupon) {
                    if (cp.getPrice() > choosedCoupon.getPrice()) {
                        choosedCoupon = cp;
                    }
                }
            } else {
                cp.setCanUse(false);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void setCoupon(CouponItem cp, int status) {
        if (OtherUtils.isEmpty(cp)) {
            coupon_describe_left.setText("");
            if (status == 0) {
                coupon_describe_right.setText("暂无可用优惠券");
            } else if (status == 1) {
                coupon_describe_right.setText("有可用优惠券");
            } else {
                coupon_describe_right.setText("暂无优惠券");
            }
            payAmount = originalPrice;
            coupon_select_iv.setVisibility(View.INVISIBLE);
            // With no coupon applied, the row opens CouponActivity, but only when there are
            // unreceived coupons to claim. The onResume that follows picks up any newly claimed
            // ones.
            if (!OtherUtils.isEmpty(CouponManager.getUnreceived()) && CouponManager.getUnreceived().size() > 0) {
                coupon_select_rl.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(PayCouponActivity.this, CouponActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            }
        } else {
            coupon_select_iv.setVisibility(View.VISIBLE);
            coupon_describe_left.setText("-￥" + cp.getPrice() + ".00");
            coupon_describe_right.setText(">");
            // The coupon price is in yuan and payAmount is in hundredths, hence the ×100. Example:
            // 5000 - 10×100 = 4000.
            payAmount = originalPrice - cp.getPrice() * 100;
            coupon_select_rl.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChooseCouponDialog();
                }
            });
        }

        // The VIP multiplier applies only above 10. Example: 3999 × 0.88 = 3519.12, rounded up to
        // 3520. At 10 or below the amount stays undiscounted and a toast is shown.
        if (payAmount > 10) {
            payAmount = (int) Math.ceil(payAmount * vip_discount);  //计算VIP折扣后的金额,向上取整
        } else {
            Toast.makeText(this, "额度太小！", Toast.LENGTH_SHORT).show();
        }
    }


    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void setText() {
        // Mode 666 shows payAmount as a coin count without dividing by 100, while the other modes
        // show yuan. Example: 3400 becomes "3400币" in mode 666 and "34.00元" otherwise.
        per_price.setText(String.format("%.2f", ((float) originalPrice / 100)) + "元");
        if (mode == 666) {
            need_price.setText(payAmount + "币");
            final_price.setText(payAmount + "");
            final_price_dw.setText("币");
        } else {
            need_price.setText(String.format("%.2f", ((float) payAmount / 100)) + "元");
            final_price.setText(String.format("%.2f", ((float) payAmount / 100)));
            final_price_dw.setText("元");
        }
    }

    /**
     * Views are looked up at runtime by resource name through ViewUtils, so this only works after
     * setContentView has inflated the layout.
     */
    private void initView() {
        //公用
        xe_icon = ViewUtils.find(this, "id", "xe_icon");
        vqs_vqspay_activity_back_tv = ViewUtils.find(this, "id", "vqs_vqspay_activity_back_tv");
        per_price = ViewUtils.find(this, "id", "per_price");

        coupon_select_iv = ViewUtils.find(this, "id", "coupon_select_iv");
        coupon_describe_right = ViewUtils.find(this, "id", "coupon_describe_right");
        coupon_describe_left = ViewUtils.find(this, "id", "coupon_describe_left");
        need_price = ViewUtils.find(this, "id", "need_price");
        final_price = ViewUtils.find(this, "id", "final_price");
        to_pay = ViewUtils.find(this, "id", "to_pay");

        coupon_select_rl = ViewUtils.find(this, "id", "coupon_select_rl");
        vqs_coin_rl = ViewUtils.find(this, "id", "vqs_coin_rl");
        vqs_vqspay_ali_rl = ViewUtils.find(this, "id", "vqs_vqspay_ali_rl");
        vqs_vqspay_wx_rl = ViewUtils.find(this, "id", "vqs_vqspay_wx_rl");

        vqs_pay_activity_service_tv = ViewUtils.find(this, "id", "vqs_pay_activity_service_tv");
        vqs_vqspay_456_iv = ViewUtils.find(this, "id", "vqs_vqspay_456_iv");
        vqs_vqspay_ali_iv = ViewUtils.find(this, "id", "vqs_vqspay_ali_iv");
        vqs_vqspay_wechat_iv = ViewUtils.find(this, "id", "vqs_vqspay_wechat_iv");
        vqs_vqspay_coin_tv  = ViewUtils.find(this, "id", "vqs_vqspay_coin_tv");
        final_price_dw  = ViewUtils.find(this, "id", "final_price_dw");
        vip_info  = ViewUtils.find(this, "id", "vip_info");
    }

    /**
     * Hides all three markers so that setMode can show exactly one of them.
     */
    private void setChooseModeImageInvisible() {
        vqs_vqspay_456_iv.setVisibility(View.INVISIBLE);
        vqs_vqspay_ali_iv.setVisibility(View.INVISIBLE);
        vqs_vqspay_wechat_iv.setVisibility(View.INVISIBLE);
    }

    /**
     * An unrecognised mode hides every marker but is still stored, and Pay then sends an empty
     * pay_platform for it. setText runs because mode 666 changes the price units.
     */
    private void setMode(int mode) {
        setChooseModeImageInvisible();
        switch (mode) {
            case 12:
                vqs_vqspay_ali_iv.setVisibility(View.VISIBLE);
                break;
            case 13:
                vqs_vqspay_wechat_iv.setVisibility(View.VISIBLE);
                break;
            case 666:
                vqs_vqspay_456_iv.setVisibility(View.VISIBLE);
                break;
        }

        this.mode = mode;
        setText();
    }

    /**
     * Back notifies the pay listener of a cancel before finishing, the same as onBackPressed.
     */
    public void onClick(View v) {
        if (OtherUtils.isclicked(v, vqs_vqspay_activity_back_tv)) {
            VqsManager.getInstance().getPayListener().PayCancel("cancel");
            finish();
        } else if (OtherUtils.isclicked(v, xe_icon)) {
            showXeDialog(false);
        } else if (OtherUtils.isclicked(v, vqs_coin_rl)) {
            setMode(666);
        } else if (OtherUtils.isclicked(v, vqs_vqspay_ali_rl)) {
            setMode(12);
        } else if (OtherUtils.isclicked(v, vqs_vqspay_wx_rl)) {
            setMode(13);
        } else if (OtherUtils.isclicked(v, to_pay)) {
            Pay();
        }
    }


    /**
     * 调用支付
     */
    private void Pay() {
        if (isXiane) {
            float fee = (float) originalPrice / 100;
            if (fee > today_remain || fee > danci_limit) {
                showXeDialog(true);
                return;
            }
        }

        String pay_platform = "";
        switch (mode) {
            case 12:
                pay_platform = VqsManager.PAY_STYLE_ZFB;
                break;
            case 13:
                pay_platform = VqsManager.PAY_STYLE_WX;
                break;
            case 666:
                pay_platform = "0";
                break;
            default:
                break;
        }
        // The third amount is the total saving from coupon and VIP together. Example: 5000 and
        // 3400 give "1600".
        PayFunc.goToPay(this, this, mhtOrderName, originalPrice + "", payAmount + "", (originalPrice - payAmount) + "",
                mode + "", paygameorder, "1", customparameter, pay_platform, choosedCoupon);

    }

    /**
     * Runs on every return to the screen, including after coupons are claimed in CouponActivity,
     * so the coupon choice, payAmount, pay state and limit data are all refreshed. Status 2 means
     * no unused coupons exist, and either case with unused coupons uses status 0.
     */
    protected void onResume() {
        //获取到优惠券才能调用
        if (!OtherUtils.isEmpty(CouponManager.getUnused()) && CouponManager.getUnused().size() > 0) {
            AutoChooseCoupon();
            if (OtherUtils.isEmpty(choosedCoupon)) {
                setCoupon(null, 0);
            } else {
                setCoupon(choosedCoupon, 0);
            }
        } else {
            setCoupon(null, 2);
        }

        // setCoupon only changes payAmount, so the text must be redrawn here.
        setText();
        PayFunc.QueryPayState(this);
        XE();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        VqsManager.getInstance().getPayListener().PayCancel("cancel");
        super.onBackPressed();
    }

    /*
  获取QQ接口数据
   */
    private void getQQ() {
        byte[] entity = Encrypt.bytesWithABC(ChannelUtil.getChannelId(PayCouponActivity.this, "vqs"));
        HttpUrl.Post("http://service.example/qqserver", new HttpCallBackInterface() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(Encrypt.decode(result));
                    String error = json.getString("error");

                    if (!OtherUtils.isEmpty(error) && error.equals("0")) {
                        JSONObject data = json.getJSONObject("data");
                        JSONArray qq = data.getJSONArray("qq");
                        String qq1 = "";
                        String qq2 = "";
                        if (!OtherUtils.isEmpty(qq) && qq.length() > 0) {
                            qq1 = qq.getJSONObject(0).getString("qq");
                            if (qq.length() > 1) {
                                qq2 = qq.getJSONObject(1).getString("qq");
                            }
                        }

                        String phone = data.getString("hotline");
                        vqs_pay_activity_service_tv.setText("温馨提示：\n支付成功后，可能会有5-10分钟延迟，如有问题请联系客服\n" +
                                "客服QQ1：" + qq1 + "   客服QQ2：" + qq2 + " \n24小时热线: " + phone);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorID) {
            }
        }, entity);
    }

    /**
     * The codes are checked independently and only "00" finishes the screen, so after a cancel or
     * failure the user stays and can pay again. Any other code shows an empty toast.
     */
    @Override
    public void onIpaynowTransResult(ResponseParams response) {
        //*****************************************************
        // respCode:交易应答码，00表示成功，02表示取消，01表示失败，03表示未知;
        // errorCode:错误码;
        // respMsg:交易状态信息说明;
        //*****************************************************
        String respCode = response.respCode;
        String errorCode = response.errorCode;
        String errorMsg = response.respMsg;

        StringBuilder temp = new StringBuilder();
        if (respCode.equals("00")) {
            temp.append("交易状态:成功");
            VqsManager.getInstance().getPayListener().PaySuccess("success");
            finish();
        }
        if (respCode.equals("02")) {
            temp.append("交易状态:取消");
            VqsManager.getInstance().getPayListener().PayCancel("cancel");
        }
        if (respCode.equals("01")) {
            temp.append("交易状态:失败").append("\n").append("错误码:").append(errorCode).append("原因:").append(errorMsg);
            VqsManager.getInstance().getPayListener().PayFailure("failure");
        }
        if (respCode.equals("03")) {
            temp.append("交易状态:未知").append("\n").append("错误码:").append(errorCode).append("原因:").append(errorMsg);
            VqsManager.getInstance().getPayListener().PayFailure("failure");
        }
        Toast.makeText(this, temp.toString(), Toast.LENGTH_SHORT).show();
    }



    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    /*
   限额相关
    */
    private void XE() {
        int status = LoginManager.getInstance().getUserInfo().getLimit().getLimit_status();
        int type = LoginManager.getInstance().getUserInfo().getLimit().getLimit_type();
        if (status == 1 && (type == 1 || type == 3)) {
            isXiane = true;
            PayFunc.IsXianE(new HttpCallBackInterface() {

                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject data = new JSONObject(result);
                        today_remain = data.optInt("today_remain");
                        danci_limit = data.optInt("danci_limit");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String errorID) {

                }
            });
        }
    }

    /**
     * Selection images of the currently open coupon dialog, each tagged with its CouponItem. The
     * list is cleared and rebuilt every time the dialog opens, and it enforces single selection.
     */
    List<ImageView> cbs = new ArrayList<ImageView>();

    /**
     * Lists every unused coupon, including those marked unusable, with all rows starting
     * unselected. The current choice is then restored by replaying a click.
     */
    private void showChooseCouponDialog(){
        View view = View.inflate(this,
                ViewUtils.getIdByName(this, "layout", "vqs_choose_coupon_dialog"), null);
        TextView finish_tv = ViewUtils.find(view, "id", "finish_tv");
        chooseCouponDialog = DialogUtils.buildMatch(this, view, true);
        LinearLayout root = ViewUtils.find(view, "id", "choose_coupon_lay");
        root.removeAllViews();
        cbs.clear();
        for (CouponItem coupon:CouponManager.getUnused()) {
            LinearLayout item = new LinearLayout(this);
            item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, OtherUtils.dip2px(this, 50)));
            item.setOrientation(LinearLayout.HORIZONTAL);
            item.setGravity(Gravity.CENTER_VERTICAL);
            TextView tv = new TextView(this);
            tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            tv.setText("省" + coupon.getPrice() + "元:满" + coupon.getMaxPrice() + "优惠");
            tv.setTextSize(16);
            tv.setTextColor(Color.parseColor("#333333"));
            ImageView iv = new ImageView(this);
            iv.setTag(coupon);
            iv.setSelected(false);
            iv.setImageResource(ViewUtils.getIdByName(this, "drawable", "vqs_new_pay_unselect"));
            item.addView(tv,0);
            item.addView(iv,1);
            cbs.add(iv);
            root.addView(item);
        }

        for (ImageView cb : cbs) {
            cb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a selected coupon clears the choice, which resets userChoseCoupon so
                    // the next onResume picks a coupon automatically again. Tapping an unselected
                    // coupon selects it and unselects every other image.
                    CouponItem coupon = (CouponItem) cb.getTag();
                    if (coupon.isCanUse()) {
                        if (cb.isSelected()) {
                            cb.setImageResource(ViewUtils.getIdByName(PayCouponActivity.this, "drawable", "vqs_new_pay_unselect"));
                            cb.setSelected(false);
                            choosedCoupon = null;
                        }else{
                            cb.setImageResource(ViewUtils.getIdByName(PayCouponActivity.this, "drawable", "vqs_new_pay_select"));
                            cb.setSelected(true);
                            for (ImageView cb1 : cbs) {
                                if (cb != cb1) {
                                    cb1.setImageResource(ViewUtils.getIdByName(PayCouponActivity.this, "drawable", "vqs_new_pay_unselect"));
                                    cb1.setSelected(false);
                                }
                            }
                            choosedCoupon = coupon;
                        }
                        userChoseCoupon = choosedCoupon != null;
                        // Status 1 makes a cleared choice read as having usable coupons. setText
                        // follows because payAmount has just changed.
                        setCoupon(choosedCoupon, 1);
                        setText();
                    }else {
                        Toast.makeText(PayCouponActivity.this, "此券不可用", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            try {
                // performClick runs the handler above, so reopening the dialog also sets
                // userChoseCoupon to true and recomputes payAmount. The id comparison sits in a
                // try block because an exception there would otherwise escape from the dialog
                // setup.
                if (choosedCoupon != null && ((CouponItem)cb.getTag()).getId().equals(choosedCoupon.getId())) {
                    cb.performClick();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        finish_tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseCouponDialog.cancel();
            }
        });
        chooseCouponDialog.show();
    }

    /**
     * The parameter shadows the field. A tap on the icon passes false and gets the "限额提醒" title,
     * while the call from Pay keeps the layout's own title. xeDialog is assigned before show, so
     * the close handler never sees the dialog from an earlier opening.
     */
    private void showXeDialog(boolean isXiane) {
        View view = View.inflate(this,
                ViewUtils.getIdByName(this, "layout", "vqs_xe_dialog"), null);
        TextView xe_title = ViewUtils.find(view, "id", "xe_title");
        if (!isXiane) {
            xe_title.setText("限额提醒");
        }
        TextView close_btn = ViewUtils.find(view, "id", "close_btn");
        close_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                xeDialog.cancel();
            }
        });
        xeDialog = DialogUtils.build(this, view, false);
        xeDialog.show();
    }
}
