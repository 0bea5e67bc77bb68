/*
 * Registers this handset with the server, or updates its record, by sending the push token, OS
 * release, user id and Android ID through RestService. save() picks POST or PUT from the device
 * list and device id kept in private preferences, builds a URL carrying the user's encoded
 * credentials and runs the request. The handler from deviceCallBack() then stores the server's
 * device id. update() is the usual entry point: it fills a new Device and calls save().
 */
package com.caltevex.ringadoc.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.caltevex.ringadoc.managers.RestService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CommitPrefEdits")
public class Device extends Base {
	
	private static final String TAG = "[Device]";
	
	private int id;
	private String token;
	private String os;
	private String osVersion;
	private String active;
	private String errors;
	private Account user;
	private RestService restService;
	private Context currentContext;
	
	/**
	 * These are static, so every Device instance shares them. save() assigns them and the response
	 * handler reads them later, so save() must run before any reply is handled.
	 */
	public static SharedPreferences sharedPreferences;
	public static SharedPreferences.Editor sharedPreferencesEditor;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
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
	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		this.os = os;
	}
	public String getOsVersion() {
		return osVersion;
	}
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getActive() {
		return active;
	}
	public void setActive(String active) {
		this.active = active;
	}
	public String getErrors() {
		return errors;
	}
	public void setErrors(String errors) {
		this.errors = errors;
	}
	
	public Device() {
		
	}
	
	/**
	 * Needs currentContext and user set first; both feed the preferences lookup, the URL and the
	 * request body.
	 */
	public void save() {

		sharedPreferences = currentContext.getSharedPreferences(Constants.sharedPreferenceCreator, Context.MODE_PRIVATE);
		sharedPreferencesEditor = sharedPreferences.edit();
		
		String androidId = Settings.Secure.getString(currentContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		String device_list = sharedPreferences.getString(Constants.sharedPreferenceDeviceList, "");
		String device_id = sharedPreferences.getString(Constants.sharedPreferenceDeviceId, "");
		
		sharedPreferencesEditor.commit();
		
		// prepare vars
        JSONArray json_list; 
        ArrayList<String> arr_device_id = new ArrayList<String>();
	    ArrayList<String> arr_device_guid = new ArrayList<String>();
	    
	    try {
	    	
	    	// Parses the stored list into parallel lists of server ids and Android IDs that line
	    	// up by index. Any text that is not a JSON array makes the parser throw; the catch
	    	// leaves both lists empty, and the route choice below then falls back to the stored
	    	// device id.
	    	if (!device_list.equals("[]")) {
	    		Log.d("[OTHER DEVICE LIST]", "NOT EMPTY");
	    		
	    		// prepare device list
	    		json_list = new JSONArray(device_list);
	    		Log.i("ARRAY DEVICE" , json_list.toString());
	    		
	    		if(json_list != null || json_list.length() > 0) {
	    			
	    			Log.d("[OTHER DEVICE LIST]", "NOT EMPTY 1");
	    		
		    		// get all items from the list of objects
		    		
		    		Log.d("[OTHER DEVICE LIST]", json_list.toString());
	    			 
	    		    for (int i = 0; i < json_list.length(); i++) {
	    		        JSONObject obj = json_list.getJSONObject(i);
	    		        
	    		        arr_device_id.add(obj.getString("id"));
	    		        arr_device_guid.add(obj.getString("device_id")); // android id
	    		    }
	    		}
	    		
    		} else {
    			Log.d("[OTHER DEVICE LIST]", "EMPTY");
    		}
	    	
	    } catch (JSONException e) {
			e.printStackTrace();
		}
		
		// define verb
		// check with local storage
		int http_verb;
		String rest_uri;
		
		// Route choice, where the first match wins. If this handset's Android ID is in the stored
		// list, it is a PUT to that entry's id (for example id 12 gives api/devices/12.json).
		// Otherwise a stored device id other than "0" or empty gives a PUT to that id. Otherwise a
		// POST creates a new record.
		if (arr_device_guid.contains(androidId)) {
			
			int index_of_id = arr_device_guid.indexOf(androidId);
	    	String id = arr_device_id.get(index_of_id);
			
			rest_uri = "api/devices/" + id + ".json";
			http_verb = RestService.PUT;
		
		} else if (!device_id.equals("0") && !device_id.equals("")) {
			
			rest_uri = "api/devices/" + device_id + ".json";
			http_verb = RestService.PUT;
			
		} else {
			
			rest_uri = "api/devices.json";
			http_verb = RestService.POST;
		}
		
		
		String url = Base.getApiSecurity() + Uri.encode(this.user.getUsername()) + ":" + Uri.encode(this.user.getPassword()) + "@" + Base.getApiHost() + rest_uri;
		
		Log.d(TAG, "#saveDevice");
		// log without the embedded credentials
		Log.d("[DEVICE URL]", Base.getApiHost() + rest_uri);
		
		restService = new RestService(deviceCallBack(), this.currentContext, url, http_verb);
		
		restService.setHttpUsername(user.getUsername());
		restService.setHttpPassword(user.getPassword());
		
		// The body sends the literal values "Android" and "1" for os and active, plus the current
		// release, not the object's own os, osVersion and active fields. device[id] is the stored
		// id even when the route used an id from the list.
		restService.addParam("device[id]", device_id);
		restService.addParam("device[token]", "" + this.getToken());
		restService.addParam("device[os]", "Android");
		restService.addParam("device[os_version]", android.os.Build.VERSION.RELEASE);
		restService.addParam("device[user_id]", "" + this.getUser().getUserId());
		restService.addParam("device[active]", "1");
		restService.addParam("device[device_id]", androidId); // Android ID
		
		restService.execute();
	}
	
	/**
	 * The handler keeps the server id only when none is stored yet, so later saves PUT to it. A
	 * reply without device.id ends in the catch, which reports the error through the account
	 * passed in as the handler's object.
	 */
	private Handler deviceCallBack() {
		
		return new ModelHandler(this.user) {
			public void handleMessage(Message msg) {

				try {
					
					JSONObject json = new JSONObject(msg.obj.toString());
					
					String current_device_id = json.getJSONObject("device").getString("id");
					
					String previous_id = sharedPreferences.getString(Constants.sharedPreferenceDeviceId, "");
					
					sharedPreferencesEditor.commit();
					
					if (previous_id.equals("0") || previous_id.equals("")) {
						
						sharedPreferencesEditor.putString(Constants.sharedPreferenceDeviceId, current_device_id);
						sharedPreferencesEditor.commit();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					this.object.notifyModel("Internal Server Error", "Login");
				}
				
			}
		};
	}
	
	/**
	 * Builds a Device for the given push registration id and user, then saves it at once.
	 */
	public static void update(Context context, Account user, String registration_id) {
		Device device = new Device();
		device.setToken(registration_id);
		device.setOs("Android");
		device.setOsVersion(android.os.Build.VERSION.RELEASE);
		device.setActive("1");
		device.setUser(user);
		device.setCurrentContext(context);
		
		device.save();
	}
	

}
