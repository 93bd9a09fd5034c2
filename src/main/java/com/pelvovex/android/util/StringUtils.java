package com.pelvovex.android.util;

public class StringUtils {
	/** True for null, empty or white space only. */
	public static boolean isBlank(CharSequence cs) {
		if (cs == null) return true;
		for (int i = 0; i < cs.length(); i++) {
			if (!Character.isWhitespace(cs.charAt(i))) return false;
		}
		return true;
	}

	public static boolean isNotBlank(CharSequence cs) {
		return !isBlank(cs);
	}
}
