package com.yb.loc.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.regex.Pattern;

public class DeviceInfo {
	/** A mainland China mobile number: 11 digits starting 13-19. */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	/**
	 * The SIM's own line number, without spaces, dashes or a +86 / 86 country prefix. Empty when
	 * the SIM does not know it or the phone permission is missing.
	 */
	public static String getPhoneNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String number = null == tm ? null : tm.getLine1Number();
			if (null == number) {
				return "";
			}
			number = number.replaceAll("[\\s-]", "");
			if (number.startsWith("+86")) {
				number = number.substring(3);
			} else if (number.startsWith("86") && number.length() == 13) {
				number = number.substring(2);
			}
			return number;
		} catch (SecurityException e) {
			return "";
		}
	}

	public static boolean isValidPhone(String phone) {
		return null != phone && MOBILE.matcher(phone).matches();
	}
}
