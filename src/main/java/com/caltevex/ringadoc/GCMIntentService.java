/*
 * Receives Google Cloud Messaging callbacks from GCMBaseIntentService and reports each one as a
 * short status string through CommonUtilities.displayMessage. On registration it rebuilds an
 * Account from the static gcmUserId, gcmPhoneNumber and gcmPassword fields of MainActivity, which
 * ChangePinActivity fills, and passes it with the registration id to Device.update. On a message
 * it posts a system notification that opens LoginActivity, then sends the "MyGCMMessageReceived"
 * broadcast. Errors are only logged and displayed; recoverable ones leave the retry decision to
 * the base class.
 */
package com.caltevex.ringadoc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.caltevex.ringadoc.activities.LoginActivity;
import com.caltevex.ringadoc.managers.Utility;
import com.caltevex.ringadoc.models.Account;
import com.caltevex.ringadoc.models.Device;

public class GCMIntentService extends GCMBaseIntentService {
	
	private static final String TAG = "[GCMIntentService]";

    public GCMIntentService() {
        // The base class uses this sender id for the registrations it performs on behalf of the
        // service.
        super("YOUR_GCM_SENDER_ID");
        Log.d("[SENDER ID]", "[YOUR_GCM_SENDER_ID]" );
    }

    /**
     * Method called on device registered
    **/
    @Override
    protected void onRegistered(Context context, String registrationId) {

    	Log.i(TAG, "Device registered");
    	CommonUtilities.displayMessage(context, "REGISTERED");
        
        /** Account setup for registration */
        final Account user = new Account();
        // The account is built from static fields read at callback time, so they must already hold
        // the logged-in user's values when registration completes.
        user.setUserId(com.caltevex.ringadoc.activities.MainActivity.gcmUserId);
        user.setUsername(com.caltevex.ringadoc.activities.MainActivity.gcmPhoneNumber);
        user.setPassword(com.caltevex.ringadoc.activities.MainActivity.gcmPassword);
        
        // Device.update receives the rebuilt account together with the registration id handed in
        // by the GCM library.
        Device.update(context, user, registrationId);
    	
    }

    /**
     * Method called on device un registred
    **/
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        
    	Log.i(TAG, "Device unregistered");
    	CommonUtilities.displayMessage(context, "UNREG");
        
        if (!GCMRegistrar.isRegisteredOnServer(context)) {
            Log.i(TAG, "Ignoring unregister callback");
        }
        
    }

    /**
     * Method called on receiving a new message
    **/
    @Override
    protected void onMessage(Context context, Intent intent) {
    	
        Log.i(TAG, "Received message");
        // A push without a "message" extra gives null here, and that null is passed to both the
        // display call and the notification.
        String message = intent.getStringExtra("message");
        final Account user = new Account();
        CommonUtilities.displayMessage(context, message);
        generateNotification(context, message, user);
        // The broadcast carries no extras, so receivers registered for this action only learn that
        // a message arrived.
        Intent intentgcm = new Intent("MyGCMMessageReceived");
        sendBroadcast(intentgcm);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
    	
        Log.i(TAG, "Received deleted messages notification");
        String message = "DELETED";
        CommonUtilities.displayMessage(context, message);
    }

    @Override
    public void onError(Context context, String errorId) {
    	
    	Log.i(TAG, "Received error: " + errorId);
        CommonUtilities.displayMessage(context, "ERROR");
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
    	
        Log.i(TAG, "Received recoverable error: " + errorId);
        CommonUtilities.displayMessage(context, "REC ERROR");
        // Returning the base result keeps the library's own decision on whether to retry.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Creates a notification to alert the user that a push message
     * has arrived.
     */
    private static void generateNotification(Context context, String message, Account user) {
    	
    	Log.i(TAG, "Generating notification");
    	// Logs which activity is in front when the push arrives.
    	Log.i(TAG, Utility.getCurrentActivity(context));
    	
        int icon = R.drawable.icon;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message text also serves as the ticker text shown when the notification arrives.
        Notification notification = new Notification(icon, message, when);
        
        String title = context.getString(R.string.app_name);
        notification.extras.putString(Notification.EXTRA_TITLE, title);
        notification.extras.putString(Notification.EXTRA_TEXT, message);
        Intent notificationIntent = new Intent(context, LoginActivity.class);
        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
        	    Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and flags 0 mean repeated notifications share one PendingIntent for
        // LoginActivity.
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.contentIntent = intent;
        // Auto cancel on tap; play default sound, vibration and lights
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults=Notification.DEFAULT_ALL;
        // Notification id 0 is fixed, so each new message replaces the previous notification
        // instead of stacking beside it.
        notificationManager.notify(0, notification);        

    }
}
