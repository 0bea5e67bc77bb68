/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver, which no package registry serves.
 * The app declares it for the REGISTRATION and RECEIVE broadcasts; it hands each one to the app's
 * <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unlike the GCM library's receiver, no wake lock is held while the service starts.
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }
}
