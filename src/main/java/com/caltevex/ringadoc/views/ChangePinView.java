/*
 * Holds the widgets of a four-digit PIN keypad screen and switches them between its stages:
 * choosing a new PIN, confirming it, and showing an error. castviews must run first, once a layout
 * with these ids is the content view, because every other method dereferences the fields it binds;
 * it ends by putting the screen in the choosing stage. The other methods each clear the four digit
 * fields and hide the dots before setting the prompt, button or red message for their stage.
 */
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

public class ChangePinView extends Activity {

    protected Button btn_change_pin;

    protected EditText pin1;
    protected EditText pin2;
    protected EditText pin3;
    protected EditText pin4;
    protected ImageView pinDot1;
    protected ImageView pinDot2;
    protected ImageView pinDot3;
    protected ImageView pinDot4;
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

    /**
     * These three strings start empty and are neither read nor written by the methods here.
     */
    protected String pins = "";
    protected String confirm_pin = "";
    protected String phone_number = "";

    /**
     * Unlike the other fields these two labels have package access, not protected.
     */
    TextView lbl_pin_message;
    TextView lbl_pin;


    /**
     * This creates the views.
     */
    protected void castviews() {
        // findViewById searches the current content view, so calling this before the layout is set
        // leaves these fields null and later calls throw NullPointerException.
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

        btn_change_pin = (Button)findViewById(R.id.btn_change_pin);

        pin1 = (EditText)findViewById(R.id.edit_pin_1);
        pin2 = (EditText)findViewById(R.id.edit_pin_2);
        pin3 = (EditText)findViewById(R.id.edit_pin_3);
        pin4 = (EditText)findViewById(R.id.edit_pin_4);
        pinDot1 = (ImageView)findViewById(R.id.pin_dot_1);
        pinDot2 = (ImageView)findViewById(R.id.pin_dot_2);
        pinDot3 = (ImageView)findViewById(R.id.pin_dot_3);
        pinDot4 = (ImageView)findViewById(R.id.pin_dot_4);
        framePin = (FrameLayout)findViewById(R.id.frame_pin);
        lbl_pin_message = (TextView)findViewById(R.id.lbl_pin_message);
        lbl_pin = (TextView)findViewById(R.id.lbl_pin);

        // Runs last because it touches the dots, digit fields, both labels and the change button,
        // all bound above.
        setFields();

    }

    /**
     * This method resets the views for choosing a new PIN.
     */
    protected void setFields(){
        // INVISIBLE hides the dots but keeps their space in the layout, so the digit row does not
        // shift as dots appear.
        pinDot1.setVisibility(View.INVISIBLE);
        pinDot2.setVisibility(View.INVISIBLE);
        pinDot3.setVisibility(View.INVISIBLE);
        pinDot4.setVisibility(View.INVISIBLE);
        pin1.setText("");
        pin2.setText("");
        pin3.setText("");
        pin4.setText("");
        lbl_pin_message.setVisibility(View.GONE);
        // The change button stays hidden while choosing; only setConfirmPinViews makes it visible.
        btn_change_pin.setVisibility(View.GONE);
        lbl_pin.setText("Please choose a new 4 digit PIN");

    }
    /**
     * This method resets the views for confirming the new PIN.
     */
    protected void setConfirmPinViews() {
        pinDot1.setVisibility(View.INVISIBLE);
        pinDot2.setVisibility(View.INVISIBLE);
        pinDot3.setVisibility(View.INVISIBLE);
        pinDot4.setVisibility(View.INVISIBLE);
        pin1.setText("");
        pin2.setText("");
        pin3.setText("");
        pin4.setText("");
        // Differs from setFields only by showing the change button and a confirm prompt; both hide
        // the message label.
        btn_change_pin.setVisibility(View.VISIBLE);
        lbl_pin.setText("Please confirm new PIN");
        lbl_pin_message.setVisibility(View.GONE);

    }

    /**
     * This method clears the PIN fields and shows the given error message.
     *
     * @param error This is the error message that will be changed to this value.
     */
    protected void setErrorPinViews(String error) {
        // The prompt in lbl_pin and the button's visibility are left untouched, so the screen
        // stays in whichever stage it was in while the error shows.
        pinDot1.setVisibility(View.INVISIBLE);
        pinDot2.setVisibility(View.INVISIBLE);
        pinDot3.setVisibility(View.INVISIBLE);
        pinDot4.setVisibility(View.INVISIBLE);
        pin1.setText("");
        pin2.setText("");
        pin3.setText("");
        pin4.setText("");
        lbl_pin_message.setVisibility(View.VISIBLE);
        lbl_pin_message.setText(error);
        lbl_pin_message.setTextColor(Color.RED);
    }


    /**
     * Same clearing as setErrorPinViews, but always shows the fixed mismatch text in red.
     */
    protected void setErrorConfirmPinViews() {
        pinDot1.setVisibility(View.INVISIBLE);
        pinDot2.setVisibility(View.INVISIBLE);
        pinDot3.setVisibility(View.INVISIBLE);
        pinDot4.setVisibility(View.INVISIBLE);
        pin1.setText("");
        pin2.setText("");
        pin3.setText("");
        pin4.setText("");
        lbl_pin_message.setVisibility(View.VISIBLE);
        lbl_pin_message.setText("ERROR!PIN did not match.");
        lbl_pin_message.setTextColor(Color.RED);

    }
}
