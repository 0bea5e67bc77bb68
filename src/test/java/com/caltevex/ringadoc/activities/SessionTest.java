/*
 * Reaches MainActivity by logging in through LoginTest.typeLogin and building the activity from
 * the intent that login started. It then checks what locks the session: inactivity for the
 * account's timeout, returning from the background, or leaving for the launcher. Each lock starts
 * PinLockActivity, which is built the same way. The tests cover unlocking with the right PIN,
 * three wrong PINs, the login button, an unlock during a callback, and the token that expires 72
 * hours after first login. Time is moved forward by idling the main looper for set durations
 * rather than by waiting.
 */
package com.caltevex.ringadoc.activities;

import static com.caltevex.ringadoc.TestApi.alert;
import static com.caltevex.ringadoc.TestApi.await;
import static com.caltevex.ringadoc.TestApi.message;
import static com.caltevex.ringadoc.TestApi.nextStarted;
import static com.caltevex.ringadoc.TestApi.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.caltevex.ringadoc.LoginTest;
import com.caltevex.ringadoc.R;
import com.caltevex.ringadoc.TestApi;
import com.caltevex.ringadoc.models.Constants;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 27 and 28: the PIN lock and the 72-hour token. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Rule
    public final TestApi.Running running = new TestApi.Running();

    /**
     * Builds MainActivity through setup, which covers create, start and resume, so its timers are
     * running on return.
     */
    private ActivityController<MainActivity> mainScreen() {
        Intent intent = nextStarted(LoginTest.typeLogin("5551234567", "2468"));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private PinLockActivity lockAfterInactivity() {
        MainActivity main = mainScreen().get();
        // 300000 ms is the timeout the start intent later carries, so idling this long fires the
        // inactivity lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300000));
        Intent lock = nextStarted(main);
        assertEquals(PinLockActivity.class.getName(), lock.getComponent().getClassName());
        // MainActivity finishes itself as it starts the lock, so only the lock screen remains.
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(PinLockActivity.class, lock).setup().get();
    }

    @Test
    public void inactivityAndComingBackLockUntilRightPin() {
        PinLockActivity lock = lockAfterInactivity();
        press(lock, "2468");
        Intent main = nextStarted(lock);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The intent that unlocking starts still carries the timeout the login gave.
        assertEquals("300000", main.getStringExtra("timeout"));

        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, main).setup();
        // Going through pause, stop and restart is taken as coming back, which starts the lock
        // even though no time has passed.
        again.pause().stop().restart();
        assertEquals(PinLockActivity.class.getName(), nextStarted(again.get()).getComponent().getClassName());
    }

    @Test
    public void lockFromLeavingForTheLauncherLeadsBackToMain() {
        MainActivity main = mainScreen().get();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A launcher on top of the task tells the app that the user left, not that another screen
        // of its own took over.
        task.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        main.chooseContact();
        assertEquals(Intent.ACTION_PICK, nextStarted(main).getAction());
        // The lock only appears after this 2-second idle, following the contact picker's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent lock = nextStarted(main);
        PinLockActivity pinLock = Robolectric.buildActivity(PinLockActivity.class, lock).setup().get();
        press(pinLock, "2468");
        // The lock's next start must build as MainActivity without throwing; building it is the
        // whole check.
        Robolectric.buildActivity(MainActivity.class, nextStarted(pinLock)).setup();
    }

    @Test
    public void wrongPinsCallbackAndLoginButton() {
        PinLockActivity lock = lockAfterInactivity();
        TextView error = lock.findViewById(R.id.error_message);
        for (int attempt = 1; attempt <= 3; attempt++) {
            // The request count is taken before each attempt, so the await needs a new request and
            // the error text together.
            int sent = running.api.requestCount();
            press(lock, "1111");
            await(() -> running.api.requestCount() > sent && "Invalid PIN.".equals(error.getText().toString()));
            // Clearing the text keeps the next attempt's await from passing on the previous
            // message.
            error.setText("");
        }
        // After the third wrong PIN a help alert appears.
        assertTrue(message(alert("Having trouble logging in?")).startsWith("Verify that you're entering"));

        lock.findViewById(R.id.button_login).performClick();
        assertEquals(LoginOptionActivity.class.getName(), nextStarted(lock).getComponent().getClassName());

        // A copy of the lock's intent with a callback id; unlocking with it finishes the lock
        // instead of a start being checked.
        Intent duringCallback = new Intent(lock.getIntent()).putExtra("currentCallbackEncounterId", "11");
        PinLockActivity callbackLock = Robolectric.buildActivity(PinLockActivity.class, duringCallback).setup().get();
        press(callbackLock, "2468");
        await(callbackLock::isFinishing);
    }

    @Test
    public void tokenExpiresSeventyTwoHoursAfterFirstLoginThroughAnUnlock() {
        PinLockActivity lock = lockAfterInactivity();
        // as if the first login had been 30 hours ago
        String firstLogin = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - Duration.ofHours(30).toMillis()));
        lock.getSharedPreferences(Constants.sharedPreferenceCreator, Context.MODE_PRIVATE).edit()
                .putString(Constants.sharedPreferenceToken, firstLogin).commit();
        press(lock, "2468");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(lock)).setup().get();
        // 30 hours plus 42 hours less 2 minutes is 2 minutes short of 72 hours, so no expiry alert
        // may have appeared yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(42).minusMinutes(2));
        assertFalse(message(ShadowAlertDialog.getLatestAlertDialog()).contains("72 hours"));
        // Three more minutes pass the 72-hour mark by one minute, and the expiry alert must
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        AlertDialog expired = alert("Ringadoc");
        assertEquals("Your 72 hours token has expired. Please log in again.", message(expired));
        expired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the newest start; the inactivity lock has started PinLockActivity before it
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // The token is cleared to an empty string, not removed; the "unset" default tells those
        // two cases apart.
        assertEquals("", main.getSharedPreferences(Constants.sharedPreferenceCreator, Context.MODE_PRIVATE)
                .getString(Constants.sharedPreferenceToken, "unset"));
    }
}
