package com.bp.sdkplatform.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's requests to its server: the parameters go in the query of a GET request.
 */
public class BPBasicHttp {

	private static final int TIMEOUT_MILLIS = 10000;

	/**
	 * Sends params to url, which ends in "?", and returns the answer's body. A request that fails
	 * or is not answered with 200 throws.
	 */
	public static String sendMsgToServer(String url, HashMap<String, String> params)
			throws IOException {
		StringBuilder query = new StringBuilder(url);
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (query.charAt(query.length() - 1) != '?') {
				query.append('&');
			}
			String value = param.getValue() == null ? "" : param.getValue();
			query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(query.toString())
				.openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
