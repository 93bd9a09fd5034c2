/*
 * Makes log tags: the fixed prefix plus a class's simple name, cut to MAX_LOG_TAG_LENGTH
 * characters.
 */
package com.pelvovex.pn.client;

/**
 * 日志标签
 */
public class LogUtil {
	private static final String LOG_PREFIX = "chekoo_";
	private static final int MAX_LOG_TAG_LENGTH = 23;

	/** android.util.Log 的标签最长23个字符 */
	public static String makeLogTag(Class<?> cls) {
		String tag = LOG_PREFIX + cls.getSimpleName();
		// The seven-character prefix leaves room for only 16 characters of the name.
		return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
	}
}
