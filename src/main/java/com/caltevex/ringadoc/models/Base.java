package com.caltevex.ringadoc.models;

import java.util.ArrayList;

/**
 * Superclass of the models: the service's API address and the delegates that a model reports to.
 */
public class Base {

	/**
	 * The one setting for the API address: scheme, host, port and path, ending in "/". Tests and
	 * the start point it at the API replacement on this machine.
	 */
	public static final String API_URL_SETTING = "ringadoc.api.url";

	private ArrayList<ModelDelegate> delegates = new ArrayList<ModelDelegate>();

	private static String apiUrl() {
		return System.getProperty(API_URL_SETTING, "http://localhost:3000/");
	}

	/** "http://" or "https://" */
	public static String getApiSecurity() {
		String url = apiUrl();
		return url.substring(0, url.indexOf("://") + 3);
	}

	/** Host, port and path after the scheme, ending in "/". */
	public static String getApiHost() {
		String url = apiUrl();
		return url.substring(url.indexOf("://") + 3);
	}

	public void addDelegate(ModelDelegate delegate) {
		delegates.add(delegate);
	}

	public void clearDelegates() {
		delegates.clear();
	}

	/**
	 * Delegates are told in the order they were added, on the caller's thread.
	 */
	public void notifyModel(String msg, String type) {
		// A copy, so a delegate may change the list while it is told.
		for (ModelDelegate delegate : new ArrayList<ModelDelegate>(delegates)) {
			delegate.performedModel(msg, type);
		}
	}
}
