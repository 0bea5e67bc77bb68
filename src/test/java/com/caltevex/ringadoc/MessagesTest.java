/*
 * Robolectric tests that drive the app's bridge object, screen.droid, the way the page's buttons
 * would, then check the result in three places: files in the activity's cache directory, requests
 * the stub ApiServer recorded, and JavaScript the screen records as loaded through awaitJs and
 * loaded(). The MainScreen rule supplies the activity, the bridge and the stub for each test.
 * Recording and playback post work to the main looper, so the tests idle it between steps. Network
 * results arrive asynchronously, so they are polled with await instead of asserted at once.
 */
package com.caltevex.ringadoc;

import static com.caltevex.ringadoc.TestApi.await;
import static com.caltevex.ringadoc.TestApi.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.List;

import apistub.ApiServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 14-21: recording and sending, forwarding, urgent, concierge, dismiss, voicemails, call back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MessagesTest {

    /**
     * JUnit makes a new test instance for every test method, so each test gets its own screen, and
     * recordings and stub records do not carry over from one test to the next.
     */
    @Rule
    public final MainScreen screen = new MainScreen();

    /**
     * Runs the given start call, idles the main looper so the work it posts runs, then calls the
     * generic stopRecord and idles again. Idling the second time lets whatever the stop posts
     * finish before the caller plays or sends the recording.
     */
    private void record(Runnable start) {
        start.run();
        shadowOf(Looper.getMainLooper()).idle();
        screen.droid.stopRecord();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the stub's uploads until one has exactly this path, then returns it. The one-element
     * array lets the lambda hand the match out, because locals captured by a lambda must be
     * effectively final.
     */
    private ApiServer.Request awaitUpload(String path) {
        ApiServer.Request[] found = new ApiServer.Request[1];
        await(() -> {
            for (ApiServer.Request request : screen.api.uploads()) {
                if (request.path.equals(path)) {
                    // The first match wins, so if an earlier upload used the same path, that
                    // earlier request is the one returned.
                    found[0] = request;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Returns a symbolic string such as "rw-------", meaning owner read and write only. The
     * checked IOException is rethrown unchecked so the method can be called inside await's lambda.
     * It needs a file system that supports POSIX attributes.
     */
    private static String permissions(File file) {
        try {
            return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Checks the canonical WAV header: at least 44 bytes (the standard header size), "RIFF" at
     * offset 0 and "WAVE" at offset 8. A null part fails, so an absent multipart file counts as
     * not a WAV.
     */
    private static boolean isWav(byte[] file) {
        return file != null && file.length >= 44 && new String(file, 0, 4).equals("RIFF") && new String(file, 8, 4).equals("WAVE");
    }

    @Test
    public void recordPlayAndSendResponse() throws Exception {
        // Starts the response recording directly and stops it with the response-specific stop, not
        // through record(), which uses stopRecord.
        screen.droid.recordResponse("11");
        shadowOf(Looper.getMainLooper()).idle();
        screen.droid.stopRecordResponse("11");
        // The cache file name ties the recording to encounter 11. Its existence is polled because
        // the file is not asserted to be there the moment the stop returns.
        File recording = new File(screen.activity.getCacheDir(), "encounter_11_instructions.wav");
        await(recording::exists);
        // the patient's medical audio stays the app's own
        await(() -> permissions(recording).equals("rw-------"));

        // Playing must make the page's player status update for the providerResponse recording and
        // must make the native player container visible.
        screen.droid.playResponse("11");
        screen.awaitJs("item_list_player_status('11', 'providerResponse')");
        View player = screen.activity.findViewById(R.id.linearPlayerContainer);
        assertEquals(View.VISIBLE, player.getVisibility());
        // Opening and then cancelling the send panel must set the page's player button back to
        // play.
        screen.droid.showSendMsg("11");
        screen.droid.cancelSendMsg("11");
        screen.awaitJs("force_player_button_status('11', 'play')");

        // The note argument is empty. The send PUTs encounter 11 with the summary path, status
        // completed and the WAV as summary_media, and only then does the page get the sent
        // message.
        screen.droid.sendResponse("11", "");
        ApiServer.Request upload = awaitUpload("api/encounters/11.json");
        assertEquals("PUT", upload.method);
        assertEquals("encounters/11/summary", upload.fields.get("encounter[summary]"));
        assertEquals("completed", upload.fields.get("encounter[status]"));
        assertTrue(isWav(upload.files.get("encounter[summary_media]")));
        screen.awaitJs("show_message_completed('Message was sent.', '11')");
        // Completing encounter 11 gives the same counts as dismissing it in
        // dismissAndUnarchiveUpdateCounts.
        screen.awaitJs("update_list_count_callback('1', '2', '1')");
    }

    @Test
    public void refusedUploadIsShownAsNotSent() throws Exception {
        record(() -> screen.droid.recordResponse("11"));
        // the PIN was changed on another device, so the service refuses this one's credentials
        screen.api.find("accounts", 1).put("pin", "1357");
        // The send is made with credentials the stub now refuses, so it has to end in the page's
        // error for this encounter.
        screen.droid.sendResponse("11", "");
        screen.awaitJs("show_error('11', 'Message was not sent. Try again.')");
        // Searches every URL loaded, so the success message must never have appeared, not merely
        // have been replaced.
        assertFalse(screen.loaded().stream().anyMatch(url -> url.contains("Message was sent.")));
    }

    @Test
    public void forwardToOfficePlainAndWithNote() {
        // Records an office note, plays it, forwards it, then checks three things: the page
        // message, the WAV under notes_to_office, and the stub's forwarded_to field.
        record(() -> screen.droid.recordFwdOffice("11"));
        screen.droid.playFwdOffice("11");
        screen.awaitJs("item_list_player_status('11', 'fwdOffice')");
        screen.droid.forwardToOffice("11");
        screen.awaitJs("show_message_completed('Message forwarded to office.', '11')");
        assertTrue(isWav(awaitUpload("api/encounters/11/forward_to_office.json").files.get("encounter[notes_to_office]")));
        await(() -> "office".equals(screen.api.find("encounters", 11).optString("forwarded_to")));
        // After the forward the page also gets the generic sent message, with 'null' as its id
        // argument.
        screen.awaitJs("show_message_completed('Message was sent.', 'null')");
    }

    @Test
    public void forwardToProviderWithNoteOnlyWhenRecorded() {
        // Nothing has been recorded for encounter 12, so the forward carries only provider_id 8
        // and no notes file. A note is attached only after a recording for that encounter.
        screen.droid.forwardToProvider("12", "8");
        ApiServer.Request plain = awaitUpload("api/encounters/12/forward_to_provider.json");
        assertEquals("8", plain.fields.get("provider_id"));
        assertNull(plain.files.get("encounter[notes_to_provider]"));

        // This time a note is recorded and played for encounter 11 first, so the forward to
        // provider 7 must carry it as a WAV.
        record(() -> screen.droid.recordFwdDoctor("11"));
        screen.droid.playFwdDoctor("11");
        screen.awaitJs("item_list_player_status('11', 'fwdDoctor')");
        screen.droid.forwardToProvider("11", "7");
        ApiServer.Request noted = awaitUpload("api/encounters/11/forward_to_provider.json");
        assertEquals("7", noted.fields.get("provider_id"));
        assertTrue(isWav(noted.files.get("encounter[notes_to_provider]")));
    }

    @Test
    public void markUrgentWithNote() {
        // Marking urgent posts the provider id and the recorded note to mark_urgent, and the
        // stub's record then reads "true" for urgent. optString turns a boolean into that text.
        record(() -> screen.droid.recordMarkUrgent("11"));
        screen.droid.playMarkUrgent("11");
        screen.awaitJs("item_list_player_status('11', 'markUrgent')");
        screen.droid.markUrgent("11", "7");
        ApiServer.Request urgent = awaitUpload("api/encounters/11/mark_urgent.json");
        assertEquals("7", urgent.fields.get("provider_id"));
        assertTrue(isWav(urgent.files.get("encounter[notes_to_provider]")));
        await(() -> "true".equals(screen.api.find("encounters", 11).optString("urgent")));
    }

    @Test
    public void phoneConciergeNoteRequestAndLearnMore() {
        // The concierge recording goes to its own cache file, separate from
        // encounter_11_instructions.wav. Existence is asserted right after record() returns, with
        // no polling.
        record(() -> screen.droid.recordPhoneConcierge("11"));
        assertTrue(new File(screen.activity.getCacheDir(), "encounter_11_phone_concierge.wav").exists());
        screen.droid.playPhoneConcierge("11");
        screen.awaitJs("item_list_player_status('11', 'phoneConcierge')");
        // The request sets pending_paid on the stub record. The note is then PUT to the same
        // encounter JSON path that sendResponse uses, under the phone_concierge field.
        screen.droid.phoneConcierge("11");
        await(() -> "true".equals(screen.api.find("encounters", 11).optString("pending_paid")));
        ApiServer.Request note = awaitUpload("api/encounters/11.json");
        assertEquals("PUT", note.method);
        assertTrue(isWav(note.files.get("encounter[phone_concierge]")));
        // Learn more must start an ACTION_VIEW intent, which nextStarted reads from the activity's
        // started intents.
        screen.droid.learnMorePhoneConcierge();
        Intent browser = nextStarted(screen.activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
    }

    @Test
    public void dismissAndUnarchiveUpdateCounts() {
        // Dismissing encounter 11 shows its own message and gives the same counts that sending a
        // response gives.
        screen.droid.completeEncounter("11", "11");
        screen.awaitJs("show_message_completed('Message dismissed.', '11')");
        screen.awaitJs("update_list_count_callback('1', '2', '1')");
        // Unarchiving encounter 13 afterwards raises the first count by one and lowers the second
        // by one: '1','2','1' becomes '2','1','1'.
        screen.droid.unarchive("13");
        screen.awaitJs("update_list_count_callback('2', '1', '1')");
    }

    @Test
    public void voicemailMarkAsNewReviewAndDelete() {
        // Review must set the stub's status to reviewed before marking it new, so that the next
        // step shows a real change back to new.
        screen.droid.reviewVoicemail("31");
        await(() -> "reviewed".equals(screen.api.find("voicemails", 31).optString("status")));
        // Snapshots how many URLs have loaded so far, so only loads after marking it new are
        // searched for the voicemail list reload.
        int before = screen.loaded().size();
        screen.droid.markAsNewVoicemail("31");
        await(() -> "new".equals(screen.api.find("voicemails", 31).optString("status")));
        await(() -> screen.loaded().subList(before, screen.loaded().size()).stream().anyMatch(url -> url.contains("'voicemails'")));
        // Deleting shows the page's delete message with an unquoted numeric id and removes the
        // record, so find returns null.
        screen.droid.deleteVoicemail("31");
        screen.awaitJs("delete_message('Voicemail deleted.', 31)");
        assertNull(screen.api.find("voicemails", 31));
    }

    @Test
    public void callbackCompletesOrPatientHangsUp() {
        // Waits for the stub to record patient_hangup. Then 5 seconds of main-looper time let the
        // callback's follow-up run, and the page is told that encounter 11's callback ended with
        // false while the stub marks it completed.
        screen.droid.callbackOverlay("11", "");
        await(() -> screen.api.find("encounters", 11).has("patient_hangup"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        screen.awaitJs("Callback.encounter_callback('11', false)");
        assertEquals("completed", screen.api.find("encounters", 11).optString("status"));
        screen.awaitJs("update_list_count_callback('1', '2', '1')");

        // Encounter 12 ends with true instead, and it must not be marked completed.
        screen.droid.callbackOverlay("12", "");
        await(() -> screen.api.find("encounters", 12).has("patient_hangup"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        screen.awaitJs("Callback.encounter_callback('12', true)");
        // If the request count stays the same over another 10 simulated seconds, nothing further
        // is scheduled for this callback after the hang-up result.
        int polls = screen.api.requestCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(polls, screen.api.requestCount());
        // A fresh list load is what shows the no-answer error for encounter 12.
        screen.droid.loadEncounters();
        screen.awaitJs("show_error('12', 'The other party did not answer. Try again.')");
        assertFalse(screen.api.find("encounters", 12).optString("status").equals("completed"));
    }
}
