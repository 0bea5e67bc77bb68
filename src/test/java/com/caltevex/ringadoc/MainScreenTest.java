/*
 * Robolectric tests of MainActivity's page and its droid bridge, each starting from the signed-in
 * main screen that the MainScreen rule gives. A test calls bridge methods as page script would,
 * then checks the javascript: URLs sent back, the activity's views, shared preferences, dialogs or
 * the API's stored records. It waits with await, because the bridge answers from background
 * requests and posted work. The audio tests compare the file handed to the player byte for byte
 * with the recording in the API's resources.
 */
package com.caltevex.ringadoc;

import static com.caltevex.ringadoc.TestApi.alert;
import static com.caltevex.ringadoc.TestApi.await;
import static com.caltevex.ringadoc.TestApi.message;
import static com.caltevex.ringadoc.TestApi.nextStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltevex.ringadoc.activities.LegalFragmentActivity;
import com.caltevex.ringadoc.activities.LoginActivity;
import com.caltevex.ringadoc.activities.MainActivity;
import com.caltevex.ringadoc.managers.AndroidBridge;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import apistub.ApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 10-13 and 24-26: the main screen, its lists, listening, the audio route, legal pages, alerts, log out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainScreenTest {

    /**
     * JUnit makes a new rule for each test, so each test gets a new API and a new login.
     */
    @Rule
    public final MainScreen screen = new MainScreen();

    @Test
    public void pageLoadRestoresListFillsProvidersAndSettings() {
        // The first URL loaded is the bundled page; every later one is script.
        assertEquals("file:///android_asset/index.html", screen.loaded().get(0));
        assertTrue(screen.awaitJs("javascript:loadEncounters(").contains("Liam Brooks"));
        screen.awaitJs("add_provider_select('7', 'Dr. Grace Hill', 'selected')");
        screen.awaitJs("add_provider_select('8', 'Dr. Omar Said', '')");
        screen.awaitJs("$('#email').val('ana.reyes@clinic.test')");
        screen.awaitJs("javascript:toggle_inputs_settings('premium')");
        screen.awaitJs("set_settings_button('true')");
        assertEquals("internal", screen.activity.getSharedPreferences("audioRoute", Context.MODE_PRIVATE).getString("mode", ""));

        // after a settings answer the next main screen still opens on the current list
        screen.droid.updateSettings("on", "(555) 123-4567", "(555) 987-1111", "", "", "", "save", "(555) 123-4567", "21", "", "", "mobile", "", "", "");
        // The settings answer is recorded in the encounter preferences; waiting for it ensures it
        // was handled before a new screen opens.
        await(() -> "SettingSuccess".equals(screen.activity.getSharedPreferences("encounter", Context.MODE_PRIVATE).getString("encounterClass", "")));
        screen.open();
        assertTrue(screen.awaitJs("javascript:loadEncounters(").contains("'current'"));
    }

    @Test
    public void listsAndCountsAndAppVersion() {
        screen.awaitJs("update_list_count_callback('2', '1', '1')");
        screen.droid.pastEncounters();
        assertTrue(screen.awaitJs("'past'").contains("Noah Diaz"));
        screen.droid.voicemails();
        assertTrue(screen.awaitJs("'voicemails'").contains("Olivia Grant"));
        // The app reports its version, and the API stores it on account 1 as
        // last_android_app_version.
        await(() -> "1.0".equals(screen.api.find("accounts", 1).optString("last_android_app_version")));
    }

    /** The patient audio that the player was given, once it plays; and the message's own recording in the API replacement. */
    private byte[][] listenTo(String id, String type, String voicemailId) throws Exception {
        // Both trailing "false" flags ask for plain listening; with both "true", as below, a paid
        // request alert appears instead.
        screen.droid.downloadEncounterAudio(id, type, voicemailId, "false", "false");
        // the player starts 2 s after the download ends
        await(() -> {
            // Each pass moves the main looper clock on by 500 ms, so the 2 s start delay passes
            // within four polls once the download is done.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return screen.loaded().contains("javascript: $('#encounter-view-" + id + "').attr('data-loaded', 'true')");
        });
        byte[] played = Files.readAllBytes(new File(screen.activity.getCacheDir(), "encounter_" + id + "_patient_info.wav").toPath());
        // The resource path is the record's audio field, and type + "s" names the collection,
        // encounters or voicemails.
        try (InputStream own = ApiServer.class.getResourceAsStream("/" + screen.api.find(type + "s", id).getString("audio"))) {
            return new byte[][] {played, own.readAllBytes()};
        }
    }

    @Test
    public void listenDownloadsPatientAudioAndPlaysIt() throws Exception {
        byte[][] encounter = listenTo("11", "encounter", "");
        assertArrayEquals(encounter[1], encounter[0]);
        View player = screen.activity.findViewById(R.id.linearPlayerContainer);
        assertEquals(View.VISIBLE, player.getVisibility());
        // MainScreen's 3000 ms duration shows as 00:03.
        assertEquals("00:03", ((TextView) screen.activity.findViewById(R.id.remainingTimeLabel)).getText().toString());

        screen.droid.hidePlayer();
        await(() -> player.getVisibility() == View.INVISIBLE);

        byte[][] voicemail = listenTo("31", "voicemail", "31");
        assertArrayEquals(voicemail[1], voicemail[0]);
        // Different bytes show that each message got its own recording and not the earlier file.
        assertFalse(Arrays.equals(encounter[0], voicemail[0]));

        screen.droid.downloadEncounterAudio("12", "encounter", "", "true", "true");
        assertTrue(message(alert("Paid Request In Progress!")).startsWith("Ringadoc is reaching out to the patient now."));
    }

    @Test
    public void audioThatCannotBeHadIsNeitherWrittenNorPlayed() throws Exception {
        // the service has no recording for 12
        screen.api.find("encounters", 12).remove("audio");
        screen.droid.downloadEncounterAudio("12", "encounter", "", "false", "false");
        screen.awaitJs("show_error('12', 'The message could not be loaded.')");
        // A failed download leaves no file behind and never marks the item as loaded.
        assertFalse(new File(screen.activity.getCacheDir(), "encounter_12_patient_info.wav").exists());
        assertFalse(screen.loaded().contains("javascript: $('#encounter-view-12').attr('data-loaded', 'true')"));

        // leaving the screen empties the cache (onPause), then Listen is pressed again
        listenTo("11", "encounter", "");
        View player = screen.activity.findViewById(R.id.linearPlayerContainer);
        screen.droid.hidePlayer();
        await(() -> player.getVisibility() == View.INVISIBLE);
        // trimCache is static, so it runs here without pausing the activity.
        MainActivity.trimCache(screen.activity);
        String missing = new File(screen.activity.getCacheDir(), "encounter_11_patient_info.wav").getPath();
        // as on a device: the missing file is refused, and so is any use of a player that was not prepared
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new FileNotFoundException(missing));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        screen.droid.togglePlayer("11");
        // The page still gets loaded() when nothing could play, and after the main looper idles
        // the player is still hidden.
        screen.awaitJs("javascript:loaded()");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, player.getVisibility());
    }

    @Test
    public void playerTypeFromThePagePlacesThePlayer() {
        View player = screen.activity.findViewById(R.id.linearPlayerContainer);
        // a string handed over by the page is a new object, never the literal itself
        screen.droid.showPlayer(new String("providerResponse"));
        await(() -> ((RelativeLayout.LayoutParams) player.getLayoutParams()).topMargin == 620 - 85);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void xdpiStylesThePage() {
        screen.droid.getXdpi("true", "encounter");
        screen.awaitJs("set_phone_concierge_margin('38px !important', '52px !important')");
    }

    @Test
    public void audioRouteDialogAndSpeakerAreKept() {
        AudioManager audio = (AudioManager) screen.activity.getSystemService(Context.AUDIO_SERVICE);
        screen.droid.showAudioRoute();
        // The title check makes sure the awaited dialog is the route picker and not an earlier
        // alert.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Select a Audio option".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog routes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Internal", String.valueOf(shadowOf(routes).getItems()[0]));
        // Item 0 is Internal; item 1 chooses the speaker route.
        shadowOf(routes).clickOnItem(1);
        screen.awaitJs("remove_btn_audio()");
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals("speaker", screen.activity.getSharedPreferences("audioRoute", Context.MODE_PRIVATE).getString("mode", ""));

        screen.droid.speakerOff();
        await(() -> !audio.isSpeakerphoneOn());
        assertEquals("internal", screen.activity.getSharedPreferences("audioRoute", Context.MODE_PRIVATE).getString("mode", ""));
    }

    @Test
    public void legalPagesOpenInMainAndCloseWithBackOrDone() {
        screen.droid.loadPrivacyPolicy("Third Party Software");
        await(() -> screen.activity.findViewById(R.id.lbl_information_type) != null);
        assertEquals("Third Party Software", ((TextView) screen.activity.findViewById(R.id.lbl_information_type)).getText().toString());
        // The bridge keeps the open legal page in a static field, which is how the test reaches
        // the fragment.
        LegalFragmentActivity page = AndroidBridge.fragmentLegal;
        WebView web = page.getView().findViewById(R.id.web_view);
        assertEquals("file:///android_asset/third_party_software.html", shadowOf(web).getLastLoadedUrl());
        // Back removes the page, so its title label leaves the activity's views.
        page.getView().findViewById(R.id.btn_back).performClick();
        await(() -> screen.activity.findViewById(R.id.lbl_information_type) == null);

        screen.droid.loadPrivacyPolicy("Privacy Policy");
        await(() -> screen.activity.findViewById(R.id.btn_done) != null);
        // turning the phone rebuilds the screen and its page
        MainActivity turned = screen.controller.recreate().get();
        await(() -> turned.findViewById(R.id.btn_done) != null);
        assertEquals("Privacy Policy", ((TextView) turned.findViewById(R.id.lbl_information_type)).getText().toString());
        turned.findViewById(R.id.btn_done).performClick();
        // MainActivity.webView is read again inside the wait, so the page of the rebuilt activity
        // is the one checked.
        await(() -> ((RecordingWebView) Shadow.extract(MainActivity.webView)).loaded.contains("javascript:closeInformationPage()"));
        await(() -> turned.findViewById(R.id.btn_done) == null);
    }

    @Test
    public void webLinkOpensInTheBrowserNotBesideTheBridge() {
        WebView webView = MainActivity.webView;
        // Returning true means the WebView does not load the link itself; the activity starts an
        // ACTION_VIEW intent instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.example.org/"));
        assertEquals(Intent.ACTION_VIEW, nextStarted(screen.activity).getAction());
        // None of the recorded URLs is the link, so the bridge page was never navigated away.
        assertFalse(screen.loaded().contains("https://www.example.org/"));
    }

    @Test
    public void pageAlertShowsTextWithoutMarkup() {
        screen.droid.alert("<b>New PIN</b> and its confirmation do not match.");
        assertEquals("New PIN and its confirmation do not match.", message(alert("Ringadoc")));
    }

    @Test
    public void logoutReturnsToLogin() {
        screen.droid.logout();
        // Logging out starts LoginActivity and finishes the main screen, so back cannot reach it.
        assertEquals(LoginActivity.class.getName(), nextStarted(screen.activity).getComponent().getClassName());
        assertTrue(screen.activity.isFinishing());
    }
}
