/*
 * Sends two phone-system requests tied to one encounter. callback() issues a GET to
 * api/ivr/callback.json and phoneConcierge() a POST to api/ivr/paid.json, each with encounter_id
 * as its only parameter. user and currentContext must be set first, since the credentials and
 * request context come from them. Both response handlers do nothing, so replies are dropped and
 * callers receive no result.
 */
package com.caltevex.ringadoc.models;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.caltevex.ringadoc.managers.RestService;

public class Ivr extends Base implements Parcelable {

	private RestService restService;
	private Context currentContext;
	private Account user;
	private String encounterId;

	public String getEncounterId() {
		return encounterId;
	}

	public void setEncounterId(String encounterId) {
		this.encounterId = encounterId;
	}

	public Account getUser() {
		return user;
	}

	public void setUser(Account user) {
		this.user = user;
	}

	public Context getCurrentContext() {
		return currentContext;
	}

	public void setCurrentContext(Context currentContext) {
		this.currentContext = currentContext;
	}

	public void callback() {
		
		String rest_uri = "api/ivr/callback.json";
		int http_verb = RestService.GET;
		
		final String url = Base.getApiSecurity() + Uri.encode(this.user.getUsername()) + ":" + Uri.encode(this.user.getPassword()) + "@" + Base.getApiHost() + rest_uri;
		
		// The restService field is replaced on every call, and nothing else in this class reads
		// it.
		restService = new RestService(callbackReturn(), this.currentContext, url, http_verb);
		
		restService.setHttpUsername(this.user.getUsername());
		restService.setHttpPassword(this.user.getPassword());
		
		restService.addParam("encounter_id", this.getEncounterId());
		
		restService.execute();
	}
	
	private Handler callbackReturn() {
		return new ModelHandler(this) {
			public void handleMessage(Message msg) {
				
			}
		};
	}

	/**
	 * Zero means the object holds no file descriptors to flag.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}
	
	/**
	 * Same request shape as callback(), but sent as a POST to a different route.
	 */
	public void phoneConcierge() {
		String rest_uri = "api/ivr/paid.json";
		int http_verb = RestService.POST;
		
		final String url = Base.getApiSecurity() + Uri.encode(this.user.getUsername()) + ":" + Uri.encode(this.user.getPassword()) + "@" + Base.getApiHost() + rest_uri;
		
        restService = new RestService(phoneConciergeReturn(), this.currentContext, url, http_verb);
		
		restService.setHttpUsername(this.user.getUsername());
		restService.setHttpPassword(this.user.getPassword());
		
		restService.addParam("encounter_id", this.getEncounterId());
		
		restService.execute();
	}
	
	private Handler phoneConciergeReturn() {
		return new ModelHandler(this) {
			public void handleMessage(Message msg) {
				
			}
		};
	}

}
