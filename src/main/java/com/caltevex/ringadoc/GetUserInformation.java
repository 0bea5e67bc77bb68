/*
 * Exchanges an EHR access token for account details with one blocking GET to the authentication
 * endpoint, whose address is built from Base's scheme and host. A status other than 200, a network
 * error or a body that is not JSON all yield null, so callers must check for null before reading
 * any field.
 */
package com.caltevex.ringadoc;

import android.net.Uri;

import com.caltevex.ringadoc.models.Base;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the service's API to exchange an EHR access token for the account's phone number and
 * token. Runs on the caller's thread.
 */
public class GetUserInformation {

	/**
	 * Returns {"error": null, "authentication": {"token", "phone", "timeout"}}, with "NONE" when no
	 * account matches, or null when the request fails.
	 */
	public JSONObject gettoken(String accessToken) {
		HttpURLConnection connection = null;
		try {
			// Uri.encode percent-escapes the token, so a & or = inside it stays part of the one
			// query value instead of splitting the query.
			String url = Base.getApiSecurity() + Base.getApiHost() + "api/authentication/token.json?access_token=" + Uri.encode(accessToken);
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() != 200) {
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder text = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are joined again with \n, which JSONObject skips as whitespace.
				text.append(line).append('\n');
			}
			reader.close();
			return new JSONObject(text.toString());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
