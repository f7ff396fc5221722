/*
 * Game id sent as field b with each order; it stays null until the game sets it.
 */
package com.dalreno.sdk.utils;

public class DeviceUtils {

	/**
	 * 游戏 id, 由游戏设置
	 */
	public static String gameid;
}
