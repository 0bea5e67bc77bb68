/*
 * Holds an on-call provider's id and name and, when built from an Account, loads that account's
 * list of on-call providers from the API. load() builds a GET URL that puts the account's
 * URI-encoded username and password before the API host, then hands RestService a handler from
 * loadCallback(). When the handler runs, it rebuilds the shared providers list from the JSON
 * response and calls notifyModel on the handler's object. Only the Account constructor creates the
 * providers list, so load() and its callback need an instance built that way.
 */
package com.caltevex.ringadoc.models;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.caltevex.ringadoc.managers.RestService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Provider extends Base {

    private int id;
    private String name;

    /**
     * Created only by the Account constructor and refilled by the load callback; instances made
     * from JSON or with no arguments leave it null.
     */
    private ArrayList<Provider> providers;

    private Account account;
    private Context currentContext;

    static final String TAG = "[Provider]";

    private RestService restService;

    public Provider() {}

    public Provider(Account inAccount) {
        account = inAccount;

        providers = new ArrayList<Provider>();
    }

    /**
     * Builds one list entry from a provider JSON object, parsing the id from its string form, so
     * "12" gives 12. A missing key stops the reads there: the trace is printed and any field not
     * yet set keeps its default (id 0, name null).
     */
    public Provider(JSONObject onCallProvider) {
        try {
            setId(Integer.parseInt(onCallProvider.getString("id")));
            setName(onCallProvider.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Context getCurrentContext() {
        return currentContext;
    }

    public void setCurrentContext(Context currentContext) {
        this.currentContext = currentContext;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public ArrayList<Provider> getProviders() {
        return providers;
    }

    public void setProviders(ArrayList<Provider> providers) {
        this.providers = providers;
    }

    public void load() {

        int http_verb = RestService.GET;
        String rest_uri = "api/account/on_call_providers.json";
        // Credentials sit in the URL's user-info part after encoding, so a ':' or '@' in them
        // cannot split the host; for example "a@b" becomes "a%40b". They are also set on
        // RestService below.
        String url = Base.getApiSecurity() + Uri.encode(account.getUsername()) + ':' + Uri.encode(account.getPassword()) + "@" + Base.getApiHost() + rest_uri;

        // The response body reaches the handler from loadCallback() as msg.obj.
        restService = new RestService(loadCallback(), currentContext, url, http_verb);
        restService.setHttpUsername(account.getUsername());
        restService.setHttpPassword(account.getPassword());
        restService.execute();
    }

    public android.os.Handler loadCallback() {

        return new ModelHandler(this) {
            @Override
            public void handleMessage(Message msg) {

                // Clearing first makes each response replace the list rather than add to it. A
                // parse error leaves only the entries read before it.
                providers.clear();

                try {
                    // Expects an array of wrappers such as [{"provider":{"id":"3","name":"..."}}];
                    // each wrapper's "provider" object becomes one Provider.
                    JSONArray providersArray = new JSONArray(msg.obj.toString());

                    for (int i = 0; i < providersArray.length(); i++) {
                        JSONObject jsonObj = providersArray.getJSONObject(i);
                        JSONObject providerObject = jsonObj.getJSONObject("provider");

                        Provider provider = new Provider(providerObject);
                        // Children share the parent's context, but their own providers list stays
                        // null because they come from the JSON constructor.
                        provider.setCurrentContext(currentContext);

                        providers.add(provider);
                    }
                } catch (JSONException e) {
                    // Parse errors are only printed, and notifyModel below still runs, so the
                    // listener is told even when the list is empty or partial.
                    e.printStackTrace();
                }

                // Send callback to model view
                object.notifyModel("", "Provider");
            }
        };
    }
}
