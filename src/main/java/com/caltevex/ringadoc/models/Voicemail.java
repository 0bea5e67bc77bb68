/*
 * Wraps one voicemail id and sends the per-voicemail API actions for an account: mark as new,
 * review and delete. Each action builds a GET URL with the account's encoded username and password
 * before the API host and the voicemail's path. It then starts a RestService with its own handler
 * and the main activity as context. When its response arrives, marking as new reloads the
 * account's voicemails, and deleting calls delete_message in the main page's WebView with a notice
 * and this id. The account and main activity must be set before any action is called.
 */
package com.caltevex.ringadoc.models;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.caltevex.ringadoc.activities.MainActivity;
import com.caltevex.ringadoc.managers.RestService;

public class Voicemail extends Base {

    private static final String TAG = "[Voicemail]";

    private int id;

    private Account account;
    private MainActivity mainActivity;

    private RestService restService;

    public Voicemail(int inId) {
        id = inId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void markAsNew() {

        int http_verb = RestService.GET;
        // The numeric id goes straight into the path; for example, id 42 gives
        // api/voicemails/42/mark_as_new.json.
        String rest_uri = "api/voicemails/" + id + "/mark_as_new.json";
        String url = Base.getApiSecurity() + Uri.encode(account.getUsername()) + ':' + Uri.encode(account.getPassword()) + "@" + Base.getApiHost() + rest_uri;

        // Each call overwrites restService, so it refers only to the latest request.
        restService = new RestService(markAsNewCallback(), mainActivity, url, http_verb);
        restService.setHttpUsername(account.getUsername());
        restService.setHttpPassword(account.getPassword());
        restService.execute();
    }

    private android.os.Handler markAsNewCallback() {
        // Captured so the anonymous handler can reach this voicemail's account.
        final Voicemail voicemail = this;

        // The response body is not read, so any reply triggers the account's voicemail reload.
        return new ModelHandler(this) {
            @Override
            public void handleMessage(Message msg) {

                // Refresh list of voicemails
                voicemail.account.voicemails();
            }
        };
    }

    public void review() {

        int http_verb = RestService.GET;
        String rest_uri = "api/voicemails/" + id + "/review.json";
        String url = Base.getApiSecurity() + Uri.encode(account.getUsername()) + ':' + Uri.encode(account.getPassword()) + "@" + Base.getApiHost() + rest_uri;

        restService = new RestService(reviewCallback(), mainActivity, url, http_verb);
        restService.setHttpUsername(account.getUsername());
        restService.setHttpPassword(account.getPassword());
        restService.execute();
    }

    private android.os.Handler reviewCallback() {
        return null;
    }

    public void delete() {

        int http_verb = RestService.GET;
        // Deletion also uses GET, on a path ending in delete.json.
        String rest_uri = "api/voicemails/" + id + "/delete.json";
        String url = Base.getApiSecurity() + Uri.encode(account.getUsername()) + ':' + Uri.encode(account.getPassword()) + "@" + Base.getApiHost() + rest_uri;

        restService = new RestService(deleteCallback(), mainActivity, url, http_verb);
        restService.setHttpUsername(account.getUsername());
        restService.setHttpPassword(account.getPassword());
        restService.execute();
    }

    private android.os.Handler deleteCallback() {
        final Voicemail voicemail = this;

        return new ModelHandler(this) {
            @Override
            public void handleMessage(Message msg) {

                // MainActivity.webView is static, so the page is updated without using this
                // voicemail's mainActivity. The id is passed unquoted as a number, for example
                // delete_message('Voicemail deleted.', 42).
                MainActivity.webView.loadUrl("javascript: delete_message('Voicemail deleted.', " + voicemail.id + ");");
            }
        };
    }
}
