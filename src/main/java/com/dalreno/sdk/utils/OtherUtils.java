/*
 * Small helpers: a null-or-empty test, a view identity test and dp-to-pixel rounding.
 */
package com.dalreno.sdk.utils;

import android.content.Context;
import android.view.View;

public class OtherUtils {

	public static boolean isEmpty(Object object) {
		// Only text can be empty; any other non-null object, such as an empty list, is not.
		return object == null || (object instanceof CharSequence && ((CharSequence) object).length() == 0);
	}

	public static boolean isclicked(View v, View view) {
		return v == view;
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 rounds to the nearest pixel: 3dp at density 1.5 is 4.5, and 4.5 plus 0.5
		// gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
