/*
 * Fetches the servlet request bound to the calling thread through RequestContextHolder; when no
 * request is bound, currentRequestAttributes throws IllegalStateException rather than returning
 * null.
 */
package com.bellerex.util.utils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public final class CurrentInfo {

	private CurrentInfo() {
		throw new IllegalAccessError("Utility class");
	}

	public static HttpServletRequest getRequest() {//当前线程所处理的请求
		return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
	}
}
