/*
 * Logs in through LoginTest.typeLogin with an account that has a temporary PIN. It checks that
 * ChangePinActivity is started, then builds that activity from the started intent. The tests enter
 * PINs on its keypad: the first entry asks for confirmation and the second compares with it. They
 * check the screen's labels, the account stored by the API replacement, and the device
 * registration that follows the success alert. Static flags on the two activities carry state
 * across screens, so they are reset after every test.
 */
package com.caltevex.ringadoc.activities;

import static com.caltevex.ringadoc.TestApi.alert;
import static com.caltevex.ringadoc.TestApi.await;
import static com.caltevex.ringadoc.TestApi.message;
import static com.caltevex.ringadoc.TestApi.nextStarted;
import static com.caltevex.ringadoc.TestApi.press;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.caltevex.ringadoc.LoginTest;
import com.caltevex.ringadoc.R;
import com.caltevex.ringadoc.TestApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 5: a temporary PIN leads to ChangePinActivity, its rules, the change and the device. */
@RunWith(RobolectricTestRunner.class)
public class ChangePinTest {

    @Rule
    public final TestApi.Running running = new TestApi.Running();

    @After
    public void resetChange() {
        // a change left unfinished keeps these statics set for the next login
        LoginActivity.isChangePIN = false;
        ChangePinActivity.isConfirmPin = false;
    }

    private ChangePinActivity changePinScreen() {
        // Logging in with this number and PIN must lead to ChangePinActivity rather than the main
        // screen; the assertion below fails otherwise.
        Intent intent = nextStarted(LoginTest.typeLogin("5553334680", "1357"));
        assertEquals(ChangePinActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the started intent, so the activity sees the extras LoginActivity put there.
        return Robolectric.buildActivity(ChangePinActivity.class, intent).setup().get();
    }

    private static String shown(ChangePinActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void temporaryPinIsChangedThenMainOpensAndDeviceIsRegistered() throws Exception {
        ChangePinActivity screen = changePinScreen();
        // Four digits complete an entry; the label change below shows the screen has moved to
        // confirmation.
        press(screen, "2580");
        assertEquals("Please confirm new PIN", shown(screen, R.id.lbl_pin));
        press(screen, "2580");
        AlertDialog done = alert("Ringadoc");
        assertEquals("PIN successfully changed.", message(done));
        // Account 3 is the one this login used; both the new PIN and the cleared reset flag must
        // be stored.
        JSONObject account = running.api.find("accounts", 3);
        assertEquals("2580", account.getString("pin"));
        assertEquals("false", account.getString("force_pin_reset"));

        // Only confirming the alert moves on to MainActivity. The device record is sent in the
        // background, hence the await on the device list.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        await(() -> running.api.devices().length() == 1);
        JSONObject device = running.api.devices().getJSONObject(0);
        assertEquals(TestApi.DEVICE_ID, device.getString("device_id"));
        assertEquals("103", device.getString("user_id"));
    }

    @Test
    public void pinRules() {
        ChangePinActivity screen = changePinScreen();
        // The same rule text is expected for each refused PIN; the PIN is the assertion message,
        // so a failure names it.
        String rule = screen.getString(R.string.change_pin_error);
        // a leading 0, a listed PIN, the phone number's last four
        for (String refused : new String[] {"0123", "1234", "4680"}) {
            press(screen, refused);
            assertEquals(refused, rule, shown(screen, R.id.lbl_pin_message));
        }
        // 1357 is the PIN this login used, so it is refused as unchanged with a message of its
        // own.
        press(screen, "1357");
        assertEquals("New PIN and old PIN are the same.", shown(screen, R.id.lbl_pin_message));

        // A valid first entry, then a different confirmation, gives the mismatch message.
        press(screen, "2580");
        press(screen, "2581");
        assertEquals("ERROR!PIN did not match.", shown(screen, R.id.lbl_pin_message));
        // Only one request was made, the login, which shows that every refusal above was decided
        // on the device.
        assertEquals("only the login reached the API", 1, running.api.requestCount());
    }
}
