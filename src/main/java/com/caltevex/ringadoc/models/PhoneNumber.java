/*
 * Holds one of a user's phone numbers, filled from a server JSON object, a parcel or setters, and
 * saves it to the server. save() POSTs a new record when id is 0 and PUTs to the numbered route
 * otherwise, sending every field as a phone_number parameter along with the user's credentials;
 * the reply is only logged. The parcel methods carry the six data fields so the number can pass
 * between Android components, while user, context and the request object are not parcelled.
 */
package com.caltevex.ringadoc.models;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.caltevex.ringadoc.managers.RestService;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumber extends Base implements Parcelable {

	private RestService restService;
	private Context currentContext;
	private Account user;
	private int id;
	private String countryCode;
	private String label;
	private String number;
	private String userId;
	private String phoneDefault;
	
	public PhoneNumber() {
		
	}
	
	public PhoneNumber(String phoneLabel) {
		label = phoneLabel;
	}
	
	/**
	 * Fields are read in order, so a missing key stops the copy with the earlier fields set and
	 * the rest left at their defaults. A non-numeric id throws NumberFormatException, which this
	 * catch does not handle.
	 */
	public PhoneNumber(JSONObject phoneNumber) {
		try {
			setId(Integer.parseInt(phoneNumber.getString("id")));
			setCountryCode(phoneNumber.getString("country_code"));
			setPhoneDefault(phoneNumber.getString("default"));
			setLabel(phoneNumber.getString("label"));
			setNumber(phoneNumber.getString("number"));
			setUserId(phoneNumber.getString("user_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPhoneDefault() {
		return phoneDefault;
	}

	public void setPhoneDefault(String phoneDefault) {
		this.phoneDefault = phoneDefault;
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
	
	/**
	 * An id of 0 marks a number not yet on the server; the no-arg and label constructors leave it
	 * at 0.
	 */
	private boolean newRecord() {
		return this.id == 0;
	}
	
	public void save() {
		String rest_uri;
		int http_verb;
		
		if(newRecord()){
			
			rest_uri = "api/phone_numbers.json";
			http_verb = RestService.POST;
			
		} else {
			
			// For example, id 17 gives a PUT to api/phone_numbers/17.json.
			rest_uri = "api/phone_numbers/" + this.getId() + ".json";
			http_verb = RestService.PUT;
		}
		
		final String url = Base.getApiSecurity() + Uri.encode(this.user.getUsername()) + ":" + Uri.encode(this.user.getPassword()) + "@" + Base.getApiHost() + rest_uri;
		
		restService = new RestService(saveCallback(), this.currentContext, url, http_verb);
		
		restService.setHttpUsername(this.user.getUsername());
		restService.setHttpPassword(this.user.getPassword());
		
		// A new record still sends phone_number[id] as "0".
		restService.addParam("phone_number[id]", "" + this.getId());
		restService.addParam("phone_number[country_code]", this.getCountryCode());
		restService.addParam("phone_number[default]", this.getPhoneDefault());
		restService.addParam("phone_number[label]", this.getLabel());
		restService.addParam("phone_number[number]", this.getNumber());
		restService.addParam("phone_number[user_id]", this.getUserId());
		
		restService.execute();
	}
	
	private Handler saveCallback(){
		return new ModelHandler(this) {
			public void handleMessage(Message msg) {
				Log.d("[PHONE NUMBER]", "Save CALL BACK >>> " + msg.obj.toString());
			}
		};
	}
	
	/**
	 * Android rebuilds a parcelled PhoneNumber through this static CREATOR, which hands off to the
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<PhoneNumber> CREATOR
    = new Parcelable.Creator<PhoneNumber>() {
		public PhoneNumber createFromParcel(Parcel source) {
			Log.v("[PhoneNumber]", "Creating from parcel");
			return new PhoneNumber(source);
        }
        
	    public PhoneNumber[] newArray (int size) {
	    	return new PhoneNumber[size];
	    }
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order (id, then country code, label, number, user id and default) must match the
	 * reads in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Log.v("[PhoneNumber]", "writeToParcel..."+ flags);
		dest.writeInt(this.id);
		dest.writeString(this.countryCode);
		dest.writeString(this.label);
		dest.writeString(this.number);
		dest.writeString(this.userId);
		dest.writeString(this.phoneDefault);
	}

	/**
	 * A rebuilt number has no user or context, so setUser and setCurrentContext must run before
	 * save().
	 */
	public PhoneNumber(Parcel source) {
		Log.v("[PhoneNumber]", "PhoneNumber(Parcel source): time to put back parcel data");
		this.id = source.readInt();
		this.countryCode = source.readString();
		this.label = source.readString();
		this.number = source.readString();
		this.userId = source.readString();
		this.phoneDefault = source.readString();
	}

}
