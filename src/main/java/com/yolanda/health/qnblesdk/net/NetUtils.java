/*
 * Sends the SDK initialisation request over HTTP. initSdk builds a parameter map. encodeParams
 * turns the map into a JSON object of string values and encrypts it with EncryptUtils. postRequest
 * posts that text as the body and returns the response decoded as UTF-8. The host comes from the
 * qn.sdk.server system property when it is set, else from baseUrl.
 */
package com.yolanda.health.qnblesdk.net;

import com.kitnew.ble.utils.EncryptUtils;
import com.dravanex.qnble.utils.QNLogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetUtils {
	private static String baseUrl = "https://sdk.vendor.example/";
	private static String apiHost = "api.sit.vendor.example";

	/**
	 * The server address is a setting: the system property "qn.sdk.server" (runs and tests point
	 * it at this machine), else baseUrl.
	 */
	private static String buildUrl(String path) {
		// The property replaces only the base, so it must end in a slash for a path such as
		// open_api/sdk/init to join correctly.
		return System.getProperty("qn.sdk.server", baseUrl) + path;
	}

	public static String initSdk(String appId) throws IOException {
		Map<String, Object> requestParam = new HashMap<>();
		requestParam.put("business_app_id", appId);
		// The version is a literal that is both sent and logged next to the app ID.
		requestParam.put("current_sdk_version", "0.1.0");

		QNLogUtils.companyLog("QNNetUtils", "请求参数:", appId + ";" + "0.1.0");
		return postRequest(buildUrl("open_api/sdk/init"), requestParam);
	}

	public static String postRequest(String address, Map<String, Object> params) throws IOException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(address).openConnection();

			conn.setDoOutput(true);
			conn.setDoInput(true);
			// Connect and read each time out after 20 seconds, and a timeout reaches the caller as
			// an IOException.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-type", "text/plain");

			OutputStream os = conn.getOutputStream();

			String requestParams = encodeParams(params);
			QNLogUtils.log("QNNetUtils", "请求参数加密:", requestParams);
			os.write(requestParams.getBytes("UTF-8"));

			os.flush();
			os.close();

			// HttpURLConnection throws here on error status codes, so those reach the caller as
			// exceptions rather than as a response body.
			InputStream is = conn.getInputStream();
			byte[] streamByte = readStream(is);
			return new String(streamByte, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	static byte[] readStream(InputStream inputStream) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;

		// Reads to end of stream in 1 KB chunks and then closes the stream, so callers must not
		// reuse it.
		while ((len = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, len);
		}

		byte[] data = outputStream.toByteArray();
		outputStream.close();
		inputStream.close();

		return data;
	}

	static String encodeParams(Map<String, Object> params) {
		JSONObject jsonObject = new JSONObject();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			// Null values are left out of the JSON; every other value is stored as its toString()
			// text, so numbers become strings.
			if (entry.getValue() != null) {
				try {
					jsonObject.put(entry.getKey(), entry.getValue().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return EncryptUtils.encrypt(jsonObject.toString());
	}
}
