/*
 * Lazily created shared holder of the signed-in UserInfo. getUserInfo returns null until
 * setUserInfo runs, and its callers use the result without checking.
 */
package com.dalreno.sdk.login;

import com.dalreno.sdk.UserInfo;

public class LoginManager {

	private static LoginManager manager;

	private UserInfo userInfo;

	public static LoginManager getInstance() {
		if (manager == null) {
			manager = new LoginManager();
		}
		return manager;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	/**
	 * 登录接口的应答在此保存
	 */
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
}
