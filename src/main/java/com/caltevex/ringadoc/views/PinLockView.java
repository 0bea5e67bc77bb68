package com.caltevex.ringadoc.views;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltevex.ringadoc.R;
import com.caltevex.ringadoc.managers.Utility;

/**
 * A PIN-only form of the login screen. It has no phone fields and no signup or learn-more buttons,
 * only the keypad, PIN fields and a login button.
 */
public class PinLockView extends Activity {

    protected EditText pin1;
    protected EditText pin2;
    protected EditText pin3;
    protected EditText pin4;
    protected ImageView pinDot1;
    protected ImageView pinDot2;
    protected ImageView pinDot3;
    protected ImageView pinDot4;
    protected TextView errorMessage;
    protected FrameLayout framePin;
    protected ImageButton keyBack;
    protected Button keyZero;
    protected Button keyOne;
    protected Button keyTwo;
    protected Button keyThree;
    protected Button keyFour;
    protected Button keyFive;
    protected Button keySix;
    protected Button keySeven;
    protected Button keyEight;
    protected Button keyNine;
    protected Button loginButton;

    /**
     * phoneNumber has no matching field on this screen. It starts empty, not null.
     */
    protected String phoneNumber = "";
    protected String pin = "";


    /**
     * This method creates the necessary buttons for use within the pin lock screen.
     *
     */
    protected void createButtons(){
        keyOne = (Button)findViewById(R.id.button_1);
        keyTwo = (Button)findViewById(R.id.button_2);
        keyThree = (Button)findViewById(R.id.button_3);
        keyFour = (Button)findViewById(R.id.button_4);
        keyFive = (Button)findViewById(R.id.button_5);
        keySix = (Button)findViewById(R.id.button_6);
        keySeven = (Button)findViewById(R.id.button_7);
        keyEight = (Button)findViewById(R.id.button_8);
        keyNine = (Button)findViewById(R.id.button_9);
        keyZero = (Button)findViewById(R.id.button_0);
        keyBack = (ImageButton)findViewById(R.id.button_back);
        loginButton = (Button)findViewById(R.id.button_login);
    }

    /**
     * This method creates the necessary fields for use within the pin lock screen.
     *
     */
    protected void createFields(){
        // This must run before setFields, clearPin or showErrorMessage, which use these views.
        pin1 = (EditText)findViewById(R.id.edit_pin_1);
        pin2 = (EditText)findViewById(R.id.edit_pin_2);
        pin3 = (EditText)findViewById(R.id.edit_pin_3);
        pin4 = (EditText)findViewById(R.id.edit_pin_4);
        pinDot1 = (ImageView)findViewById(R.id.pin_dot_1);
        pinDot2 = (ImageView)findViewById(R.id.pin_dot_2);
        pinDot3 = (ImageView)findViewById(R.id.pin_dot_3);
        pinDot4 = (ImageView)findViewById(R.id.pin_dot_4);
        errorMessage = (TextView)findViewById(R.id.error_message);
    }

    // This is to remove the pin dots by default

    /**
     * This method sets the pin dots to invisible.
     */
    protected void setFields(){
        pinDot1.setVisibility(View.INVISIBLE);
        pinDot2.setVisibility(View.INVISIBLE);
        pinDot3.setVisibility(View.INVISIBLE);
        pinDot4.setVisibility(View.INVISIBLE);
    }

    /**
     * This method creates the views that make up the basic layout for the pin
     * lock screen.
     *
     */
    protected void createGroupViews(){
        framePin = (FrameLayout)findViewById(R.id.frame_pin);
    }

    // Bind the views with the groups

    /**
     * This method sets the view visibility for the pinlock screen.
     *
     */
    protected void setGroupViews(){
        // The PIN frame is shown from the start on this screen.
        framePin.setVisibility(View.VISIBLE);
    }

    /**
     * This method controls whether the phone_login button is visible.
     *
     */
    protected void showPhone(){
        // Here showPhone switches only loginButton and the PIN frame. The guard makes repeated
        // calls do nothing.
        if(loginButton.getVisibility()!=View.VISIBLE) {
            loginButton.setVisibility(View.VISIBLE);
            framePin.setVisibility(View.GONE);
        }
    }



    /**
     * This method controls whether the pin_login button is visible.
     *
     */
    protected void showPin(){
        if(framePin.getVisibility()!=View.VISIBLE) {
            framePin.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);
        }
    }


    /**
     * This method is used to clear the pin from the edit field.
     *
     */
    protected void clearPin(){
        setFields();
        pin1.setText("");
        pin2.setText("");
        pin3.setText("");
        pin4.setText("");
    }

    /**
     * This method is used when the Pin is lock screen and there is an
     * issue logging in.
     *
     * @param error This is a string value within the method that will be displayed to give information to the user.
     */
    protected void showErrorMessage(String error){
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setTextColor(Color.RED);
        errorMessage.setText(error);
        // The comparison is exact and case-sensitive. Any other wording skips the lockout alert.
        if(error.equals("Your account has been locked out.")) {
            Utility.alert(this, "Lockout", "For security reasons your account has been locked out. An email has been sent with instructions to reset your PIN.");
        }
        // Every error also wipes the entered digits and hides the dots, so the user always starts
        // the PIN again after a failure.
        clearPin();
    }
}
