/*
 * Request and answer encoding for the backend calls. bytesWithABC names its values a, b, c, ... in
 * order and URL-encodes each as UTF-8; decode turns Base64 text back into a UTF-8 string.
 */
package com.dalreno.sdk.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 接口的传输格式: 请求为表单字段 a, b, c, ..., 应答为 Base64 文本
 */
public class Encrypt {

	public static byte[] bytesWithABC(String... values) {
		StringBuilder body = new StringBuilder();
		try {
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					body.append('&');
				}
				// ("10001", "c4") gives a=10001&b=c4. A null value is sent empty, and a 27th value
				// would be named '{'.
				body.append((char) ('a' + i)).append('=')
						.append(URLEncoder.encode(values[i] == null ? "" : values[i], "UTF-8"));
			}
			return body.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this is not reached in practice.
			throw new RuntimeException(e);
		}
	}

	public static String decode(String result) throws UnsupportedEncodingException {
		// Malformed Base64 throws IllegalArgumentException, which is unchecked.
		return new String(Base64.decode(result, Base64.DEFAULT), "UTF-8");
	}
}
