package com.obvario.gms.utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class CommonTools {

	/**
	 * The client's address: the first X-Forwarded-For entry, else X-Real-IP, else the remote
	 * address of the connection.
	 */
	public static String getRemoteIp(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		if (StringUtils.isNotBlank(ip)) {
			return ip.split(",")[0].trim();
		}
		ip = request.getHeader("X-Real-IP");
		if (StringUtils.isNotBlank(ip)) {
			return ip.trim();
		}
		return request.getRemoteAddr();
	}

	/**
	 * Turns CR and LF into the two-character escapes \r and \n.
	 */
	public static String escapeJsonLinefeed(String str) {
		if (str == null) {
			return null;
		}
		return str.replace("\r", "\\r").replace("\n", "\\n");
	}

	public static boolean isWinEnv() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}
}
