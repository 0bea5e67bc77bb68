/*
 * Robolectric tests of phone-and-PIN sign-in against the API started by the TestApi.Running rule.
 * typeLogin builds LoginActivity and presses the phone digits and then the PIN on its keypad,
 * which sends the login. The tests then wait with TestApi.await for the background answer, which
 * shows up as the error label, an alert, a dialog or a started activity. Each phone number picks a
 * different account case: a valid login, an unknown number, terms not yet accepted, a new device,
 * and an EHR user.
 */
package com.caltevex.ringadoc;

import static com.caltevex.ringadoc.TestApi.alert;
import static com.caltevex.ringadoc.TestApi.await;
import static com.caltevex.ringadoc.TestApi.message;
import static com.caltevex.ringadoc.TestApi.nextStarted;
import static com.caltevex.ringadoc.TestApi.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.caltevex.ringadoc.activities.LoginActivity;
import com.caltevex.ringadoc.activities.MainActivity;
import com.caltevex.ringadoc.activities.OAuthActivity;
import com.caltevex.ringadoc.models.Account;
import com.caltevex.ringadoc.models.Constants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Jobs 2, 3, 4, 6 and 7: sign-in by phone and PIN on LoginActivity's keypad. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final TestApi.Running running = new TestApi.Running();

    /**
     * Public so that MainScreen can reuse it to reach the main screen; callers read the intents
     * this activity starts.
     */
    public static LoginActivity typeLogin(String phone, String pin) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        press(activity, phone + pin);
        return activity;
    }

    private static void awaitError(LoginActivity activity, String text) {
        TextView error = activity.findViewById(R.id.error_message);
        // The error text arrives only after the request thread answers, so it is polled rather
        // than read once.
        await(() -> text.equals(error.getText().toString()));
    }

    @Test
    public void phoneAndPinOpenMainScreenAndStoreFirstLoginTime() {
        LoginActivity activity = typeLogin("5551234567", "2468");
        Intent main = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Account user = main.getParcelableExtra("user");
        assertEquals("Ana", user.getFirstName());
        assertEquals("300000", main.getStringExtra("timeout"));
        assertFalse(main.getBooleanExtra("login", true));
        // Only the pattern yyyy-MM-dd HH:mm:ss is checked, because the stored time differs on
        // every run.
        String firstLogin = RuntimeEnvironment.getApplication().getSharedPreferences(Constants.sharedPreferenceCreator, Context.MODE_PRIVATE)
                .getString(Constants.sharedPreferenceToken, "");
        assertTrue(firstLogin.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // the account's answer holds the PIN: it stays out of the system log
        assertFalse(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("2468")));
    }

    @Test
    public void everyThirdInvalidPinShowsHelpAlert() {
        LoginActivity activity = typeLogin("5551234567", "1111");
        awaitError(activity, "Invalid PIN.");
        press(activity, "2222");
        // invalidPin is a static counter on LoginActivity; waiting for 2 ensures the second answer
        // was handled before the third PIN is typed.
        await(() -> LoginActivity.invalidPin == 2);
        // After two failures the latest alert must not be the help alert; only the third failure
        // shows it.
        assertFalse(message(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).startsWith("Your PIN is incorrect."));
        press(activity, "3333");
        assertTrue(message(alert("Ringadoc")).startsWith("Your PIN is incorrect."));
        awaitError(activity, "Invalid PIN.");
    }

    @Test
    public void lockoutMessageRaisesLockoutAlert() {
        LoginActivity activity = typeLogin("5551234567", "1111");
        TextView error = activity.findViewById(R.id.error_message);
        // Attempts 2 to 5 follow the first. Each waits for the previous error, clears the label so
        // the next error can be seen, and types the PIN again; the fifth failure gets the lockout
        // answer.
        for (int attempt = 2; attempt <= 5; attempt++) {
            await(() -> error.length() > 0);
            error.setText("");
            press(activity, "1111");
        }
        awaitError(activity, "Your account has been locked out.");
        assertTrue(message(alert("Lockout")).startsWith("For security reasons"));
    }

    @Test
    public void otherServerErrorIsShownAsSent() {
        awaitError(typeLogin("5550001111", "2468"), "Phone number not found.");
    }

    @Test
    public void noNetworkAlertsAndSendsNothing() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        typeLogin("5551234567", "2468");
        assertEquals("Please, connect to the internet to use this app", message(alert("No Internet connection")));
        // A count of 0 shows the connectivity check runs before any request is sent.
        assertEquals(0, running.api.requestCount());
    }

    @Test
    public void agreementMustBeAcceptedBeforeLoginGoesOn() {
        LoginActivity first = typeLogin("5552223333", "3579");
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView terms = dialog.findViewById(R.id.web_help);
        assertEquals("file:///android_asset/terms_of_service.html", shadowOf(terms).getLastLoadedUrl());
        dialog.findViewById(R.id.btn_disagree).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(null, shadowOf(first).getNextStartedActivity());

        LoginActivity second = typeLogin("5552223333", "3579");
        // The wait skips the closed first dialog, so it finds the one the second login opened.
        await(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(second).getComponent().getClassName());
        // Agreeing is sent to the API: account 2's agreement_current now reads "true".
        assertEquals("true", running.api.find("accounts", 2).optString("agreement_current"));
    }

    @Test
    public void newDeviceIsAskedToValidate() {
        typeLogin("5554445555", "8642");
        assertTrue(message(alert("Ringadoc")).startsWith("There were issues validating your mobile device."));
    }

    @Test
    public void ehrUserIsSentToOAuth() {
        LoginActivity activity = typeLogin("5556667777", "9753");
        AlertDialog dialog = alert("Ringadoc");
        assertEquals("Please log in using PF credentials.", message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(OAuthActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The login screen finishes, so back does not return to the keypad.
        assertTrue(activity.isFinishing());
    }
}
