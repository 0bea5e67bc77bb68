package com.caltevex.ringadoc.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.caltevex.ringadoc.R;
import com.caltevex.ringadoc.activities.MainActivity;
import com.caltevex.ringadoc.managers.Utility;
import com.caltevex.ringadoc.models.Account;

/**
 * This CallbackOverlayView class is a superclass that includes all the views
 * from the CallbackOverlay activity that are unlikely to change between different components of the app.
 *
 */
public class CallbackOverlayView extends Activity {

    protected TextView message;
    protected TextView countdown;

    /**
     * This method creates the views.
     */
    public void createTextFields(){
        message = (TextView) findViewById(R.id.message);
        countdown = (TextView) findViewById(R.id.countdown);
    }

    /**
     * This method starts the timer which controls the length of the callback overlay.
     *
     * @param context This is the application context
     * @param user This is the user that is currently logged in
     * @param countdownStart This is the length of time in Ms that the call lasts for.
     */
    public void countdown(final Context context, final Account user, String countdownStart){

        // countdownStart is a whole number of milliseconds, and one tick fires per 1000 ms;
        // "30000" runs for 30 seconds. Text that is not an int makes parseInt throw
        // NumberFormatException.
        new CountDownTimer(Integer.parseInt(countdownStart),1000L) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division rounds down, so 9500 ms shows "0:09". There is no minutes part,
                // so the text always reads "0:" plus the seconds.
                long new_value = millisUntilFinished/1000L;
                if(new_value<10L){
                    countdown.setText("0:0"+new_value);
                }else {
                    countdown.setText("0:"+new_value);
                }
            }

            @Override
            public void onFinish() {
                countdown.setText("0");
                // Only go to the main screen if the overlay is still in front, so a timer that
                // outlives the overlay does not pull the user back.
                String currentActivity =  Utility.getCurrentActivity(context);
                if(currentActivity.equalsIgnoreCase("com.caltevex.ringadoc.activities.CallbackOverlayActivity")) {
                    Intent i = new Intent(context, MainActivity.class);
                    Bundle extras = new Bundle();
                    // The logged-in account travels to MainActivity as a Parcelable under the key
                    // "user".
                    extras.putParcelable("user", user);
                    extras.putString("timeout", user.getTimeout());
                    i.putExtras(extras);
                    startActivity(i);
                }
            }
        }.start();
    }
}
