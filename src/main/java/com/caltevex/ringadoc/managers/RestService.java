/*
 * Sends one HTTP request built from the constructor's URL and verb, optional Basic credentials and
 * the form parameters collected by addParam. execute runs request on a new thread and then posts a
 * Message to the handler, with the verb as what and the response text as obj. responseCode is
 * written on that thread before the post, so a handler that calls getResponseCode sees the final
 * value. A network failure leaves an empty text and code 0.
 */
package com.caltevex.ringadoc.managers;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One request to the service's API, sent off the main thread. The handler then gets a Message
 * whose obj is the response text, each line followed by "\n"; getResponseCode() is set before.
 */
public class RestService {

	public static final int GET = 1;
	public static final int POST = 2;
	public static final int PUT = 3;
	public static final int DELETE = 4;

	/**
	 * Indexed by the verb constants, so slot 0 is unused and GET = 1 maps to "GET".
	 */
	private static final String[] METHODS = {"", "GET", "POST", "PUT", "DELETE"};

	private final Handler handler;
	private final String url;
	private final int verb;
	private String httpUsername;
	private String httpPassword;
	private final StringBuilder params = new StringBuilder();
	private volatile int responseCode;

	public RestService(Handler handler, Context context, String url, int verb) {
		this.handler = handler;
		this.url = url;
		this.verb = verb;
	}

	public void setHttpUsername(String httpUsername) {
		this.httpUsername = httpUsername;
	}

	public void setHttpPassword(String httpPassword) {
		this.httpPassword = httpPassword;
	}

	public void addParam(String name, String value) {
		try {
			if (params.length() > 0) {
				params.append('&');
			}
			// String.valueOf turns a null value into the text "null" instead of failing in the
			// encoder.
			params.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void execute() {
		new Thread(new Runnable() {
			public void run() {
				String text = request();
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(verb, text));
				}
			}
		}).start();
	}

	private String request() {
		StringBuilder response = new StringBuilder();
		HttpURLConnection connection = null;
		try {
			String target = url;
			// POST and PUT carry the parameters as a form body; GET and DELETE append them to the
			// query.
			boolean inBody = verb == POST || verb == PUT;
			if (!inBody && params.length() > 0) {
				// doLogin's URL already ends in "?"
				String separator = !target.contains("?") ? "?" : target.endsWith("?") ? "" : "&";
				target += separator + params;
			}
			// The credentials in the URL are not sent by HttpURLConnection: Basic is set here.
			connection = (HttpURLConnection) new URL(target).openConnection();
			connection.setRequestMethod(METHODS[verb]);
			if (httpUsername != null) {
				String credentials = httpUsername + ":" + httpPassword;
				connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			}
			if (inBody) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(params.toString().getBytes("UTF-8"));
				out.close();
			}
			int code = connection.getResponseCode();
			// For statuses of 400 and up the body is on the error stream and getInputStream would
			// throw, so the server's error text still reaches the handler.
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					response.append(line).append('\n');
				}
				reader.close();
			}
			responseCode = code;
		} catch (IOException e) {
			e.printStackTrace();
			responseCode = 0;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response.toString();
	}
}
