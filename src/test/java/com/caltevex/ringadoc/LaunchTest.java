/*
 * Robolectric tests of the launcher. Each test builds LoginOptionActivity through its lifecycle,
 * clicks a button, and then checks either the activity Robolectric recorded as started next or the
 * dialog that opened. click also asserts that the launcher finishes itself after either sign-in
 * button, so back does not return to it.
 */
package com.caltevex.ringadoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.caltevex.ringadoc.activities.LoginActivity;
import com.caltevex.ringadoc.activities.LoginOptionActivity;
import com.caltevex.ringadoc.activities.OAuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the launcher's three buttons. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private LoginOptionActivity launch() {
        // setup runs create, start, resume and visible, so the views exist and their click
        // listeners are attached.
        return Robolectric.buildActivity(LoginOptionActivity.class).setup().get();
    }

    private Intent click(int buttonId) {
        LoginOptionActivity activity = launch();
        activity.findViewById(buttonId).performClick();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void ehrButtonOpensOAuthAndPhoneButtonOpensLogin() {
        // Each click uses a fresh activity, since the earlier one has already finished.
        assertEquals(OAuthActivity.class.getName(), click(R.id.btn_practice_fusion).getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), click(R.id.btn_phone_number).getComponent().getClassName());
    }

    @Test
    public void helpShowsHelpPageUntilClosed() {
        LoginOptionActivity activity = launch();
        activity.findViewById(R.id.btn_help).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = dialog.findViewById(R.id.web_help);
        assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
        // Help only lays a dialog over the launcher; the launcher stays open.
        assertFalse(activity.isFinishing());

        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(dialog.isShowing());
    }
}
