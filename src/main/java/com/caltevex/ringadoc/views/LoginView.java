package com.caltevex.ringadoc.views;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.caltevex.ringadoc.R;
import com.caltevex.ringadoc.managers.Utility;

/**
 * This LoginView class is a superclass that includes all the views
 * from the login activity that are unlikely to change between different components of the app.
 *
 */
public class LoginView extends Activity {

    /**
     * The phone number is split across three fields, and the PIN across four single-digit fields.
     */
    protected EditText phoneNumber1;
    protected EditText phoneNumber2;
    protected EditText phoneNumber3;
    protected EditText pin1;
    protected EditText pin2;
    protected EditText pin3;
    protected EditText pin4;
    protected ImageView pinDot1;
    protected ImageView pinDot2;
    protected ImageView pinDot3;
    protected ImageView pinDot4;
    protected TextView errorMessage;
    protected FrameLayout framePhone;
    protected FrameLayout framePin;
    protected TableLayout tableLayoutNumbers;
    protected RelativeLayout relativeLogo;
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
    protected Button signupButton;
    protected Button learnMoreButton;
    protected ImageView ringadocLogo;

    /**
     * Start empty, not null, so keypad digits can be appended at once.
     */
    protected String phoneNumber = "";
    protected String pin = "";

    /**
     * This method creates the buttons for the login view screen.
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
        // The button text colour is forced to white in code for all three buttons, whatever the
        // layout says.
        loginButton.setTextColor(Color.WHITE);
        signupButton = (Button)findViewById(R.id.button_signup);
        signupButton.setTextColor(Color.WHITE);
        learnMoreButton = (Button)findViewById(R.id.button_learn_more);
        learnMoreButton.setTextColor(Color.WHITE);
    }

    /**
     * This method is used to create all of the fields in the login screen.
     */
    protected void createFields(){
        // This must run before setFields, clearPin or clearAllFocus, which use these fields.
        phoneNumber1 = (EditText)findViewById(R.id.edit_phone_number_1);
        phoneNumber2 = (EditText)findViewById(R.id.edit_phone_number_2);
        phoneNumber3 = (EditText)findViewById(R.id.edit_phone_number_3);
        // TYPE_NULL stops the soft keyboard from opening, so these fields are filled only from the
        // on-screen keypad buttons.
        phoneNumber1.setInputType(InputType.TYPE_NULL);
        phoneNumber2.setInputType(InputType.TYPE_NULL);
        phoneNumber3.setInputType(InputType.TYPE_NULL);
        pin1 = (EditText)findViewById(R.id.edit_pin_1);
        pin2 = (EditText)findViewById(R.id.edit_pin_2);
        pin3 = (EditText)findViewById(R.id.edit_pin_3);
        pin4 = (EditText)findViewById(R.id.edit_pin_4);
        pinDot1 = (ImageView)findViewById(R.id.pin_dot_1);
        pinDot2 = (ImageView)findViewById(R.id.pin_dot_2);
        pinDot3 = (ImageView)findViewById(R.id.pin_dot_3);
        pinDot4 = (ImageView)findViewById(R.id.pin_dot_4);
        ringadocLogo = (ImageView)findViewById(R.id.ringadoc_logo);
        errorMessage = (TextView)findViewById(R.id.error_message);
        tableLayoutNumbers = (TableLayout)findViewById(R.id.tableLayoutNumbers);
        relativeLogo = (RelativeLayout)findViewById(R.id.relativeLogo);
    }

    // This is to remove the pin dots by default

    /**
     * This removes the pin dots from the default view.
     */
    protected void setFields(){
        pinDot1.setVisibility(View.INVISIBLE);
        pinDot2.setVisibility(View.INVISIBLE);
        pinDot3.setVisibility(View.INVISIBLE);
        pinDot4.setVisibility(View.INVISIBLE);
    }

    /**
     * This creates the phone and pin group views.
     */
    protected void createGroupViews(){
        framePhone = (FrameLayout)findViewById(R.id.frame_phone);
        framePin = (FrameLayout)findViewById(R.id.frame_pin);
    }

    // Bind the views with the groups

    /**
     * This binds the views with the groups using by default the phone view.
     */
    protected void setGroupViews(){
        // The phone frame starts visible and the PIN frame hidden. showPin later opens the PIN
        // frame.
        framePhone.setVisibility(View.VISIBLE);
        framePin.setVisibility(View.GONE);
    }

    /**
     * This shows the phone option.
     */
    protected void showPhone(){
        // The check is on loginButton, not framePhone. framePhone is never hidden here, so showing
        // the buttons again and closing the PIN frame is all that is needed. Calling it twice does
        // nothing the second time.
        if(loginButton.getVisibility()!=View.VISIBLE) {
            loginButton.setVisibility(View.VISIBLE);
            signupButton.setVisibility(View.VISIBLE);
            learnMoreButton.setVisibility(View.VISIBLE);
            framePin.setVisibility(View.GONE);
        }
    }

    /**
     * This shows the pin option.
     */
    protected void showPin(){
        // Opening the PIN frame hides the login, signup and learn-more buttons. hidePin undoes
        // exactly these four changes.
        if(framePin.getVisibility()!=View.VISIBLE) {
            framePin.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);
            signupButton.setVisibility(View.GONE);
            learnMoreButton.setVisibility(View.GONE);
        }
    }


    /**
     * This hides the pin option.
     */
    protected void hidePin(){
        if(framePin.getVisibility()!=View.GONE) {
            framePin.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
            signupButton.setVisibility(View.VISIBLE);
            learnMoreButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * This removes the values of fields, used in conjunction with an error message being thrown.
     */
    protected void clearPin(){
        // This hides the dots as well as emptying the four digit fields, so the display matches an
        // empty PIN.
        setFields();
        pin1.setText("");
        pin2.setText("");
        pin3.setText("");
        pin4.setText("");
    }


    /**
     * This puts up an error message if there is an error logging in.
     * @param error This is the text that will be displayed if there is an error.
     */
    protected void showErrorMessage(String error){
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setTextColor(Color.RED);
        errorMessage.setText(error);
        // The comparison is exact and case-sensitive. The lockout alert only appears if the error
        // text matches this wording character for character.
        if(error.equals("Your account has been locked out.")) {
            Utility.alert(this, "Lockout", "For security reasons your account has been locked out. An email has been sent with instructions to reset your PIN.");
        }
    }

    /**
     * This removes the error message.
     */
    protected void clearErrorMessage(){
        // The text is emptied and the view set to GONE, so it takes no layout space until the next
        // error.
        errorMessage.setText("");
        errorMessage.setVisibility(View.GONE);
    }

    /**
     * This method resets the backgrounds of the phone number fields.
     */
    protected void clearAllFocus(){
        // This only restores the default background drawable. It does not move or clear real input
        // focus.
        phoneNumber1.setBackgroundResource(R.drawable.rounded_edittext);
        phoneNumber2.setBackgroundResource(R.drawable.rounded_edittext);
        phoneNumber3.setBackgroundResource(R.drawable.rounded_edittext);
    }
}
