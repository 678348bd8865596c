/*
 * A small GET client built on HttpURLConnection, with query building, timeouts and a fixed number
 * of retries; every failure is logged and comes back as a null result instead of being thrown.
 */
package com.obvario.gms.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtil {
	private static Logger logger = LoggerFactory.getLogger(HttpClientUtil.class);

	/**
	 * GET with the params URL-encoded into the query; the body is decoded in charset. Tries
	 * 1 + retries times and gives null after the last failed try.
	 */
	public static String invokeGet(String url, Map<String, Object> params, String charset, int timeoutMillis,
			int retries) {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			try {
				// Pairs are joined with & in the map's iteration order; values go through
				// String.valueOf, so a null value is sent as the text "null".
				query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), charset))
						.append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), charset));
			} catch (Exception e) {
				logger.error("invokeGet:encode failed.url=" + url, e);
				return null;
			}
		}
		// Uses & when url already has a query: "a?x=1" with the query "y=2" gives "a?x=1&y=2".
		String fullUrl = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
		// retries 0 means exactly one try.
		for (int i = 0; i <= retries; i++) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(fullUrl).openConnection();
				// timeoutMillis limits the connect and each read separately, so one try can take
				// longer than timeoutMillis.
				conn.setConnectTimeout(timeoutMillis);
				conn.setReadTimeout(timeoutMillis);
				int code = conn.getResponseCode();
				// Any status other than 200 counts as a failed try, and the body is not read.
				if (code != HttpURLConnection.HTTP_OK) {
					logger.error("invokeGet:status=" + code + ",url=" + url);
					continue;
				}
				try (InputStream in = conn.getInputStream()) {
					return IOUtils.toString(in, charset);
				}
			} catch (Exception e) {
				logger.error("invokeGet:try " + (i + 1) + " failed.url=" + url + ",e=" + e);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		return null;
	}
}
