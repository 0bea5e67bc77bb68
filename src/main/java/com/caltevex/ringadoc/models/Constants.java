/*
 * Key names shared by the models for the private preferences file and the entries stored in it.
 */
package com.caltevex.ringadoc.models;

public class Constants {

	public static String sharedPreferenceCreator = "create";
	public static String sharedPreferenceToken = "token_timeout";
	public static String sharedPreferenceDeviceId = "device_id";
	public static String sharedPreferenceDeviceList = "device_list";
	public static String sharedPreferencePFEmailAddress = "pf_email";
}
