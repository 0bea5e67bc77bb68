/*
 * Sends two server-side actions for one encounter, forwarding it to the office or completing it,
 * each as a POST to a route built from the encounter id. Both need account and mainActivity set
 * first: the account supplies the credentials for the URL and RestService, and the activity serves
 * as the request context. Each response handler ignores the reply and asks MainActivity to recount
 * its encounter lists.
 */
package com.caltevex.ringadoc.models;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.caltevex.ringadoc.activities.MainActivity;
import com.caltevex.ringadoc.managers.RestService;

public class Encounter extends Base {

	private static final String TAG = "[Encounter]";
	
	private Account account;
	private RestService restService;
	private MainActivity mainActivity;
	private int id;
	
	/**
	 * The id is an int, so the route holds its decimal form; for example, 7 gives
	 * api/encounters/7/complete.json.
	 */
	public Encounter(int encounter){
		this.id = encounter;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}
	
	public void forwardToOffice() {
		
		Log.d(TAG, "forward to office");
		
		// build route
		String rest_uri = "api/encounters/" + this.id + "/forward_to_office.json";
		
		String url = Base.getApiSecurity() + Uri.encode(this.account.getUsername()) + ":" + Uri.encode(this.account.getPassword()) + "@" + Base.getApiHost() + rest_uri;
		
		restService = new RestService(forwardToOfficeCallback(), this.mainActivity, url, RestService.POST);
		
		restService.setHttpUsername(this.account.getUsername());
		restService.setHttpPassword(this.account.getPassword());
		
		restService.execute();
	}
	
	public void complete() {
		
		Log.d(TAG, "complete");
		
		// build route
		String rest_uri = "api/encounters/" + this.id + "/complete.json";
		
		String url = Base.getApiSecurity() + Uri.encode(this.account.getUsername()) + ":" + Uri.encode(this.account.getPassword()) + "@" + Base.getApiHost() + rest_uri;
		
		restService = new RestService(completeCallback(), this.mainActivity, url, RestService.POST);
		
		restService.setHttpUsername(this.account.getUsername());
		restService.setHttpPassword(this.account.getPassword());
		
		restService.execute();
	}
	
	/**
	 * The counts are refreshed on any reply passed to the handler; the message content is never
	 * read.
	 */
	private Handler completeCallback() {
		final Encounter encounter = this;
		return new ModelHandler(this) {
			public void handleMessage(Message msg) {
				encounter.mainActivity.encounterListsCount();
			}
		};
	}
	
	private Handler forwardToOfficeCallback() {
		final Encounter encounter = this;
		return new ModelHandler(this) {
			public void handleMessage(Message msg) {
				encounter.mainActivity.encounterListsCount();
			}
		};
	}

}
