/*
 * Static helpers used by the activities and the JavaScript bridge: a one-button alert,
 * cache-directory paths for audio files, and Intents that open the PIN lock and main screens with
 * the account in their extras. They also report device, platform and app version details and
 * format audio lengths as mm:ss. No state is kept; each method reads only its arguments, the
 * Context or Build.
 */
package com.caltevex.ringadoc.managers;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.caltevex.ringadoc.activities.MainActivity;
import com.caltevex.ringadoc.activities.PinLockActivity;
import com.caltevex.ringadoc.models.Account;

import java.io.File;

public class Utility {
	/**
	 * The dialog cannot be cancelled, so back and outside taps leave it open and only OK closes
	 * it. It needs a Context that can show a dialog and a thread with a Looper; the bridge calls
	 * it from its handler thread.
	 */
	public static void alert(Context context, String title, String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		// set title
		alertDialogBuilder.setTitle(title);

		// set dialog message
		alertDialogBuilder
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// if this button is clicked, just close
					// the dialog box and do nothing
					dialog.cancel();
				}
		  });

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
	
	/**
	 * Appends a trailing slash so callers can join file names directly.
	 */
	public static String getTmpDir(ContextWrapper context) {
		File directory = context.getCacheDir();
		return (directory.toString() + "/");
	}
	
	/**
	 * The timeout extra is read from user.getTimeout(), so user must not be null; the account
	 * travels as a Parcelable under "user".
	 */
	public static void showPinLock (Context context, Account user, String encounterId, String countdown) {
		Intent intent = new Intent(context, PinLockActivity.class);
		Bundle extras = new Bundle();
		extras.putParcelable("user", user);
		extras.putString("encounterId", encounterId);
		extras.putString("countdown",countdown);
		extras.putString("timeout", user.getTimeout());
		intent.putExtras(extras);
		context.startActivity(intent);
	}
		
	/**
	 * Returns the fully qualified class name of the top activity in the first task that
	 * getRunningTasks reports.
	 */
	@SuppressWarnings("deprecation")
	public static String getCurrentActivity(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The first in the list of RunningTasks is always the foreground task.
		ActivityManager.RunningTaskInfo foregroundTaskInfo = activityManager.getRunningTasks(1).get(0); 
		return foregroundTaskInfo.topActivity.getClassName();
	}
	
	/**
	 * True only for API levels 14 and 15.
	 */
	public static Boolean isICS() {
	  return Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15;
	}
	
	/**
	 * Matches only the exact, case-sensitive operator name "Android"; any other name, including an
	 * empty one, gives false.
	 */
	public static Boolean isEmulator(Context context) {
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tm.getNetworkOperatorName();
		if ("Android".equals(networkOperator)) {
		    return true;
		} else {
		    return false;
		}
	}
	
	/**
	 * fromPFLogin is stored under the key "login", next to the account under "user" and time_out
	 * under "timeout".
	 */
	public static void showMain (Context context, Account user, String time_out, boolean fromPFLogin) {
		Intent intent = new Intent(context, MainActivity.class);
		Bundle extras = new Bundle();
		extras.putParcelable("user", user);
		extras.putString("timeout", time_out);
		extras.putBoolean("login", fromPFLogin);
		intent.putExtras(extras);
		context.startActivity(intent);
	}
	
	/**
	 * If the model starts with the manufacturer (case-sensitive), the capitalized model is
	 * returned alone, otherwise the two are joined. For example, manufacturer "samsung" with model
	 * "Galaxy Nexus" gives "Samsung Galaxy Nexus".
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
		    return capitalize(model);
		} else {
		    return capitalize(manufacturer) + " " + model;
		}
	}
	
	public static String getDeviceVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public static String getAppVersion(Context context) throws PackageManager.NameNotFoundException {
		PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		String version = pInfo.versionName;
		Log.d("[APP VERSION]", "[" + version + "]");
		return version;
	}
	
	/**
	 * Only the first character changes; a null or empty string gives "".
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
		    return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
		    return s;
		} else {
		    return Character.toUpperCase(first) + s.substring(1);
		}
	}
	
	/**
	 * Relies on the getDeviceName format and is case-sensitive, so it matches only when the result
	 * contains "Samsung Galaxy Nexus".
	 */
	public static Boolean isGalaxyNexus() {
		return getDeviceName().indexOf("Samsung Galaxy Nexus") > -1;
	}
	
	/**
	 * For encounter "42" this gives the cache directory followed by
	 * "/encounter_42_patient_info.wav".
	 */
	public static String patientMessageAudioPath(String encounterId, ContextWrapper context) {
		return getTmpDir(context) + "encounter_" + encounterId + "_patient_info.wav";
	}

/**
 * Whole hours are discarded before minutes and seconds are taken. For example, 125000 ms gives 2
 * minutes and 5 seconds, so "02:05", and 3725000 ms (1 h 2 min 5 s) also gives "02:05".
 */
public static String formatAudioLength(long millis) {
  
  StringBuffer buf = new StringBuffer();

    int seconds = (int) (millis % (3600 * 1000) % (60 * 1000) / 1000);
    int minutes = (int) (millis % (3600 * 1000) / (60 * 1000));
    
    buf.append(String.format("%02d", minutes)).append(":").append(String.format("%02d", seconds));

  return buf.toString();
}

  /**
   * Physical pixels per inch along the screen's X axis, read from the display metrics.
   */
  public static float getXdpi(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    return metrics.xdpi;   
  }
	
}
