/*
 * Fetches a text response by HTTP GET from a fixed update-service endpoint. getContent appends the
 * caller's query string to the base URL and connects. When the status is 200, it reads the whole
 * body through getResponse. Any other status gives an empty string.
 */
package com.garvivia.openface;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkTool {
	private static final String UPDATE_SERVER = "http://m.appstore.example:8080/yongbarservice/appstore/appgoods/getappudateinfo?";
	
	public static final String DOWN_URL = "http://m.appstore.example/plaza/";
	/**
	 * paramsUrl is appended right after the base URL, which already ends in '?', so pass only the
	 * query, such as "a=1&b=2".
	 */
	public static String getContent(String paramsUrl) throws Exception {
			StringBuilder data = new StringBuilder();
			data.append(UPDATE_SERVER);
			data.append(paramsUrl);
			HttpURLConnection conn = null;
			String response = "";
			try {
				URL url = new URL(data.toString());

				Log.w("__eloo__", "getContent:" + UPDATE_SERVER + paramsUrl);

				conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.setConnectTimeout(3000);
				conn.setRequestMethod("GET");
				
				conn.setRequestProperty("accept", "*/*");
				
				conn.connect();
				// Only exactly 200 is read; any other code leaves response as "".
				if (conn.getResponseCode() == 200) {

					response = getResponse(conn.getInputStream());

				}

			} finally {
				// Runs even when reading throws, so the connection is always released.
				conn.disconnect();
			}

			Log.w("__eloo__", "response:" + response);
			return response;
	}
	
	// Reads the whole stream into a string using the default charset.
    private static String getResponse(InputStream inStream)
            throws IOException {
 			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
 			byte[] buffer = new byte[1024];
 			int len = 0;
 			while ((len = inStream.read(buffer)) != -1) {
 				outStream.write(buffer, 0, len);
 			}
 			byte[] data = outStream.toByteArray();
 			return new String(data);
 		}
    
}
