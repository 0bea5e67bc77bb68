/*
 * Shows a four-digit PIN keypad that re-authenticates the account passed in the launching intent
 * and then lets the user back into the app. onCreate reads the account and session extras,
 * registers this activity as the account's delegate, wires the keys, and requests the current
 * encounter's status. Each digit press fills the next empty slot, and the fourth digit triggers
 * backToApp, which loads the PIN into the account and calls doLogin when a network is available.
 * The account reports the result through performedModel, which either leaves this screen or counts
 * the failure and shows an error.
 */
package com.caltevex.ringadoc.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.caltevex.ringadoc.R;
import com.caltevex.ringadoc.managers.RestService;
import com.caltevex.ringadoc.managers.Utility;
import com.caltevex.ringadoc.models.Account;
import com.caltevex.ringadoc.models.Base;
import com.caltevex.ringadoc.models.ModelDelegate;
import com.caltevex.ringadoc.views.PinLockView;

import org.json.JSONException;
import org.json.JSONObject;

public class PinLockActivity extends PinLockView implements ModelDelegate{

    static final String TAG = "[PinLockActivity]";
	Account pinLock;
	Account user;
	String encounterStatus;
	String TIME_OUT = "";
	boolean fromPFLogin;
	String encounterId;
	/**
	 * Static, so the failure count is shared by every instance; onCreate resets it to 0 each time
	 * the screen opens.
	 */
	public static int invalidPin;
	String countdown;
	String currentCallbackEncounterId;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.pin_lock);

		//get data from other activity
		Bundle extras = getIntent().getExtras();
		// Assumes the launching intent carries extras with a "user" account; pinLock below refers
		// to this same object.
		user = extras.getParcelable("user");
		TIME_OUT = extras.getString("timeout");
		fromPFLogin = extras.getBoolean("login");
		
		//initialize business logic
		pinLock = user;
		pinLock.addDelegate(this);
		pinLock.setCurrentContext(this);
		pinLock.setDelegate(this);
		
		encounterId = extras.getString("encounterId");
		countdown = extras.getString("countdown");
		// Default status until the status callback replaces it with the server's value.
		encounterStatus = "Incomplete";
		currentCallbackEncounterId = extras.getString("currentCallbackEncounterId");

		invalidPin = 0;

		createElements();		
		handleButtonClick();

		checkEncounterStatus(encounterId);
	}
	
	//all elements of the screen inizialized
	private void createElements(){
		createButtons();
		createFields();
		createGroupViews();
		setGroupViews();
		setFields();
	}


	private void handleButtonClick(){

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each digit key's own label is the digit entered, so one listener serves all ten
				// keys.
				editPin(((TextView)v).getText().toString());

			}
		};

		keyOne.setOnClickListener(listener);
		keyTwo.setOnClickListener(listener);
		keyThree.setOnClickListener(listener);
		keyFour.setOnClickListener(listener);
		keyFive.setOnClickListener(listener);
		keySix.setOnClickListener(listener);
		keySeven.setOnClickListener(listener);
		keyEight.setOnClickListener(listener);
		keyNine.setOnClickListener(listener);
		keyZero.setOnClickListener(listener);
		keyBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				erasePin();

			}
		});
		// Abandons PIN entry for the login options screen and finishes this one so it is not left
		// on the back stack.
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PinLockActivity.this, LoginOptionActivity.class);
				startActivity(intent);
			    overridePendingTransition(R.anim.right_in, R.anim.left_out);
			    finish();

			}
		});

	}
	/**
	 * Fills the first empty slot, e.g. after 1, 2, 3 a press of 4 fills pin4 and starts login;
	 * with all four slots full, further presses do nothing until a digit is erased.
	 */
	private void editPin(String value){
		if (pin1.length() < 1){
			pinDot1.setVisibility(View.VISIBLE);
			pin1.setText(value);
		}else if (pin2.length() < 1){
			pinDot2.setVisibility(View.VISIBLE);
			pin2.setText(value);
		}else if(pin3.length() < 1){
			pinDot3.setVisibility(View.VISIBLE);
			pin3.setText(value);
		}else if(pin4.length() < 1){
			pinDot4.setVisibility(View.VISIBLE);
			pin4.setText(value);
			backToApp();
		}
	}

	/**
	 * Clears from the last filled slot backward and does nothing when all slots are empty.
	 */
	private void erasePin(){
		if (pin4.length()  > 0){
			pinDot4.setVisibility(View.INVISIBLE);
			pin4.setText("");
		}else if (pin3.length() > 0){
			pinDot3.setVisibility(View.INVISIBLE);
			pin3.setText("");
		}else if(pin2.length() > 0){
			pinDot2.setVisibility(View.INVISIBLE);
			pin2.setText("");
		}else if(pin1.length()>0){
			pinDot1.setVisibility(View.INVISIBLE);
			pin1.setText("");
		}
	}

	/**
	 * Rebuilds the inherited pin field from the slots, e.g. 1, 2, 3, 4 gives "1234".
	 */
	private String getPin(){
		pin = "";
		pin += pin1.getText().toString();
		pin += pin2.getText().toString();
		pin += pin3.getText().toString();
		pin += pin4.getText().toString();

		return pin;
	}

	/**
	 * It valide pin
	 * Login the account if user entered a valid pin
	 * */
	public void backToApp(){
		// Called for its side effect of refreshing the pin field used below.
		getPin();
				
		pinLock.setPassword(pin);
		pinLock.setPin(pin);
		
		// When offline, a dialog is shown and the four slots stay filled, so the user must erase a
		// digit before retrying.
		if(checkConnection()){
			pinLock.doLogin();
		}
		
	}
	
	/**
	 * check status of the current encounter
	 * */
	public void checkEncounterStatus(String encounterId){
		if(encounterId != null){
			// The id is URL-encoded so characters such as spaces or slashes cannot break the path.
			String current_url = "api/encounters/" + Uri.encode(encounterId) + "/status.json";
			int http_verb = RestService.GET;
			
			String url = Base.getApiSecurity() + Base.getApiHost()+
					current_url;
			
			// The response is delivered to the handler from checkEncounterStatusCallback; the
			// credentials are those of the passed-in account as they stand before any PIN is
			// entered.
			RestService service = new RestService(this.checkEncounterStatusCallback(), this.getApplicationContext(), url, http_verb);
			service.setHttpUsername(user.getUsername());
			service.setHttpPassword(user.getPassword());
			service.execute();
		}
	}
	

	/**
	 * get status of the current encounter
	 * */
	public Handler checkEncounterStatusCallback() {

		return new Handler() {

			@Override
			public void handleMessage(Message msg) {
				
				try {
					String encounter = "";
					// Expects a body of the form {"encounter": {...,"status":...}}; the inner
					// value is read as a string and parsed again. On any parse error the status
					// keeps its previous value.
					JSONObject json_encounter = new JSONObject(msg.obj.toString());
					encounter = json_encounter.getString("encounter");
					json_encounter = new JSONObject(encounter);
					encounterStatus  = json_encounter.getString("status");	
				} catch (JSONException e) {
				   e.printStackTrace();
				}

			}
		};
	}



	@Override
	public void onBackPressed() { 
		// Back is ignored, so the screen is left only through a successful login or the login
		// button.
		return; 
	} 
	/**
	 * Returns true for an active network that is connected or connecting; otherwise shows an alert
	 * and returns false.
	 */
	public boolean checkConnection(){
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null) {
			if (info.isConnectedOrConnecting()) {
				return true;// connected
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("No Internet connection")
		.setMessage(
				"Please, connect to the internet to use this app")
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {

					}
				}).show();

		return false;//not connected
	}
	
	@Override
	public void performedModel() {}

	@Override
	public void performedModel(String message, String requestType) {
		//check if user was authenticated
		if(message.equals("null")){
			//a callback encounter is in progress: return to it
			if(currentCallbackEncounterId != null){
				// Finishing returns to the screen beneath, which holds the callback encounter.
				this.finish();
			}else{ //we are in state pin lock
				Utility.showMain(this, user, TIME_OUT, fromPFLogin);
			}
		}else{
			if(invalidPin == 2){
				Utility.alert(this,"Having trouble logging in?","Verify that you're entering the correct phone number. If you are a provider, please use your mobile number. For all others, please use the office number to login.\n\nMake sure the PIN you are entering corresponds to the phone number.");
				invalidPin = 0;
			}else{
				invalidPin++;
			}
			showErrorMessage(message);
		}
	}
}
