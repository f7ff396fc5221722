// Stand-in for the payment plugin's result callback (the plugin is a billing service that can't be had here).
package com.ipaynow.plugin.manager.route.impl;

import com.ipaynow.plugin.manager.route.dto.ResponseParams;

public interface ReceivePayResult {

	void onIpaynowTransResult(ResponseParams response);
}
