// Stand-in for the outside framework's NetTool: HTTP through HttpURLConnection.
package io.dcloud.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import io.dcloud.common.adapter.util.Logger;

public class NetTool {
	private static final int TIMEOUT = 15000;

	public static HttpURLConnection createConnection(URL url, String method, int timeout, boolean doInput) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setDoInput(doInput);
		return conn;
	}

	/** The body of a GET; null on any failure. */
	public static byte[] httpGet(String url) {
		try {
			return httpGetThrows(url);
		} catch (IOException e) {
			Logger.e("NetTool", "httpGet " + url + ": " + e);
			return null;
		}
	}

	/** The body of a GET; throws on a network failure or an HTTP error status. */
	public static byte[] httpGetThrows(String url) throws IOException {
		return read(createConnection(new URL(url), "GET", TIMEOUT, true));
	}

	/** The body of a POST of data with the given headers; null on any failure. */
	public static byte[] httpPost(String url, String data, HashMap<String, String> headers) {
		try {
			HttpURLConnection conn = createConnection(new URL(url), "POST", TIMEOUT, true);
			conn.setDoOutput(true);
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					conn.setRequestProperty(e.getKey(), e.getValue());
				}
			}
			OutputStream out = conn.getOutputStream();
			out.write(data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8));
			out.close();
			return read(conn);
		} catch (IOException e) {
			Logger.e("NetTool", "httpPost " + url + ": " + e);
			return null;
		}
	}

	private static byte[] read(HttpURLConnection conn) throws IOException {
		try {
			int code = conn.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + conn.getURL());
			}
			InputStream in = conn.getInputStream();
			try {
				return IOUtil.getBytes(in);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
