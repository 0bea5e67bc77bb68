/*
 * Runs the app's HTML assets from target/assets in HtmlUnit's JavaScript-running browser instead
 * of the Android WebView. window.droid is replaced by a stub whose every method only appends
 * "name(arguments joined by |)" to window.calls. The tests call the page functions the Java side
 * would load, click elements, then drain the recorded calls and compare them as text. List data
 * comes from the stub ApiServer over real HTTP and is escaped so it fits in a single-quoted
 * JavaScript literal. One test also scans src/main/java for javascript: calls and checks that each
 * one names a function the pages define.
 */
package com.caltevex.ringadoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import apistub.ApiServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pages with the real jQuery in a JavaScript-running browser, with a droid that records calls. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * The bridge methods the stub defines. If a page calls a droid method that is not listed here,
     * it hits an undefined function instead of a recorded call.
     */
    private static final String[] BRIDGE = {"loadEncounters", "pastEncounters", "voicemails", "downloadEncounterAudio", "togglePlayer",
        "callbackOverlay", "recordResponse", "stopRecord", "playResponse", "pauseResponse", "showSendMsg", "sendResponse", "cancelSendMsg",
        "recordFwdOffice", "playFwdOffice", "forwardToOffice", "recordFwdDoctor", "playFwdDoctor", "forwardToProvider", "recordMarkUrgent",
        "playMarkUrgent", "markUrgent", "phoneConcierge", "recordPhoneConcierge", "playPhoneConcierge", "learnMorePhoneConcierge",
        "completeEncounter", "unarchive", "markAsNewVoicemail", "reviewVoicemail", "deleteVoicemail", "getXdpi", "loadSettings",
        "updateSettings", "deletePhoneNumber", "deleteEmail", "deleteUrgentFlow", "chooseContact", "referAFriend", "loadPrivacyPolicy",
        "showAudioRoute", "hidePlayer", "speakerOn", "speakerOff", "logout", "alert", "providerRegistration", "cancelProviderRegistration",
        "loginProviderRegistration", "signup", "loginWithFacebook", "loginWithLinkedIn"};

    private WebClient browser;
    private HtmlPage page;
    private ApiServer api;

    @Before
    public void startBrowser() throws Exception {
        // Each test gets a new browser and a new stub server. Only a test that needs API data
        // calls api.start(), which returns the base URL fromApi builds on.
        browser = new WebClient();
        api = new ApiServer(0);
    }

    @After
    public void stopBrowser() {
        // Both are closed after every test, including tests that never started the server.
        browser.close();
        api.stop();
    }

    /**
     * Every call loads a new page, which discards the previous page's window, so the stub droid
     * and the calls array are installed again each time. For example, droid.getXdpi(true,
     * 'encounter') records "getXdpi(true|encounter)".
     */
    private void open(String name) throws Exception {
        page = browser.getPage(new File("target/assets/" + name).toURI().toURL());
        StringBuilder script = new StringBuilder("window.calls = []; window.droid = {};");
        for (String method : BRIDGE) {
            script.append("droid.").append(method).append(" = function () { calls.push('").append(method)
                    .append("(' + Array.prototype.slice.call(arguments).join('|') + ')'); };");
        }
        run(script.toString());
    }

    private Object run(String script) {
        return page.executeJavaScript(script).getJavaScriptResult();
    }

    private String calls() {
        // Joins the calls with newlines, clears the array and returns the joined text as the
        // script's last value. Each assertion therefore sees only the calls made since the
        // previous drain, and no calls at all gives "".
        Object calls = run("var c = calls.join('\\n'); calls = []; c");
        return String.valueOf(calls);
    }

    private void click(String selector) throws Exception {
        // querySelector gives null when nothing matches, so a selector that matches nothing fails
        // the test with a NullPointerException.
        HtmlElement element = page.querySelector(selector);
        element.click();
    }

    /** What the API replacement answers the signed-in provider, as the page gets it. */
    private String fromApi(String url, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("5551234567:2468".getBytes(StandardCharsets.UTF_8)));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replace("\\", "\\\\").replace("'", "\\'");
    }

    @Test
    public void listsRenderTheApisItemsAndTheirControlsCallTheBridge() throws Exception {
        String url = api.start();
        open("index.html");
        // Adds providers 7 and 8 with 8 selected, which is why the forward and urgent clicks below
        // both send provider 8.
        run("add_provider_select('7', 'Dr. Grace Hill', ''); add_provider_select('8', 'Dr. Omar Said', 'selected')");
        // Rendering the current list makes only one bridge call, getXdpi, while the API's items
        // become entries with ids such as 11 and 12.
        run("loadEncounters('" + fromApi(url, "api/encounters.json") + "', 'current', '/tmp/', 'true', ' ', 'true', 'true')");
        assertEquals("getXdpi(true|encounter)", calls());
        assertTrue(page.querySelector("#encounter-view-11 .who").asNormalizedText().contains("Liam Brooks"));
        assertTrue(page.querySelector("#encounter-view-12") != null);
        // The first listen on an entry that is not loaded asks the bridge to download its audio.
        // Once data-loaded is set, the same button toggles the player, so togglePlayer(11) comes
        // first in the list below.
        click("#encounter-view-11 .btn_listen");
        assertEquals("downloadEncounterAudio(11|encounter||false|false)", calls());
        run("$('#encounter-view-11').attr('data-loaded', 'true')");
        click("#encounter-view-11 .btn_listen");
        click("#encounter-view-11 .btn_callback");
        click("#encounter-view-11 .btn_fwd_provider");
        // Clicks that only open a panel, such as btn_fwd_provider, btn-mg1, paid_symbol_link and
        // btn_send_msg, add nothing to the list. Each recorded call comes from a panel button or
        // from an action button.
        click("#encounter-view-11 .panel-provider button:nth-of-type(4)");
        click("#encounter-view-11 .btn-mg1");
        click("#encounter-view-11 .panel-urgent button:nth-of-type(4)");
        click("#encounter-view-11 .paid_symbol_link");
        click("#encounter-view-11 .panel-concierge button:nth-of-type(1)");
        click("#encounter-view-11 .panel-concierge button:nth-of-type(4)");
        click("#encounter-view-11 .btn_send_msg");
        click("#encounter-view-11 .panel-response .btn_send");
        click("#encounter-view-11 .btn_complete");
        // A value ending in "!important" must be applied as an important priority rather than kept
        // as part of the value.
        run("set_phone_concierge_margin('38px !important', '52px !important')");
        assertEquals("38px important 52px important", run("var s = $('#encounter-view-11 .phone-concierge')[0].style; s.getPropertyValue('margin-top') + ' '"
                + " + s.getPropertyPriority('margin-top') + ' ' + s.getPropertyValue('margin-bottom') + ' ' + s.getPropertyPriority('margin-bottom')"));
        // The two callback results and the refer button add the final loadEncounters() and
        // hidePlayer() to the list.
        run("Callback.encounter_callback('12', false); Callback.encounter_callback('11', true)");
        click("#btn_refer");
        assertEquals("togglePlayer(11)\ncallbackOverlay(11|)\nforwardToProvider(11|8)\nmarkUrgent(11|8)\nrecordPhoneConcierge(11)\nphoneConcierge(11)\nsendResponse(11|)\ncompleteEncounter(11|11)\nloadEncounters()\nhidePlayer()", calls());

        // In the voicemail list, listen passes the voicemail type, the id and a true flag, and
        // callback passes the id twice. The first calls() drains the render-time calls so only the
        // clicks are compared.
        run("loadEncounters('" + fromApi(url, "api/voicemails.json") + "', 'voicemails', '/tmp/', 'true', ' ', 'true', 'true')");
        calls();
        click("#encounter-view-31 .btn_listen");
        click("#encounter-view-31 .btn_callback");
        click("#encounter-view-31 .btn_delete");
        assertEquals("downloadEncounterAudio(31|voicemail|31|true|false)\ncallbackOverlay(31|31)\ndeleteVoicemail(31)", calls());

        // The past list is loaded with fewer arguments, and its unarchive button passes just the
        // id.
        run("loadEncounters('" + fromApi(url, "api/encounters.json?past=true") + "', 'past', '/tmp/', 'true')");
        calls();
        click("#encounter-view-13 .btn_unarchive");
        assertEquals("unarchive(13)", calls());
    }

    @Test
    public void everyJavascriptCallOfTheJavaCodeNamesAPageFunction() throws Exception {
        Set<String> called = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher call = Pattern.compile("javascript: ?([A-Za-z_][\\w.]*)\\(").matcher(Files.readString(file));
                while (call.find()) {
                    called.add(call.group(1));
                }
            }
        }
        // The HTMLOUT call is the OAuth page's injected interface, not a function of these pages,
        // so it is dropped.
        called.remove("window.HTMLOUT.processHTML");
        // The registration functions are checked on learn_more.html, where they are defined.
        List<String> registration = List.of("provider_registration", "fill_registration_data", "loading", "loaded");
        open("learn_more.html");
        for (String function : registration) {
            assertEquals(function, "function", run("typeof " + function));
        }
        open("index.html");
        // Only the first two are removed, so loading and loaded must also be functions in
        // index.html.
        called.removeAll(registration.subList(0, 2));
        for (String function : called) {
            // The function's name is the assertion message, so a failure says which call has no
            // page function.
            assertEquals(function, "function", run("typeof " + function));
        }
    }

    @Test
    public void settingsSavePassesTheFormToUpdateSettings() throws Exception {
        open("index.html");
        // Opening settings asks the bridge to load them, then the form is filled through the same
        // page functions the Java side calls.
        click("#btn_settings");
        assertEquals("loadSettings()", calls());
        run("toggle_inputs_settings('premium'); setPushNotificationsFlip('active');"
                + "$('#mobile_premium').val(formatLocal('US', '5551234567')); $('#secondary').val('');"
                + "fillPhoneNumbers('5551234567,5559870000', '21,22');"
                + "fillPhoneNumberLabels('[\"mobile\",\"work1\",\"home1\"]', 'mobile,work1');"
                + "fillEmails('ana@clinic.test', '41');"
                + "fillUrgentFlows('sms:21,call', '0,5', '51,52', '[\"sms\",\"call\"]');"
                + "$('.current-pin input').val('2468');");
        click("#settings_save");
        // Save passes the whole form, with phones formatted as (555) 123-4567 and empty fields
        // kept as empty slots between the pipes.
        assertEquals("updateSettings(on|(555) 123-4567||||2468|save|(555) 123-4567,(555) 987-0000|21,22|ana@clinic.test|41|mobile,work1|sms:21,call|0,5|51,52)", calls());

        // PINs that do not match must raise the page's alert through the bridge instead of calling
        // updateSettings.
        run("$('#pin_premium').val('1357'); $('#pin-confirm-premium').val('1358')");
        click("#settings_done");
        assertEquals("alert(<b>New PIN</b> and its confirmation do not match.)", calls());

        // Reopening settings must clear any PIN typed earlier.
        run("$('#pin').val('1357'); $('#pin-confirm').val('1357')");
        click("#btn_settings");
        assertEquals("", run("$('#pin').val() + $('#pin-confirm').val()"));
    }

    @Test
    public void registrationFormCallsBridgeAndShowsResult() throws Exception {
        // Filling the form and pressing register must pass all six fields in order. The two
        // provider_registration results then fill the errors box or show the returned number.
        open("learn_more.html");
        run("fill_registration_data('Zoe Park', 'zoe@clinic.test', '')");
        run("$('#phone').val('5557778888'); $('#pin').val('4826'); $('#office_name').val('Park Clinic'); $('#office_number').val('5557778800')");
        click("#register");
        assertEquals("providerRegistration(Zoe Park|zoe@clinic.test|5557778888|4826|Park Clinic|5557778800)", calls());

        run("provider_registration(false, 'Email is invalid', '')");
        assertEquals("Email is invalid", page.querySelector("#errors").asNormalizedText());
        run("provider_registration(true, '', '8005551000')");
        assertTrue(page.querySelector("#result").asNormalizedText().contains("8005551000"));
        click("#login");
        assertEquals("loginProviderRegistration()", calls());
    }
}
