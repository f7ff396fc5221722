// Stand-in for the payment plugin's result (the plugin is a billing service that can't be had here).
package com.ipaynow.plugin.manager.route.dto;

public class ResponseParams {

	public String respCode;

	public String errorCode;

	public String respMsg;
}
