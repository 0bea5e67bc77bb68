/*
 * Presents the sign-in choices: one button opens the OAuth web sign-in screen, another opens the
 * phone-number login screen, and both finish this activity with a slide transition. A third button
 * shows the bundled help page in a translucent dialog sized to its content. A separate pair of
 * methods shows a non-cancelable splash dialog and dismisses it three seconds later through a
 * main-looper callback.
 */
package com.caltevex.ringadoc.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.caltevex.ringadoc.R;

/**
 * Serves as the single click listener for all three buttons, dispatching on the view id in
 * onClick.
 */
public class LoginOptionActivity extends Activity implements View.OnClickListener{

    Button btn_practice_fusion, btn_phone_number,btn_help;
    /**
     * Kept as a field so removeSplashScreen can reach it from the delayed callback; it is null
     * whenever no splash is showing.
     */
    Dialog splashDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login_option);

        // Must follow setContentView, because the view lookups inside return null before the
        // layout is inflated.
        CastViews();
    }

    private void CastViews() {

        btn_practice_fusion = (Button) findViewById(R.id.btn_practice_fusion);
        btn_phone_number = (Button) findViewById(R.id.btn_phone_number);
        btn_help = (Button) findViewById(R.id.btn_help);

        btn_practice_fusion.setOnClickListener(this);
        btn_phone_number.setOnClickListener(this);
        btn_help.setOnClickListener(this);
    }

    protected void showSplashScreen() {

        splashDialog = new Dialog(this, R.style.SplashScreen);
        // The animation is set on the window attributes before show so that it applies when the
        // dialog appears.
        splashDialog.getWindow().getAttributes().windowAnimations = R.style.SplashScreenAnimation;
        splashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        splashDialog.setContentView(R.layout.splashscreen);
        // Non-cancelable, so the back key cannot close it; only removeSplashScreen dismisses it.
        splashDialog.setCancelable(false);
        splashDialog.show();

        /*
        * The following code will dismiss the splash screen
        * */
        Handler handler = new Handler();

        // The Handler is bound to the looper of the thread that creates it, so the runnable runs
        // on that same thread three seconds later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                removeSplashScreen();
            }
        }, 3000L); //3000 L = 3 secs
    }

    protected void removeSplashScreen() {
        // The null check makes repeat calls harmless, and clearing the field stops a later call
        // from dismissing the same dialog twice.
        if (splashDialog != null) {
            splashDialog.dismiss();
            splashDialog = null;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.btn_practice_fusion:

                Intent pf_intent = new Intent(this, OAuthActivity.class);
                startActivity(pf_intent);
                overridePendingTransition(R.anim.right_in , R.anim.left_out);
                // Finishing removes this screen from the back stack; the OAuth screen's back
                // handler starts a new instance of it instead.
                finish();
                break;
            case R.id.btn_phone_number:

                Intent pn_intent = new Intent(this,LoginActivity.class);
                startActivity(pn_intent);
                overridePendingTransition(R.anim.right_in , R.anim.left_out);
                finish();
                break;
            case R.id.btn_help:
                showDialogHelp();
                break;

            default:
                break;
        }
    }

    @SuppressLint("InflateParams")
    private void showDialogHelp(){

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_help, null);
        // A translucent, title-less theme together with the WRAP_CONTENT size set after show gives
        // a floating panel.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        WebView web_help = (WebView) dialogView.findViewById(R.id.web_help);
        Button btn_close = (Button) dialogView.findViewById(R.id.btn_close);

        web_help.getSettings().setAppCacheMaxSize(8 * 1024 * 1024); // 8MB
        web_help.getSettings().setAppCacheEnabled(true);
        web_help.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // The help page is a packaged asset, so it loads without a network connection.
        web_help.loadUrl("file:///android_asset/help.html");


        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        dialog.show();

        // Sizes the dialog window to its content once the dialog is showing.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);


    }


}
