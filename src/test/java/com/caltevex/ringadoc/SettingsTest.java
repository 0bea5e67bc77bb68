package com.caltevex.ringadoc;

import static com.caltevex.ringadoc.TestApi.alert;
import static com.caltevex.ringadoc.TestApi.await;
import static com.caltevex.ringadoc.TestApi.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.caltevex.ringadoc.activities.MainActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 22 and 23: settings and refer a friend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SettingsTest {

    @Rule
    public final MainScreen screen = new MainScreen();

    private void save(String pin, String confirmation, String currentPin, String mode, String labels) {
        screen.droid.updateSettings("off", "(555) 123-4567", "", pin, confirmation, currentPin, mode,
                "(555) 123-4567,(555) 987-0000", "21,22", "ana@clinic.test,new@clinic.test", "41,", labels,
                "sms:21,call:,email", "0,5,10", "51,52,new");
    }

    @Test
    public void loadAndSaveSettings() throws Exception {
        screen.droid.loadSettings();
        screen.awaitJs("fillPhoneNumbers('5551234567,5559870000', '21,22')");
        assertTrue(screen.awaitJs("fillPhoneNumberLabels(").endsWith("\\u0022home1\\u0022,\\u0022other\\u0022\\u005d', 'mobile,work1')"));
        screen.awaitJs("fillEmails('ana.reyes@clinic.test,ana.home@mail.test','41,42')");
        assertTrue(screen.awaitJs("fillUrgentFlows('sms\\u003a21,call','0,5','51,52','").contains("\\u0022push\\u0022"));
        screen.awaitJs("$('#pin_premium').val('')");

        save("1357", "1357", "2468", "close", "mobile,work1");
        screen.awaitJs("javascript:closeUpdateSettings()");
        assertEquals("1357", screen.api.find("accounts", 1).getString("pin"));
        assertEquals("inactive", screen.api.find("accounts", 1).getString("push_notification"));
        assertEquals("new@clinic.test", screen.api.find("emails", 1000).getString("email"));
        assertEquals("email", screen.api.find("urgent_flow_events", 1001).getString("kind"));

        save("2222", "3333", "1357", "save", "mobile,work1");
        assertTrue(screen.awaitJs("alert_msg('settings_alert', 'Error'").contains("PIN confirmation doesn"));
    }

    @Test
    public void settingsChecksBeforeTheRequest() {
        int sent = screen.api.requestCount();
        save("", "", "2468", "save", "work1,home1");
        assertEquals("Mobile phone number required.\r\nPlease enter now.", message(alert("Ringadoc")));
        save("1357", "1357", "9999", "save", "mobile,work1");
        await(() -> message(alert("Ringadoc")).equals("Current PIN is invalid."));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, screen.api.requestCount());
    }

    @Test
    public void deletesOnlyAfterYes() throws Exception {
        screen.droid.deletePhoneNumber("22");
        AlertDialog ask = alert("Ringadoc - Phone Numbers");
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.api.find("phone_numbers", 22));
        screen.droid.deletePhoneNumber("22");
        await(() -> alert("Ringadoc - Phone Numbers") != ask);
        alert("Ringadoc - Phone Numbers").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> screen.api.find("phone_numbers", 22) == null);
        screen.awaitJs("$('#phone-number-container-22').remove()");

        screen.droid.deleteEmail("42");
        alert("Ringadoc - Email").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> screen.api.find("emails", 42) == null);
        screen.droid.deleteUrgentFlow("52");
        alert("Ringadoc - Notification Order").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> screen.api.find("urgent_flow_events", 52) == null);
    }

    /** The device's contacts, as the contact picker's result reads them. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                return row(ContactsContract.CommonDataKinds.Email.DATA, "zoe@mail.test");
            } else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                return row(ContactsContract.CommonDataKinds.Phone.NUMBER, "5557778888");
            }
            MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            contact.addRow(new Object[] {uri.getLastPathSegment(), "Zoe Park"});
            return contact;
        }

        private static Cursor row(String column, String value) {
            MatrixCursor cursor = new MatrixCursor(new String[] {column});
            cursor.addRow(new Object[] {value});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void referAFriendFromAContact() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(screen.activity, MainActivity.class);
        shadowOf((ActivityManager) screen.activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));

        screen.droid.chooseContact();
        Intent pick = TestApi.nextStarted(screen.activity);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(screen.activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "5")));
        screen.awaitJs("fill_refer_info('Zoe Park', 'zoe@mail.test', '5557778888')");

        screen.droid.referAFriend("Zoe Park", "zoe@mail.test", "5557778888");
        assertEquals("Thank you! An email invitation has been sent to your friend.", message(alert("Refer a Friend")));
        screen.awaitJs("close_dialog_box();  close_panel();");
        assertEquals("zoe@mail.test", screen.api.referrals().get(0).get("refer_friend[email]"));

        screen.droid.referAFriend("", "not an address", "");
        assertEquals("Name can't be blank\r\nEmail is invalid", message(alert("Form Submission Error")));
    }
}
