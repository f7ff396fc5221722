/*
 * Shows a list of coupons in which at most one usable coupon can be chosen, by tapping its
 * checkbox image. Each row's ViewHolder reads the adapter's shared chooseItem to draw the selected
 * or unselected image. A tap updates chooseItem, passes it to the callback registered through
 * setCallBack, and then redraws every row. Tapping an unusable coupon only shows a short toast.
 */
package com.dalreno.sdk.coupon;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalreno.sdk.utils.ViewUtils;

import java.util.List;

public class ChooseCouponAdapter extends BaseAdapter {

	private Activity activity;
	List<CouponItem> items;

	private CouponCallBack callBack;
	private int select = -1;

	/**
	 * The one chosen coupon, or null when none is chosen. All rows share it, so choosing a new
	 * coupon removes the mark from the old row on the next redraw.
	 */
	private CouponItem chooseItem;

	public ChooseCouponAdapter(Activity activity, List<CouponItem> items) {
		this.activity = activity;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so an id follows the row slot rather than the coupon.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflate only when no recycled view is given. The holder is stored in the view's tag so
		// that recycled rows reuse it.
		if (convertView == null) {
			convertView = View.inflate(activity, ViewUtils.getIdByName(
					activity, "layout",
					"vqs_choose_coupon_dialog_item"), null);
			holder = new ViewHolder();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The views are looked up by resource name on every bind, recycled rows included.
		holder.coupon_describe = (TextView) ViewUtils.find(convertView, "id",
				"coupon_describe");
		holder.coupon_choose_iv = (ImageView) ViewUtils.find(convertView, "id",
				"coupon_choose_iv");
		holder.update(position, items.get(position));
		return convertView;
	}

	class ViewHolder {

		TextView coupon_describe;

		ImageView coupon_choose_iv;

		public void update(final int pos, final CouponItem item) {
			// The selected image is drawn only when the coupon is usable and equals chooseItem.
			if (item.isCanUse() && item.equals(chooseItem)) {
				coupon_choose_iv.setImageDrawable(activity.getResources()
						.getDrawable(ViewUtils.getIdByName(activity, "drawable",
								"vqs_new_pay_select")));
			} else {
				coupon_choose_iv.setImageDrawable(activity.getResources()
						.getDrawable(ViewUtils.getIdByName(activity, "drawable",
								"vqs_new_pay_unselect")));
			}
			coupon_describe.setText("省" + item.getPrice() + "元:满"
					+ item.getMaxPrice() + "优惠");
			// The listener is replaced on every bind, so it always holds this row's current pos
			// and item.
			coupon_choose_iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					select = pos;
					if(item.isCanUse()){
						// Tapping the chosen coupon again clears the choice, and the callback then
						// receives null.
						if(item.equals(chooseItem)){
							chooseItem = null;
							coupon_choose_iv.setSelected(false);
						}else{
							chooseItem = item;
							coupon_choose_iv.setSelected(true);
						}
						callBack.select(chooseItem);
						// A full redraw is what switches the previously chosen row back to the
						// unselected image.
						notifyDataSetChanged();
					}else {
						Toast.makeText(activity, "此券不可用", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/**
	 * Receives the new choice, or null when the choice was cleared.
	 */
	public interface CouponCallBack {
		public void select(CouponItem item);
	}

	public void setCallBack(CouponCallBack callBack) {
		this.callBack = callBack;
	}
}
