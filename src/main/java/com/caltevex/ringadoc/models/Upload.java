/*
 * Sends a recorded file and encounter fields to the API as a multipart POST or PUT on a background
 * thread, then reports the outcome in a WebView. Before execute(), callers set the user, context,
 * web view, main activity, path, file path and type, plus a provider id or summary text for the
 * types that use them. doInBackground runs postFile(), which builds an authenticated URL, chooses
 * the form parts for the type, and throws IOException on network failure or a non-2xx status.
 * onPostExecute turns a null result into an error call in the page and any other result into a
 * completion call, then asks the main activity to refresh its message counts.
 */
package com.caltevex.ringadoc.models;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import com.caltevex.ringadoc.activities.MainActivity;
import com.caltevex.ringadoc.managers.Utility;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class Upload extends AsyncTask<String, Integer, String> {

	private String postUrl;
	private String type;
	private String fileUrl;
	private String providerId;
	private String encounterId;
    private String encounterFileStringBody;
	private String voicemailEncounterId;
	/**
	 * Any value other than "put", case ignored, sends a POST.
	 */
	private String requestType = "post";

	private Account user;
	private WebView webView;
	private ContextWrapper context;
    private MainActivity mainActivity;

	public String getEncounterFileStringBody() {
		return encounterFileStringBody;
	}

	public void setEncounterFileStringBody(String encounterFileStringBody) {
		this.encounterFileStringBody = encounterFileStringBody;
	}

	public Account getUser() {
		return user;
	}

	public void setUser(Account inUser) {
		user = inUser;
	}

	public WebView getWebView() {
		return webView;
	}

	public void setWebView(WebView inWebView) {
		webView = inWebView;
	}

    public Context getContext() {
        return context;
    }

    public void setContext(ContextWrapper cw) {
        this.context = cw;
    }

	public String getEncounterId() {
		return encounterId;
	}

	public void setEncounterId(String inEncounterId) {
		encounterId = inEncounterId;
	}

	public String getPostUrl() {
		return postUrl;
	}

	public void setPostUrl(String inUrl) {
		postUrl = inUrl;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String inFileUrl) {
		fileUrl = inFileUrl;
	}

	public String getType() {
		return type;
	}

	public void setType(String inType) {
		type = inType;
	}

	public String getProviderId() {
		return providerId;
	}

	public void setProviderId(String inProviderId) {
		providerId = inProviderId;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		Log.d("[Upload]#onPreExecute", "");
	}

	@Override
	protected String doInBackground(String... params) {

		try {
			// Network and protocol errors, and a refused upload, return null: onPostExecute then
			// reports the message as not sent.
			postFile();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// Any non-null string counts as success in onPostExecute, and its text is not shown.
		return "All Done!";
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		Log.d("[Upload]#onProgressUpdate", "");
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		Log.d("[Upload]#onPostExecute", "");
		
		// Runs on the UI thread, so the page calls happen there. loaded() comes first whatever the
		// result, and the voicemail encounter id is placed in the JavaScript inside single quotes
		// as given. mainActivity must be set, because the count refresh after these calls runs for
		// either outcome.
		webView.loadUrl("javascript:loaded()");
		// null comes from doInBackground on any ClientProtocolException or IOException, including
		// the one thrown for a non-2xx status.
		if (result == null) {
			webView.loadUrl("javascript:show_error('" + this.getVoicemailEncounterId() + "', 'Message was not sent. Try again.');");
		} else {
			webView.loadUrl("javascript:show_message_completed('Message was sent.', '" + this.getVoicemailEncounterId() + "');");
		}

        // Update message count
        mainActivity.encounterListsCount();
	}

	protected void postFile() throws ClientProtocolException, IOException {
		HttpPost requestPost = null;
		HttpPut requestPut = null;
		CredentialsProvider credentialsProvider = null;
		// A new client for each upload; the finally block below shuts it down.
		DefaultHttpClient httpclient = new DefaultHttpClient();

		// Setup basic authentication
		credentialsProvider = httpclient.getCredentialsProvider();
		// Credentials are offered for any host and port, in addition to being placed in the URL
		// below.
		credentialsProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(user.getUsername(), user.getPassword()));

        // If the package lookup fails, the version stays null and goes into the query string as
        // the text "null".
        String appVersion = null;
        try {
            appVersion = Utility.getAppVersion(context);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

		try {
            // postUrl is rewritten in place from a path to a full URL. For example,
            // "api/encounters/5.json" becomes the Base.getApiSecurity() prefix, the encoded
            // credentials, '@', the host, that path, and then the mobile_os, mobile_os_version and
            // app_version query.
            postUrl = Base.getApiSecurity() + Uri.encode(user.getUsername()) + ':' + Uri.encode(user.getPassword()) + "@" + Base.getApiHost() + postUrl + "?mobile_os=android&mobile_os_version=" + Utility.getDeviceVersion() + "&app_version=" + appVersion;

            if (requestType.equalsIgnoreCase("put")) {
                requestPut = new HttpPut(postUrl);
            } else {
                requestPost = new HttpPost(postUrl);
            }

			// For fwdDoctor and markUrgent the file part is added only if the file exists. The
			// other types attach it whether it exists or not.
			File file = new File(fileUrl);
			FileBody bin = new FileBody(file);
			MultipartEntity reqEntity = new MultipartEntity();

			// type must be non-null. Only these five types add parts, so any other type sends an
			// empty multipart body.
			if (type.equalsIgnoreCase("summary")) {
				// The summary type needs encounterFileStringBody set, and it is sent with status
				// "completed".
				StringBody summary = new StringBody(encounterFileStringBody);
				StringBody status = new StringBody("completed");

				reqEntity.addPart("encounter[summary_media]", bin);
				reqEntity.addPart("encounter[summary]", summary);
				reqEntity.addPart("encounter[status]", status);
			} else if (type.equalsIgnoreCase("fwdOffice")) {
				reqEntity.addPart("encounter[notes_to_office]", bin);
			} else if (type.equalsIgnoreCase("fwdDoctor")) {
				// Notes are optional
				if (file.exists()) {
					reqEntity.addPart("encounter[notes_to_provider]", bin);
				}

				// providerId must be set for this type. The local variable shadows the field,
				// which is why this.providerId is read.
				StringBody providerId = new StringBody(this.providerId);

				reqEntity.addPart("provider_id", providerId);
			} else if (type.equalsIgnoreCase("phoneConcierge")) {
				reqEntity.addPart("encounter[phone_concierge]", bin);
            } else if (type.equalsIgnoreCase("markUrgent")) {
                // Notes are optional
                if (file.exists()) {
                    reqEntity.addPart("encounter[notes_to_provider]", bin);
                }

                // Same parts as fwdDoctor; in this method only the type name differs.
                StringBody providerId = new StringBody(this.providerId);

                reqEntity.addPart("provider_id", providerId);
            }

            HttpResponse response;

            // Same test as above, so the request built there is the one executed here.
            if (requestType.equalsIgnoreCase("put")) {
                requestPut.setEntity(reqEntity);

                response = httpclient.execute(requestPut);
            } else {

                requestPost.setEntity(reqEntity);

                response = httpclient.execute(requestPost);
            }

			// A status other than 2xx means the server refused the upload.
			HttpEntity resEntity = response.getEntity();

			System.out.println(response.getStatusLine());
			if (resEntity != null) {
				System.out.println("Response content length: " + resEntity.getContentLength());
			}
			// Integer division groups statuses by hundreds: 201 gives 2 and passes, while 302
			// gives 3 and 404 gives 4. Both of those throw, so doInBackground returns null.
			if (response.getStatusLine().getStatusCode() / 100 != 2) {
				throw new IOException(response.getStatusLine().toString());
			}
		} finally {
			try {
				// Runs after success and failure alike so each client's connections are released.
				// Errors while shutting down are dropped so they cannot replace an exception
				// already thrown.
				httpclient.getConnectionManager().shutdown();
			} catch (Exception ignore) {
			}
		}
	}


	public String getVoicemailEncounterId() {
		return voicemailEncounterId;
	}


	public void setVoicemailEncounterId(String voicemailEncounterId) {
		this.voicemailEncounterId = voicemailEncounterId;
	}
}
