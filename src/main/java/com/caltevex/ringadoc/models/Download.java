/*
 * Fetches a patient message or voicemail recording to a local file in the background, then plays
 * it through MainActivity. Callers set user, context, activity, encounter id, encounter type and
 * voicemail id before execute(). doInBackground ignores its arguments and runs downloadAudio(),
 * turning any protocol or I/O failure into a null result. onPostExecute treats null as failure and
 * shows an error in the web view. Otherwise it waits two seconds, sets up and toggles the player,
 * marks the message as loaded in the page and tells the activity that loading is over.
 */
package com.caltevex.ringadoc.models;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import com.caltevex.ringadoc.activities.MainActivity;
import com.caltevex.ringadoc.managers.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class Download extends AsyncTask<String, Integer, String> {

	public Account getUser() {
		return user;
	}

	public void setUser(Account user) {
		this.user = user;
	}

	public WebView getWebView() {
		return webView;
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(ContextWrapper context) {
		this.context = context;
	}

	public String getEncounterId() {
		return encounterId;
	}

	public void setEncounterId(String encounterId) {
		this.encounterId = encounterId;
	}

	public void setVoicemailId(String voicemailId) {
		this.voicemailId = voicemailId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public MainActivity getActivity() {
		return activity;
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}
	
	public String getEncounterType() {
		return encounterType;
	}

	public void setEncounterType(String encounterType) {
		this.encounterType = encounterType;
	}

	private Account user;
	private WebView webView;
	private ContextWrapper context;
	private MainActivity activity;
	private String encounterId;
	private String encounterType;
	private String voicemailId;
	private String fileName;
	
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d("[Download]#onPreExecute", "");
	}
	
	/**
	 * The returned text matters only in being non-null; onPostExecute checks nothing else.
	 */
	@Override
	protected String doInBackground(String... params) {
		
		try {
			downloadAudio();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return "All Done!";
	}
	
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		Log.d("[Download]#onProgressUpdate", "");
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		Log.d("[Download]#onPostExecute", "");
		
		// nothing was downloaded: the message stays unloaded, so the next tap fetches it again
		if (result == null) {
			activity.loaded();
			MainActivity.webView.loadUrl("javascript: show_error('" + getEncounterId() + "', 'The message could not be loaded.')");
			return;
		}
		
		// play audio after the file has been downloaded
		Handler handler = new Handler();
		// The delayed task runs on the thread that created this Handler, which is the UI thread
		// for onPostExecute, so the player calls reach the activity there.
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				Download.this.activity.setupPlayer(getEncounterId(), "patientMessage");
	    		
	    		Download.this.activity.togglePlayer(getEncounterId(), "patientMessage");
	    		
	    		// set data loaded
	    		MainActivity.webView.loadUrl("javascript: $('#encounter-view-" + getEncounterId() + "').attr('data-loaded', 'true')");
	    		
	    		Download.this.activity.loaded();
			}
		}, 2000);
	}
	
	
	/**
	 * Both the credentials provider and the URL carry the user's name and password. The response
	 * is written to the path Utility gives for this encounter. A non-200 status throws
	 * IOException, which doInBackground maps to a null result.
	 */
	protected void downloadAudio() throws ClientProtocolException, IOException {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.getCredentialsProvider().setCredentials(
			new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), 
			new UsernamePasswordCredentials(user.getUsername(), user.getPassword()));
        
        setFileName(Utility.patientMessageAudioPath(getEncounterId(), this.context));
        
        File file = new File(fileName);
        
		try {
			String server_host = Base.getApiSecurity() + Uri.encode(user.getUsername()) + ":" + Uri.encode(user.getPassword()) + "@" + Base.getApiHost();
			
			String url = server_host + "api/encounters/" + getEncounterId() + "/patient_info_media.mp3";
			
			// && binds tighter than ||, so the voicemail URL is used when the type is voicemail,
			// or when voicemailId is neither empty nor "undefined". For example, type "encounter"
			// with voicemail id 42 gives api/voicemails/42/audio.mp3. getEncounterType() must not
			// be null, and neither may voicemailId unless the type is voicemail.
			if (getEncounterType().equalsIgnoreCase("voicemail") || !voicemailId.equalsIgnoreCase("") && !voicemailId.equalsIgnoreCase("undefined")) {
				url = server_host + "api/voicemails/" + voicemailId + "/audio.mp3";
			}
	        
	        // add additional info to the download
	        String appVer = null;
	        
	        // If the package lookup fails, appVer stays null and the query string carries the word
	        // null.
	        try {
				appVer = Utility.getAppVersion(context);
	        } catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	        
	        HttpGet httpget = new HttpGet(url + "?mobile_os=android&mobile_os_version=" + Utility.getDeviceVersion() + "&app_version=" + appVer);
	        
	        HttpResponse response = httpclient.execute(httpget);
	        
	        HttpEntity resEntity = response.getEntity();
	
	        System.out.println("----------------------------------------");
            System.out.println(response.getStatusLine());
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new IOException(response.getStatusLine().toString());
            }
            
            // With no entity, no file is written, yet the task still reports success.
            if (resEntity != null) {
            	
                System.out.println("Response content length: " + resEntity.getContentLength());
                
                InputStream is = resEntity.getContent();
                
                BufferedInputStream bis = new BufferedInputStream(is);

                // The whole body is gathered in memory one byte at a time, with the buffer growing
                // from 50 bytes, and is then written to the file in one call.
                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                
                int current = 0;
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }
                bis.close();
                
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(baf.toByteArray());
                } finally {
                    fos.close();
                }
                
                // readable by this app alone
                file.setReadable(true, true);
            }
    
		} finally {
		    // Runs whether or not the download succeeded and releases the client's connections;
		    // any failure while shutting down is swallowed.
		    try { httpclient.getConnectionManager().shutdown(); } catch (Exception ignore) {}
		}
	}
}
