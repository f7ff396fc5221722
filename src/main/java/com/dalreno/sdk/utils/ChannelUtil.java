/*
 * Reads the "channel" meta-data of the app's own manifest. It falls back to defaultChannel when
 * there is no meta-data, when the value is missing or empty, or when the package lookup fails.
 */
package com.dalreno.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ChannelUtil {

	/**
	 * 渠道号: 应用 manifest 中的 meta-data "channel", 没有则为默认值
	 */
	public static String getChannelId(Context context, String defaultChannel) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Bundle.getString returns null for a value stored as another type. A purely numeric
			// channel, which Android keeps as an integer, therefore also gives the default.
			if (info.metaData != null && !OtherUtils.isEmpty(info.metaData.getString("channel"))) {
				return info.metaData.getString("channel");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return defaultChannel;
	}
}
