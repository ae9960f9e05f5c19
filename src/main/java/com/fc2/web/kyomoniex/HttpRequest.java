/*
 * Performs one blocking HTTP request on the URL given to setUrl and keeps the response body as a
 * single string. execute needs setUrl first. It opens the connection, writes body when the method
 * is PUT, reads every line, and stores the text only when the status is 200.
 */
package com.fc2.web.kyomoniex;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** HTTPでデータを読み書きする; インスタンスは使い切りとすること
 * 
 */
public class HttpRequest {
	private String url, body;
	private boolean isGet = true; // GETじゃなかったらPUT
	private String response;
	
	public /* コンストラクタ */ HttpRequest() {
	}
	
	public String getResponse() {
		return response;
	}
	
	public void setUrl(String urlString) {
		url = urlString;
	}

	/** URLリクエストを投げる
	 * 
	 * @throws IOException
	 */
	
	public void execute() throws IOException {
		URL u = new URL(url);
		HttpURLConnection connection = (HttpURLConnection)u.openConnection();
		// 10*1000*3 is 30000 ms, applied to both connecting and reading.
		connection.setConnectTimeout(10*1000*3); // 10秒x3=30秒
		connection.setReadTimeout(10*1000*3); // 10秒x3=30秒
		connection.setDoInput(true);
		if (isGet) {
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
		}
		else {
			connection.setRequestMethod("PUT");
			connection.setDoOutput(true);
			PrintStream p = new PrintStream(new BufferedOutputStream(connection.getOutputStream())); // 内部でUTF-8化するのでエンコーディングの指定は不要
			p.println(body);
			p.close();
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) { // 内部でUTF-8化するのでエンコーディングの指定は不要
			StringBuilder builder = new StringBuilder(100); // 初期容量は100文字
			String line = reader.readLine();
			// readLine drops line terminators, so a body of "a\nb" is stored as "ab".
			for (; line != null; line = reader.readLine()) builder.append(line);
			// Any status other than exactly 200, including other 2xx codes, throws with the
			// server's message and leaves response as it was.
			if (connection.getResponseCode() != 200) {
				throw new IOException(connection.getResponseMessage());
			}
			response = builder.toString();
		} finally {
			// Runs whether reading succeeds or throws.
			connection.disconnect();
		}
	}
}
