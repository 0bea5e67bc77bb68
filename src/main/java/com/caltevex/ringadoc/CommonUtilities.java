/*
 * Sends status texts as app-wide broadcasts: the text travels in an Intent with
 * DISPLAY_MESSAGE_ACTION under the EXTRA_MESSAGE key, so a receiver registered for that action
 * reads it back with the same key.
 */
package com.caltevex.ringadoc;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {

	/** The action of the status broadcast. */
	public static final String DISPLAY_MESSAGE_ACTION = "com.caltevex.ringadoc.DISPLAY_MESSAGE";

	/** The extra that holds the status text. */
	public static final String EXTRA_MESSAGE = "message";

	/** Broadcasts a status text, such as the result of a push registration. */
	public static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}
