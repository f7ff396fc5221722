/*
 * Finds resources and views by name in the app's own package through Resources.getIdentifier,
 * rather than through R constants. The find overloads cast the view to whatever type the caller
 * assigns it to.
 */
package com.dalreno.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class ViewUtils {

	public static int getIdByName(Context context, String type, String name) {
		// getIdentifier returns 0 when no resource has that name and type.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getLayout(Context context, String name) {
		return getIdByName(context, "layout", name);
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T find(Activity activity, String type, String name) {
		// The cast is unchecked here, so a wrong type fails with ClassCastException where the
		// caller uses the result.
		return (T) activity.findViewById(getIdByName(activity, type, name));
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View view, String type, String name) {
		// Uses the view's own context to resolve the name.
		return (T) view.findViewById(getIdByName(view.getContext(), type, name));
	}
}
