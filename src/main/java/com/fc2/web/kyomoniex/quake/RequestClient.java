/*
 * Sends one command to the remote registry per post and keeps the reply. Callers set the request
 * text, call post, then read getResponse. Each post opens a new connection with 30-second connect
 * and read timeouts. The request goes out through DesCipher.encrypt and encodeToText, and the
 * reply comes back through decodeFromText and decrypt.
 */
package com.fc2.web.kyomoniex.quake;

import com.fc2.web.kyomoniex.codec.DesCipher;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestClient {

  private String requestBody;
  private String responseBody;

  public RequestClient() {
  }

  public String getResponse() {
    return responseBody;
  }

  public void setRequest(String request) {
    requestBody = request;
  }

  /**
   * A non-200 status throws IOException with the status message. responseBody is set only on
   * success, so after a failure getResponse still returns the earlier value or null.
   */
  public void post() throws IOException {
      URL url;
      HttpURLConnection connection;

      url = new URL("http://registry.example/request");
      connection = (HttpURLConnection)url.openConnection();
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(30000);
      connection.setDoOutput(true);
      connection.setDoInput(true);
      connection.setRequestMethod("POST");
      PrintStream output = new PrintStream(new BufferedOutputStream(connection.getOutputStream()));
      output.println(DesCipher.encodeToText(DesCipher.encrypt(requestBody)));
      output.close();

      // streaming download
      BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      StringBuilder message = new StringBuilder(100);
      // readLine drops line terminators, so a multi-line reply is joined without separators before
      // decoding.
      String line = in.readLine();
      while (line != null) {
        message.append(line);
        line = in.readLine();
      }
      in.close();
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        String err = connection.getResponseMessage();
        connection.disconnect();
        throw new IOException(err);
      }
      responseBody = DesCipher.decrypt(DesCipher.decodeFromText(message.toString()));
      connection.disconnect();
  }
}
