/*
 * Test helpers shared by the Robolectric tests. start brings up an ApiServer and configures the
 * app and device for it. await is the one waiting loop: it runs the main looper until a condition
 * holds, so work posted back from background requests is delivered. nextStarted, alert and message
 * build on await to read what the app showed or started, and press clicks keypad buttons.
 */
package com.caltevex.ringadoc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import com.caltevex.ringadoc.models.Base;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the API replacement for a test and lets the app's background work come back. */
public final class TestApi {

    /** This device's ANDROID_ID, the one the seeded accounts know. */
    public static final String DEVICE_ID = "a1b2c3d4e5f60718";

    /**
     * Indexed by digit value, so KEYS[3] is button_3.
     */
    private static final int[] KEYS = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
            R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9};

    private TestApi() {
    }

    /** The API replacement, started before each test of the class that holds it as a rule and stopped after. */
    public static class Running extends ExternalResource {
        public ApiServer api;

        @Override
        protected void before() throws IOException {
            // A new server for every test, so records written by one test never reach the next.
            api = start();
        }

        @Override
        protected void after() {
            api.stop();
        }
    }

    public static ApiServer start() throws IOException {
        // Port 0 lets the system pick a free port, so concurrent runs do not collide.
        ApiServer server = new ApiServer(0);
        // The address returned by start is published under Base.API_URL_SETTING. The device id is
        // set next, and both must be in place before any activity is built.
        System.setProperty(Base.API_URL_SETTING, server.start());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        return server;
    }

    /** Runs the main looper, letting background requests finish, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        // A 30-second deadline. The looper is idled before each check so that results posted to
        // the main thread are handled; the 10 ms sleep gives background threads time to progress.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity that this one starts, once it has started it, passed through a Parcel as a device does. */
    public static Intent nextStarted(Activity activity) {
        // A one-element array, so the lambda can keep the intent it polled.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Parcel parcel = Parcel.obtain();
        try {
            // Writing the intent and reading it back from position 0 drops anything that cannot be
            // parcelled, as a real start would. Without setDataPosition(0) the read would begin at
            // the end of the written data.
            started[0].writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycled in finally so the parcel is returned even if createFromParcel throws.
            parcel.recycle();
        }
    }

    /** The message of the newest alert, once it is one with that title. */
    public static AlertDialog alert(String title) {
        // Waits for the newest dialog to carry this title. An older dialog with the same title
        // still on top satisfies it at once.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Presses the keypad's buttons, one a digit. */
    public static void press(Activity activity, String digits) {
        for (char digit : digits.toCharArray()) {
            // digit - '0' maps '0'..'9' to 0..9; any other character gives an index outside KEYS
            // and throws ArrayIndexOutOfBoundsException.
            activity.findViewById(KEYS[digit - '0']).performClick();
        }
    }
}
