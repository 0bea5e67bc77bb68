/*
 * Drives a login screen where one on-screen keypad first fills three phone-number fields of 3, 3
 * and 4 digits, then four single-digit PIN fields, and the fourth PIN digit starts the login. The
 * credentials go to an Account model that has this activity registered as its delegate, and
 * performedModel then sends the user to the main screen, a terms dialog, a PIN-change screen, an
 * alert or an OAuth screen, depending on flags the Account holds. A WebView exposes a JavaScript
 * bridge named "droid", shows bundled HTML pages, and receives social-login profile data. The
 * typed phone number is saved to preferences on stop and restored on create, and the first
 * successful login time is stored once in a separate preferences file.
 */
package com.caltevex.ringadoc.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.caltevex.ringadoc.R;
import com.caltevex.ringadoc.managers.AndroidBridge;
import com.caltevex.ringadoc.managers.Utility;
import com.caltevex.ringadoc.models.Account;
import com.caltevex.ringadoc.models.Constants;
import com.caltevex.ringadoc.models.Device;
import com.caltevex.ringadoc.models.ModelDelegate;
import com.caltevex.ringadoc.views.LoginView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthAdapter.Provider;
import org.brickred.socialauth.android.SocialAuthError;

public class LoginActivity extends LoginView implements ModelDelegate {
	
	private static final String TAG = "[LoginActivity]";

	/**
	 * Opened in onCreate and read by check72hoursToken, so they are null until an instance of this
	 * activity has been created.
	 */
	public static SharedPreferences sharedPreferences;
	public static Editor sharedPreferencesEditor;
	
	public WebView webview;

	/**
	 * When true, a successful model result clears this flag and finishes the activity instead of
	 * routing the login.
	 */
	static boolean isChangePIN = false;
	/**
	 * Replaced with a new Account on every onCreate, and the JavaScript bridge is handed the same
	 * instance.
	 */
	static Account user;

	/**
	 * Counts consecutive "Invalid PIN." results. It is reset in onCreate and after every third
	 * failure.
	 */
	public static int invalidPin;

	public static String sharedPreferenceCreator = "create";

	SocialAuthAdapter adapter;
	Profile profileMap;

	public static String sharedPreferenceUsers = "Users";
	
    /**
     * Preferences file named by APP_INSTALLED. Its "initialRun" flag is cleared the first time
     * gcmRegister runs.
     */
    SharedPreferences isInitialRun;

    final String APP_INSTALLED = "isAppInitialRun";
    
    static String loginFrom;
 
    Dialog splashDialog;
    
    /**
     * Non-null only while the spinner is showing, because removeProgressDialog sets it back to
     * null.
     */
    ProgressDialog progressDialog;
    
    @Override
    @SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 		Log.d(TAG, "Device model name: " + Utility.getDeviceName());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        
        isInitialRun = getSharedPreferences(APP_INSTALLED, MODE_PRIVATE);
        
        // Runs before the listener setup and restorePreferences below, because both use the keypad
        // and field views prepared here.
        createElements();
        handleButtonClick();
        handleFocus(); 
        
        // The counter is static, so each new login screen starts counting failures from zero.
        invalidPin = 0;
        
        webview = (WebView) findViewById(R.id.web_view);
        
        user = new Account();
        // Registers this activity to receive the Account's results through the performedModel
        // callbacks.
        user.addDelegate(this);
        user.setCurrentContext(this);
        user.setDelegate(this);

        // Page scripts can call the bridge as window.droid. The interface is added before any page
        // is loaded, so the bundled pages can see it.
        webview.addJavascriptInterface(new AndroidBridge(user, webview, null, this), "droid");
        
		// Enable JS interaction
		webview.getSettings().setJavaScriptEnabled(true);
		
		// Override WebChromeClient to capture JS output
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				//Receiving error messages from 'window.onerror' or 'console.log' in the HTML
				Log.d(TAG, cm.message() + " -- From line " + cm.lineNumber() + " of "+ cm.sourceId());
				// Returning true marks the message as handled, so the WebView does not log it a
				// second time by its default means.
				return true;
			}
		});
       
        // Can jump straight to PIN entry, so it runs after the listeners and the WebView are set
        // up.
        restorePreferences();

        setFocus();
        
		// Opened after restorePreferences. check72hoursToken only uses these after a login result
		// has arrived.
		sharedPreferences = getSharedPreferences(sharedPreferenceCreator, MODE_PRIVATE);
		sharedPreferencesEditor = sharedPreferences.edit();
    }

	@Override
	protected void onStop() {
		super.onStop();
		storePreferences();
	}
	
	/**
	 * Saves the three phone fields to the "phoneNumber" file so restorePreferences can refill
	 * them. Nothing is saved if the first field was never set up.
	 */
	private void storePreferences() {
		SharedPreferences settings = getSharedPreferences("phoneNumber", MODE_PRIVATE);
		Editor editor = settings.edit();
		if (phoneNumber1 != null) {
			editor.putString("phoneNumber1", phoneNumber1.getText().toString());
			editor.putString("phoneNumber2", phoneNumber2.getText().toString());
			editor.putString("phoneNumber3", phoneNumber3.getText().toString());
			editor.commit();
		}
	}
	
	/**
	 * Missing keys fall back to "", which leaves the fields empty and the screen at the
	 * phone-entry stage.
	 */
	private void restorePreferences() {
		SharedPreferences settings = getSharedPreferences("phoneNumber", MODE_PRIVATE);
		String phone1 = settings.getString("phoneNumber1", "");
		String phone2 = settings.getString("phoneNumber2", "");
		String phone3 = settings.getString("phoneNumber3", "");

		phoneNumber1.setText(phone1);
		phoneNumber2.setText(phone2);
		phoneNumber3.setText(phone3);
		// A whole saved number (3 + 3 + 4 digits) sends the keypad straight to PIN entry.
		if (phone1.length() == 3 && phone2.length() == 3 && phone3.length() == 4) {
			showPin();
		}
	}

	private void createElements() {
		createButtons();
	  	createFields();
	  	createGroupViews();

	  	setGroupViews();
	  	setFields();
	}
	
	/**
	 * The same listener serves all ten digit keys, and each key's label text is the digit it
	 * appends. The keypad counts as being in the phone stage unless loginButton is GONE. A button
	 * hidden as INVISIBLE by toggleWebView still counts as the phone stage.
	 */
	private void handleButtonClick() {
		View.OnClickListener onClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (loginButton.getVisibility() != View.GONE) {
					editPhoneNumber(((TextView)v).getText().toString());
				}
				else {
					editPin(((TextView)v).getText().toString());
				}			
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
				
		loginButton.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				// The login button only moves on to the PIN when all three fields are full. For
				// example, "555", "12", "4567" does nothing.
				if (phoneNumber1.getText().length() == 3  && phoneNumber2.getText().length() == 3 && phoneNumber3.getText().length() == 4) {
					clearAllFocus();
					showPin();
				}
			}
		});
		
		// Back deletes one character in whichever stage the keypad is in.
		keyBack.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				if (loginButton.getVisibility() != View.GONE) {
					erasePhoneNumber();
				}
				else {
					erasePin();
				}	
			}
		});

		signupButton.setOnClickListener(new OnClickListener() {			
			
			public void onClick(View v) {
				// Opens the sign-up page in an external browser through a view intent.
				startActivity(new Intent(android.content.Intent.ACTION_VIEW, 
			               Uri.parse("https://www.practicefusion.com/signup/")));
			}
		});
		learnMoreButton.setOnClickListener(new OnClickListener() {			
			
			public void onClick(View v) {
				webview.loadUrl("file:///android_asset/learn_more.html");
				// Overlays the bundled page on top of the login widgets.
				toggleWebView(true);
			}
		});
	}
	
	/**
	 * Passing true hides every login widget as INVISIBLE, which keeps its layout space, and shows
	 * the WebView. Passing false removes the WebView, restores the widgets, and resets the screen
	 * to phone entry with the PIN cleared and the first incomplete field highlighted.
	 */
	public void toggleWebView(boolean visibility) {
		if (visibility) {
			webview.setVisibility(View.VISIBLE);
			loginButton.setVisibility(View.INVISIBLE);
			signupButton.setVisibility(View.INVISIBLE);
			ringadocLogo.setVisibility(View.INVISIBLE);
			framePhone.setVisibility(View.INVISIBLE);
			framePin.setVisibility(View.INVISIBLE);
			tableLayoutNumbers.setVisibility(View.INVISIBLE);
			relativeLogo.setVisibility(View.INVISIBLE);
			learnMoreButton.setVisibility(View.INVISIBLE);
		} else {
			webview.setVisibility(View.GONE);
			loginButton.setVisibility(View.VISIBLE);
			signupButton.setVisibility(View.VISIBLE);
			ringadocLogo.setVisibility(View.VISIBLE);
			framePhone.setVisibility(View.VISIBLE);
			framePin.setVisibility(View.VISIBLE);
			tableLayoutNumbers.setVisibility(View.VISIBLE);
			relativeLogo.setVisibility(View.VISIBLE);
			learnMoreButton.setVisibility(View.VISIBLE);
			showPhone();
			clearPin();
			clearErrorMessage();
			setFocus();
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	private void handleFocus() {
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    	// Touching any phone field while the login button is not VISIBLE, for example
		    	// during PIN entry, returns the screen to phone entry and discards the typed PIN.
		    	if (loginButton.getVisibility() != View.VISIBLE) {
					showPhone();
					clearPin();
					clearErrorMessage();
					setFocus();
				}
		        // Returning false lets the touch still reach the field's own handling.
		        return false; 
		    }
		};
		phoneNumber1.setOnTouchListener(onTouchListener);
		phoneNumber2.setOnTouchListener(onTouchListener);
		phoneNumber3.setOnTouchListener(onTouchListener);
	}
	
	/**
	 * Appends the digit to the first field that is not yet full and moves the highlight forward.
	 * For example, with "555", "12" and "", the digit 3 makes the second field "123".
	 */
	private void editPhoneNumber(String valor) {
		if (phoneNumber1.length() < 3) {
			phoneNumber1.append(valor);
		}
		else if (phoneNumber2.length() < 3) {
			
			phoneNumber1.setBackgroundResource(R.drawable.rounded_edittext);
			phoneNumber2.setBackgroundResource(R.drawable.focused_rounded_edittext);
			
			phoneNumber2.append(valor);
		}
		else if (phoneNumber3.length() < 4) {
			phoneNumber2.setBackgroundResource(R.drawable.rounded_edittext);
			phoneNumber3.setBackgroundResource(R.drawable.focused_rounded_edittext);
			phoneNumber3.append(valor);
		}
		// When the fourth digit lands in the third field, the keypad switches to PIN entry without
		// waiting for the login button.
		if (phoneNumber3.length() > 3) {
			showPin();
		}
	}
	
	/**
	 * Each PIN field holds one digit, and a dot is shown as the visible mask for it. A press with
	 * all four fields full does nothing.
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
			// Login starts as soon as the fourth digit is entered, so there is no separate submit
			// step for the PIN.
			login();
		} 
	}
	
	/**
	 * Removes the last character of the last non-empty field, working from the third field back to
	 * the first, and moves the highlight back one field.
	 */
	private void erasePhoneNumber() {
		if (phoneNumber3.length() > 0) {
			phoneNumber3.getText().delete(phoneNumber3.getText().length() - 1, phoneNumber3.getText().length());
		} else if (phoneNumber2.length() > 0) {
			phoneNumber3.setBackgroundResource(R.drawable.rounded_edittext);
			phoneNumber2.setBackgroundResource(R.drawable.focused_rounded_edittext);
			phoneNumber2.getText().delete(phoneNumber2.getText().length() - 1, phoneNumber2.getText().length());
		} else if (phoneNumber1.length() > 0) {
			phoneNumber2.setBackgroundResource(R.drawable.rounded_edittext);
			phoneNumber1.setBackgroundResource(R.drawable.focused_rounded_edittext);
			phoneNumber1.getText().delete(phoneNumber1.getText().length() - 1, phoneNumber1.getText().length());
		}
	}

	/**
	 * Clears the most recently filled PIN digit and hides its dot.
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
		// When no PIN digits remain and the phone number is complete, the screen goes back to
		// phone entry with the third field highlighted. For example, erasing a lone "7" gets here.
		if (pin1.length() == 0 && phoneNumber3.getText().length() == 4) {
			hidePin();
			phoneNumber3.setBackgroundResource(R.drawable.focused_rounded_edittext);
		} 
	}
	
	/**
	 * The spinner cannot be cancelled, so it stays until removeProgressDialog runs. The custom
	 * layout is set after show() because a ProgressDialog builds its own content when it is first
	 * shown, which would replace a layout set earlier.
	 */
	protected void showProgressDialog() {	    
		progressDialog = new ProgressDialog(LoginActivity.this);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
		progressDialog.setContentView(R.layout.logging_in);
	}
	
	/**
	 * The null check allows this to be called several times, from either performedModel or the
	 * no-connection alert.
	 */
	protected void removeProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * The spinner is shown before the connection check. When offline, the alert's OK button
	 * removes the spinner, and doLogin is skipped. The PIN is used as both the password and the
	 * pin.
	 */
	private void login() {
		getPhoneNumber();
		getPin();
		showProgressDialog();
		user.setUsername(phoneNumber);
		user.setPassword(pin);
		user.setPin(pin);
		
		if (checkConnection()) {
			user.doLogin();
		}
	}
	
	/**
	 * Gets and sets the phone number 
	 */
	private void getPhoneNumber() {
		// Joins the three fields, so "555", "123" and "4567" give "5551234567".
		phoneNumber = "";
		phoneNumber = phoneNumber + phoneNumber1.getText().toString();
		phoneNumber = phoneNumber + phoneNumber2.getText().toString();
		phoneNumber = phoneNumber + phoneNumber3.getText().toString();
	}
	
	private void getPin() {
		pin = "";
		pin = pin + pin1.getText().toString();
		pin = pin + pin2.getText().toString();
		pin = pin + pin3.getText().toString();
		pin = pin + pin4.getText().toString();
	}
	
	/**
	 * Highlights the first field still short of its length (3, 3, 4). A complete number highlights
	 * nothing.
	 */
	protected void setFocus() {
		
		if (phoneNumber1.getText().length() < 3) {
			phoneNumber1.setBackgroundResource(R.drawable.focused_rounded_edittext);
		} else if (phoneNumber2.getText().length() < 3) {
			phoneNumber2.setBackgroundResource(R.drawable.focused_rounded_edittext);
		} else if (phoneNumber3.getText().length() < 4) {
			phoneNumber3.setBackgroundResource(R.drawable.focused_rounded_edittext);
		}
	}

	@Override
	public void performedModel(String errorMessage, String className) {
		Log.d("[PERFORMED MODEL ERROR]", "-" + errorMessage);
		removeProgressDialog();
		if (errorMessage.equals("null")) {
			clearErrorMessage();
			clearPin();

			if (!isChangePIN) {
		        Log.d("[CROSS COVERAGE]", "[" + user.getIsCrossCoverage() + "]");
		        Log.d("[USER GUID]", "[" + user.getGuid() + "]");
				
				if (user.getIsCrossCoverage().equals("false")) {
					if (user.getGuid().equals("false")) {						
						directLogin();
					} else {
						logintoPF();
					}
				} else {
					directLogin();
				}
			} else {
				isChangePIN = false;
				finish();
			}
		} else if (errorMessage.equals("Invalid PIN.")) {
			// Only this exact message counts toward the failed-PIN counter. Any other error is
			// just shown to the user.
			checkPINStatus(errorMessage);
		} else { /* Any other error */
			showErrorMessage(errorMessage);
			clearPin();
		}
	}

	/**
	 * The counter goes 0 → 1 → 2. The third straight failure finds 2, shows the reset advice and
	 * sets it back to 0, so the advice appears on every third failure. The error text is shown and
	 * the PIN is cleared each time.
	 */
	private void checkPINStatus(String errorMessage) {
		if (invalidPin == 2) {
			Utility.alert(this, "Ringadoc", "Your PIN is incorrect. If you need to reset your PIN or are using device to access the mobile app, please contact the practice administrator to provide you with new, temporary 4-digit PIN in order for you to reset it.");
			invalidPin = 0;
		} else {
			invalidPin++;
		}
		showErrorMessage(errorMessage);
		clearPin();
	}
	
	/**
	 * Compares the device GUID held by the Account with this device's ANDROID_ID and parses the
	 * temporary-PIN flag, where any text other than "true" (ignoring case) counts as false. If the
	 * PIN is not temporary and the device matches, the user goes to the main screen or the terms
	 * dialog. A temporary PIN on any device leads to the change-PIN screen. A non-temporary PIN on
	 * a different device only shows an alert.
	 */
	private void directLogin() {
		String androidId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		boolean isForcePIN = Boolean.parseBoolean(user.getIsTempin());
		String response_device = user.getDeviceGUID();
		
		if (!isForcePIN && response_device.equals(androidId)) {
			if (Boolean.parseBoolean(user.getAgreementCurrent())) {
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);    
				Bundle extras = new Bundle();
				// The Account travels to MainActivity as a Parcelable, with the "login" extra set
				// to false.
				extras.putParcelable("user", user);
				extras.putString("timeout", user.getTimeout());
				extras.putBoolean("login", false);
				intent.putExtras(extras);
				startActivity(intent);
				
				MainActivity.gcmUserId = "" + user.getUserId();
				MainActivity.gcmPhoneNumber = "" + user.getPrimaryPhoneNumber();
				MainActivity.gcmPassword = "" + user.getPin();
				
				// Runs after MainActivity has been started, and records the first login time only
				// if none is stored yet.
				check72hoursToken();
			} else {
				showAgreementDialog();
			}
		} else if (isForcePIN && response_device.equals(androidId)) {
			setChangePin(0);
		} else if (isForcePIN && !response_device.equals(androidId)) {
			setChangePin(0);
		} else if (!isForcePIN && !response_device.equals(androidId)) {
			setChangePin(1);
		} 
	}
	
	/**
	 * Disagree just closes the dialog and leaves the user on the login screen. Agree shows the
	 * spinner and calls acceptAgreement, and the spinner then stays until a performedModel
	 * callback removes it.
	 */
	private void showAgreementDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View splashLayout = inflater.inflate(R.layout.dialog_agreement, null);
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(splashLayout);
		
		WebView web_help = (WebView) splashLayout.findViewById(R.id.web_help);
		Button btn_disagree = (Button) splashLayout.findViewById(R.id.btn_disagree);
		Button btn_agree = (Button) splashLayout.findViewById(R.id.btn_agree);
		
		web_help.getSettings().setAppCacheMaxSize( 8 * 1024 * 1024 ); // 8MB
		web_help.getSettings().setAppCacheEnabled(true );
		web_help.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
		web_help.loadUrl("file:///android_asset/terms_of_service.html");
		btn_disagree.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btn_agree.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				showProgressDialog();    
				user.acceptAgreement();
			}
		});

		dialog.show();
		// The size is applied after show() so the wrap-content layout takes effect on the window
		// that is actually displayed.
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Stores the current time as "yyyy-MM-dd HH:mm:ss" under the token key only when the key is
	 * empty, so later logins keep the first timestamp. It relies on the static preferences opened
	 * in onCreate.
	 */
	@SuppressLint("SimpleDateFormat")
	private void check72hoursToken() {
		String first_login_time = sharedPreferences.getString(Constants.sharedPreferenceToken, "");
		sharedPreferencesEditor.commit();

		if (first_login_time.equals("")) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String currentDateandTime = dateFormat.format(new Date());
			sharedPreferencesEditor.putString(Constants.sharedPreferenceToken, currentDateandTime);
			sharedPreferencesEditor.commit();
		} 
	}
	
	/**
	 * Mode 0 opens the PIN-change screen. Mode 1 only shows an alert, leaving the user on the
	 * login screen. If the agreement is not current, the terms dialog is shown instead, whatever
	 * the mode.
	 */
	private void setChangePin(int i) {
		if (Boolean.parseBoolean(user.getAgreementCurrent())) {
			Intent _pin;
			
			switch(i) {
				case 0 : // temporary pin - must be changed
					_pin = new Intent(this, ChangePinActivity.class);
					startActivity(_pin);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
					break;
				case 1 : // new device - same pin
					String message = "There were issues validating your mobile device. Please contact the Practice administrator and request a new, temporary 4-digit PIN. Until then, you still have access to your messages by calling the Ringadoc Phone Portal at 800-555-0199 and logging in with your mobile number and PIN.";
					setChangePinWithAlert(message);
					break;
			}
		} else {
			showAgreementDialog();
		}
	}
	
	private void setChangePinWithAlert(String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);				 
		// set title
		alertDialogBuilder.setTitle("Ringadoc");
		
		// set dialog message
		alertDialogBuilder
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.dismiss();
				}
			});
		
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			
			// show it
			alertDialog.show();
	}
	
	/**
	 * The OK button opens OAuthActivity and finishes this activity, so pressing back will not
	 * return to the PIN screen.
	 */
	private void logintoPF() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);				 
		
		// set title
		alertDialogBuilder.setTitle("Ringadoc");

		// set dialog message
		alertDialogBuilder
			.setMessage("Please log in using PF credentials.")
			.setCancelable(false)
			.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.dismiss();
						Intent i = new Intent(LoginActivity.this, OAuthActivity.class);
						startActivity(i);
						overridePendingTransition(R.anim.right_in, R.anim.left_out);
						finish();
					}
			});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			// show it
			alertDialog.show();
	}
	
	/**
	 * The first call sets "initialRun" to false in the initial-run file. Every call then runs the
	 * GCM device and manifest checks and sends this device's ANDROID_ID with the current Account
	 * to Device.update.
	 */
	public void gcmRegister() {
		Log.d("GCM", "GCMREGISTER");
		
		if(isInitialRun.getBoolean("initialRun", true)) {

		    Log.d("Comments","First time");
		    
		    isInitialRun.edit().putBoolean("initialRun",false).commit();

		} 
	    
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		GCMRegistrar.isRegistered(this);
		String android_id = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		Device.update(this, user, android_id);
	}
	
	public void loginWithFacebook() {		
		// The adapter is kept in a field because ResponseListener reads the user profile from it
		// after authorization.
		adapter = new SocialAuthAdapter(new ResponseListener());
		adapter.authorize(this, Provider.FACEBOOK);
	}
	
	public void loginWithLinkedIn() {		
		adapter = new SocialAuthAdapter(new ResponseListener());
		adapter.authorize(this, Provider.LINKEDIN);
	}
	
	/**
	 * Passes a successful social login's profile to the page as fill_registration_data(name,
	 * email, ''), using the first and last names joined with a space, and then signs out of the
	 * provider. A missing last name yields "First " with a trailing space, since escapeJs turns
	 * null into "".
	 */
	private final class ResponseListener implements DialogListener {
		public void onComplete(Bundle values) {		
			
			String providerName = values.getString("provider");
			Log.i(TAG, providerName);
			
			profileMap = adapter.getUserProfile();
			webview.loadUrl("javascript: fill_registration_data('" 
				+ escapeJs(profileMap.getFirstName()) 
				+ " " 
				+ escapeJs(profileMap.getLastName()) 
				+ "', '" 
				+ escapeJs(profileMap.getEmail())
				+ "', '')");
			adapter.signOut(providerName);
		}

		// Escapes a value for use inside a single-quoted JavaScript string literal
		private String escapeJs(String value) {
			if (value == null) {
				return "";
			}
			// For example, O'Neil becomes O\'Neil, so the quote cannot end the string literal
			// early.
			return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		}

		@Override
		public void onBack() {
		}

		public void onCancel() {
		}

		@Override
		public void onError(SocialAuthError error) {
			error.printStackTrace();
			Log.d(TAG, error.getMessage());
			// The WebView and dialogs must be touched on the UI thread, so the alert and the
			// clearing of the page's registration fields are posted there.
			runOnUiThread(new Runnable() {
				public void run() {
					Utility.alert(LoginActivity.this, "Authentication error", "There is a error authenticating your information.");
				    webview.loadUrl("javascript: fill_registration_data('', '', '')");
				}	
			});
		}
	}
	
	/**
	 * No active network, or one that is neither connected nor connecting, returns false after
	 * showing an alert. That alert's OK button removes any login spinner.
	 */
	public boolean checkConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		else {
			new AlertDialog.Builder(this)
			    .setTitle("No Internet connection")
			    .setMessage("Please, connect to the internet to use this app")
			    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			        	LoginActivity.this.removeProgressDialog();
			        }
			     })
			    .show();			
			return false;
		}

	}

	@Override
	public void onBackPressed() {
		Intent pn_intent = new Intent(this, LoginOptionActivity.class);
		startActivity(pn_intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
		finish();
	}

	/**
	 * The value "encounters" calls the page's loading() with no argument, and any other value
	 * calls loading('full').
	 */
	public void loading(String loadingType) {
		if (loadingType.equals("encounters")) {
			webview.loadUrl("javascript:loading()");
		} else {
			webview.loadUrl("javascript:loading('full')");
		}
	}

	public void loaded() {
		webview.loadUrl("javascript:loaded()");
	}

	@Override
	public void performedModel() {
		removeProgressDialog();
	}
}
