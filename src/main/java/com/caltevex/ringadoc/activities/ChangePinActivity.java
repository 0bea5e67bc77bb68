/*
 * Drives a two-stage four-digit PIN change: the first entry is checked against the rules in
 * validatePin, the second must match it, and only then is LoginActivity.user.changePin called. The
 * stage and the entered digits live in static fields, so they outlive a single activity instance
 * until proceedToMainPage or the change-PIN button resets them. The server result returns through
 * the ModelDelegate callback performedModel(error, className), which on success stores the new PIN
 * on the shared user, registers the device unless on an emulator, saves the token timeout and
 * opens MainActivity.
 */
package com.caltevex.ringadoc.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.caltevex.ringadoc.R;
import com.caltevex.ringadoc.managers.Utility;
import com.caltevex.ringadoc.models.Constants;
import com.caltevex.ringadoc.models.Device;
import com.caltevex.ringadoc.models.ModelDelegate;
import com.caltevex.ringadoc.views.ChangePinView;

import java.util.ArrayList;

public class ChangePinActivity extends ChangePinView implements ModelDelegate {
	
	ProgressDialog progressDialog;
	public static SharedPreferences sharedPreferences;
	public static SharedPreferences.Editor sharedPreferencesEditor;
	/**
	 * False while the first PIN is entered, true while it is being confirmed; static, so it
	 * carries over between instances of this screen.
	 */
	static boolean isConfirmPin = false;
	/**
	 * saved_pin is the four digits last assembled by getPin; pin_one keeps the first entry that
	 * passed validation.
	 */
	static String saved_pin = "", pin_one = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_pin);
		
        LoginActivity.isChangePIN = true;
		
		// Registering as delegate before any request is needed so changePin's result reaches
		// performedModel on this screen.
		LoginActivity.user.addDelegate(this);
		LoginActivity.user.setCurrentContext(this);
		LoginActivity.user.setDelegate(this);
		
		castviews();
		handleButtonClick();
		
		// proceedToMainPage writes through this editor, so it depends on onCreate having run
		// first.
		sharedPreferences = getSharedPreferences(Constants.sharedPreferenceCreator, MODE_PRIVATE);
    	sharedPreferencesEditor = sharedPreferences.edit();
		
	}
	
	private void handleButtonClick() {
		
		OnClickListener onClickListener = new OnClickListener() {
			public void onClick(View v)
			{
				// Each digit key's label is used as the digit itself, so the keys' texts must be
				// single digits.
				TextView tv = (TextView) v;
				editPin(tv.getText().toString());
			}
		};
		
		keyOne.setOnClickListener(onClickListener);
		keyTwo.setOnClickListener(onClickListener);
		keyThree.setOnClickListener(onClickListener);
		keyFour.setOnClickListener(onClickListener);
		keyFive.setOnClickListener(onClickListener);
		keySix.setOnClickListener(onClickListener);
		keySeven.setOnClickListener(onClickListener);
		keyEight.setOnClickListener(onClickListener);
		keyNine.setOnClickListener(onClickListener);
		keyZero.setOnClickListener(onClickListener);
		
		keyBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				erasePin();
			}
		});
		
		btn_change_pin.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				
				// Starts over from the first stage with cleared fields.
				setFields();
				isConfirmPin = false;
				pin_one = "";
			}
		});
		
	}

	/**
	 * Fills the first empty slot, so digits land left to right; once all four slots hold a digit
	 * further presses are ignored.
	 */
	private void editPin(String value) {
		
		if (pin1.length() < 1) {
			pinDot1.setVisibility(View.VISIBLE);
			pin1.setText(value);
		} else if (pin2.length() < 1) {
			pinDot2.setVisibility(View.VISIBLE);
			pin2.setText(value);
		} else if (pin3.length() < 1) {
			pinDot3.setVisibility(View.VISIBLE);
			pin3.setText(value);
		} else if (pin4.length() < 1) {
			pinDot4.setVisibility(View.VISIBLE);
			pin4.setText(value);
			// Only the fourth digit triggers validation, so a PIN is always checked as a complete
			// four-digit string.
			checkPin();
		}
	}
	
	private void checkPin() {
		
		if (!isConfirmPin) {
			validatePin();
		} else {
			validateConfirmPin();
		}
		
	}
	
	private void validateConfirmPin() {
		
		getPin();
		// On a mismatch pin_one is kept and isConfirmPin stays true, so the next four digits are
		// again compared with the first entry.
		if (saved_pin.equals(pin_one)) {
			showProgressDialog();
			LoginActivity.user.changePin(phone_number, pin_one, pin_one);
		} else {
			saved_pin = "";
			setErrorConfirmPinViews();
		}
		
	}

	/**
	 * Clears the rightmost filled slot, working back from pin4; with all slots empty it does
	 * nothing.
	 */
	private void erasePin() {
		
		if (pin4.length() > 0) {
			pinDot4.setVisibility(View.INVISIBLE);
			pin4.setText("");
		} else if (pin3.length() > 0) {
			pinDot3.setVisibility(View.INVISIBLE);
			pin3.setText("");
		} else if (pin2.length() > 0) {
			pinDot2.setVisibility(View.INVISIBLE);
			pin2.setText("");
		} else if (pin1.length() > 0) {
			pinDot1.setVisibility(View.INVISIBLE);
			pin1.setText("");
		}
		
	}
	
	/**
	 * Refused PINs: the ten repeated-digit codes plus 1234; validatePin appends the last four
	 * phone digits.
	 */
	private ArrayList<String> getInvalidPins() {
		
		ArrayList<String> invalid_pins = new ArrayList<String>();
		
		invalid_pins.add("0000");
		invalid_pins.add("1111");
		invalid_pins.add("2222");
		invalid_pins.add("3333");
		invalid_pins.add("4444");
		invalid_pins.add("5555");
		invalid_pins.add("6666");
		invalid_pins.add("7777");
		invalid_pins.add("8888");
		invalid_pins.add("9999");
		invalid_pins.add("1234");
		
		return invalid_pins;
		
	}

	private void validatePin() {
		
		phone_number = LoginActivity.user.getUsername();
		
		// Takes characters 6 to 9, e.g. "5551234567" gives "4567"; a username shorter than ten
		// characters throws StringIndexOutOfBoundsException.
		String last4digit = phone_number.substring(6, 10);
		
		getPin();
		ArrayList<String> invalid_pins = getInvalidPins();
		invalid_pins.add(last4digit);
		// A PIN passes only if it differs from the current password, has no leading zero and is
		// not in the refused list; with the phone above, "0123" fails on the zero and "4567" on
		// the list.
		if (!saved_pin.equals(LoginActivity.user.getPassword())) {
			if (!saved_pin.startsWith("0") && !invalid_pins.contains(saved_pin)) {
				pin_one = saved_pin;
				isConfirmPin = true;
				setConfirmPinViews();
			} else {
				setErrorPinViews(getString(R.string.change_pin_error));
			}
		} else {
			setErrorPinViews("New PIN and old PIN are the same.");
		}
		
	}
	
	private String getPin() {
		
		// Reset first so the four slots are concatenated fresh on every call instead of appending
		// to the last value.
		saved_pin = "";
		saved_pin += pin1.getText().toString();
		saved_pin += pin2.getText().toString();
		saved_pin += pin3.getText().toString();
		saved_pin += pin4.getText().toString();
		
		return saved_pin;
	}
	
	/** Nothing to do when the model performed without a result */
	public void performedModel() {
		
	}
	
	public void performedModel(String error, String className) {
		
		removeProgressDialog();
		
		// Success is an empty error or the literal text "null"; any other text is shown as a toast
		// and the screen stays in the confirm stage.
		if (error.equals("null") || error.equals("")) {
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			// set dialog title
			alertDialogBuilder.setTitle("Ringadoc");
			
			// set dialog message
			alertDialogBuilder
				.setMessage("PIN successfully changed.")
				.setCancelable(false)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					
				public void onClick(DialogInterface dialog,int id) {
					
					proceedToMainPage();
					
				}
			});
	
		AlertDialog alertDialog = alertDialogBuilder.create();
	
		// show it
		alertDialog.show();
			
		} else {
			Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
		}
	}
	
	private void proceedToMainPage() {
		
		// Pin and password are updated before gcmRegister so Device.update gets the new
		// credentials.
		LoginActivity.user.setPin(pin_one);
		LoginActivity.user.setPassword(pin_one);
		
		if (!Utility.isEmulator(this) ) {
			gcmRegister();
		}
		
		// Saves the user's token timeout under the shared token key for later launches.
		sharedPreferencesEditor.putString(Constants.sharedPreferenceToken, LoginActivity.user.getTokenTimeout());
	    sharedPreferencesEditor.commit();
	    
	    isConfirmPin = false;
	    
		Intent intent = new Intent(this, MainActivity.class);
		
		Bundle extras = new Bundle();	
		extras.putParcelable("user", LoginActivity.user);
		extras.putString("timeout",LoginActivity.user.getTimeout() );
		extras.putBoolean("login", false);
		
		intent.putExtras(extras);
		// CLEAR_TOP drops activities above an existing MainActivity so the PIN screens are not
		// left on the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
		
		// These statics feed GCMIntentService.onRegistered; string concatenation turns a null
		// value into the text "null".
		MainActivity.gcmUserId = ""+LoginActivity.user.getUserId();
		MainActivity.gcmPhoneNumber = ""+LoginActivity.user.getPrimaryPhoneNumber();
		MainActivity.gcmPassword = ""+LoginActivity.user.getPin();
	    
	    finish();
		
	}
	
	public void gcmRegister() {

		Log.d("[REGISTER]", "REGISTER DEVICE");
		// Both GCMRegistrar checks throw when the device lacks GCM support or the manifest lacks
		// the required entries.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		
		// The device's ANDROID_ID is the identifier handed to Device.update here.
		String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID); 
		Device.update(this, LoginActivity.user, android_id);
	}
	
	/** Create progress dialog for web service */
    protected void showProgressDialog() {
    	
        progressDialog = new ProgressDialog(this);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        // The spinner layout replaces the dialog content only after show(), once the dialog window
        // has been set up.
        progressDialog.setContentView(R.layout.progressbar);
        
    }
    
    /** Reset progress dialog after every web service is done */
    protected void removeProgressDialog() {
    	
    	// Clearing the field after dismissing makes a second call do nothing.
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    }


}
