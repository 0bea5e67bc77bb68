/*
 * Holds the signed-in user's profile and runs every account request against the server. Each
 * request method builds a URL with the user name and secret percent-encoded before the host,
 * attaches a ModelHandler callback to a new RestService, adds form parameters and executes it.
 * Each callback parses the reply and reports through notifyModel with a tag such as "Login",
 * "Encounter" or "SettingError". loadFromJson copies the server's "account" object into the fields
 * and writes device data into shared preferences. setCurrentContext must be called before
 * loadFromJson, getIsDeviceSame or any request, because all of them read currentContext.
 */
package com.caltevex.ringadoc.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;

import com.caltevex.ringadoc.activities.LoginActivity;
import com.caltevex.ringadoc.activities.MainActivity;
import com.caltevex.ringadoc.managers.RestService;
import com.caltevex.ringadoc.managers.Utility;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Base, through which the static getApiSecurity and getApiHost used to build every request
 * URL are reached, and implements Parcelable so the account can travel between Android components.
 */
public class Account extends Base implements Parcelable {

    static final String TAG = "[User]";

    /**
     * Static, so every Account instance shares it. It is assigned only inside loadFromJson, and
     * setRegisteredDeviceList depends on loadFromJson having set the editor first.
     */
    public static SharedPreferences sharedPreferences;
    public static SharedPreferences.Editor sharedPreferencesEditor;

    private int id;
    private String email;
    private String username;
    private String password;
    private String firstName;
    private String lastName;
    private String error;
    private String failsafeEmail;
    private String failsafeSms;
    private String failsafeDoctor;
    private String failsafePhone;
    private String primaryPhoneNumber;
    private String secondaryPhoneNumber;
    private String notificationSettings;
    private String pin;
    private String pinConfirmation;
    private String pushNotification;
    private String login;
    private String authenticated;
    private String userId;
    private String errors;
    private ArrayList<PhoneNumber> phoneNumbers;
    private RestService restService;
    /**
     * Reset to false at the start of each updateSettings call and set to true when the mode is
     * "close". updateSettingsCallback reads it to choose between "SettingSuccessClose" and
     * "SettingSuccess".
     */
    private Boolean shouldCloseSettings;
    private String isProvider;
    private String premium;
    private String paid;
    /**
     * Cast to MainActivity when updateSettings validation fails and to LoginActivity in the
     * provider registration callback, so it must be the matching activity type before those run.
     */
    private Activity delegate;
    private String passwordConfirmation;
    /**
     * Needed for the shared preferences, for the ANDROID_ID lookup and as the context handed to
     * most RestService instances.
     */
    private Context currentContext;
    private String requireDateOfBirth;
    private String isCrossCoverage;
    private String timeout;
    private int agreement_id;
    private String agreementCurrent;
    private String guid;
    private String isTempPin;
    private String token_timeout;
    private String device_guid;
    private String isInNetwork;
    private String list_registered_guid;
    private String device_token;

    /**
     * Starts with an empty list so the phone lookup methods can iterate before any numbers are
     * added.
     */
    public Account() {
        phoneNumbers = new ArrayList<PhoneNumber>();
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPasswordConfirmation() {
        return passwordConfirmation;
    }

    public void setPasswordConfirmation(String passwordConfirmation) {
        this.passwordConfirmation = passwordConfirmation;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public RestService getRestService() {
        return restService;
    }

    public void setRestService(RestService restService) {
        this.restService = restService;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(String authenticated) {
        this.authenticated = authenticated;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getPinConfirmation() {
        return pinConfirmation;
    }

    public void setPinConfirmation(String pinConfirmation) {
        this.pinConfirmation = pinConfirmation;
    }

    public String getNotificationSettings() {
        return notificationSettings;
    }

    public void setNotificationSettings(String notificationSettings) {
        this.notificationSettings = notificationSettings;
    }

    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    public void setPrimaryPhoneNumber(String primaryPhoneNumber) {
        this.primaryPhoneNumber = primaryPhoneNumber;
    }

    public String getSecondaryPhoneNumber() {
        return secondaryPhoneNumber;
    }

    public void setSecondaryPhoneNumber(String secondaryPhoneNumber) {
        this.secondaryPhoneNumber = secondaryPhoneNumber;
    }

    /**
     * Falls back to the secondary number only when the primary is the literal text "null". For
     * example, primary "null" and secondary "5551234" return "5551234". A null primary, or any
     * other primary value, returns the username field unchanged.
     */
    public String getUsername() {
        String usernameToReturn = username;
        if (primaryPhoneNumber != null) {
            if (primaryPhoneNumber.equalsIgnoreCase("null")) {
                usernameToReturn = secondaryPhoneNumber;
            } else {
                usernameToReturn = username;
            }
        }
        return usernameToReturn;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setCurrentContext(Context currentContext) {
        this.currentContext = currentContext;
    }

    public Context getCurrentContext() {
        return this.currentContext;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFailsafeEmail() {
        return failsafeEmail;
    }

    public void setFailsafeEmail(String failsafeEmail) {
        this.failsafeEmail = failsafeEmail;
    }

    public String getFailsafeSms() {
        return failsafeSms;
    }

    public void setFailsafeSms(String failsafeSms) {
        this.failsafeSms = failsafeSms;
    }

    public String getFailsafeDoctor() {
        return failsafeDoctor;
    }

    public void setFailsafeDoctor(String failsafeDoctor) {
        this.failsafeDoctor = failsafeDoctor;
    }

    public String getFailsafePhone() {
        return failsafePhone;
    }

    public void setFailsafePhone(String failsafePhone) {
        this.failsafePhone = failsafePhone;
    }

    public String getPushNotification() {
        return pushNotification;
    }

    public void setPushNotification(String pushNotification) {
        this.pushNotification = pushNotification;
    }

    public ArrayList<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(ArrayList<PhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    /**
     * Creates a fresh list when there is none, so adding still works after setPhoneNumbers(null).
     * An empty list is also replaced before the add.
     */
    public void addPhoneNumber(PhoneNumber phoneNumber) {
        if (phoneNumbers == null || phoneNumbers.size() == 0) {
            phoneNumbers = new ArrayList<PhoneNumber>();
        }
        phoneNumbers.add(phoneNumber);
    }

    /**
     * Returns the first entry whose label is exactly "mobile" (case-sensitive). When there is none
     * it returns a new empty PhoneNumber, never null, so callers need no null check. Every entry
     * must have a non-null label, and phoneNumbers must not be null.
     */
    public PhoneNumber getMobilePhone() {
        PhoneNumber phone;
        for (PhoneNumber numberIndex : phoneNumbers) {
            if (numberIndex.getLabel().equals("mobile")) {
                return numberIndex;
            }
        }
        phone = new PhoneNumber();
        return phone;
    }

    /**
     * Same lookup as getMobilePhone, but matches the label "work1".
     */
    public PhoneNumber getWorkPhone() {
        PhoneNumber phone;
        for (PhoneNumber numberIndex : phoneNumbers) {
            if (numberIndex.getLabel().equals("work1")) {
                return numberIndex;
            }
        }
        phone = new PhoneNumber();
        return phone;
    }

    /**
     * Same lookup as getMobilePhone, but matches the label "home1".
     */
    public PhoneNumber getHomePhone() {
        PhoneNumber phone;
        for (PhoneNumber numberIndex : phoneNumbers) {
            if (numberIndex.getLabel().equals("home1")) {
                return numberIndex;
            }
        }
        phone = new PhoneNumber();
        return phone;
    }

    /**
     * Matches the first entry whose default flag is exactly the string "true". A null flag is
     * skipped rather than throwing, and with no match a new empty PhoneNumber is returned.
     */
    public PhoneNumber getDefaultPhoneNumber() {
        PhoneNumber phone;
        for (PhoneNumber numberIndex : phoneNumbers) {
            if (numberIndex.getPhoneDefault() != null && numberIndex.getPhoneDefault().equals("true")) {
                return numberIndex;
            }
        }
        phone = new PhoneNumber();
        return phone;
    }

    public String getErrors() {
        return errors;
    }

    public void setErrors(String errors) {
        this.errors = errors;
    }

    public Boolean getShouldCloseSettings() {
        return shouldCloseSettings;
    }

    public void setShouldCloseSettings(Boolean shouldCloseSettings) {
        this.shouldCloseSettings = shouldCloseSettings;
    }

    public String getIsProvider() {
        return isProvider;
    }

    public void setIsProvider(String isProvider) {
        this.isProvider = isProvider;
    }

    public Activity getDelegate() {
        return delegate;
    }

    public void setDelegate(Activity delegate) {
        this.delegate = delegate;
    }

    public String getPremium() {
        return premium;
    }

    public void setPremium(String premium) {
        this.premium = premium;
    }

    public String getRequireDateOfBirth() {
        return requireDateOfBirth;
    }

    public void setRequireDateOfBirth(String requireDateOfBirth) {
        this.requireDateOfBirth = requireDateOfBirth;
    }

    public String getPaid() {
        return paid;
    }

    public void setPaid(String paid) {
        this.paid = paid;
    }

    public void setIsCrossCoverage(String cross_coverage) {
        this.isCrossCoverage = cross_coverage;
    }

    public String getIsCrossCoverage() {
        return this.isCrossCoverage;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getTimeout() {
        return this.timeout;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getGuid() {
        return this.guid;
    }

    public String getIsTempin() {
        return this.isTempPin;
    }

    public void setIsTempin(String temp_pin) {
        this.isTempPin = temp_pin;
    }

    public void setTokenTimeout(String token_timeout) {
        Log.i("[SET TOKEN TIME OUT]", "[" + token_timeout + "]");
        this.token_timeout = token_timeout;
    }

    public String getTokenTimeout() {
        Log.i("[GET TOKEN TIME OUT]", "[" + this.token_timeout + "]");
        return this.token_timeout;
    }

    public void setDeviceGUID(String guid) {
        Log.d("[SET DEVICE GUID]", "[" + guid + "]");
        this.device_guid = guid;
    }

    public String getDeviceGUID() {
        Log.d("[RETURN GUID]", "[" + device_guid + "]");
        return this.device_guid;
    }

    /**
     * Private because only loadFromJson fills it from the server's "in_network" value.
     */
    private void setIsInNetwork(String in_network) {
        this.isInNetwork = in_network;
    }

    public String getIsInNetwork() {
        return this.isInNetwork;
    }

    private void setDeviceToken(String token) {
        this.device_token = token;
    }

    public String getDeviceToken() {
        return this.device_token;
    }

    /**
     * Private because it is set only from the server's "agreement_id"; acceptAgreement later sends
     * this value back.
     */
    private void setAgreementId(int agreement_id) {
        this.agreement_id = agreement_id;
    }

    public int getAgreementId() {
        return this.agreement_id;
    }

    /**
     * Stores the server's device list in the shared preferences rather than in a field, so it is
     * not parceled. commit writes synchronously before returning.
     */
    private void setRegisteredDeviceList(String list) {

        sharedPreferencesEditor.putString(Constants.sharedPreferenceDeviceList, list);
        sharedPreferencesEditor.commit();

    }

    /**
     * Compares this device's ANDROID_ID with the device_guid last loaded from the server. If no
     * guid was loaded, equals sees null and the result is false, so the device counts as
     * different.
     */
    public boolean getIsDeviceSame() {

        String android_id = Settings.Secure.getString(currentContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        boolean sameDevice;
        if (android_id.equals(getDeviceGUID())) {

            Log.i("[DEVICE RESULT]", "[SAME DEVICE]");
            sameDevice = true;
        } else {
            Log.i("[DEVICE RESULT]", "[DIFFERENT DEVICE]");
            sameDevice = false;
        }
        return sameDevice;
    }

    /**
     * Each getString or getInt throws when its key is missing, and the catch-all stops the load at
     * that point. For example, if "token_timeout" is absent, every field up to force_pin_reset is
     * updated, the rest keep their old values and the device-id preference is not written.
     */
    public void loadFromJson(JSONObject user) {
        // Reopens the preferences on every load and stores them in the static fields that
        // setRegisteredDeviceList uses a few lines below.
        sharedPreferences = this.currentContext.getSharedPreferences(Constants.sharedPreferenceCreator, Activity.MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();
        try {
            // The id arrives as a string. Non-numeric text throws NumberFormatException, which the
            // catch (Exception) also absorbs.
            this.setId(Integer.parseInt(user.getString("id")));
            this.setEmail(user.getString("email"));
            this.setLogin(user.getString("login"));
            this.setError(user.getString("error"));
            this.setFirstName(user.getString("first_name"));
            this.setLastName(user.getString("last_name"));
            this.setFailsafeEmail(user.getString("failsafe_email"));
            this.setFailsafeSms(user.getString("failsafe_sms"));
            this.setFailsafeDoctor(user.getString("failsafe_doctor"));
            this.setFailsafePhone(user.getString("failsafe_phone"));
            this.setPrimaryPhoneNumber(user.getString("primary_phone_number"));
            this.setSecondaryPhoneNumber(user.getString("secondary_phone_number"));
            // The user name is taken from the primary phone number. Later requests therefore sign
            // in with that number, and getUsername falls back to the secondary number when it is
            // "null".
            this.setUsername(user.getString("primary_phone_number"));
            this.setNotificationSettings(user.getString("notification_settings"));
            this.setPin(user.getString("pin"));
            // The password is set to the PIN, so the requests that use the password field
            // authenticate with the PIN loaded here.
            this.setPassword(user.getString("pin"));
            this.setPushNotification(user.getString("push_notification"));
            this.setUserId(user.getString("user_id"));
            this.setIsProvider(user.getString("is_provider"));
            this.setPremium(user.getString("premium"));
            this.setPaid(user.getString("paid"));
            this.setAgreementCurrent(user.getString("agreement_current"));
            this.setAgreementId(user.getInt("agreement_id"));
            this.setIsCrossCoverage(user.getString("cross_coverage"));
            this.setTimeout(user.getString("timeout"));
            this.setGuid(user.getString("ehr_user_guid"));
            this.setIsTempin(user.getString("force_pin_reset"));
            this.setTokenTimeout(user.getString("token_timeout"));
            this.setDeviceGUID(user.getString("device_guid"));
            this.setDeviceToken(user.getString("device_token"));
            this.setIsInNetwork(user.getString("in_network"));
            this.setRegisteredDeviceList(user.getString("other_users_device"));
            this.getIsDeviceSame();
            String devId = user.getString("device_id");

            // Keeps the server's device_id only for the same device. Otherwise an empty string is
            // stored, so an id from another device is never left in the preferences.
            if (this.getIsDeviceSame()) {
                sharedPreferencesEditor.putString(Constants.sharedPreferenceDeviceId, devId);
                sharedPreferencesEditor.commit();
            } else {
                sharedPreferencesEditor.putString(Constants.sharedPreferenceDeviceId, "");
                sharedPreferencesEditor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uri.encode percent-encodes characters such as ':' and '@', so they cannot split the
     * user-info part of the URL; for example, a password "a@b" becomes "a%40b". The log line
     * repeats the URL without the credentials.
     */
    public void doLogin() {
        int http_verb = RestService.GET;
        String rest_uri = "api/account.json?";
        String url = Account.getApiSecurity() + Uri.encode(this.username) + ":" + Uri.encode(password) + "@" + Account.getApiHost() + rest_uri;

        Log.d("LOGIN URL: ", Account.getApiSecurity() + Account.getApiHost() + rest_uri);
        this.restService = new RestService(loginCallback(), this.currentContext, url, http_verb);
        this.restService.setHttpUsername(this.username);
        this.restService.setHttpPassword(this.password);

        // If the app version lookup fails, the exception skips both parameters, because mobile_os
        // is added after the version. The request is still executed.
        try {
            this.restService.addParam("mobile_app_version", Utility.getAppVersion(this.currentContext));
            this.restService.addParam("mobile_os", "Android");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        this.restService.execute();
    }

    /**
     * A reply containing "account" takes its error text from that object; a missing "error" key
     * there throws and is reported as "Internal server error.". Otherwise the top-level error code
     * is mapped through getError. Both paths notify with the tag "Login".
     */
    public Handler loginCallback() {
        return new ModelHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                JSONObject json;
                try {
                    String error;
                    Log.d("JSON RETURN", "login answer received");
                    json = new JSONObject(msg.obj.toString());

                    if (json.has("account")) {
                        JSONObject user = json.getJSONObject("account");
                        error = user.getString("error");
                        ((Account) this.object).loadFromJson(user);
                        this.object.notifyModel(error, "Login");
                    } else {
                        error = getError(json.getString("error"));
                        this.object.notifyModel(error, "Login");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    String error = "Internal server error.";
                    this.object.notifyModel(error, "Login");
                }
            }
        };
    }

    /**
     * Maps the four known HTTP status codes to messages. Any other text passes through unchanged;
     * for example, "404" is returned as "404".
     */
    private String getError(String code) {
        if (code.equals("401")) code = "Invalid PIN.";
        else if (code.equals("408")) code = "Connection timeout.";
        else if (code.equals("403")) code = "Unauthorized request.";
        else if (code.equals("500")) code = "Internal server error.";
        return code;
    }

    /**
     * Authenticates with the PIN field, not the password field, and passes the delegate activity
     * as the RestService context, so setDelegate must have been called first. The reply is ignored
     * by its callback.
     */
    public void updateAppVersion(String appVersion) {
        int http_verb = RestService.POST;
        String rest_uri = "api/account/last_android_app_version.json";
        String url = Account.getApiSecurity() + Uri.encode(this.username) + ":" + Uri.encode(this.pin) + "@" + Account.getApiHost() + rest_uri;
        this.restService = new RestService(updateAppVersionCallback(), this.getDelegate(), url, http_verb);
        this.restService.setHttpUsername(this.username);
        this.restService.setHttpPassword(this.pin);
        this.restService.addParam("last_android_app_version", appVersion);
        this.restService.execute();
    }

    public Handler updateAppVersionCallback() {
        return new ModelHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                //Do nothing
                return;
            }
        };
    }

    /**
     * Uses getUsername() for the credentials, so an account whose primary number is "null" signs
     * in with its secondary number. pastEncounters and voicemails read the username field
     * directly.
     */
    public void loadEncounters() {
        int http_verb = RestService.GET;
        String rest_uri = "api/encounters.json";
        String url = Account.getApiSecurity() + Uri.encode(this.getUsername()) + ":" + Uri.encode(this.password) + "@" + Account.getApiHost() + rest_uri;
        this.restService = new RestService(loadEncountersCallback(""), this.currentContext, url, http_verb);
        this.restService.setHttpUsername(this.getUsername());
        this.restService.setHttpPassword(this.password);
        this.restService.execute();
    }

    /**
     * Maps the list type to the notification tag: "past" to "PastEncounter", "voicemails" to
     * "Voicemails", and anything else, including "", to "Encounter". The raw reply body is
     * forwarded unparsed and without any response-code check.
     */
    private Handler loadEncountersCallback(final String listType) {
        return new ModelHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                String encounterType = "Encounter";
                if (listType.equalsIgnoreCase("past")) {
                    encounterType = "PastEncounter";
                } else if (listType.equalsIgnoreCase("voicemails")) {
                    encounterType = "Voicemails";
                }
                this.object.notifyModel(msg.obj.toString(), encounterType);
            }
        };
    }

    /**
     * Authenticates with the stored primary number and PIN. The phone, email and notification
     * arguments are comma-separated lists matched by position. phoneNumberLabelsS, modeS and
     * pushNotificationS must be non-null; the ids, labels and times strings must also be non-null
     * whenever their main list is present.
     */
    public void updateSettings(String pushNotificationS, String primaryPhoneNumberS, String secondaryNumberS, String pinS, String pinConfirmationS, String currentPinS, String modeS, String phoneNumbersS, String phoneNumbersIdsS, String emailsS, String emailsIdsS, String phoneNumberLabelsS, String notificationsTypeS, String notificationsTimeS, String notificationsIdsS) {

        String current_username = primaryPhoneNumber;
        String current_password = pin;
        int http_verb = RestService.POST;
        String rest_uri = "api/account/update_settings.json";
        String url = Account.getApiSecurity() + Uri.encode(current_username) + ":" + Uri.encode(current_password) + "@" + Account.getApiHost() + rest_uri;
        this.restService = new RestService(updateSettingsCallback(), this.currentContext, url, http_verb);
        this.restService.setHttpUsername(current_username);
        this.restService.setHttpPassword(current_password);
        shouldCloseSettings = false;
        String notificationSettingsS = "";

        String phoneLabel;
        String phoneNumber;
        String phoneNumberId;

        // For example, numbers "(555) 123-4567,555.987.6543", labels "mobile,(work1)" and ids
        // "12," give index 0 = 5551234567/mobile/12 and index 1 = 5559876543/work1/"". split drops
        // the trailing empty id, so the second id falls back to "". Entries with no digits are
        // skipped but still use up their index.
        if (phoneNumbersS != null && !phoneNumbersS.equals("") && !phoneNumbersS.equals("undefined")) {
            String[] phoneNumbersPremium = phoneNumbersS.split(",");
            String[] phoneNumbersLabelsPremium = phoneNumberLabelsS.split(",");
            String[] phoneNumbersIdsPremium = phoneNumbersIdsS.split(",");
            for (int i = 0; i < phoneNumbersPremium.length; i++) {
                phoneNumber = (phoneNumbersPremium[i]).replaceAll("[^0-9]", "");
                phoneLabel = "";
                if (phoneNumbersLabelsPremium.length > i) {
                    phoneLabel = (phoneNumbersLabelsPremium[i]).replaceAll("(\\(|\\)| )", "");
                }
                phoneNumberId = "";
                if (phoneNumbersIdsPremium.length > i) {
                    phoneNumberId = (phoneNumbersIdsPremium[i]).replaceAll("(\\(|\\)| )", "");
                }
                if (!phoneNumber.isEmpty()) {
                    this.restService.addParam("account[phone_numbers][" + i + "][id]", phoneNumberId);
                    this.restService.addParam("account[phone_numbers][" + i + "][number]", phoneNumber);
                    this.restService.addParam("account[phone_numbers][" + i + "][label]", phoneLabel);
                }
            }
        }
        String email;
        String emailId;
        // Strips parentheses and the encoded-space sequence "%20" from emails and ids, but not
        // plain spaces. An id list shorter than the email list sends "" for the missing ids.
        if (emailsS != null && !emailsS.equals("") && !emailsS.equals("undefined")) {
            String[] emailsPremium = emailsS.split(",");
            String[] emailsIdsPremium = emailsIdsS.split(",");
            for (int i = 0; i < emailsPremium.length; i++) {
                email = emailsPremium[i].replaceAll("(\\(|\\)|%20)", "");
                emailId = "";
                if (emailsIdsPremium.length > i) {
                    emailId = emailsIdsPremium[i].replaceAll("(\\(|\\)|%20)", "");
                }
                if (!email.isEmpty()) {
                    this.restService.addParam("account[emails][" + i + "][id]", emailId);
                    this.restService.addParam("account[emails][" + i + "][email]", email);
                }
            }
        }
        String type;
        String time;
        String id;
        // The type list drives the loop. For example, types "sms,call" with ids "7" send event-7
        // for index 0 and, because no id exists at index 1, event-new-1 for index 1.
        if (notificationsTypeS != null && !notificationsTypeS.equals("") && !notificationsTypeS.equals("undefined")) {
            String[] notificationsIdsPremium = notificationsIdsS.split(",");
            String[] notificationsTypePremium = notificationsTypeS.split(",");
            String[] notificationsTimePremium = notificationsTimeS.split(",");

            for (int i = 0; i < notificationsTypePremium.length; i++) {
                // a row without an id is a new one; an emptied last time field leaves the list short
                id = notificationsIdsPremium.length > i ? notificationsIdsPremium[i].replaceAll("(\\(|\\)|%20)", "") : "new";
                type = notificationsTypePremium[i].replaceAll("(\\(|\\)|%20)", "");
                time = notificationsTimePremium.length > i ? notificationsTimePremium[i].replaceAll("(\\(|\\)|%20)", "") : "";

                if (id.equals("new")) {
                    // new notifications are keyed as event-new-<index>, e.g. account[urgent_flow][event-new-0][time]
                    this.restService.addParam("account[urgent_flow][event-" + id + "-" + i + "][time]", time);
                    this.restService.addParam("account[urgent_flow][event-" + id + "-" + i + "][action]", type);
                } else {
                    this.restService.addParam("account[urgent_flow][event-" + id + "][time]", time);
                    this.restService.addParam("account[urgent_flow][event-" + id + "][action]", type);
                }
            }
        }


        // An empty argument keeps the stored number, and a non-empty one is reduced to digits, so
        // "(555) 000-1111" becomes "5550001111". Because a digits-only value can never be "null",
        // the check below only clears a stored value loaded from the server as the text "null".
        String primaryPhoneS;
        if (primaryPhoneNumberS == null || primaryPhoneNumberS.equals("")) {
            primaryPhoneS = (primaryPhoneNumber == null) ? "" : primaryPhoneNumber;
        } else {
            primaryPhoneS = primaryPhoneNumberS.replaceAll("[^0-9]", "");
        }
        if (primaryPhoneS.equals("null")) {
            primaryPhoneS = "";
        }

        String secondaryPhoneS;
        if (secondaryNumberS == null || secondaryNumberS.equals("")) {
            secondaryPhoneS = (secondaryPhoneNumber == null) ? "" : secondaryPhoneNumber;
        } else {
            secondaryPhoneS = secondaryNumberS.replaceAll("[^0-9]", "");
        }
        if (secondaryPhoneS.equals("null")) {
            secondaryPhoneS = "";
        }
        // With no new PIN, the current PIN is sent as the new PIN, the confirmation and the
        // current PIN. The server then sees no change, and the current-PIN check below passes.
        if (pinS == null || pinS.equals("")) {
            pinS = pin;
            pinConfirmationS = pin;
            currentPinS = pin;
        }
        if (modeS.equals("close")) {
            shouldCloseSettings = true;
        }
        // "on" and "off" are matched case-insensitively and mapped to the server's "active" and
        // "inactive". Any other value is sent as given.
        if (pushNotificationS.equalsIgnoreCase("on")) {
            pushNotificationS = "active";
        } else if (pushNotificationS.equalsIgnoreCase("off")) {
            pushNotificationS = "inactive";
        }
        this.restService.addParam("account[id]", "" + this.getId());
        this.restService.addParam("account[primary_phone_number]", primaryPhoneS);
        this.restService.addParam("account[secondary_phone_number]", secondaryPhoneS);
        this.restService.addParam("account[pin]", pinS);
        this.restService.addParam("account[pin_confirmation]", pinConfirmationS);
        this.restService.addParam("account[current_pin]", currentPinS);
        this.restService.addParam("account[notification_settings]", notificationSettingsS);
        this.restService.addParam("account[push_notification]", pushNotificationS);

        // All parameters are added before this check, but the request runs only when the label
        // list contains the text "mobile" somewhere (for example "mobile,work1") and the entered
        // current PIN matches the stored one, ignoring case. On failure the MainActivity delegate
        // shows an alert and loaded() is called, and the built request is never executed.
        if (!phoneNumberLabelsS.contains("mobile")) {
            MainActivity mainDelegate = (MainActivity) this.getDelegate();
            Utility.alert(mainDelegate, "Ringadoc", "Mobile phone number required.\r\nPlease enter now.");
            mainDelegate.loaded();
        } else if (!currentPinS.equalsIgnoreCase(pin)) {
            MainActivity mainDelegate = (MainActivity) this.getDelegate();
            Utility.alert(mainDelegate, "Ringadoc", "Current PIN is invalid.");
            mainDelegate.loaded();
        } else {
            this.restService.execute();
        }
    }

    /**
     * Reads the response code from the restService field. This relies on no other request from
     * this Account replacing that field before the reply arrives.
     */
    private Handler updateSettingsCallback() {

        final Account settingsAccount = this;
        return new ModelHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                // On 200 the account is reloaded from the reply, and the tag reflects the mode
                // recorded in shouldCloseSettings. A 422 reply forwards the server's error array
                // joined by commas; JSONArray.join quotes string values, so ["a","b"] becomes
                // "a","b" with the quotes. Any other status, or unparsable JSON, reports "Internal
                // server error.".
                if (restService.getResponseCode() == 200) {
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        JSONObject account = json.getJSONObject("account");
                        ((Account) this.object).loadFromJson(account);
                        this.object.notifyModel(msg.obj.toString(), settingsAccount.shouldCloseSettings ? "SettingSuccessClose" : "SettingSuccess");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        this.object.notifyModel("Internal server error.", "SettingError");
                    }
                } else if (restService.getResponseCode() == 422) {
                    JSONObject json;
                    try {
                        json = new JSONObject(msg.obj.toString());
                        JSONObject user = json.getJSONObject("account");
                        JSONArray errors = user.getJSONArray("errors");
                        this.object.notifyModel(errors.join(","), "SettingError");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        this.object.notifyModel("Internal server error.", "SettingError");
                    }
                } else {
                    this.object.notifyModel("Internal server error.", "SettingError");
                }
            }
        };

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; both must change together.
     * Fields that are not parceled, such as login, error, currentContext, delegate and
     * restService, come back null, so setCurrentContext must be called again before any request or
     * load.
     */
    public Account(Parcel source) {
        this.id = source.readInt();
        this.username = source.readString();
        this.password = source.readString();
        this.firstName = source.readString();
        this.lastName = source.readString();
        this.email = source.readString();
        this.authenticated = source.readString();
        this.primaryPhoneNumber = source.readString();
        this.secondaryPhoneNumber = source.readString();
        this.notificationSettings = source.readString();
        this.isProvider = source.readString();
        this.premium = source.readString();
        this.paid = source.readString();
        this.failsafeEmail = source.readString();
        this.failsafeSms = source.readString();
        this.failsafeDoctor = source.readString();
        this.failsafePhone = source.readString();
        this.userId = source.readString();
        this.pushNotification = source.readString();
        this.pin = source.readString();
        this.pinConfirmation = source.readString();
        this.errors = source.readString();
        this.agreementCurrent = source.readString();
        this.agreement_id = source.readInt();
        this.isCrossCoverage = source.readString();
        this.timeout = source.readString();
        this.guid = source.readString();
        this.isTempPin = source.readString();
        this.token_timeout = source.readString();
        this.device_guid = source.readString();
        this.device_token = source.readString();
        this.isInNetwork = source.readString();
        this.phoneNumbers = source.createTypedArrayList(PhoneNumber.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must stay identical to the read order in Account(Parcel). A mismatch silently
     * assigns values to the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.username);
        dest.writeString(this.password);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.email);
        dest.writeString(this.authenticated);
        dest.writeString(this.primaryPhoneNumber);
        dest.writeString(this.secondaryPhoneNumber);
        dest.writeString(this.notificationSettings);
        dest.writeString(this.isProvider);
        dest.writeString(this.premium);
        dest.writeString(this.paid);
        dest.writeString(this.failsafeEmail);
        dest.writeString(this.failsafeSms);
        dest.writeString(this.failsafeDoctor);
        dest.writeString(this.failsafePhone);
        dest.writeString(this.userId);
        dest.writeString(this.pushNotification);
        dest.writeString(this.pin);
        dest.writeString(this.pinConfirmation);
        dest.writeString(this.errors);
        dest.writeString(this.agreementCurrent);
        dest.writeInt(this.agreement_id);
        dest.writeString(this.isCrossCoverage);
        dest.writeString(this.timeout);
        dest.writeString(this.guid);
        dest.writeString(this.isTempPin);
        dest.writeString(this.token_timeout);
        dest.writeString(this.device_guid);
        dest.writeString(this.device_token);
        dest.writeString(this.isInNetwork);
        dest.writeTypedList(this.phoneNumbers);

    }

    /**
     * Rebuilds an Account through the Parcel constructor whenever Android unparcels one.
     */
    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {

        @Override
        public Account createFromParcel(Parcel source) {
            return new Account(source);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size]; // Return a new array of this class with the given size
        }
    };

    /**
     * Same endpoint as loadEncounters, with past=true added. The callback reports the reply under
     * "PastEncounter".
     */
    public void pastEncounters() {
        int http_verb = RestService.GET;
        String rest_uri = "api/encounters.json";
        String url = Account.getApiSecurity() + Uri.encode(this.username) + ":" + Uri.encode(password) + "@" + Account.getApiHost() + rest_uri;
        this.restService = new RestService(loadEncountersCallback("past"), this.currentContext, url, http_verb);
        this.restService.setHttpUsername(this.username);
        this.restService.setHttpPassword(this.password);
        this.restService.addParam("past", "true");

        this.restService.execute();
    }

    /**
     * Reports the voicemail list through the shared encounters callback under the tag
     * "Voicemails".
     */
    public void voicemails() {
        int http_verb = RestService.GET;
        String rest_uri = "api/voicemails.json";
        String url = Account.getApiSecurity() + Uri.encode(this.username) + ":" + Uri.encode(password) + "@" + Account.getApiHost() + rest_uri;
        this.restService = new RestService(loadEncountersCallback("voicemails"), this.currentContext, url, http_verb);
        this.restService.setHttpUsername(this.username);
        this.restService.setHttpPassword(this.password);
        this.restService.execute();
    }


    /**
     * Sends no credentials, unlike the other requests, because the account does not exist yet. The
     * PIN is nested under user[account_attributes].
     */
    public void providerRegistration(String nameProvider, String emailProvider, String phoneNumberProvider, String pinProvider, String officeName, String officeNumber) {
        int http_verb = RestService.POST;
        String rest_uri = "api/register/provider.json";
        String url = Account.getApiSecurity() + Account.getApiHost() + rest_uri;
        this.restService = new RestService(providerRegistrationCallback(), this.currentContext, url, http_verb);
        this.restService.addParam("user[name]", nameProvider);
        this.restService.addParam("user[email]", emailProvider);
        this.restService.addParam("user[primary_phone_number]", phoneNumberProvider);
        this.restService.addParam("user[account_attributes][pin]", pinProvider);
        this.restService.addParam("office[name]", officeName);
        this.restService.addParam("office[phone_number]", officeNumber);

        this.restService.execute();
    }

    /**
     * The delegate must be a LoginActivity. loaded() runs before any parsing, so the loading state
     * ends whatever the outcome. A 200 reply with "account" loads it and passes the office DID to
     * the page's provider_registration function; a 200 reply with "error" alerts and reports
     * failure. A 422 reply passes the error text. Any other status sends nothing further to the
     * page.
     */
    private Handler providerRegistrationCallback() {
        return new ModelHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                LoginActivity loginActivity = (LoginActivity) delegate;
                try {
                    loginActivity.loaded();
                    if (restService.getResponseCode() == 200) {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        if (json.has("account")) {
                            JSONObject account = json.getJSONObject("account");
                            ((Account) this.object).loadFromJson(account);
                            String didNumber = account.getString("doctors_office_did");
                            // Server text is passed through toJsStringLiteral, so quotes or
                            // backslashes in it cannot end the JavaScript string early.
                            loginActivity.webview.loadUrl("javascript: provider_registration(true, '', " + toJsStringLiteral(didNumber) + ")");
                        } else if (json.has("error")) {
                            String errors = json.getString("error");
                            Utility.alert(loginActivity, "Sign Up error", errors);
                            loginActivity.webview.loadUrl("javascript: provider_registration(false, '', '')");
                        }
                    } else if (restService.getResponseCode() == 422) {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        String errors = json.getString("error");
                        loginActivity.webview.loadUrl("javascript: provider_registration(false, " + toJsStringLiteral(errors) + ", '')");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loginActivity.webview.loadUrl("javascript: provider_registration(false, 'Internal server error.', '')");
                }

            }
        };
    }

    private static String toJsStringLiteral(String value) {
        StringBuilder literal = new StringBuilder("'");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
                literal.append(c);
            } else {
                literal.append(String.format("\\u%04x", (int) c));
            }
        }
        return literal.append('\'').toString();
    }

    /**
     * Posts the agreement_id kept from the last loadFromJson to the settings endpoint. The reply
     * is treated like a login reply and reported under "Login".
     */
    public void acceptAgreement() {
        int http_verb = RestService.POST;
        String rest_uri = "api/account/update_settings.json";
        String url = Account.getApiSecurity() + Uri.encode(this.username) + ":" + Uri.encode(this.password) + "@" + Account.getApiHost() + rest_uri;
        this.restService = new RestService(agreementCallback(), this.currentContext, url, http_verb);
        this.restService.setHttpUsername(this.username);
        this.restService.setHttpPassword(this.password);
        Log.d("[ACCEPT AGREEMENT]", "[PHONE NUMBER: " + this.username + "]");
        Log.d("account[agreement_id]", "[" + String.valueOf(this.getAgreementId()) + "]");

        this.restService.addParam("account[agreement_id]", String.valueOf(this.getAgreementId()));
        this.restService.execute();
    }

    /**
     * Handles the reply exactly as loginCallback does: it reloads the account when present and
     * otherwise maps the error code through getError.
     */
    private Handler agreementCallback() {
        return new ModelHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                JSONObject json;
                try {
                    String error;
                    Log.d("AGREEMENT JSON RETURN", "agreement answer received");
                    json = new JSONObject(msg.obj.toString());

                    if (json.has("account")) {
                        JSONObject user = json.getJSONObject("account");
                        error = user.getString("error");
                        ((Account) this.object).loadFromJson(user);
                        this.object.notifyModel(error, "Login");
                    } else {
                        error = getError(json.getString("error"));
                        this.object.notifyModel(error, "Login");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    String error = "Internal server error.";
                    this.object.notifyModel(error, "Login");
                }
            }
        };
    }

    /**
     * Authenticates with the given phone number and the PIN currently stored. force_pin_reset is
     * sent as "0", so the server no longer treats the PIN as temporary.
     */
    public void changePin(String phone_number, String pin_one, String confirm_pin) {
        int http_verb = RestService.POST;
        String rest_uri = "api/account/update_settings.json";
        String url = Account.getApiSecurity() + Uri.encode(phone_number) + ":" + Uri.encode(this.pin) + "@"
                + Account.getApiHost() + rest_uri;
        this.restService = new RestService(changePinCallback(), this.currentContext, url, http_verb);
        this.restService.setHttpUsername(phone_number);
        this.restService.setHttpPassword(this.pin);
        this.restService.addParam("account[primary_phone_number]", phone_number);
        this.restService.addParam("account[pin]", pin_one);
        this.restService.addParam("account[pin_confirmation]", confirm_pin);
        this.restService.addParam("account[force_pin_reset]", "0");

        this.restService.execute();

    }

    /**
     * Requires an "account" object in the reply; without one a JSONException is thrown and
     * "Internal Server Error" is reported under "Login". On success loadFromJson stores the new
     * PIN as both pin and password for later requests.
     */
    private Handler changePinCallback() {
        return new ModelHandler(this) {
            @Override
            public void handleMessage(Message msg) {

                JSONObject json;
                try {
                    json = new JSONObject(msg.obj.toString());
                    String error;
                    JSONObject user = json.getJSONObject("account");
                    error = user.getString("error");
                    ((Account) this.object).loadFromJson(user);
                    this.object.notifyModel(error, "Login");
                    Log.d("RESPONSE CHANGEPIN: ", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.object.notifyModel("Internal Server Error", "Login");
                }
            }
        };
    }

    /**
     * Filled from the server's "agreement_current" value by loadFromJson and carried through
     * parceling.
     */
    public String getAgreementCurrent() {
        return agreementCurrent;
    }

    public void setAgreementCurrent(String agreementCurrent) {
        this.agreementCurrent = agreementCurrent;
    }
}
