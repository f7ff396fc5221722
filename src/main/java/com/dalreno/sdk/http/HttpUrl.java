/*
 * Sends each POST on a new thread and hands the outcome to the callback on the main thread, so
 * callbacks may update views. Exactly one callback runs per call. onSuccess gets the whole body on
 * HTTP 200; otherwise onFailure gets the status code, such as "500", or the exception's text.
 */
package com.dalreno.sdk.http;

import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class HttpUrl {

	/**
	 * 后台线程 POST, 结果回到主线程
	 */
	public static void Post(final String url, final HttpCallBackInterface callBack, final byte[] data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				String error = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					// Both waits are 10 seconds; a timeout lands in the catch and reaches
					// onFailure.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(data);
					out.close();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// An empty 200 body makes next() throw, so it also becomes a failure.
						result = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
					} else {
						error = String.valueOf(conn.getResponseCode());
					}
				} catch (Exception e) {
					// toString gives the class name plus the message and is never null, so a
					// caught error can never pass the null test below as a success.
					error = e.toString();
				}
				// Copied into finals so the anonymous Runnable can read them.
				final String finalResult = result;
				final String finalError = error;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (finalError == null) {
							callBack.onSuccess(finalResult);
						} else {
							callBack.onFailure(finalError);
						}
					}
				});
			}
		}, "HttpUrl").start();
	}
}
