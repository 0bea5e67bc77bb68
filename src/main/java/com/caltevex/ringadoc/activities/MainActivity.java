/*
 * Runs the main screen: a WebView loads a bundled HTML page, and native code pushes data into it
 * by loading javascript: URLs whose arguments are escaped by jsText, while page script calls back
 * in through the object registered as "droid". Server calls go through RestService with
 * per-request Handlers that parse JSON and feed the page. Model objects report back through
 * performedModel, which routes by class name and remembers the last list shown in the "encounter"
 * preferences. Around this sit an audio recorder and a MediaPlayer with a seek bar polled every 50
 * ms, an audio route kept in the "audioRoute" preferences, and a poller that follows an IVR
 * callback. Two runnables on disconnectHandler send the user to the PIN lock after inactivity or
 * back to login when the token expires.
 */
package com.caltevex.ringadoc.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.caltevex.ringadoc.R;
import com.caltevex.ringadoc.managers.AndroidBridge;
import com.caltevex.ringadoc.managers.ExtAudioRecorder;
import com.caltevex.ringadoc.managers.RestService;
import com.caltevex.ringadoc.managers.Utility;
import com.caltevex.ringadoc.models.Account;
import com.caltevex.ringadoc.models.Base;
import com.caltevex.ringadoc.models.Constants;
import com.caltevex.ringadoc.models.Download;
import com.caltevex.ringadoc.models.Encounter;
import com.caltevex.ringadoc.models.Ivr;
import com.caltevex.ringadoc.models.ModelDelegate;
import com.caltevex.ringadoc.models.ModelHandler;
import com.caltevex.ringadoc.models.Provider;
import com.caltevex.ringadoc.models.Upload;
import com.caltevex.ringadoc.models.Voicemail;
import com.caltevex.ringadoc.views.MainView;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is the delegate for the user, provider and account models, which report results
 * through the two performedModel overloads.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends MainView implements ModelDelegate {

    static final String TAG = "[MainActivity]";
    /**
     * Static so that the static closeInformationPage can reach the page; it holds the view of the
     * most recently created instance.
     */
    public static WebView webView;
    /**
     * True when the session came from the OAuth login: onCreate then skips resetToken, and the
     * token-expiry dialog sends the user to OAuthActivity instead of LoginActivity.
     */
    public static boolean fromPFLogin;
    /**
     * Opened in onCreate; resetToken reads the stored token through it and the expiry dialog
     * clears that token through the editor below.
     */
    public static SharedPreferences sharedPreferences;
    public static SharedPreferences.Editor sharedPreferencesEditor;
    public String voicemailEncounterId;
    /**
     * Encounter id as the page knows it; callback and sendResponse store it so a hang-up can be
     * reported against it even when the request itself used a voicemail id.
     */
    public String mainEncounterId;
    /**
     * Gates the one-time load in onPageFinished; sendResponse sets it back to true so the next
     * page load repeats that load.
     */
    public boolean firstEncountersLoad = true;
    /**
     * Delay in milliseconds before the inactivity PIN lock, parsed from the "timeout" extra in
     * onCreate.
     */
    public static long DISCONNECT_TIMEOUT;
    // identify on response of PinLockActivity
    int PIN_LOCK_RESULT = 22;
    // identify user gcm info
    public static String gcmUserId = "";
    public static String gcmPhoneNumber = "";
    public static String gcmPassword = "";
    /**
     * Raw timeout extra kept as text so it can be handed on to PinLockActivity unchanged; the
     * value "0" turns off the inactivity lock in disconnectCallback.
     */
    static String TIME_OUT = "";
    /**
     * Seconds left on a pending callback: set to 60 by callback, decremented once a second, set to
     * -1 by invalidateTimers, and passed on as the "countdown" extra.
     */
    public int callbackCounter;
    /**
     * Path of the last recording. It is static, so it outlives the activity, and every upload and
     * every playback of recorded audio reads whatever it last held.
     */
    private static String recordFilePath = "";
    private ExtAudioRecorder extAudioRecorder;
    public String currentEncounterId;
    private MediaPlayer mediaPlayer;
    /**
     * Becomes true only after prepare succeeds; togglePlayer and playAudio test it before starting
     * playback.
     */
    private boolean mediaPlayerPrepared;
    private LinearLayout linearPlayerContainer;
    private SeekBar currentTimeSlider;
    private TextView currentTimeLabel;
    private TextView remainingTimeLabel;
    private AudioManager audioManager;
    /**
     * Class name from the last performedModel call; sendXdpi compares it with "encounter" in one
     * device branch.
     */
    private String classNameField;
    private Provider provider;
    /**
     * Callback state: current holds the id being polled, old keeps that id after the call ends so
     * show_error can name it, and callbackError marks a hang-up still waiting to be shown.
     */
    private String oldCallbackEncounterId;
    private String currentCallbackEncounterId;
    private boolean callbackError;
    /**
     * Logged-in account from the extras; almost every request takes its credentials from it.
     */
    private Account user;
    /**
     * Separate model, used only to send the app version after the current encounter list loads.
     */
    public Account account = new Account();

    /**
     * Horizontal screen density from Utility; it is the key for every player-position and
     * button-width rule below.
     */
    float xdpi;
    /**
     * Premium flag from the account reload; it stays false until that response arrives, so
     * settings filled before then show the non-premium inputs.
     */
    boolean isPremium;

    /**
     * Refreshes the slider and both time labels from the player every 50 ms while a player exists.
     * It first removes itself so repeated posts don't stack. For example, at position 12000 ms of
     * a 45000 ms file the remaining label is built from 33000 ms. Once mediaPlayer is null the
     * loop stops reposting.
     */
    private Runnable moveSeekBarThread = new Runnable() {

        public void run() {

            handlerSlider.removeCallbacks(moveSeekBarThread);

            if (mediaPlayer != null) {

                int mediaPos = mediaPlayer.getCurrentPosition();

                int mediaMax = mediaPlayer.getDuration();

                currentTimeSlider.setProgress(mediaPos);
                currentTimeLabel.setText(Utility.formatAudioLength(mediaPos));
                remainingTimeLabel.setText(Utility.formatAudioLength(mediaMax - mediaPos));

                handlerSlider.postAtTime(moveSeekBarThread, SystemClock.uptimeMillis() + 50);

            }

        }

    };

    /**
     * Created anew in togglePlayer; the seek bar runnable and both player listeners post to it, so
     * it must exist before they run.
     */
    private Handler handlerSlider;

    /**
     * Reads the extras that onRestart, disconnectCallback and PinLockActivity fill in: "user" and
     * "timeout" must be present, a timeout that isn't a number makes Long.parseLong throw, and
     * "countdown" is parsed only when present.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // Density is read first because the player layout and button widths depend on it.
        xdpi = Utility.getXdpi(this);
        Log.d("XDPI", "" + xdpi);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        sharedPreferences = getSharedPreferences(Constants.sharedPreferenceCreator, Context.MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();

        Bundle extras = getIntent().getExtras();

        user = extras.getParcelable("user");
        TIME_OUT = extras.getString("timeout");
        fromPFLogin = extras.getBoolean("login");
        DISCONNECT_TIMEOUT = Long.parseLong(TIME_OUT);

        // Drops delegates left over from an earlier instance, so only this activity receives
        // performedModel for this account.
        user.clearDelegates();
        user.addDelegate(this);
        user.setCurrentContext(this);

        // An empty provider until the page is ready; the real provider list is built and loaded in
        // onPageFinished.
        provider = new Provider();

        currentCallbackEncounterId = extras.getString("currentCallbackEncounterId");
        if (getIntent().hasExtra("countdown")) {
            callbackCounter = Integer.parseInt(extras.getString("countdown"));
        }

        // Only sessions that did not come from OAuth schedule the token-expiry dialog; a
        // ParseException is only logged, and then no expiry timer is set.
        if (fromPFLogin == false) {
            try {
                resetToken();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Allows up to 8 MB of application cache for the page's assets.
        webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8); // 8MB
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);

        // Remote debugging of the page is turned on only when the app is built as debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Page script reaches the native side through the object named "droid"; it is registered
        // before the page loads so the first script run can already see it.
        webView.addJavascriptInterface(new AndroidBridge(user, webView, this, null), "droid");
        // Loading the page starts the chain that ends in onPageFinished, where the first lists and
        // settings are requested.
        webView.loadUrl("file:///android_asset/index.html");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.i(TAG, cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "PageDidFinishedLoading: " + url);

                // onDestroy loads about:blank, and that load must not start another round of
                // requests.
                if (!url.equalsIgnoreCase("about:blank")) {
                    Log.d(TAG, "loading Encounters...");

                    Log.d(TAG, "loading Providers...");

                    // First load only: shows the last list used, loads providers, applies the
                    // stored audio route and fills the settings fields, then fetches the account
                    // so the premium flag and e-mail fields can be updated when it answers.
                    if (firstEncountersLoad) {
                        restoreEncounterPreference();
                        provider = new Provider(user);
                        provider.setCurrentContext(MainActivity.this);
                        provider.addDelegate(MainActivity.this);
                        provider.load();

                        setSpeaker();

                        setSettingsData();
                        reloadUserInfo();
                    }
                    firstEncountersLoad = false;

                    // Runs on every page load, so the settings button always matches the user's
                    // provider flag.
                    webView.loadUrl("javascript: set_settings_button('" + jsText(user.getIsProvider()) + "')");

                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Always returns true, so the WebView never navigates by itself: tel: links open
                // the dialer, file: links load in this view, http and https links go to an outside
                // viewer, and any other scheme is dropped.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

                    startActivity(intent);
                } else if (url.startsWith("file:")) {
                    view.loadUrl(url);
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    // web pages open in the browser, away from the droid bridge
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }
        });

        // Every routing method below goes through this AudioManager.
        audioManager = (AudioManager) MainActivity.this.getSystemService(AUDIO_SERVICE);

        // player
        linearPlayerContainer = (LinearLayout) findViewById(R.id.linearPlayerContainer);

        currentTimeSlider = (SeekBar) findViewById(R.id.currentTimeSlider);
        currentTimeLabel = (TextView) findViewById(R.id.currentTimeLabel);
        remainingTimeLabel = (TextView) findViewById(R.id.remainingTimeLabel);

        // Both flags start false, so the first onRestart shows the PIN lock.
        fromContacts = false;
        skipPinLock = false;
    }

    // RELOAD USER INFO
    private void reloadUserInfo() {
        // The credentials are placed in the URL, passed through Uri.encode so characters such as @
        // or : in them stay out of the host part, and are also set on the RestService.
        String rest_uri = "api/account.json";
        String url = Base.getApiSecurity() + Uri.encode(user.getUsername()) + ":" + Uri.encode(user.getPassword()) + "@" + Base.getApiHost() + rest_uri;

        RestService restService = new RestService(loginCallback(), MainActivity.this, url, RestService.GET);
        restService.setHttpUsername(user.getUsername());
        restService.setHttpPassword(user.getPassword());
        restService.execute();
    }

    // RELOAD USER INFO
    public Handler loginCallback() {
        // Expects {"account": {"push_notification": ..., "premium": ...}}; the e-mail fields are
        // filled from the local user, not from the response. A missing key throws JSONException,
        // and only the scripts run before it take effect.
        return new ModelHandler(user) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    JSONObject json = new JSONObject(msg.obj.toString());
                    JSONObject jobject = json.getJSONObject("account");
                    webView.loadUrl("javascript:setPushNotificationsFlip('" + jsText(jobject.getString("push_notification")) + "')");
                    webView.loadUrl("javascript: $('#email').val('" + jsText(user.getEmail()) + "')");
                    webView.loadUrl("javascript: $('#new_email').val('" + jsText(user.getFailsafeEmail()) + "')");
                    webView.loadUrl("javascript: $('#email_premium').val('" + jsText(user.getEmail()) + "')");
                    // Stores the flag for later calls to setSettingsData and loadEncounters, then
                    // applies it to the settings inputs right away.
                    isPremium = jobject.getBoolean("premium");
                    webView.loadUrl("javascript:toggle_inputs_settings('" + (isPremium ? "premium" : "") + "')");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Applies the stored audio route
     */
    protected void setSpeaker() {
        // A missing value counts as "internal"; a stored value that matches none of the three
        // names leaves the current route as it is.
        SharedPreferences preferences = getSharedPreferences("audioRoute", Context.MODE_PRIVATE);
        String audioSelected = preferences.getString("mode", "internal");
        Log.d(TAG, "audio selected: " + audioSelected);
        if (audioSelected.equalsIgnoreCase("internal")) {
            speakerOff();
        } else if (audioSelected.equalsIgnoreCase("speaker")) {
            speakerOn();
        } else if (audioSelected.equalsIgnoreCase("bluetooth")) {
            bluetoothOn(false);
        }
    }

    /**
     * Routes audio over Bluetooth SCO only when A2DP audio is on, and only then stores
     * "bluetooth". setSpeaker passes false so a restored route fails silently, while the route
     * dialog passes true to show an alert.
     */
    private void bluetoothOn(boolean showAlert) {
        // Checks whether A2DP Bluetooth audio is connected
        if (audioManager.isBluetoothA2dpOn()) {
            Log.d(TAG, "BLUETOOTH A2dpOn");
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            // persist
            SharedPreferences settings = getSharedPreferences("audioRoute", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("mode", "bluetooth");
            editor.commit();
        } else if (showAlert) {
            Utility.alert(this, "Bluetooth", "No bluetooth device connected");
        }
    }

    @Override
    public void onRestart() {
        Log.d(TAG, "onRestart");
        super.onRestart();
        // The player is hidden and stopped each time the activity comes back.
        hidePlayer();

        // Returning from the contact picker or from a PIN result skips the lock once; every other
        // restart opens PinLockActivity with the same extras onCreate reads.
        if (!fromContacts && !skipPinLock) {
            Intent intent = new Intent(this, PinLockActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("user", user);
            bundle.putString("timeout", TIME_OUT);
            bundle.putBoolean("login", fromPFLogin);
            bundle.putString("countdown", "" + callbackCounter);
            bundle.putString("currentCallbackEncounterId", currentCallbackEncounterId);
            intent.putExtras(bundle);
            startActivityForResult(intent, PIN_LOCK_RESULT);
        } else {
            // Each flag covers a single return, so both are cleared here.
            fromContacts = false;
            skipPinLock = false;
        }
    }

    /**
     * Acts only when the stored route is "internal": onPause passes true to turn the speakerphone
     * on, and onResume passes false to turn it off again. Speaker and Bluetooth routes are left
     * alone.
     */
    public void noPrefsSpeaker(Boolean value) {
        SharedPreferences preferences = getSharedPreferences("audioRoute", Context.MODE_PRIVATE);
        String audioSelected = preferences.getString("mode", "internal");
        if (audioSelected.equalsIgnoreCase("internal")) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(value);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // The player is hidden before release because hidePlayer releases only a player that is
        // playing, and a paused one would otherwise be kept.
        hidePlayer();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Blank page, so no script keeps running; onPageFinished ignores this URL.
        webView.loadUrl("about:blank");
        trimCache(this);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Only the internal route is changed here, and onResume undoes it.
        noPrefsSpeaker(true);

        hidePlayer();
        // Downloaded audio in the cache folder is deleted each time the screen is paused.
        trimCache(this);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        hidePlayer();
        trimCache(this);

        // PIN LOCK
        stopDisconnectTimer();
        // Both lock timers stop while the activity is hidden; onResume restarts only the
        // inactivity timer, not the token timer.
        stopDisconnectTokenTimer();
    }

    /**
     * Stores every class name reported to performedModel, including Provider and the setting
     * results; null is ignored, so the previous value stays.
     */
    private void storeEncounterPreference(String encounterName) {
        SharedPreferences encounterPreference = this.getSharedPreferences("encounter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = encounterPreference.edit();
        if (encounterName != null) {
            editor.putString("encounterClass", encounterName);
            editor.commit();
        }
    }

    private void restoreEncounterPreference() {
        SharedPreferences encounterPreference = this.getSharedPreferences("encounter", Context.MODE_PRIVATE);
        // Voicemails and PastEncounter pick those lists; every other stored value, including the
        // default "Provider" and the setting results, loads the current encounters.
        String encounterName = encounterPreference.getString("encounterClass", "Provider");
        if (encounterName.equalsIgnoreCase("Voicemails")) {
            user.voicemails();
        } else if (encounterName.equalsIgnoreCase("PastEncounter")) {
            user.pastEncounters();
        } else {
            user.loadEncounters();
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Turns off the speakerphone that onPause turned on, for the internal route only.
        noPrefsSpeaker(false);

        // Each resume gives a full inactivity period before the PIN lock.
        resetDisconnectTimer();
    }

    @Override
    public void performedModel() {
        // Called with no payload after a settings save; the page shows its settings alert, the
        // fields are filled again from the user, and the loading state is cleared.
        Log.d(TAG + "#performedModel", "NULL attr");

        webView.loadUrl("javascript:showSettingsAlert()");
        setSettingsData();
        loaded();
    }

    @Override
    public void performedModel(String attr, String class_name) {

        // Turns the model text into one line for a script argument: every whitespace character
        // becomes a space, literal backslash-quote pairs become apostrophes, and literal
        // backslash-r-backslash-n sequences become <br>.
        String escapedText = attr.replaceAll("\\s", " ");
        escapedText = escapedText.replace("\\\"", "'");
        // The double line break is replaced first so it becomes one <br>; the order ending with
        // the single break would otherwise turn it into two.
        escapedText = escapedText.replace("\\r\\n\\r\\n", "<br>");
        escapedText = escapedText.replace("\\r\\n \\r\\n", "<br>");
        escapedText = escapedText.replace("\\r\\n", "<br>");
        escapedText = jsText(escapedText);
        Log.d(TAG, "performedModel class:" + class_name);
        // Every class name is stored, so restoreEncounterPreference picks up the last list shown.
        storeEncounterPreference(class_name);
        classNameField = class_name;
        if (class_name.equalsIgnoreCase("Encounter")) {
            // Passes the encounters with the list kind "current", the temp audio folder, the
            // provider flag, the callback id being polled, the premium flag and the paid flag.
            webView.loadUrl("javascript:loadEncounters('" + escapedText + "', 'current', '" + Utility.getTmpDir(this) + "', '" + jsText(user.getIsProvider()) + "', '" + jsText(currentCallbackEncounterId) + "', '" + isPremium + "', '" + jsText(user.getPaid()) + "')");
            encounterListsCount();
            // A hang-up recorded by checkEncounterCallback is shown only now, after the current
            // list has been redrawn.
            checkCallbackError();

            // update app version
            account.setUsername(user.getUsername());
            account.setPin(user.getPin());
            account.setDelegate(this);
            try {
                account.updateAppVersion(Utility.getAppVersion(this));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        } else if (class_name.equalsIgnoreCase("PastEncounter")) {
            webView.loadUrl("javascript:loadEncounters('" + escapedText + "', 'past', '" + Utility.getTmpDir(this) + "', '" + jsText(user.getIsProvider()) + "')");
            encounterListsCount();
        } else if (class_name.equalsIgnoreCase("Provider")) {
            // Fills the provider select from the list loaded in onPageFinished.
            fillProvidersSelect();
        } else if (class_name.equalsIgnoreCase("SettingSuccess") || class_name.equalsIgnoreCase("SettingSuccessClose")) {
            // Both success names end here; only the Close form also closes the settings panel.
            if (class_name.equalsIgnoreCase("SettingSuccessClose"))
                webView.loadUrl("javascript:closeUpdateSettings()");
        } else if (class_name.equalsIgnoreCase("SettingError")) {
            // The already escaped text is placed inside the alert text.
            webView.loadUrl("javascript:alert_msg('settings_alert', 'Error', 'There are some errors saving your settings: " + escapedText + "');");
            webView.loadUrl("javascript:$('#settings_done').removeClass('ui-btn-active');");
        } else if (class_name.equalsIgnoreCase("Voicemails")) {
            // Voicemails are drawn with a blank callback id.
            webView.loadUrl("javascript:loadEncounters('" + escapedText + "', 'voicemails', '" + Utility.getTmpDir(this) + "', '" + jsText(user.getIsProvider()) + "', ' ', '" + isPremium + "', '" + jsText(user.getPaid()) + "')");
            encounterListsCount();
        }

        // The loading indicator is cleared for every class name, including ones no branch matched.
        loaded();
    }

    /**
     * Shows the pending hang-up error against the id of the ended call, then clears all callback
     * state so the error appears only once.
     */
    private void checkCallbackError() {
        if (callbackError == true) {
            webView.loadUrl("javascript: show_error('" + jsText(oldCallbackEncounterId) + "', 'The other party did not answer. Try again.')");
            currentEncounterId = null;
            currentCallbackEncounterId = null;
            oldCallbackEncounterId = null;
            callbackError = false;
        }
    }

    public void setSettingsData() {
        // Fills every settings field from the local user. The new PIN and confirm fields are
        // emptied, and the current PIN field gets the stored PIN.
        webView.loadUrl("javascript:setPushNotificationsFlip('" + jsText(user.getPushNotification()) + "')");
        webView.loadUrl("javascript:setNotificationsFlip('" + jsText(user.getNotificationSettings()) + "')");
        webView.loadUrl("javascript:$('#mobile_premium').val(formatLocal('US', '" + jsText(user.getPrimaryPhoneNumber()) + "'))");
        webView.loadUrl("javascript:$('#secondary').val(formatLocal('US', '" + jsText(user.getSecondaryPhoneNumber()) + "'))");
        webView.loadUrl("javascript:$('#email').val('" + jsText(user.getEmail()) + "')");
        webView.loadUrl("javascript:$('#pin').val('')");
        webView.loadUrl("javascript:$('.current-pin input').val('" + jsText(user.getPin()) + "')");
        webView.loadUrl("javascript:$('#pin-confirm').val('')");
        webView.loadUrl("javascript:$('#new_sms').val('" + jsText(user.getFailsafeSms()) + "')");
        webView.loadUrl("javascript:$('#new_email').val('" + jsText(user.getFailsafeEmail()) + "')");
        webView.loadUrl("javascript:$('#new_failsafe_phone').val('" + jsText(user.getFailsafePhone()) + "')");
        // Uses whatever premium flag is known now; before the account reload answers this is the
        // non-premium form.
        webView.loadUrl("javascript:toggle_inputs_settings('" + (isPremium ? "premium" : "") + "')");

        // The provider name header is written only when the provider flag is the string "true",
        // compared without case.
        if (user.getIsProvider().equalsIgnoreCase("true")) {
            webView.loadUrl("javascript:$('.provider_name').html('" + jsText(user.getFirstName() + " " + user.getLastName()) + "')");
        }
    }

    /*********************************************************************************************************************************
     * android audio record controllers
     */
    public void startRecording(String encounterId, String fileType) {

        Log.d(TAG, "Started Recording: " + fileType);

        // File name per recording kind, for example "response" for encounter 12 gives
        // encounter_12_instructions.wav in the temp folder. An unknown kind leaves the previous
        // path in place, so the new recording writes over that file.
        if (fileType.equalsIgnoreCase("response")) {
            recordFilePath = Utility.getTmpDir(this) + "encounter_" + encounterId + "_instructions.wav";
        } else if (fileType.equalsIgnoreCase("fwdOffice")) {
            recordFilePath = Utility.getTmpDir(this) + "encounter_" + encounterId + "_fwd_office.wav";
        } else if (fileType.equalsIgnoreCase("fwdDoctor")) {
            recordFilePath = Utility.getTmpDir(this) + "encounter_" + encounterId + "_fwd_doctor.wav";
        } else if (fileType.equalsIgnoreCase("phoneConcierge")) {
            recordFilePath = Utility.getTmpDir(this) + "encounter_" + encounterId + "_phone_concierge.wav";
        } else if (fileType.equalsIgnoreCase("markUrgent")) {
            recordFilePath = Utility.getTmpDir(this) + "encounter_" + encounterId + "_mark_urgent.wav";
        }

        // reset current encounter and hide player when rec
        currentEncounterId = "";
        // Any playback stops before recording, and the page button goes back to "play". The
        // cleared current id makes the next togglePlayer build a new player.
        hidePlayer();
        webView.loadUrl("javascript: force_player_button_status('" + jsText(encounterId) + "', 'play')");

        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setMode(AudioManager.MODE_NORMAL);

        // recording routine
        extAudioRecorder = ExtAudioRecorder.getInstanse(false);
        extAudioRecorder.setOutputFile(recordFilePath);
        extAudioRecorder.prepare();
        extAudioRecorder.start();
    }

    /**
     * Stops and releases the recorder, so stopRecording must follow a startRecording; the file at
     * recordFilePath is then what uploads and playback use.
     */
    public void stopRecording() throws IOException {

        Log.d(TAG, "Stop Recording");
        Log.d(TAG, "Audio Path: " + recordFilePath);

        extAudioRecorder.stop();
        extAudioRecorder.release();

        // chmod 600 leaves the recording readable and writable only by the app's own user.
        Runtime.getRuntime().exec(new String[]{"chmod", "600", recordFilePath});

        // auto pick audio path after audio routine
        setSpeaker();
    }

    /**
     * Starts a Download task for the encounter's audio; the task gets the web view and this
     * activity so it can report into the page itself. isPaid is only logged.
     */
    public void downloadEncounterAudio(String encounterId, String encounterType, String encounterIdVoicemail, String isPaid, String pendingPaid) {
        ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());

        // The paid-request alert only informs the user; the download below still runs.
        if (pendingPaid.equalsIgnoreCase("true")) {
            Utility.alert(MainActivity.this,
                    "Paid Request In Progress!",
                    "Ringadoc is reaching out to the patient now. If the patient accepts the fee, you will be " +
                            "alerted with a new chain of notifications and the symbol next to this message will change" +
                            " to a green \"$\".\n\n" +
                            "If the patient declines or doesn't respond, this message will automatically be set as a " +
                            "non-urgent message for the office. No further action is necessary.");
        }

        Log.d(TAG, "#downloadEncounterAudio");
        Log.d(TAG, "Encounter ID: " + encounterId);
        Log.d(TAG, "Encounter Ty: " + encounterType);
        Log.d(TAG, "Voicemail ID: " + encounterIdVoicemail);
        Log.d(TAG, "   Is Paid\t: " + isPaid);

        Download download = new Download();
        download.setUser(user);
        download.setWebView(webView);
        download.setContext(contextWrapper);
        download.setEncounterId(encounterId);
        download.setEncounterType(encounterType);
        download.setVoicemailId(encounterIdVoicemail);
        download.setActivity(MainActivity.this);
        download.execute();
    }

    /**
     * Upload the recorded file to the server
     * as a "summary" file.
     *
     * @param encounterId of an message,
     *                    can be a either Voicemail message
     *                    or a normal encounter.
     */
    public void sendResponse(String encounterId, String encounterIdVoicemail) {
        // The next page load will repeat the first-load work, reloading lists and settings.
        firstEncountersLoad = true;

        Log.d(TAG, "#sendResponse");
        Log.d(TAG, "Encounter ID: " + encounterId);
        Log.d(TAG, "Voicemail ID: " + encounterIdVoicemail);

        String recordId = encounterId;

        // A voicemail id is used when one is given and isn't "undefined" or empty; otherwise the
        // encounter id is used.
        if (encounterIdVoicemail == null || encounterIdVoicemail.equalsIgnoreCase("undefined") || encounterIdVoicemail.equalsIgnoreCase("")) {
            recordId = encounterId;
        } else {
            recordId = encounterIdVoicemail;
        }


        mainEncounterId = encounterId;

        ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());

        Upload upload = new Upload();
        upload.setUser(user);
        upload.setWebView(webView);
        upload.setContext(contextWrapper);
        upload.setEncounterId(recordId);
        upload.setMainActivity(this);
        upload.setPostUrl("api/encounters/" + recordId + ".json");
        // The file name always uses the page's encounter id, matching startRecording's "response"
        // name. For example, encounter 12 with voicemail 40 PUTs to api/encounters/40.json with
        // encounter_12_instructions.wav.
        upload.setFileUrl(Utility.getTmpDir(contextWrapper) + "encounter_" + encounterId + "_instructions.wav");
        upload.setEncounterFileStringBody("encounters/" + recordId + "/summary");
        upload.setType("summary");
        upload.setRequestType("put");
        upload.setVoicemailEncounterId(encounterId);

        upload.execute();
    }

    public void encounterListsCount() {
        // Asks the server for the counts of new, completed and voicemail items; the callback
        // pushes them into the page.
        String rest_uri = "api/encounters/list_count.json";
        String url = Base.getApiSecurity() + Uri.encode(user.getUsername()) + ":" + Uri.encode(user.getPassword()) + "@" + Base.getApiHost() + rest_uri;

        RestService restService = new RestService(encounterListsCountCallback(), getApplicationContext(), url, RestService.GET);
        restService.setHttpUsername(user.getUsername());
        restService.setHttpPassword(user.getPassword());
        restService.execute();
    }

    public Handler encounterListsCountCallback() {
        return new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG+" encounterListsCount", msg.obj.toString());

                try {
                    // Expects an object with "new", "completed" and "voicemail"; a missing key
                    // throws JSONException, only the stack trace is printed, and the counts stay
                    // as they were.
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    String new_count = jsonObject.getString("new");
                    String completed_count = jsonObject.getString("completed");
                    String voicemails = jsonObject.getString("voicemail");

                    webView.loadUrl("javascript: update_list_count_callback('" + jsText(new_count) + "', '" + jsText(completed_count) + "', '" + jsText(voicemails) + "')");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        };
    }

    /**
     * Ends any Bluetooth SCO link, turns on the speakerphone, leaves the mode at MODE_NORMAL, and
     * stores "speaker" so setSpeaker restores it later.
     */
    public void speakerOn() {
        Log.d(TAG, "speaker ON");
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
        // persist
        SharedPreferences settings = getSharedPreferences("audioRoute", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("mode", "speaker");
        editor.commit();
    }

    /**
     * Like speakerOn, but the mode switch ends on MODE_IN_CALL with the speakerphone off, and
     * "internal" is stored.
     */
    public void speakerOff() {
        Log.d(TAG, "speaker OFF");
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setSpeakerphoneOn(false);
        // persist
        SharedPreferences settings = getSharedPreferences("audioRoute", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("mode", "internal");
        editor.commit();
    }

    /**
     * Adds every loaded provider to the page's select; nothing is added while the list is empty.
     */
    public void fillProvidersSelect() {
        Log.d(TAG, "#fillProvidersSelect");
        if (provider.getProviders().size() > 0) {
            String selected = "";

            List<Provider> providers = provider.getProviders();
            for (Provider prov : providers) {
                // The provider whose id, as text, equals the user's failsafe doctor, compared
                // without case, is sent as "selected".
                if (user.getFailsafeDoctor().equalsIgnoreCase("" + prov.getId())) {
                    selected = "selected";
                }
                webView.loadUrl("javascript: add_provider_select('" + jsText(prov.getId()) + "', '" + jsText(prov.getName()) + "', '" + selected + "');");
                // Reset after each provider so that only the matching row is marked.
                selected = "";
            }
        }
    }

    /**
     * Deletes the whole cache folder tree, and the folder itself with it; any error is only
     * logged.
     */
    public static void trimCache(Context context) {
        Log.d(TAG, "Cleaning cache folder of audio files");
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
            Log.d(TAG, "Cache dir ERROR");
        }
    }

    /**
     * Deletes depth first: for a directory each child is removed before the directory itself, and
     * a plain file skips the loop and is deleted at once. The first failed child ends the walk and
     * returns false, leaving the rest in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    /*******************************************************************************************************************************
     * Android Player
     */

    public void showPlayer(String type) {

        // The first margin comes from density-independent units, for example 190 dp at a density
        // of 2.0 gives 380 px. setDevicePlayerTop below then applies the density-specific position
        // for the known xdpi ranges.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) linearPlayerContainer.getLayoutParams();

        Resources r = getApplicationContext().getResources();

        if (type.equalsIgnoreCase("patientMessage")) {
            int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190, r.getDisplayMetrics());
            layoutParams.setMargins(0, marginTop, 0, 0);
        } else if (type.equalsIgnoreCase("providerResponse")) {
            int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 370, r.getDisplayMetrics());
            layoutParams.setMargins(0, marginTop, 0, 0);
        }

        linearPlayerContainer.setLayoutParams(layoutParams);
        // The container becomes visible only while a current id is set.
        if (currentEncounterId != null) {
            linearPlayerContainer.setVisibility(View.VISIBLE);
        }

        setDevicePlayerTop(type);

        // Asks the page which page is showing; the answer comes back through the page's own
        // script.
        webView.loadUrl("javascript:get_current_page()");


    }

    public void showAudioPlayer() {
    }

    /**
     * Always hides the container, but releases the player only while it is playing; a paused
     * player is kept so togglePlayer can resume it.
     */
    public void hidePlayer() {
        linearPlayerContainer.setVisibility(View.INVISIBLE);

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Moves the player's top margin by a fixed amount for each xdpi range; outside these ranges
     * the margin is left as it is. Ranges are tested in order, so an xdpi of exactly 314 takes the
     * 300–314 branch and exactly 320 takes the 314–320 branch.
     */
    public void setPlayerTop(int top) {

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) linearPlayerContainer.getLayoutParams();

        // For example, xdpi 170 with a requested top of 380 gives a margin of 295.
        if (xdpi >= 160 && xdpi <= 180) {
            top = top - 85;
            layoutParams.setMargins(0, top, 0, 0);
        } else if (xdpi >= 240 && xdpi <= 263) {
            layoutParams.setMargins(0, top, 0, 0);
        } else if (xdpi >= 300 && xdpi <= 314) {
            // For the matching device name, 620 becomes 620+105+95 = 820 and any other top gets
            // 155+95 more.
            if (Utility.getDeviceName().equalsIgnoreCase("Samsung SCH-I535")) {
                if (top == 620) {
                    top += 105;
                } else {
                    top += 155;
                }
            }
            top += 95;
            layoutParams.setMargins(0, top, 0, 0);
        } else if (xdpi >= 314 && xdpi <= 320) {
            top += 130;
            layoutParams.setMargins(0, top, 0, 0);
        } else if (xdpi > 320 && xdpi < 327) {
            // Only tops of 600 and 450 move here, both by 110; any other top is used as given.
            if (top == 600) {
                top += 110;
            } else if (top == 450) {
                top += 110;
            }
            layoutParams.setMargins(0, top, 0, 0);
        }
    }

    /**
     * Overrides the widths of the page's action buttons for each density range. The checks run in
     * order, so 316 is handled by the first range and 320 by the second; type and the provider
     * kind choose which buttons change.
     */
    public void sendXdpi(String isProvider, String type) {
        String device_name = Utility.getDeviceName();
        // For 260 < xdpi ≤ 316, voicemail rows use two buttons at about 49.5% each, and other rows
        // use three at about 33%.
        if (xdpi > 260 && xdpi <= 316) {
            if (type.equalsIgnoreCase("voicemail")) {
                webView.loadUrl("javascript: $('.button_2').attr('style', 'width:49.5% !important');");
                webView.loadUrl("javascript: $('.paid_symbol_link').attr('style', 'width:49% !important')");
            } else {
                webView.loadUrl("javascript: $('.button_2').attr('style', 'width:33.3% !important');");
                webView.loadUrl("javascript: $('.paid_symbol_link').attr('style', 'width:33% !important')");
                webView.loadUrl("javascript: $('.btn-mg2').attr('style', 'width: 33% !important')");
            }
            webView.loadUrl("javascript: $('.btn_send_msg').attr('style', 'width: 33.3% !important', 'margin-right:.8% !important');");
            webView.loadUrl("javascript: $('.btn_archive').attr('style', 'width: 30% !important');");
            webView.loadUrl("javascript: $('.btn-mg1').attr('style', 'width: 33% !important');");
            webView.loadUrl("javascript: $('.box_shadow_right').attr('style', 'width: 31.5% !important');");
            webView.loadUrl("javascript: $('.paid_symbol_icon_encounter').attr('style', 'top:0px !important')");
            webView.loadUrl("javascript: $('.paid_symbol_icon_voicemail').attr('style', 'top:0px !important')");
            webView.loadUrl("javascript: $('.btn_forward').attr('style', 'width: 33% !important')");
            // A "doctors_office" account gets two-column widths on top of the settings above.
            if (isProvider.equalsIgnoreCase("doctors_office")) {
                webView.loadUrl("javascript: $('.paid_symbol_link').attr('style', 'width:50% !important')");
                webView.loadUrl("javascript: $('.forward').attr('style', 'width:49.5% !important')");
                webView.loadUrl("javascript: $('.button_2-2').attr('style', 'width: 49% !important');");
            }
            // large screens
        } else if (xdpi >= 316 && xdpi <= 320) {

            webView.loadUrl("javascript: set_phone_concierge_margin('38px !important', '52px !important');");

            webView.loadUrl("javascript: $('.button_2').attr('style', 'width:49.5% !important');");

            webView.loadUrl("javascript: $('.paid_symbol_icon_encounter').attr('style', 'top:0px !important')");
            webView.loadUrl("javascript: $('.paid_symbol_icon_voicemail').attr('style', 'top:0px !important')");

            if (isProvider.equalsIgnoreCase("doctors_office")) {
                webView.loadUrl("javascript: $('.paid_symbol_link').attr('style', 'width:50% !important')");
                webView.loadUrl("javascript: $('.forward').attr('style', 'width:49.5% !important')");
            }

            // On the matching device name, these widths are written again, and further ones are
            // added when the last list shown was "encounter".
            if (device_name.equalsIgnoreCase("LGE Nexus 4")) {
                webView.loadUrl("javascript: $('.button_2').attr('style', 'width:50% !important');");
                webView.loadUrl("javascript: $('.paid_symbol_link').attr('style', 'width:49% !important')");
                webView.loadUrl("javascript: $('.btn_send_msg').attr('style', 'width: 33.3% !important', 'margin-right:.8% !important');");
                webView.loadUrl("javascript: $('.btn_archive').attr('style', 'width: 30% !important');");
                if (classNameField.equalsIgnoreCase("encounter")) {
                    webView.loadUrl("javascript: $('.paid_symbol_link').attr('style', 'width:32.8% !important')");
                    webView.loadUrl("javascript: $('.btn-mg1').attr('style', 'width: 33% !important');");
                    webView.loadUrl("javascript: $('.box_shadow_right').attr('style', 'width: 31.5% !important');");
                    webView.loadUrl("javascript: $('.btn_forward').attr('style', 'width: 31% !important')");
                }
            }
            // large screens
        } else if (xdpi >= 320) {

            webView.loadUrl("javascript: set_phone_concierge_margin('38px !important', '52px !important');");

            webView.loadUrl("javascript: $('.paid_symbol_icon_encounter').attr('style', 'top:0px !important')");
            webView.loadUrl("javascript: $('.paid_symbol_icon_voicemail').attr('style', 'top:0px !important')");

            if (isProvider.equalsIgnoreCase("doctors_office")) {
                webView.loadUrl("javascript: $('.btn_complete').attr('style', 'width: 33% !important');");
                webView.loadUrl("javascript: $('.btn-mg1').attr('style', 'width: 33% !important');");
                webView.loadUrl("javascript: $('.btn_fwd_provider').attr('style', 'width:33% !important')");
                webView.loadUrl("javascript: $('.btn_forward').attr('style', 'width: 49.5% !important')");
                webView.loadUrl("javascript: $('.button_2').attr('style', 'width:49.5% !important');");
                webView.loadUrl("javascript: $('.button_2-2').attr('style', 'width: 49%.5 !important');");
                webView.loadUrl("javascript: $('.paid_symbol_link').attr('style', 'width:49.5% !important')");
            }

            // The non-office rules depend on the row type; rows that are neither voicemail nor
            // encounter get only the shared settings above.
            if (type.equalsIgnoreCase("voicemail") && !isProvider.equalsIgnoreCase("doctors_office")) {
                webView.loadUrl("javascript: $('.btn_callback').attr('style', 'width:33% !important');");
                webView.loadUrl("javascript: $('.button_2').attr('style', 'width:50% !important');");
                webView.loadUrl("javascript: $('.paid_symbol_link').attr('style', 'width:49% !important')");
                webView.loadUrl("javascript: $('.btn_send_msg').attr('style', 'width: 33.3% !important', 'margin-right:.8% !important');");
                webView.loadUrl("javascript: $('.btn_archive').attr('style', 'width: 30% !important');");
            } else if (type.equalsIgnoreCase("encounter") && !isProvider.equalsIgnoreCase("doctors_office")) {
                webView.loadUrl("javascript: $('.paid_symbol_link').attr('style', 'width:33% !important')");
                webView.loadUrl("javascript: $('.btn-mg1').attr('style', 'width: 33% !important');");
                webView.loadUrl("javascript: $('.btn-mg2').attr('style', 'width: 33% !important');");
                webView.loadUrl("javascript: $('.box_shadow_right').attr('style', 'width: 33% !important');");
                webView.loadUrl("javascript: $('.btn_forward').attr('style', 'width: 33% !important')");
            }
        }
    }

    /**
     * Builds a new player for one audio file and attaches the completion and seek listeners. It
     * does not start playback; togglePlayer does that.
     */
    public void setupPlayer(final String encounterId, final String type) {

        // The transcription text is set only for patient audio, not for any of the recorded kinds.
        if (!type.equalsIgnoreCase("providerResponse") && !type.equalsIgnoreCase("fwdOffice") && !type.equalsIgnoreCase("fwdDoctor") && !type.equalsIgnoreCase("phoneConcierge") && !type.equalsIgnoreCase("markUrgent")) {
            webView.loadUrl("javascript: set_transcription_text('" + jsText(encounterId) + "');");
        }
        Log.d(TAG, "setupPlayer: " + encounterId + " | audioType: " + type);

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();

        ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());

        String audioFile = "";

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) linearPlayerContainer.getLayoutParams();

        // Patient messages use the downloaded file, and every recorded kind plays the last
        // recording; any other type leaves the path empty.
        if (type.equalsIgnoreCase("patientMessage")) {
            audioFile = Utility.patientMessageAudioPath(encounterId, contextWrapper);
        } else if (type.equalsIgnoreCase("providerResponse") || type.equalsIgnoreCase("fwdOffice") || type.equalsIgnoreCase("fwdDoctor") || type.equalsIgnoreCase("phoneConcierge") || type.equalsIgnoreCase("markUrgent")) {
            audioFile = recordFilePath;
        }

        linearPlayerContainer.setLayoutParams(layoutParams);

        // Stored so togglePlayer can tell whether the next request is for the same file.
        currentEncounterId = encounterId;

        mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        // Playback is sent on the voice-call stream, so the speakerphone and SCO routing set
        // elsewhere apply to it.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

        // A failed load leaves mediaPlayerPrepared false, which togglePlayer checks before
        // playing.
        mediaPlayerDataSourceAndPrepare(audioFile);

        // At the end of the file the ticks stop, the slider and elapsed label go back to zero, the
        // remaining label shows the full length, and the page is told to update the row's button.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "MediaPlayer Completion");
                handlerSlider.removeCallbacks(moveSeekBarThread);

                currentTimeSlider.setProgress(0);
                currentTimeLabel.setText("00:00");
                if (mediaPlayer != null) {
                    remainingTimeLabel.setText(Utility.formatAudioLength(mediaPlayer.getDuration()));
                }
                webView.loadUrl("javascript: item_list_player_status('" + jsText(encounterId) + "', '" + jsText(type) + "')");
            }
        });

        // Only a drag by the user seeks; progress set by the tick runnable is ignored.
        currentTimeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                if (fromUser) {
                    mediaPlayer.seekTo(progressValue);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Letting go of the slider resumes a paused player and restarts the 50 ms ticks.
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    webView.loadUrl("javascript: item_list_player_status('" + jsText(currentEncounterId) + "', '" + jsText(type) + "')");
                    handlerSlider.removeCallbacks(moveSeekBarThread);
                    handlerSlider.postAtTime(moveSeekBarThread, SystemClock.uptimeMillis() + 50);
                }
            }
        });
    }

    /**
     * Plays or pauses the audio of one row. A new id or a missing player rebuilds the player
     * first; when loading failed it only clears the loading state.
     */
    public void togglePlayer(String encounterId, String type) {

        Log.d(TAG, "togglePlayer: " + encounterId + " | audioType: " + type);

        // Fails with an exception when currentEncounterId is null; the methods that clear it set
        // it to an empty string, which simply forces a rebuild.
        if (!currentEncounterId.equalsIgnoreCase(encounterId) || mediaPlayer == null) {
            Log.d(TAG, "reset player in toggle");
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
            }
            mediaPlayer = null;
            setupPlayer(encounterId, type);

            // A new player is built on the voice-call stream, so the stored route is applied
            // again.
            setSpeaker();
        }

        // a missing or unreadable file leaves the player unprepared, with nothing to play
        if (!mediaPlayerPrepared) {
            loaded();
            return;
        }

        // The player is shown before the slider is set so the page can switch the row's button at
        // the same moment.
        showPlayer(type);

        webView.loadUrl("javascript: item_list_player_status('" + jsText(encounterId) + "', '" + jsText(type) + "')");


        // Slider units are milliseconds, matching getCurrentPosition and seekTo.
        currentTimeSlider.setMax(mediaPlayer.getDuration());
        currentTimeSlider.setProgress(mediaPlayer.getCurrentPosition());

        // The same call both pauses and resumes.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.start();
        }

        loaded();

        setDevicePlayerTop(type);

        // A fresh handler is made on every toggle, and the ticks start right away.
        handlerSlider = new Handler();
        handlerSlider.removeCallbacks(moveSeekBarThread);
        handlerSlider.post(moveSeekBarThread);

    }

    public void loading(String type) {
        // Any playback stops when a loading state begins; "encounters" uses the page's plain
        // loading view, and everything else uses the full-screen one.
        hidePlayer();
        if (type.equals("encounters")) {
            webView.loadUrl("javascript:loading()");
        } else {
            webView.loadUrl("javascript:loading('full')");
        }
    }

    public void loaded() {
        webView.loadUrl("javascript:loaded()");
    }

    private static String jsText(Object value) {
        String text = String.valueOf(value);
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ' || c == '.' || c == ',' || c == '_' || c == '-' || c == '@') {
                builder.append(c);
            } else {
                // Four hex digits cover any Java char; a character outside the basic plane is
                // already two chars and gets two escapes.
                builder.append(String.format("\\u%04x", (int) c));
            }
        }
        return builder.toString();
    }

    /**
     * Loads and prepares the file synchronously; errors from either step are only printed, and the
     * flag tells the caller whether playback can start.
     */
    public void mediaPlayerDataSourceAndPrepare(String file) {

        // Reset first, so a failed load never leaves the flag from an earlier file.
        mediaPlayerPrepared = false;
        try {
            mediaPlayer.setDataSource(file);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            mediaPlayer.prepare();
            // Set only when prepare returns normally; if setDataSource failed, prepare throws as
            // well and the flag stays false.
            mediaPlayerPrepared = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void forwardToOffice(String encounterId) {
        // The page shows the row as done before either request is sent.
        hidePlayer();

        webView.loadUrl("javascript: show_message_completed('Message forwarded to office.', '" + jsText(encounterId) + "');");

        // Integer.parseInt throws NumberFormatException for an id that isn't a number, before any
        // request goes out.
        Encounter encounter = new Encounter(Integer.parseInt(encounterId));
        encounter.setMainActivity(this);
        encounter.setAccount(user);
        encounter.forwardToOffice();

        ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
        // The last recording goes up to the forward_to_office endpoint as type "fwdOffice".
        Upload upload = new Upload();
        upload.setUser(user);
        upload.setWebView(webView);
        upload.setContext(contextWrapper);
        upload.setEncounterId(encounterId);
        upload.setMainActivity(this);
        upload.setPostUrl("api/encounters/" + encounterId + "/forward_to_office.json");
        upload.setFileUrl(recordFilePath);
        upload.setType("fwdOffice");
        upload.execute();
    }

    /**
     * encounterIdView names the row in the page, while encounterId is what goes to the model.
     */
    public void completeEncounter(String encounterId, String encounterIdView) {
        hidePlayer();

        webView.loadUrl("javascript: show_message_completed('Message dismissed.', '" + jsText(encounterIdView) + "');");

        Encounter encounter = new Encounter(Integer.parseInt(encounterId));
        encounter.setMainActivity(this);
        encounter.setAccount(user);
        encounter.complete();
    }

    /**
     * Each voicemail action builds a Voicemail for the numeric id, attaches this activity and the
     * user, and lets the model make the request; review does not stop playback.
     */
    public void markAsNewVoicemail(String encounterId) {
        hidePlayer();

        Voicemail voicemail = new Voicemail(Integer.parseInt(encounterId));
        voicemail.setMainActivity(this);
        voicemail.setAccount(user);
        voicemail.markAsNew();
    }

    public void reviewVoicemail(String encounterId) {

        Voicemail voicemail = new Voicemail(Integer.parseInt(encounterId));
        voicemail.setMainActivity(this);
        voicemail.setAccount(user);
        voicemail.review();
    }

    public void deleteVoicemail(String encounterId) {
        hidePlayer();

        Voicemail voicemail = new Voicemail(Integer.parseInt(encounterId));
        voicemail.setMainActivity(this);
        voicemail.setAccount(user);
        voicemail.delete();
    }

    /**
     * Play and pause are the same toggle on the last recording.
     */
    public void playResponse(String encounterId) {
        togglePlayer(encounterId, "providerResponse");
    }

    public void pauseResponse(String encounterId) {
        togglePlayer(encounterId, "providerResponse");
    }

    public void showSendMsg(String encounterId) {

        // The player is built only when a recording file exists; nothing is played here.
        File checkFile = new File(recordFilePath);

        if (checkFile.exists()) {
            setupPlayer(encounterId, "providerResponse");
        }
    }

    /**
     * Goes back to the patient's audio: the cleared id and hidePlayer stop whatever was playing,
     * then a new player is built and shown paused, with its button set to "play".
     */
    public void cancelSendMsg(String encounterId) {

        currentEncounterId = "";
        hidePlayer();

        setupPlayer(encounterId, "patientMessage");

        currentTimeSlider.setMax(mediaPlayer.getDuration());
        currentTimeSlider.setProgress(mediaPlayer.getCurrentPosition());

        showPlayer("patientMessage");

        webView.loadUrl("javascript: force_player_button_status('" + jsText(encounterId) + "', 'play')");

        loaded();
    }

    public void showAudioRoute() {

        List<String> audioRoutes = new ArrayList<String>();
        // The first entry reads "Headphones" when a wired headset is plugged in, and the Bluetooth
        // entry is offered only while A2DP is on.
        String internalText = audioManager.isWiredHeadsetOn() ? "Headphones" : "Internal";
        if (audioManager.isBluetoothA2dpOn()) {
            audioRoutes.add(internalText);
            audioRoutes.add("Speaker");
            audioRoutes.add("Bluetooth");
        } else {
            audioRoutes.add(internalText);
            audioRoutes.add("Speaker");
        }

        final CharSequence[] items = audioRoutes.toArray(new CharSequence[audioRoutes.size()]);
        SharedPreferences preferences = getSharedPreferences("audioRoute", Context.MODE_PRIVATE);
        String audioSelected = preferences.getString("mode", "internal");
        int defaultSelection = 0;
        // The preselected index follows the list order: 0 internal, 1 speaker, 2 Bluetooth.
        if (audioSelected.equalsIgnoreCase("bluetooth")) {
            defaultSelection = 2;
        } else if (audioSelected.equalsIgnoreCase("speaker")) {
            defaultSelection = 1;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select a Audio option").setSingleChoiceItems(items, defaultSelection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                webView.loadUrl("javascript: remove_btn_audio()");
                // The chosen index maps onto the same order; Bluetooth asks bluetoothOn to show an
                // alert if no device is connected.
                switch (which) {
                    case 0:
                        speakerOff();
                        dialog.dismiss();
                        break;
                    case 1:
                        speakerOn();
                        dialog.dismiss();
                        break;
                    case 2:
                        bluetoothOn(true);
                        dialog.dismiss();
                        break;
                }
            }
        });
        // Closing the dialog without a choice also tells the page to remove its audio button
        // state.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                webView.loadUrl("javascript: remove_btn_audio()");
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * An empty id makes the next togglePlayer build a new player.
     */
    public void cleanCurrentEncounter() {
        currentEncounterId = "";
    }

    /**
     * Asks the IVR to call back and starts polling
     * the encounter status.
     */
    public void callback(String encounterId, String encounterIdVoicemail) {

        Log.d(TAG, "callback");
        Log.d(TAG, "Encounter ID: " + encounterId);
        Log.d(TAG, "Voicemail ID: " + encounterIdVoicemail);

        // Without a voicemail id the encounter id is used, the same rule as sendResponse.
        if (encounterIdVoicemail == null || encounterIdVoicemail.equalsIgnoreCase("undefined") || encounterIdVoicemail.equalsIgnoreCase("")) {
            encounterIdVoicemail = encounterId;
        }

        // The page's id is kept for the hang-up report, while the request and the polling use the
        // possibly different callback id.
        mainEncounterId = encounterId;
        Ivr ivr = new Ivr();
        ivr.setEncounterId(encounterIdVoicemail);
        ivr.setUser(user);
        ivr.setCurrentContext(this);
        // The IVR request goes out first; the polling below then watches the status of that same
        // id.
        ivr.callback();

        currentCallbackEncounterId = encounterIdVoicemail;
        // Starts a 60 second countdown that is saved and restored across the PIN lock through the
        // "countdown" extra.
        callbackCounter = 60;

        handlerCheckEncounter = new Handler();
        handlerCheckEncounter.removeCallbacks(checkEncounterThread);
        // The first status check runs 5 seconds after the request, and checkEncounterCallback
        // schedules the later ones.
        handlerCheckEncounter.postDelayed(checkEncounterThread, 5000);

        handlerCallbackCounter = new Handler();
        handlerCallbackCounter.removeCallbacks(callbackCounterThread);
        // The countdown ticks once a second on its own handler.
        handlerCallbackCounter.postDelayed(callbackCounterThread, 1000);
    }

    private Handler handlerCallbackCounter;

    /**
     * Takes one second off the countdown per run and reschedules itself while the count is still
     * above zero; invalidateTimers sets it to -1 so it ends.
     */
    private Runnable callbackCounterThread = new Runnable() {
        public void run() {
            handlerCheckEncounter.removeCallbacks(callbackCounterThread);

            callbackCounter--;

            Log.i(TAG, "counter: " + callbackCounter);

            if (callbackCounter > 0) {
                handlerCallbackCounter.postDelayed(callbackCounterThread, 1000);
            }
        }
    };

    private Handler handlerCheckEncounter;

    /**
     * Requests the status of the encounter being called back; checkEncounterCallback decides
     * whether to poll again.
     */
    private Runnable checkEncounterThread = new Runnable() {
        public void run() {
            handlerCheckEncounter.removeCallbacks(checkEncounterThread);

            String rest_uri = "api/encounters/" + currentCallbackEncounterId + "/status.json";
            String url = Base.getApiSecurity() + Uri.encode(user.getUsername()) + ":" + Uri.encode(user.getPassword()) + "@" + Base.getApiHost() + rest_uri;
            RestService restService = new RestService(checkEncounterCallback(), MainActivity.this, url, RestService.GET);
            restService.setHttpUsername(user.getUsername());
            restService.setHttpPassword(user.getPassword());
            restService.execute();
        }
    };


    /**
     * Expects {"encounter": {"status": ..., "patient_hangup?": ...}}. Completed ends the callback
     * and reloads the lists, a hang-up records an error for the next current list, and anything
     * else polls again after 2 seconds.
     */
    protected Handler checkEncounterCallback() {

        return new ModelHandler(user) {

            @Override
            public void handleMessage(Message msg) {
                try {
                    JSONObject json = new JSONObject(msg.obj.toString());
                    JSONObject encounter = json.getJSONObject("encounter");

                    String status = encounter.getString("status");
                    String patientHangup = encounter.getString("patient_hangup?");
                    Log.i(TAG, "PATIENT HANGUP STATUS? " + status);
                    Log.i(TAG, "PATIENT HANGUP? " + patientHangup);

                    // Only "Completed" or "completed" counts as done; the page is told the call
                    // went through.
                    if (status.equals("Completed") || status.equals("completed")) {
                        Log.i(TAG, "COMPLETED");
                        webView.loadUrl("javascript: Callback.encounter_callback('" + jsText(currentCallbackEncounterId) + "', false)");
                        oldCallbackEncounterId = currentCallbackEncounterId;
                        currentCallbackEncounterId = null;
                        // The last list shown is loaded again, and then the polling and the
                        // countdown are stopped.
                        restoreEncounterPreference();
                        invalidateTimers();
                        loading("encounter");

                    } else if (patientHangup.equals("true")) {
                        Log.i(TAG, "TRUE");

                        // The page is told about the hang-up using the page's id, not the callback
                        // id.
                        webView.loadUrl("javascript: Callback.encounter_callback('" + jsText(mainEncounterId) + "', true)");

                        // Runs before the flag below is raised, so it shows only an earlier
                        // failure still waiting; this one is shown when the next current list
                        // loads.
                        checkCallbackError();

                        oldCallbackEncounterId = currentCallbackEncounterId;
                        currentCallbackEncounterId = null;
                        callbackError = true;

                        invalidateTimers();
                    } else {
                        // Any other status checks again 2 seconds later on a fresh handler.
                        handlerCheckEncounter = new Handler();
                        handlerCheckEncounter.removeCallbacks(checkEncounterThread);
                        handlerCheckEncounter.postDelayed(checkEncounterThread, 2000);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        };

    }

    /**
     * Each flag makes the next onRestart skip the PIN lock once; fromContacts is set when the
     * contact picker opens, and skipPinLock when a PIN result returns.
     */
    private boolean fromContacts;
    private boolean skipPinLock;

    /**
     * Opens the contact picker with request code 1 and starts watching which activity is in front.
     */
    public void chooseContact() {
        fromContacts = true;
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, 1);

        handlerContacts = new Handler();
        handlerContacts.removeCallbacks(checkContactsThread);
        handlerContacts.postDelayed(checkContactsThread, 2000);
    }

    private Handler handlerContacts;
    /**
     * Checks the activity in front after 2 seconds and then once a second: back in this activity
     * stops the watch, and a launcher in front means the user left the picker for the home screen,
     * so the PIN lock is shown at once; anything else keeps watching.
     */
    private Runnable checkContactsThread = new Runnable() {
        @SuppressWarnings("deprecation")
        public void run() {
            handlerContacts.removeCallbacks(checkContactsThread);
            String runningActivity = Utility.getCurrentActivity(MainActivity.this);
            Log.i(TAG, runningActivity);
            if (runningActivity.equals("com.caltevex.ringadoc.activities.MainActivity")) {
                handlerContacts.removeCallbacks(checkContactsThread);
            } else if (runningActivity.contains("Launcher")) {
                Utility.showPinLock(MainActivity.this, user, null, null);
                handlerContacts.removeCallbacks(checkContactsThread);
            } else {
                handlerContacts.postAtTime(checkContactsThread, SystemClock.uptimeMillis() + 1000);
            }
        }

    };

    /**
     * This request authenticates with the primary phone number and PIN, not the stored username
     * and password.
     */
    public void referAFriend(String name, String email, String phone) {

        String current_username = user.getPrimaryPhoneNumber();
        String current_password = user.getPin();
        String rest_uri = "api/account/refer_a_friend.json";
        String url = Base.getApiSecurity() + Uri.encode(current_username) + ":" + Uri.encode(current_password) + "@" + Base.getApiHost() + rest_uri;

        RestService restService = new RestService(referAFriendCallback(), MainActivity.this, url, RestService.POST);
        restService.setHttpUsername(current_username);
        restService.setHttpPassword(current_password);
        restService.addParam("refer_friend[name]", name);
        restService.addParam("refer_friend[email]", email);
        restService.addParam("refer_friend[phone]", phone);
        restService.execute();
    }

    private Handler referAFriendCallback() {

        return new ModelHandler(user) {

            @Override
            public void handleMessage(Message msg) {
                try {

                    JSONObject json = new JSONObject(msg.obj.toString());
                    JSONObject jobject = json.getJSONObject("account");
                    String success = jobject.getString("success");
                    // Brackets and quotes are stripped from the error list and commas become line
                    // breaks, so ["Email is invalid","Phone is blank"] shows as two lines. The
                    // "errors" key is read even on success, and a missing key throws before any
                    // alert is shown.
                    String messageFailure = jobject.getString("errors").replace("[", "").replace("]", "").replace("\"", "").replace(",", "\r\n");
                    if (success.equalsIgnoreCase("true")) {
                        webView.loadUrl("javascript: close_dialog_box();  close_panel();");
                        Utility.alert(MainActivity.this, "Refer a Friend", "Thank you! An email invitation has been sent to your friend.");
                    } else {
                        Utility.alert(MainActivity.this, "Form Submission Error", messageFailure);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        };

    }

    /**
     * Empty, so Back does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);


        // Every OK result is treated as a contact pick; the PIN request code is checked only when
        // the result isn't OK.
        if (resultCode == android.app.Activity.RESULT_OK) {
            Uri contactData = data.getData();

            if (contactData != null) {
                Cursor c = getContentResolver().query(contactData, null, null, null, null);
                if (c.moveToFirst()) {
                    String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String email = "";
                    String phone = "";

                    Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                    // All e-mail rows of the contact are read, and the last one wins; the phone
                    // loop below works the same way.
                    while (emails.moveToNext()) {
                        email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    }
                    emails.close();

                    Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    while (phones.moveToNext()) {
                        phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    phones.close();

                    // The name, last e-mail and last phone fill the refer-a-friend form, each
                    // empty when the contact has none.
                    webView.loadUrl("javascript: fill_refer_info('" + jsText(name) + "', '" + jsText(email) + "', '" + jsText(phone) + "')");
                }
                c.close();
            }
        } else if (reqCode == PIN_LOCK_RESULT) {
            // Coming back from the PIN screen without OK sets this flag, so the onRestart that
            // follows doesn't open the lock again.
            skipPinLock = true;
        }
    }

    /**
     * Stops the status polling and ends the countdown by setting it to -1.
     */
    public void invalidateTimers() {

        handlerCheckEncounter.removeCallbacks(checkEncounterThread);
        callbackCounter = -1;

    }

    public void stopRecord() throws IOException {
        stopRecording();
    }

    public void playAudio(String encounterId, String audioType) {
        // The player is built here, so togglePlayer finds it ready for the same id and starts it
        // instead of rebuilding.
        setupPlayer(encounterId, audioType);
        togglePlayer(encounterId, audioType);
        setDevicePlayerTop(audioType);
        if (mediaPlayerPrepared) {
            mediaPlayer.start();
        }
    }

    /**
     * The player is only stopped, not released.
     */
    public void stopAudio(String encounterId) {
        mediaPlayer.stop();
    }

    /**
     * Sends the last recording to the forward_to_provider endpoint, along with the chosen provider
     * id.
     */
    public void forwardToDoctor(String encounterId, String providerId) {
        ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
        Upload upload = new Upload();

        upload.setUser(user);
        upload.setWebView(webView);
        upload.setContext(contextWrapper);
        upload.setEncounterId(encounterId);
        upload.setMainActivity(this);
        upload.setPostUrl("api/encounters/" + encounterId + "/forward_to_provider.json");
        upload.setFileUrl(recordFilePath);
        upload.setType("fwdDoctor");
        upload.setProviderId(providerId);

        upload.execute();
    }

    /**
     * Same upload as forwardToDoctor, but to mark_urgent with type "markUrgent".
     */
    public void markUrgent(String encounterId, String providerId) {
        ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());

        Upload upload = new Upload();

        upload.setUser(user);
        upload.setWebView(webView);
        upload.setContext(contextWrapper);
        upload.setEncounterId(encounterId);
        upload.setMainActivity(this);
        upload.setPostUrl("api/encounters/" + encounterId + "/mark_urgent.json");
        upload.setFileUrl(recordFilePath);
        upload.setType("markUrgent");
        upload.setProviderId(providerId);

        upload.execute();
    }

    /**
     * Asks the IVR for a phone concierge call on the encounter and sends the recorded note with it.
     * @param encounterId
     */
    public void phoneConcierge(String encounterId) {
        // The IVR request and the PUT of the last recording are sent one after the other, without
        // waiting for the first to answer.
        Ivr ivr = new Ivr();
        ivr.setEncounterId(encounterId);
        ivr.setUser(user);
        ivr.setCurrentContext(this);
        ivr.phoneConcierge();

        ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
        Upload upload = new Upload();
        upload.setUser(user);
        upload.setWebView(webView);
        upload.setContext(contextWrapper);
        upload.setEncounterId(encounterId);
        upload.setMainActivity(this);
        upload.setPostUrl("api/encounters/" + encounterId + ".json");
        upload.setRequestType("put");
        upload.setFileUrl(recordFilePath);
        upload.setType("phoneConcierge");
        upload.execute();
    }

    public void learnMorePhoneConcierge() {
        // Opens a fixed web page in an outside viewer.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://promo.example/mobile-pc-info/")));
    }

    /**
     * Starts a two-step chain: the numbers are loaded first, and their callback then loads the
     * labels.
     */
    public void loadPhoneNumbers() {
        String rest_uri = "api/phone_numbers.json";
        String url = Base.getApiSecurity() + Uri.encode(user.getUsername()) + ":" + Uri.encode(user.getPassword()) + "@" + Base.getApiHost() + rest_uri;

        RestService restService = new RestService(loadPhoneNumbersCallback(), getApplicationContext(), url, RestService.GET);
        restService.setHttpUsername(user.getUsername());
        restService.setHttpPassword(user.getPassword());
        restService.execute();
    }

    public Handler loadPhoneNumbersCallback() {
        // Expects an array of {"phone_number": {...}} and joins ids, numbers and labels into three
        // comma-separated lists in the same order, for example ids "3,8" with numbers
        // "5551234,5559876".
        return new Handler() {

            @Override
            public void handleMessage(Message msg) {
                try {

                    JSONArray json = new JSONArray(msg.obj.toString());
                    String phoneNumberString = "";
                    String phoneNumberStringId = "";
                    String phoneNumberStringLabel = "";

                    for (int i = 0; i < json.length(); i++) {
                        JSONObject jsonPhoneNumber = json.getJSONObject(i).getJSONObject("phone_number");
                        if (phoneNumberString.isEmpty()) {
                            phoneNumberStringId = jsonPhoneNumber.getString("id");
                            phoneNumberString = jsonPhoneNumber.getString("number");
                            phoneNumberStringLabel = jsonPhoneNumber.getString("label");
                        } else {
                            phoneNumberStringId = phoneNumberStringId + "," + jsonPhoneNumber.get("id").toString();
                            phoneNumberString = phoneNumberString + "," + jsonPhoneNumber.getString("number");
                            phoneNumberStringLabel = phoneNumberStringLabel + "," + jsonPhoneNumber.getString("label");
                        }
                    }

                    // The first number goes into the premium mobile field; with an empty array,
                    // splitting "" gives one empty string, so the field is cleared.
                    String firstPhoneNumber = phoneNumberString.split(",")[0];
                    webView.loadUrl("javascript:$('#mobile_premium').val(formatLocal('US', '" + jsText(firstPhoneNumber) + "'))");
                    webView.loadUrl("javascript:fillPhoneNumbers('" + jsText(phoneNumberString) + "', '" + jsText(phoneNumberStringId) + "')");
                    // The labels request starts only after the numbers are in the page, and it
                    // carries this user's own label list with it.
                    loadPhoneNumbersLabels(phoneNumberStringLabel);


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        };
    }

    public void loadPhoneNumbersLabels(final String phoneNumberStringLabel) {
        String rest_uri = "api/phone_numbers/labels.json";
        String url = Base.getApiSecurity() + Uri.encode(user.getUsername()) + ":" + Uri.encode(user.getPassword()) + "@" + Base.getApiHost() + rest_uri;

        RestService restService = new RestService(loadPhoneNumbersLabelsCallback(phoneNumberStringLabel), getApplicationContext(), url, RestService.GET);
        restService.setHttpUsername(user.getUsername());
        restService.setHttpPassword(user.getPassword());
        restService.execute();
    }

    public Handler loadPhoneNumbersLabelsCallback(final String phoneNumberStringLabel) {
        return new Handler() {

            @Override
            public void handleMessage(Message msg) {

                String phoneNumberArrayLabels = msg.obj.toString();

                // Drops the last character of the raw body before the page gets it.
                phoneNumberArrayLabels = phoneNumberArrayLabels.substring(0, phoneNumberArrayLabels.length() - 1);

                webView.loadUrl("javascript:fillPhoneNumberLabels('" + jsText(phoneNumberArrayLabels) + "', '" + jsText(phoneNumberStringLabel) + "')");

            }

        };
    }

    /**
     * Starts a chain: the event options are loaded first, then the urgent flows, and the page gets
     * both together.
     */
    public void loadEventOptions() {
        String rest_uri = "api/account/event_options.json";
        String url = Base.getApiSecurity() + Uri.encode(user.getUsername()) + ":" + Uri.encode(user.getPassword()) + "@" + Base.getApiHost() + rest_uri;

        RestService restService = new RestService(loadEventOptionsCallback(), getApplicationContext(), url, RestService.GET);
        restService.setHttpUsername(user.getUsername());
        restService.setHttpPassword(user.getPassword());
        restService.execute();
    }

    public Handler loadEventOptionsCallback() {
        return new Handler() {

            @Override
            public void handleMessage(Message msg) {

                String eventOptions = msg.obj.toString();

                // The same one-character trim as the labels response, and the result is carried
                // into the urgent-flows request.
                eventOptions = eventOptions.substring(0, eventOptions.length() - 1);

                loadUrgentFlows(eventOptions);

            }

        };
    }

    public void loadUrgentFlows(final String eventOptions) {
        String rest_uri = "api/account/urgent_flows.json";
        String url = Base.getApiSecurity() + Uri.encode(user.getUsername()) + ":" + Uri.encode(user.getPassword()) + "@" + Base.getApiHost() + rest_uri;

        RestService restService = new RestService(loadUrgentFlowsCallback(eventOptions), getApplicationContext(), url, RestService.GET);
        restService.setHttpUsername(user.getUsername());
        restService.setHttpPassword(user.getPassword());
        restService.execute();
    }

    /**
     * Expects an array of {"urgent_flow_event": {...}} and builds comma-separated lists of event
     * text, time and id in the same order.
     */
    public Handler loadUrgentFlowsCallback(final String eventOptions) {
        return new Handler() {

            @Override
            public void handleMessage(Message msg) {
                try {

                    JSONArray json = new JSONArray(msg.obj.toString());

                    String urgentFlowString = "";
                    String urgentFlowStringTime = "";
                    String urgentFlowStringId = "";

                    for (int i = 0; i < json.length(); i++) {
                        JSONObject jsonUrgentFlows = json.getJSONObject(i).getJSONObject("urgent_flow_event");
                        String urgentFlowText = "";
                        // The text is "kind:target" when a target is set and is neither JSON null
                        // nor empty, for example "sms:7"; otherwise it is just the kind.
                        if (!jsonUrgentFlows.get("target_id").toString().equals("null") && !jsonUrgentFlows.get("target_id").toString().equals("")) {
                            urgentFlowText = jsonUrgentFlows.get("kind").toString() + ":" + jsonUrgentFlows.get("target_id").toString();
                        } else {
                            urgentFlowText = jsonUrgentFlows.get("kind").toString();
                        }
                        if (urgentFlowString.isEmpty()) {
                            urgentFlowStringId = jsonUrgentFlows.getString("id");
                            urgentFlowString = urgentFlowText;
                            urgentFlowStringTime = jsonUrgentFlows.getString("time");
                        } else {
                            urgentFlowStringId = urgentFlowStringId + "," + jsonUrgentFlows.get("id").toString();
                            urgentFlowString = urgentFlowString + "," + urgentFlowText;
                            urgentFlowStringTime = urgentFlowStringTime + "," + jsonUrgentFlows.getString("time");

                        }
                    }

                    webView.loadUrl("javascript:fillUrgentFlows('" + jsText(urgentFlowString) + "','" + jsText(urgentFlowStringTime) + "','" + jsText(urgentFlowStringId) + "','" + jsText(eventOptions) + "')");
                    // The loading state clears only after the flows are in the page; a parse error
                    // leaves it showing.
                    loaded();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        };
    }

    public void loadEmails() {

        String rest_uri = "api/emails.json";
        String url = Base.getApiSecurity() + Uri.encode(user.getUsername()) + ":" + Uri.encode(user.getPassword()) + "@" + Base.getApiHost() + rest_uri;

        RestService restService = new RestService(loadEmailsCallback(), getApplicationContext(), url, RestService.GET);
        restService.setHttpUsername(user.getUsername());
        restService.setHttpPassword(user.getPassword());
        restService.execute();
    }

    /**
     * Expects an array of {"email": {...}} and joins addresses and ids into two comma-separated
     * lists in the same order.
     */
    public Handler loadEmailsCallback() {
        return new Handler() {

            @Override
            public void handleMessage(Message msg) {
                try {

                    String emailString = "";
                    String emailStringId = "";

                    JSONArray json;
                    json = new JSONArray(msg.obj.toString());
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject jsonEmail = json.getJSONObject(i).getJSONObject("email");

                        if (emailString.isEmpty()) {
                            emailString = jsonEmail.getString("email");
                            emailStringId = jsonEmail.getString("id");
                        } else {
                            emailString = emailString + "," + jsonEmail.getString("email");
                            emailStringId = emailStringId + "," + jsonEmail.getString("id");
                        }

                    }

                    webView.loadUrl("javascript: fillEmails('" + jsText(emailString) + "','" + jsText(emailStringId) + "')");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        };
    }

    /**
     * Unarchive the encounter calling the right endpoint.
     */
    public void unarchive(String encounterId) {
        // The reopen request is a GET; the counts are asked for at once and again when the request
        // answers.
        String rest_uri = "api/encounters/" + encounterId + "/reopen.json";
        String url = Base.getApiSecurity() + Uri.encode(user.getUsername()) + ":" + Uri.encode(user.getPassword()) + "@" + Base.getApiHost() + rest_uri;

        // make the request
        RestService restService = new RestService(unarchiveCallback(), getApplicationContext(), url, RestService.GET);
        restService.setHttpUsername(user.getUsername());
        restService.setHttpPassword(user.getPassword());
        restService.execute();

        encounterListsCount();
    }

    public Handler unarchiveCallback() {
        return new Handler() {

            @Override
            public void handleMessage(Message msg) {
                encounterListsCount();
            }

        };
    }

    /**
     * Asks for confirmation first; on Yes the row leaves the page before the DELETE is sent, so
     * the page changes even if the request fails.
     */
    public void deletePhoneNumber(final String phoneNumberId) {
        String rest_uri = "api/phone_numbers/" + phoneNumberId + ".json";
        String url = Base.getApiSecurity() + Uri.encode(user.getUsername()) + ":" + Uri.encode(user.getPassword()) + "@" + Base.getApiHost() + rest_uri;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Ringadoc - Phone Numbers");
        alertDialogBuilder.setMessage("Do you want to delete this phone number?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The page is asked to fetch labels again before the row is removed.
                webView.loadUrl("javascript: fetch_phone_number_labels($('#phone-number-minus-" + jsText(phoneNumberId) + "'))");
                webView.loadUrl("javascript: $('#phone-number-container-" + jsText(phoneNumberId) + "').remove()");

                RestService restService = new RestService(deletePhoneNumberCallback(), getApplicationContext(), url, RestService.DELETE);
                restService.setHttpUsername(user.getUsername());
                restService.setHttpPassword(user.getPassword());
                restService.execute();

                encounterListsCount();

            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // if this button is clicked, just close
                // the dialog box and do nothing
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The delete responses are only logged; the page was already changed when the user confirmed.
     */
    public Handler deletePhoneNumberCallback() {
        return new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Log.d("PHONE NUMBER CALLBACK", msg.obj.toString());

            }

        };
    }

    /**
     * Same confirm-then-delete flow as deletePhoneNumber, for an e-mail row.
     */
    public void deleteEmail(final String emailId) {
        String rest_uri = "api/emails/" + emailId + ".json";
        String url = Base.getApiSecurity() + Uri.encode(user.getUsername()) + ":" + Uri.encode(user.getPassword()) + "@" + Base.getApiHost() + rest_uri;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Ringadoc - Email");
        alertDialogBuilder.setMessage("Do you want to delete this email?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                webView.loadUrl("javascript: $('#email-container-" + jsText(emailId) + "').remove()");

                RestService restService = new RestService(deleteEmailCallback(), getApplicationContext(), url, RestService.DELETE);
                restService.setHttpUsername(user.getUsername());
                restService.setHttpPassword(user.getPassword());
                restService.execute();

                encounterListsCount();


            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // if this button is clicked, just close
                // the dialog box and do nothing
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public Handler deleteEmailCallback() {
        return new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Log.d("EMAIL CALLBACK", msg.obj.toString());

            }

        };
    }

    /**
     * Same confirm-then-delete flow, for a notification row in the urgent flow list.
     */
    public void deleteUrgentFlow(final String urgentFlowId) {
        String rest_uri = "api/urgent_flow_events/" + urgentFlowId + ".json";
        String url = Base.getApiSecurity() + Uri.encode(user.getUsername()) + ":" + Uri.encode(user.getPassword()) + "@" + Base.getApiHost() + rest_uri;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Ringadoc - Notification Order");
        alertDialogBuilder.setMessage("Do you want to delete this notification?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                webView.loadUrl("javascript: $('#urgent-flow-container-" + jsText(urgentFlowId) + "').remove()");

                RestService restService = new RestService(deleteUrgentFlowCallback(), getApplicationContext(), url, RestService.DELETE);
                restService.setHttpUsername(user.getUsername());
                restService.setHttpPassword(user.getPassword());
                restService.execute();

                encounterListsCount();
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // if this button is clicked, just close
                // the dialog box and do nothing
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public Handler deleteUrgentFlowCallback() {
        return new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Log.d("URGENT FLOW CALLBACK", msg.obj.toString());

            }

        };
    }

    /**
     * Picks a requested top for each audio type and density and passes it to setPlayerTop. An xdpi
     * of exactly 314 matches none of the per-type branches and falls through to the tests at the
     * end.
     */
    public void setDevicePlayerTop(String audioType) {

        if (audioType.equals("providerResponse") && xdpi < 314) {
            setPlayerTop(620);
        } else if (audioType.equals("providerResponse") && xdpi > 314) {
            setPlayerTop(600);
        } else if (audioType.equals("fwdOffice") && xdpi < 314) {
            setPlayerTop(420);
        } else if (audioType.equals("fwdOffice") && xdpi > 314) {
            setPlayerTop(450);
        } else if (audioType.equals("fwdDoctor") && xdpi < 314) {
            setPlayerTop(420);
        } else if (audioType.equals("fwdDoctor") && xdpi > 314) {
            setPlayerTop(450);
        } else if (audioType.equals("markUrgent") && xdpi < 314) {
            setPlayerTop(420);
        } else if (audioType.equals("markUrgent") && xdpi > 314) {
            setPlayerTop(450);
        } else if (audioType.equals("patientMessage") && (xdpi >= 160 && xdpi <= 180)) {
            setPlayerTop(380);
        } else if (!(xdpi >= 160 && xdpi <= 180)) {
            setPlayerTop(260);
        }

    }

    /*******************************************************************************************************************************
     * Android Player - end
     */

    // PIN LOCK

    public void loadPin() {
        // Empties the three PIN fields of the premium settings form.
        webView.loadUrl("javascript:$('.current-pin input').val('')");
        webView.loadUrl("javascript:$('#pin-confirm-premium').val('')");
        webView.loadUrl("javascript:$('#pin_premium').val('')");

    }

    /**
     * Works on the static webView, so it reaches whichever page was created last.
     */
    public static void closeInformationPage() {
        webView.loadUrl("javascript:closeInformationPage()");
    }

    // PIN LOCK
    private Handler disconnectHandler = new Handler() {

        // Serves mainly as the queue for the two lock runnables; a message sent to it only shows a
        // toast.
        public void handleMessage(Message msg) {
            Toast.makeText(getApplicationContext(), "disconnectHandler: " + msg.toString(), Toast.LENGTH_SHORT).show();
        }

    };

    /**
     * Fires after DISCONNECT_TIMEOUT with no interaction; unless the timeout is "0" it opens
     * PinLockActivity with the same extras onCreate reads, so the countdown and callback id
     * survive, and this activity finishes.
     */
    private Runnable disconnectCallback = new Runnable() {
        @Override
        public void run() {
            if (!TIME_OUT.equals("0")) {
                Intent intent = new Intent(MainActivity.this, PinLockActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("user", user);
                bundle.putString("timeout", TIME_OUT);
                bundle.putBoolean("login", fromPFLogin);
                bundle.putString("countdown", "" + callbackCounter);
                bundle.putString("currentCallbackEncounterId", currentCallbackEncounterId);
                intent.putExtras(bundle);

                startActivityForResult(intent, PIN_LOCK_RESULT);
                finish();
            }
        }
    };

    /**
     * Fires when the token delay from resetToken runs out; a dialog that can't be dismissed clears
     * the stored token and sends the user to OAuthActivity or LoginActivity, depending on how the
     * session began.
     */
    private Runnable resetTokenCallback = new Runnable() {
        @Override
        public void run() {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            // set title
            alertDialogBuilder.setTitle("Ringadoc");
            // set dialog message
            alertDialogBuilder
                    .setMessage("Your 72 hours token has expired. Please log in again.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // if this button is clicked, close
                            // current activity

                            dialog.cancel();
                            // The stored token is cleared with an empty string, so the next
                            // session must log in again.
                            sharedPreferencesEditor.putString(Constants.sharedPreferenceToken, "");
                            sharedPreferencesEditor.commit();

                            if (fromPFLogin == true) {
                                Intent pf_intent = new Intent(MainActivity.this, OAuthActivity.class);
                                startActivity(pf_intent);
                                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                                finish();
                            } else {
                                // The invalid-PIN count on LoginActivity is reset before it opens.
                                LoginActivity.invalidPin = 0;
                                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                                finish();
                            }
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            // show it
            alertDialog.show();
        }
    };

    /**
     * Removing first keeps one pending lock at most; each call starts the full DISCONNECT_TIMEOUT
     * again.
     */
    public void resetDisconnectTimer() {
        disconnectHandler.removeCallbacks(disconnectCallback);

        disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
    }

    public void stopDisconnectTimer() {
        disconnectHandler.removeCallbacks(disconnectCallback);
    }

    public void stopDisconnectTokenTimer() {
        disconnectHandler.removeCallbacks(resetTokenCallback);
    }

    /**
     * Every touch or key press restarts the inactivity timer.
     */
    @Override
    public void onUserInteraction() {
        resetDisconnectTimer();
    }

    @SuppressLint("SimpleDateFormat")
    public void resetToken() throws ParseException {

        // Reads the stored token as a login time in the same pattern as the user's token timeout.
        String saved_login_time = sharedPreferences.getString(Constants.sharedPreferenceToken, "");

        sharedPreferencesEditor.commit();

        String login_time = user.getTokenTimeout();

        SimpleDateFormat pattern = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        DateTime start = new DateTime(pattern.parse(saved_login_time));
        DateTime end = new DateTime(pattern.parse(login_time));

        // With the time-only period type, whole days are folded into hours, so a 26-hour gap gives
        // hours = 26 and not one day and two hours.
        Period p = new Period(start, end, PeriodType.time());

        int hours = p.getHours();
        int minutes = p.getMinutes();

        // The delay is the constant minus the elapsed hours and minutes in milliseconds; for
        // example 2 h 30 min subtracts 7200000 + 1800000 = 9000000 ms. Seconds are ignored.
        long token_timeout = 259200000 - ((TimeUnit.HOURS.toMillis(hours)) + (TimeUnit.MINUTES.toMillis(minutes)));

        if (user.getTokenTimeout() == null || user.getTokenTimeout().equals("")) {
            token_timeout = TimeUnit.MINUTES.toMillis(30);
        }

        disconnectHandler.removeCallbacks(resetTokenCallback);
        // Replaces any earlier token timer on the same handler, so only one expiry dialog is ever
        // pending.
        disconnectHandler.postDelayed(resetTokenCallback, token_timeout);
    }
}
