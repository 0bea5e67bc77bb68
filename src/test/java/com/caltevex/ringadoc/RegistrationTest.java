/*
 * Opens the login screen and clicks the learn-more button. It then takes the object the page
 * registered as "droid" and calls its methods directly, as the page's script would, to drive
 * registration, cancel, sign-up and social sign-in. Each test checks three things: the javascript:
 * URLs the bridge loads back, recorded by the shadow named in @Config; the records held by the API
 * replacement; and the alerts or started intents that follow. The rule starts a fresh API
 * replacement around each test, and JUnit runs rules outside @Before, so the server is up before
 * learnMore launches the activity.
 */
package com.caltevex.ringadoc;

import static com.caltevex.ringadoc.TestApi.alert;
import static com.caltevex.ringadoc.TestApi.await;
import static com.caltevex.ringadoc.TestApi.message;
import static com.caltevex.ringadoc.TestApi.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.caltevex.ringadoc.activities.LoginActivity;
import com.caltevex.ringadoc.managers.AndroidBridge;

import org.brickred.socialauth.Profile;
import org.json.JSONObject;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 9: learn more and provider registration in LoginActivity's page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class RegistrationTest {

    @Rule
    public final TestApi.Running running = new TestApi.Running();

    private LoginActivity activity;
    private AndroidBridge droid;
    private RecordingWebView page;

    @Before
    public void learnMore() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.button_learn_more).performClick();
        WebView web = activity.findViewById(R.id.web_view);
        assertEquals(View.VISIBLE, web.getVisibility());
        // Shadow.extract returns the shadow class set in @Config, so this assignment only holds
        // while RecordingWebView stays registered on the class.
        page = org.robolectric.shadow.api.Shadow.extract(web);
        assertEquals("file:///android_asset/learn_more.html", page.getLastLoadedUrl());
        // The bridge instance the activity attached to the WebView; every test talks to the page
        // through it.
        droid = (AndroidBridge) page.getJavascriptInterface("droid");
    }

    /**
     * Matches the whole URL exactly, so spacing and quoting must equal what the bridge builds,
     * character for character.
     */
    private void awaitJs(String call) {
        await(() -> page.loaded.contains(call));
    }

    @Test
    public void registerThenLogIn() throws Exception {
        droid.providerRegistration("Zoe Park", "zoe@clinic.test", "5557778888", "4826", "Park Clinic", "5557778800");
        awaitJs("javascript: provider_registration(true, '', '8005551000')");
        // 1000 is the id the API replacement gave the account this registration created.
        JSONObject account = running.api.find("accounts", 1000);
        assertEquals("Park", account.getString("last_name"));
        // what Settings would show of it is its own: no other account's failsafe contacts, device or timeout
        for (String field : new String[] {"failsafe_email", "failsafe_sms", "failsafe_doctor", "failsafe_phone", "device_guid"}) {
            // The field name is the assertion message, so a failure says which field was not
            // empty.
            assertEquals(field, "", account.getString(field));
        }
        assertEquals("300000", account.getString("timeout"));
        droid.loginProviderRegistration();
        // no device registered yet for the new account: the app's own check asks to validate this one
        assertTrue(message(alert("Ringadoc")).startsWith("There were issues validating your mobile device."));
    }

    @Test
    public void registrationErrorsCancelAndSignUp() {
        droid.providerRegistration("", "zoe", "555", "0", "", "");
        // Only the start of the false callback is matched, since the rest of the validation text
        // comes from the app.
        await(() -> page.loaded.stream().anyMatch(url -> url.startsWith("javascript: provider_registration(false, 'Name can")));
        droid.cancelProviderRegistration();
        // Cancelling starts LoginActivity again; nextStarted waits for it and returns it after a
        // Parcel round trip.
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        droid.signup();
        assertEquals(Intent.ACTION_VIEW, nextStarted(activity).getAction());
    }

    @Test
    public void socialSignInFillsTheFormOrAlerts() {
        Profile profile = new Profile();
        profile.setFirstName("Zoe");
        profile.setLastName("O'Park");
        profile.setEmail("zoe@clinic.test");
        // Seeds the adapter with this profile before the bridge asks for it; the apostrophe in the
        // last name checks quoting in the script call.
        SocialAuthAdapter.signIn(SocialAuthAdapter.Provider.FACEBOOK, profile);
        droid.loginWithFacebook();
        // In Java source "\\'" is one backslash and a quote, so the page receives O\'Park, escaped
        // inside its single-quoted string.
        awaitJs("javascript: fill_registration_data('Zoe O\\'Park', 'zoe@clinic.test', '')");

        // No profile was seeded for this second provider in this test, so the bridge answers with
        // an error alert and an empty fill.
        droid.loginWithLinkedIn();
        assertEquals("There is a error authenticating your information.", message(alert("Authentication error")));
        awaitJs("javascript: fill_registration_data('', '', '')");
    }
}
