/*
 * Reads the whole vqs_prices.txt at the external storage root as UTF-8 text, giving an empty
 * string when the file is missing or empty.
 */
package com.dalreno.sdk.coupon;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

public class PriceUtils {

	/**
	 * SD卡上价格文件的内容, 没有则为 ""
	 */
	public static String getSDcardPricesToString() {
		File file = new File(Environment.getExternalStorageDirectory(), "vqs_prices.txt");
		try (Scanner scanner = new Scanner(file, "UTF-8")) {
			// The \A delimiter (start of input) makes next() return the entire file as one token.
			scanner.useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} catch (FileNotFoundException e) {
			return "";
		}
	}
}
