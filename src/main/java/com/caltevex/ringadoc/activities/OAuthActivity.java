/*
 * Signs a user in through an OAuth implicit-grant flow in a WebView and then hands off to the
 * app's own phone-and-PIN login. setWebViewData loads the authorization page with a random state
 * value. When a redirect carrying an access token and the matching state finishes loading, the
 * token is stored and UserInfo exchanges it off the main thread for a phone number and PIN. login
 * passes these to the Account model, which reports back through the performedModel callbacks; on
 * success MainActivity opens, push registration runs and the e-mail captured from the page is
 * saved, while most failure paths reload the sign-in page and show an alert.
 */
package com.caltevex.ringadoc.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gcm.GCMRegistrar;
import com.caltevex.ringadoc.GetUserInformation;
import com.caltevex.ringadoc.R;
import com.caltevex.ringadoc.managers.AndroidBridge;
import com.caltevex.ringadoc.managers.Utility;
import com.caltevex.ringadoc.models.Account;
import com.caltevex.ringadoc.models.Constants;
import com.caltevex.ringadoc.models.Device;
import com.caltevex.ringadoc.models.ModelDelegate;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives login results from the Account model as its ModelDelegate.
 */
@SuppressLint("SetJavaScriptEnabled")
public class OAuthActivity extends Activity implements ModelDelegate {
    /**
     * This space-separated list is appended to the authorization URL exactly as written.
     */
    private static final String OAUTH_SCOPE =
            "user:r_basic user:r_provider_basic user:r_provider_background";
    private static final String AUTH_URL =
            "https://api.practicefusion.com/ehr/oauth2/auth";
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    /**
     * The app's own scheme; the token arrives as query parameters on this URL, which
     * onPageFinished inspects.
     */
    private static final String REDIRECT_URI = "ringadoc://callback/";
    private static final String BASE_URL =
            "https://api.practicefusion.com";

    /**
     * A separate preferences file that receives the access token under the key Code; the static
     * pair below holds the remembered e-mail.
     */
    SharedPreferences pref;
    WebView web;
    Account user;
    ProgressDialog progressDialog;
    LoginActivity loginActivity;
    /**
     * Holds the latest value of the page's username field, written from the JavaScript bridge
     * thread and saved to preferences only after a successful login.
     */
    String entered_email = "";
    /**
     * Set after the first page finishes loading, so the stored e-mail is injected into the
     * username field only once per activity instance, even across reloads.
     */
    boolean storedEmailFilled = false;
    String sharedPref_PFEmail;
    /**
     * These are static and are reassigned on every onCreate.
     */
    public static SharedPreferences sharedPreferences;
    public static SharedPreferences.Editor sharedPreferencesEditor;

    ProgressBar progressBar;
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.oauth);

        pref = getSharedPreferences("AppPref", MODE_PRIVATE); // 0 - for private mode
        web = (WebView) findViewById(R.id.webv);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        user = new Account();

        sharedPreferences = getSharedPreferences(Constants.sharedPreferenceCreator, Context.MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();

        // Must run after progressBar and the preference fields are assigned, because its callbacks
        // read them.
        setWebViewData();
        web.setOnTouchListener(new View.OnTouchListener(){
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event){
                // Each touch copies the current username field into entered_email through the
                // HTMLOUT bridge; returning false lets the WebView still handle the touch.
                web.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementById('inputUsername').value);");
                return false;
            }
        });
    }

    /**
     * Drives the progress bar and hides it at 100.
     */
    private class MyWebChromeClient extends WebChromeClient{

        @Override
        public void onProgressChanged(WebView view, int newProgress){
            // The value runs from 0 to 100 and matches the bar's maximum set in setWebViewData.
            setValue(newProgress);
            super.onProgressChanged(view, newProgress);
            Log.d("Progress" , "- " + String.valueOf(newProgress));
            if(newProgress == 100){
                progressBar.setVisibility(View.GONE);
            }
        }
    }


    private void setWebViewData(){

        // This method is re-entered after most failures to reset the screen: the view becomes
        // visible, the bar restarts, and a new state, authorization URL and page client are
        // created.
        web.setVisibility(View.VISIBLE);
        progressBar.setMax(100);
        progressBar.setVisibility(View.VISIBLE);
        web.setWebChromeClient(new MyWebChromeClient());
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setAppCacheMaxSize(8 * 1024 * 1024); // 8MB
        web.getSettings().setAppCacheEnabled(true);
        web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // HTMLOUT is added for e-mail capture, and any droid bridge left by an earlier login
        // attempt is removed, so only HTMLOUT is exposed to the reloaded page.
        web.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        web.removeJavascriptInterface("droid");

        // A fresh random state is made on every load, and the redirect must echo exactly this
        // value. The new client below captures it, so after a reload only the newest value is
        // accepted.
        String STATE = UUID.randomUUID().toString();
        // response_type=token asks the endpoint to return the access token directly in the
        // redirect, not a code that would need exchanging.
        String authurl = AUTH_URL +
                "?redirect_uri=" + REDIRECT_URI +
                "&response_type=token" +
                "&client_id=" + CLIENT_ID +
                "&scope=" + OAUTH_SCOPE +
                "&state=" + STATE;

        web.getSettings().setDomStorageEnabled(true);

        web.loadUrl(authurl);
        web.setWebViewClient(new WebViewClient() {
            // Per-client flags: authComplete stops a second matching redirect from being processed
            // twice, and because every setWebViewData call creates a new client, the flag resets
            // with each reload.
            String authCode;
            boolean authComplete = false;
            Intent resultIntent = new Intent();

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The remembered e-mail is read again every time a page finishes loading.
                sharedPref_PFEmail = sharedPreferences.getString(Constants.sharedPreferencePFEmailAddress, "");
                sharedPreferencesEditor.commit();
                // The assignment expression evaluates to the stored e-mail, and processHTML
                // receives that result, so entered_email starts out as the stored value.
                if(!storedEmailFilled) {
                    // the stored e-mail is quoted so it cannot break out of the script
                    web.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementById('inputUsername').value = " + JSONObject.quote(sharedPref_PFEmail) + ");");
                }
                storedEmailFilled = true;
                Log.i("sharedPref" , "[SharedPreferences Email sharedPref_PFEmail]: " + sharedPref_PFEmail);
                // Only the part before '?' is logged, so the token in the query string does not
                // appear in the log.
                Log.d("== URL ==", url.split("\\?")[0]);

                // This is a plain substring test: it matches only when access_token is the first
                // query parameter. A redirect that lists state first falls through to the
                // access-denied check.
                if (url.contains("?access_token=") && !authComplete) {
                    Uri uri = Uri.parse(url);
                    Log.i("uri", uri.getPath());
                    authCode = uri.getQueryParameter("access_token");
                    String state_checker = uri.getQueryParameter("state");
                    // The comparison is against the state captured when this client was created.
                    if(state_checker.equals(STATE)) {
                        authComplete = true;
                        resultIntent.putExtra("code", authCode);
                        setResult(Activity.RESULT_OK, resultIntent);
                        setResult(Activity.RESULT_CANCELED, resultIntent);

                        // The token is saved under Code in AppPref before the user lookup starts.
                        Editor edit = pref.edit();
                        edit.putString("Code", authCode);
                        edit.commit();

                        // hide oauth web view
                        web.setVisibility(View.INVISIBLE);

                        // call java side code
                        new UserInfo(authCode).execute();
                    }
                    else{
                        // On a state mismatch, the dialog in access_denied restarts this activity
                        // from scratch.
                        access_denied();
                    }
                } else if (url.contains("error=access_denied")) {
                    // A denial reported by the provider marks the flow complete, so later token
                    // redirects in this client are ignored, and the page stays as it is behind the
                    // alert.
                    Log.i("", "ACCESS_DENIED_HERE");
                    resultIntent.putExtra("code", authCode);
                    authComplete = true;
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    Utility.alert(OAuthActivity.this, "Ringadoc", "Access denied.");
                }
            }
        });

        // Progress restarts at zero for the new load; MyWebChromeClient raises it and hides the
        // bar at 100.
        progressBar.setProgress(0);
    }

    public class Token {
        public String accessToken;
        public String refreshToken;
    }

    public void setValue(int progress) {
        this.progressBar.setProgress(progress);
    }

    /**
     * Connects the Account model to this activity and starts the app login with the phone number
     * and PIN returned by UserInfo, using the PIN as both password and pin; the outcome arrives in
     * performedModel(String, String).
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void login(final String phoneNumber, String pinNumber) {

        loginActivity = new LoginActivity();

        // This exposes the model to page script under the name droid. Replacing the chrome client
        // below drops MyWebChromeClient, so the progress bar stops moving until setWebViewData
        // installs it again.
        web.addJavascriptInterface(new AndroidBridge(user, web, null, loginActivity), "droid");
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("tag", cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId() );
                return true;
            }
        });

        user.addDelegate(this);
        user.setCurrentContext(this);
        user.setDelegate(this);

        user.setUsername(phoneNumber);
        user.setPassword(pinNumber);
        user.setPin(pinNumber);

        // Login goes ahead only with an active network; otherwise checkConnection shows its dialog
        // and nothing more happens.
        if(checkConnection()) {
            user.doLogin();
        }
    }

    /**
     * Returns true when the network is connected or connecting. With no active network it shows an
     * alert whose OK button clears any progress dialog, and returns false right away without
     * waiting for the user.
     */
    public boolean checkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            new AlertDialog.Builder(this).setTitle("No Internet connection")
                    .setMessage("Please, connect to the internet to use this app")
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeProgressDialog();
                        }
                    }).show();
            return false;
        }
    }

    @Override
    public void performedModel() {
        removeProgressDialog();
    }

    @Override
    public void performedModel(String error, String className) {
        // The spinner is shown first. Each branch below either removes it or, in the agreement
        // case, leaves it showing behind the terms dialog.
        showProgressDialog();
        // The error argument is text, and the literal string null means success; it is not a Java
        // null.
        if(error.equals("null")) {
            //LOGIN SUCCESS
            if(Boolean.parseBoolean(user.getAgreementCurrent())) {
                Intent intent = new Intent(this, MainActivity.class);
                Bundle extras = new Bundle();
                extras.putParcelable("user", user);
                extras.putString("timeout", user.getTimeout());
                extras.putBoolean("login", true);
                intent.putExtras(extras);
                startActivity(intent);

                //GCM
                MainActivity.gcmUserId = "" + user.getUserId();
                MainActivity.gcmPhoneNumber = "" + user.getPrimaryPhoneNumber();
                MainActivity.gcmPassword = "" + user.getPin();

                // Push registration is skipped on emulators.
                if(!Utility.isEmulator(this)) {
                    gcmRegister();
                }

                Log.d("SharePref" , "[SAVING EMAIL ADDRESS]: " + entered_email);
                // Because the e-mail is saved only here, the sign-in page is prefilled next time
                // only after a fully successful login.
                sharedPreferencesEditor.putString(Constants.sharedPreferencePFEmailAddress, entered_email);
                sharedPreferencesEditor.commit();

                removeProgressDialog();
                // Finishing after startActivity means pressing back in MainActivity does not
                // return to the sign-in page.
                finish();
            }
            else {
                showAgreementDialog();
            }
        }
        /*ANDROID VERSION IS OUTDATED --- UPDATE APP*/
        else if(error.equals("Login failed. Must update app.")) {
            removeProgressDialog();
            web.setVisibility(View.INVISIBLE);
            setWebViewData();
            Utility.alert(this, "Ringadoc", error);

             /*LOGIN FAILED*/
        }else {
            removeProgressDialog();
            web.setVisibility(View.INVISIBLE);
            setWebViewData();
            Utility.alert(this, "Ringadoc", error);
        }
    }

    /**
     * Shows the packaged terms. Disagree only closes the dialog and the spinner, leaving the user
     * on this screen. Agree brings the spinner back and asks the model to accept the agreement.
     */
    private void showAgreementDialog(){

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_agreement, null);
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        WebView web_help = (WebView) dialogView.findViewById(R.id.web_help);
        Button btn_disagree = (Button) dialogView.findViewById(R.id.btn_disagree);
        Button btn_agree = (Button) dialogView.findViewById(R.id.btn_agree);

        web_help.getSettings().setAppCacheMaxSize(8 * 1024 * 1024); // 8MB
        web_help.getSettings().setAppCacheEnabled(true);
        web_help.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        web_help.loadUrl("file:///android_asset/terms_of_service.html");

        btn_disagree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                removeProgressDialog();

            }
        });

        btn_agree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showProgressDialog();
                user.acceptAgreement();
            }
        });

        dialog.show();

        dialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * checkDevice and checkManifest throw if the device or the manifest lacks push support, which
     * stops the call before Device.update. The platform ANDROID_ID is passed along with the user.
     */
    public void gcmRegister() {
        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        String android_id = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
        Device.update(this, user, android_id);
    }

    protected void showProgressDialog() {

        // Any existing spinner is dismissed first, so progressDialog tracks at most one at a time.
        removeProgressDialog();
        progressDialog = new ProgressDialog(this);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        progressDialog.setContentView(R.layout.logging_in);

    }

    /**
     * Null-safe and idempotent; several paths dismiss their spinner through here.
     */
    protected void removeProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Exchanges the access token for the account's phone, PIN and timeout on a background thread,
     * then either proceeds to login or resets the sign-in page. onPreExecute and onPostExecute run
     * on the main thread, so they can touch views.
     */
    private class UserInfo extends AsyncTask<String, String, JSONObject> {


        private ProgressDialog pDialog;
        String access_code;

        public UserInfo(String access_token){
            access_code = access_token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(OAuthActivity.this,ProgressDialog.THEME_HOLO_LIGHT);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setMessage("Connecting ...");
            pDialog.setIndeterminate(false);
            // Cancelable, so the user can dismiss the spinner, but doing so does not stop the
            // background request.
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            // The varargs are not read; the token comes from the constructor.
            GetUserInformation user_info = new GetUserInformation() ;
            JSONObject json = user_info.gettoken(access_code);
            return json;


        }

        @Override
        protected void onPostExecute(JSONObject json) {

            // A null result is reported as a network error. Otherwise the error field must be the
            // text null to continue, and any missing key throws a JSONException, which is handled
            // like a server error.
            if(json != null){
                try {

                    if(json.getString("error").equals("null")){
                        JSONObject data = json.getJSONObject("authentication");

                        String pinNumber = data.getString("token");
                        String phoneNumber = data.getString("phone");
                        String timeOut = data.getString("timeout");
                        user.setTimeout(timeOut);
                        user.setIsCrossCoverage("false");

                        Log.d("PHONE NUMBER: ", phoneNumber);

                        // Either field being NONE, or the text null, means no linked account; both
                        // cases are shown as account not found.
                        if(pinNumber.equals("NONE") || phoneNumber.equals("NONE") ){

                            web.setVisibility(View.INVISIBLE);
                            setWebViewData();
                            Log.d("OAuth", "Account not found.");
                            Utility.alert(OAuthActivity.this, "Ringadoc", "Account not found.");
                        }else if(pinNumber.equals("null") || phoneNumber.equals("null")){

                            web.setVisibility(View.INVISIBLE);
                            setWebViewData();
                            Log.d("OAuth", "Account not found.");
                            Utility.alert(OAuthActivity.this, "Ringadoc", "Account not found.");

                        }else{
                            // Only when both the token and the phone are real values does the flow
                            // continue to the app login.
                            Log.d("OAuth", "OAuth success");
                            //code to go RingADoc

                            login(phoneNumber, pinNumber);

                        }



                    }else{

                        web.setVisibility(View.INVISIBLE);
                        setWebViewData();
                        Utility.alert(OAuthActivity.this, "Ringadoc", "Internal server error. ");

                    }



                }catch (JSONException e) {
                    e.printStackTrace();

                    web.setVisibility(View.INVISIBLE);
                    setWebViewData();
                    Utility.alert(OAuthActivity.this, "Ringadoc", "Internal server error. ");

                }
            }else{

                web.setVisibility(View.INVISIBLE);
                setWebViewData();
                Utility.alert(OAuthActivity.this, "Ringadoc", "Network Error.");
            }

            // Reached on every path, after the alert has been shown or the login has started.
            pDialog.dismiss();
        }
    }



    /**
     * Non-cancelable; OK starts a new instance of this activity and finishes this one, so the
     * whole flow starts again with a new state.
     */
    private void access_denied(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OAuthActivity.this);

        alertDialogBuilder.setTitle("Ringadoc");
        alertDialogBuilder.setMessage("You are not authorize to access this page.").setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {

                dialog.cancel();
                Intent i = new Intent(OAuthActivity.this, OAuthActivity.class);
                startActivity(i);
                finish();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show alert
        alertDialog.show();
    }

    @Override
    public void onBackPressed(){
        // Back always opens the sign-in choice screen as a new instance instead of popping the
        // stack, because that screen finished itself when it opened this one.
        Intent pn_intent = new Intent(this,LoginOptionActivity.class);
        startActivity(pn_intent);
        overridePendingTransition(R.anim.right_in , R.anim.left_out);
        finish();
    }

    /**
     * processHTML is the only method here annotated for page script; the WebView calls it on a
     * background thread, not the main thread.
     */
    class MyJavaScriptInterface{

        @JavascriptInterface
        public void processHTML(String html){
            Log.d("HTML", "[PF Email address]: "+html + "[FLAG]: " + String.valueOf(storedEmailFilled));
            entered_email =  html;
        }
    }


}
