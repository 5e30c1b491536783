/*
 * Formats the current time with the given pattern, in the default locale and time zone.
 */
package jp.co.galvetia.appc.sdk.android.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static String getCurrentDateString(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
