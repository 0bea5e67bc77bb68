/*
 * Tests for CallbackOverlayActivity's countdown and for push messages that arrive through a
 * broadcast and GCMIntentService. inFront sets which activity the ActivityManager reports on top
 * before the code under test runs. signedIn signs in through LoginTest to get a user. push
 * delivers a push in two steps: it broadcasts the intent with the package as its category and
 * idles so the receiver runs, then builds and starts the service with the intent that receiver
 * started. awaitStatus polls the display-message broadcasts for an expected status text.
 */
package com.caltevex.ringadoc;

import static com.caltevex.ringadoc.TestApi.await;
import static com.caltevex.ringadoc.TestApi.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.caltevex.ringadoc.activities.CallbackOverlayActivity;
import com.caltevex.ringadoc.activities.LoginActivity;
import com.caltevex.ringadoc.activities.MainActivity;
import com.caltevex.ringadoc.models.Account;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 21's callback overlay and job 29's push messages. */
@RunWith(RobolectricTestRunner.class)
public class OverlayAndPushTest {

    @Rule
    public final TestApi.Running running = new TestApi.Running();

    /**
     * The one Robolectric application that broadcasts, services, notifications and the activity
     * manager shadow all go through.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The task list the device reports, with this activity in front. */
    private void inFront(Class<?> activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, activity);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    /**
     * Signs in with a phone number and PIN through LoginTest and takes the user parcelable from
     * the intent that sign-in started. The push registration test calls it only for that side
     * effect, after which the registered device carries user_id 101.
     */
    private Account signedIn() {
        return nextStarted(LoginTest.typeLogin("5551234567", "2468")).getParcelableExtra("user");
    }

    @Test
    public void overlayAsksForCallbackCountsDownAndReturnsToMain() {
        // Starting the overlay for encounter 11 asks the stub for the callback, and the test waits
        // until the stub's status is completed.
        inFront(CallbackOverlayActivity.class);
        Intent start = new Intent(app, CallbackOverlayActivity.class).putExtra("user", signedIn()).putExtra("encounterId", "11");
        CallbackOverlayActivity overlay = Robolectric.buildActivity(CallbackOverlayActivity.class, start).setup().get();
        await(() -> "completed".equals(running.api.find("encounters", 11).optString("status")));
        TextView countdown = overlay.findViewById(R.id.countdown);
        // After 15 simulated seconds the countdown reads 0:44 or 0:45, which allows for whether
        // the first tick was counted. That fits a start of about one minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(countdown.getText().toString().matches("0:4[45]"));
        // After 46 more seconds, 61 in all, the countdown shows "0" and the overlay has started
        // MainActivity. That intent is then run through setup so MainActivity really starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        assertEquals("0", countdown.getText().toString());
        Intent main = nextStarted(overlay);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, main).setup();

        int sent = running.api.requestCount();
        // countdownStart "0:20" resumes the countdown part way through. After 5 seconds it reads
        // 0:14 or 0:15, and an unchanged request count shows that resuming does not ask for the
        // callback again.
        Intent again = new Intent(start).putExtra("countdownStart", "0:20");
        CallbackOverlayActivity resumed = Robolectric.buildActivity(CallbackOverlayActivity.class, again).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(((TextView) resumed.findViewById(R.id.countdown)).getText().toString().matches("0:1[45]"));
        assertEquals(sent, running.api.requestCount());
    }

    /** Broadcasts the push as the device does, then runs the service that the GCM receiver started with it. */
    private void push(Intent intent) {
        // The category set to the package name addresses the c2dm broadcast to this app's
        // receiver. Idling lets the receiver run before its started service is looked up.
        app.sendBroadcast(intent.addCategory(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the intent the receiver started the service with and drives the service through
        // create and one start command, with flags 0 and start id 1.
        Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * Searches every broadcast sent since the test began, so a status from an earlier push also
     * matches. The statuses in pushStatusBroadcasts all differ, so each await still checks its own
     * push.
     */
    private void awaitStatus(String status) {
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(sent ->
                CommonUtilities.DISPLAY_MESSAGE_ACTION.equals(sent.getAction()) && status.equals(sent.getStringExtra(CommonUtilities.EXTRA_MESSAGE))));
    }

    @Test
    public void pushRegistrationSavesDeviceAndMessageNotifies() throws Exception {
        signedIn();
        // A registration id must give the REGISTERED status and a stub device holding that token
        // for the user signed in above.
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-4711"));
        awaitStatus("REGISTERED");
        await(() -> running.api.devices().length() == 1);
        assertEquals("reg-4711", running.api.devices().getJSONObject(0).getString("token"));
        assertEquals("101", running.api.devices().getJSONObject(0).getString("user_id"));

        inFront(MainActivity.class);
        // With MainActivity on top, a message push must rebroadcast the text, send the
        // MyGCMMessageReceived broadcast and post a notification.
        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Tomas Weber left an urgent message"));
        awaitStatus("Tomas Weber left an urgent message");
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> "MyGCMMessageReceived".equals(sent.getAction())));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first notification is checked. Its title is the app name, its text is the
        // pushed message, and tapping it opens LoginActivity.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tomas Weber left an urgent message", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void pushStatusBroadcasts() {
        // Each registration or receive variant maps to its own status: unregistered gives UNREG
        // and deleted_messages gives DELETED. The error code decides between ERROR and REC ERROR,
        // so ACCOUNT_MISSING and SERVICE_NOT_AVAILABLE are told apart.
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.caltevex.ringadoc"));
        awaitStatus("UNREG");
        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        awaitStatus("DELETED");
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "ACCOUNT_MISSING"));
        awaitStatus("ERROR");
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        awaitStatus("REC ERROR");
    }
}
