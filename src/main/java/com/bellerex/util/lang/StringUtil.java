/*
 * Null-tolerant emptiness checks built on Spring's StringUtils; isBlank also counts
 * whitespace-only text as blank, while isEmpty counts only null and "".
 */
package com.bellerex.util.lang;

import org.springframework.util.StringUtils;

public final class StringUtil {

	private StringUtil() {
		throw new IllegalAccessError("Utility class");
	}

	public static boolean isEmpty(String str) {//null或空串
		return !StringUtils.hasLength(str);
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isBlank(String str) {//null、空串或只有空白
		return !StringUtils.hasText(str);
	}
}
