package com.caltevex.ringadoc.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.caltevex.ringadoc.R;
import com.caltevex.ringadoc.managers.Utility;
import com.caltevex.ringadoc.models.Account;
import com.caltevex.ringadoc.models.Ivr;
import com.caltevex.ringadoc.views.CallbackOverlayView;

/**
 * PIN lock overlay for a callback. It counts down from countdownStart milliseconds.
 */
public class CallbackOverlayActivity extends CallbackOverlayView {
	
	static final String TAG = "[CallbackOverlayActivity]";
	Account user;
	String encounterId;
	String countdownStart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.callback_overlay);
		
		/** Get user object from intent extras */
		Bundle extras = getIntent().getExtras();
		// getExtras returns null when no extras were passed, which throws here. Callers must
		// supply user and encounterId.
		user = extras.getParcelable("user");
		encounterId = extras.getString("encounterId");
		countdownStart = extras.getString("countdownStart");
		
		/** countdownStart exists when dialog is closed by user */
		if (countdownStart == null) {
			
			/** Default value of countdownStart when somehow it has null val. */
			countdownStart = "60000";
			
			/** Trigger callback when PIN lock screen started */
			Ivr ivr = new Ivr();
			ivr.setEncounterId(encounterId);
			ivr.setUser(user);
			ivr.setCurrentContext(this);
			// The callback fires only on the first launch. Relaunches carry countdownStart and
			// skip it.
			ivr.callback();
			Log.d(TAG, "Callback on CREATE");
			
		} else {
			
			/** Convert remaining countdown text to milliseconds */
			countdownStart = countdownStart.replace("0:", "");
			// The remaining text is turned into milliseconds, e.g. "0:45" becomes "45" and then
			// "45000". Only the "0:SS" form converts this way.
			countdownStart = countdownStart + "000";
		}
		
		Log.d(TAG, countdownStart);
		
		/** Create PIN lock elements */
		createElements();
		
		/** Create intent to MainActivity */
		Intent intent = new Intent(this, MainActivity.class);
		Bundle extrasIntent = new Bundle();
		extrasIntent.putParcelable("user", user);
		intent.putExtras(extras);
		countdown(this, user, countdownStart);
	
	}

	/**
	 * Create PIN lock elements
	 */
	private void createElements() {
		createTextFields();
	}
	
	/**
	 * Left empty so the back key cannot dismiss the lock.
	 */
	@Override
	public void onBackPressed() {
		
		
	}
	
	@Override
	public void onRestart() {
		
		super.onRestart();
		
		TextView countdownRestart = (TextView) findViewById(R.id.countdown);
		// The countdown text shown now is passed back as countdownStart, so the relaunch resumes
		// from it.
		Utility.showPinLock(this, user, encounterId, (String) countdownRestart.getText());
		
	}
	
}
