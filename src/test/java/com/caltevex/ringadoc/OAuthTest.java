/*
 * Robolectric tests for OAuthActivity's sign-in. The activity loads an authorization URL into its
 * WebView, and the test stands in for the remote page by handing the WebViewClient's
 * onPageFinished a callback URL that carries access_token and state, or error. A successful
 * sign-in must start MainActivity with the user parcelable, save the email the page reported,
 * register one device with the stub API, keep the token out of the log and leave no progress
 * dialog showing. A wrong state, a denial, an unknown token or an unreachable server must each
 * raise an alert instead.
 */
package com.caltevex.ringadoc;

import static com.caltevex.ringadoc.TestApi.alert;
import static com.caltevex.ringadoc.TestApi.await;
import static com.caltevex.ringadoc.TestApi.message;
import static com.caltevex.ringadoc.TestApi.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.caltevex.ringadoc.activities.MainActivity;
import com.caltevex.ringadoc.activities.OAuthActivity;
import com.caltevex.ringadoc.models.Account;
import com.caltevex.ringadoc.models.Constants;

import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** Job 8: sign-in through the EHR's OAuth page; the test plays the EHR's page and redirect. */
@RunWith(RobolectricTestRunner.class)
public class OAuthTest {

    /**
     * Supplies running.api, the stub API every sign-in in this class talks to.
     */
    @Rule
    public final TestApi.Running running = new TestApi.Running();

    private OAuthActivity activity;
    private WebView web;

    /**
     * Builds and sets up a fresh activity on every call, so a test can make several sign-in
     * attempts in a row. The WebView is looked up again because each activity has its own view.
     */
    private void open() {
        activity = Robolectric.buildActivity(OAuthActivity.class).setup().get();
        web = activity.findViewById(R.id.webv);
    }

    /** The EHR redirects back with a token and the state it was given. */
    private void redirect(String accessToken, String state) {
        // A null state echoes the state query parameter from the last URL the WebView loaded,
        // which is the only value the activity accepts. Passing an explicit value lets a test
        // forge one.
        ShadowWebView shadow = shadowOf(web);
        String authUrl = shadow.getLastLoadedUrl();
        if (state == null) {
            state = Uri.parse(authUrl).getQueryParameter("state");
        }
        // The redirect goes straight to the client's onPageFinished, with a callback-scheme URL
        // built by plain concatenation. The token and state are not URL-encoded, so they must
        // already be safe in a query string.
        shadow.getWebViewClient().onPageFinished(web, "ringadoc://callback/?access_token=" + accessToken + "&state=" + state);
    }

    @Test
    public void ehrTokenSignsInOpensMainRemembersEmailAndRegistersDevice() throws Exception {
        open();
        String authUrl = shadowOf(web).getLastLoadedUrl();
        // Checks for the implicit-grant flow, where the token comes back in the redirect rather
        // than through a code exchange.
        assertTrue(authUrl.contains("response_type=token"));
        // Calls the page's HTMLOUT interface the way the page's script would, to report the typed
        // email. setAccessible is needed because getMethod only finds public methods, and the
        // interface's class itself need not be public.
        Object page = shadowOf(web).getJavascriptInterface("HTMLOUT");
        Method typed = page.getClass().getMethod("processHTML", String.class);
        typed.setAccessible(true);
        typed.invoke(page, "eli.novak@clinic.test");

        // The redirect echoes the real state, so this path must succeed.
        redirect("ehr-access-eli", null);
        Intent main = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("login", false));
        Account user = main.getParcelableExtra("user");
        assertEquals("Eli", user.getFirstName());
        // the phone list crosses the Parcel too
        assertNotNull(user.getMobilePhone());
        assertTrue(activity.isFinishing());
        assertEquals("eli.novak@clinic.test", activity.getSharedPreferences(Constants.sharedPreferenceCreator, Context.MODE_PRIVATE)
                .getString(Constants.sharedPreferencePFEmailAddress, ""));
        // Device registration happens in the background, so the test polls until the stub holds
        // exactly one device for user 105.
        await(() -> running.api.devices().length() == 1);
        assertEquals("105", running.api.devices().getJSONObject(0).getString("user_id"));
        // The access token must appear in no log line at all.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("ehr-access-eli")));
        assertFalse(spinnerShowing());
    }

    /**
     * True while any ProgressDialog ever shown is still showing, which catches a spinner that was
     * shown and never dismissed.
     */
    private static boolean spinnerShowing() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing());
    }

    @Test
    public void agreementDisagreeOrAgreeLeavesNoSpinner() throws Exception {
        // Setting the account's agreement_current to false makes sign-in stop at the agreement
        // dialog. The test goes through twice: once disagreeing, once agreeing.
        running.api.find("accounts", 5).put("agreement_current", "false");
        open();
        redirect("ehr-access-eli", null);
        // The dialog appears only after the asynchronous account fetch, so the test polls until
        // the latest dialog has the button.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree).performClick();
        assertFalse(spinnerShowing());

        open();
        redirect("ehr-access-eli", null);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();
        // Agreeing goes on to MainActivity, and neither choice may leave the spinner up.
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertFalse(spinnerShowing());
    }

    @Test
    public void wrongStateIsRefusedAndRestarts() {
        open();
        // The forged state must be refused. Confirming the alert restarts OAuthActivity, and a
        // request count of zero shows the refusal came before any call to the API.
        redirect("ehr-access-eli", "forged");
        AlertDialog refused = alert("Ringadoc");
        assertEquals("You are not authorize to access this page.", message(refused));
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(OAuthActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals(0, running.api.requestCount());
    }

    @Test
    public void deniedUnknownTokenAndNoAnswerAreAlerted() {
        // Each failure runs in a fresh activity. An error parameter in the redirect alerts at
        // once, with no network involved.
        open();
        shadowOf(web).getWebViewClient().onPageFinished(web, "ringadoc://callback/?error=access_denied");
        assertEquals("Access denied.", message(alert("Ringadoc")));

        open();
        // A token the stub does not know leads to an account-not-found alert after the server
        // answers, so the alert is polled for.
        redirect("ehr-access-nobody", null);
        await(() -> "Account not found.".equals(message(alert("Ringadoc"))));

        open();
        // Stopping the stub before the redirect makes the token lookup fail at the network level,
        // which must show the network error alert.
        running.api.stop();
        redirect("ehr-access-eli", null);
        await(() -> "Network Error.".equals(message(alert("Ringadoc"))));
    }
}
