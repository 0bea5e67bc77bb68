/*
 * Stand-in for the answering service's REST API, which cannot be had here: a small working
 * replacement on the JDK's HTTP server, on 127.0.0.1. It is seeded from api-seed.json, keeps its
 * state in memory and answers the routes the app calls with the shapes their callbacks parse.
 * The IVR that phones patients and the EHR's token exchange are plain stand-ins inside it.
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request passes through handle, which counts it and calls route while holding this object's
 * lock, so the seed data, failure counts, uploads, referrals and devices change only one request
 * at a time. An HttpError becomes its status and body, any other exception becomes a 500, and a
 * byte-array body goes out as audio/wav while anything else is sent as JSON text. route first
 * reads query, form or multipart fields. It lets provider registration and the token exchange
 * through without sign-in; every other route needs Basic credentials whose user part is a primary
 * or secondary phone number and whose password is the PIN or the token, and five wrong secrets in
 * a row set locked on the account. Records are matched to the signed-in account by account_id, and
 * new ids for accounts, devices and list items all come from one counter that starts at 1000.
 */
public class ApiServer {

    /** Wrong PINs in a row after which an account is locked. */
    static final int LOCK_AFTER = 5;
    static final String LOCKED = "Your account has been locked out.";

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, Integer> failures = new LinkedHashMap<>();
    private final List<Request> uploads = new ArrayList<>();
    private final List<Map<String, String>> referrals = new ArrayList<>();
    private final JSONArray devices = new JSONArray();
    private int nextId = 1000;
    private int requestCount;

    /** A request as the server received it: route, form fields and uploaded files. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }
    }

    private static class HttpError extends Exception {
        final int status;
        final Object body;

        HttpError(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    public ApiServer(int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/api-seed.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the server and returns the API address for Base's setting. */
    public String start() {
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** How many requests have been answered. */
    public synchronized int requestCount() {
        return requestCount;
    }

    public synchronized List<Request> uploads() {
        return new ArrayList<>(uploads);
    }

    public synchronized List<Map<String, String>> referrals() {
        return new ArrayList<>(referrals);
    }

    public synchronized JSONArray devices() {
        return devices;
    }

    /** The stored record (account, encounter, voicemail, ...) of a seed list with that id. */
    public synchronized JSONObject find(String list, Object id) {
        JSONArray items = data.optJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.optJSONObject(i).optString("id").equals(String.valueOf(id))) {
                return items.optJSONObject(i);
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            synchronized (this) {
                requestCount++;
                body = route(exchange);
            }
        } catch (HttpError e) {
            status = e.status;
            body = e.body;
            if (status == 401) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Ringadoc\"");
            }
        } catch (Exception e) {
            status = 500;
            body = "{\"error\":\"500\"}";
        }
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", body instanceof byte[] ? "audio/wav" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        Request request = read(exchange, method, path);

        if (path.equals("api/register/provider.json")) {
            return registerProvider(request);
        }
        if (path.equals("api/authentication/token.json")) {
            return exchangeToken(request.fields.get("access_token"));
        }
        JSONObject account = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));

        Matcher m;
        if (path.equals("api/account.json")) {
            return wrap("account", accountJson(account));
        } else if (path.equals("api/account/update_settings.json")) {
            return updateSettings(account, request.fields);
        } else if (path.equals("api/account/last_android_app_version.json")) {
            account.put("last_android_app_version", request.fields.get("last_android_app_version"));
            return wrap("account", accountJson(account));
        } else if (path.equals("api/encounters.json")) {
            String wanted = "true".equals(request.fields.get("past")) ? "completed" : "new";
            return list(account, "encounters", "encounter", wanted);
        } else if (path.equals("api/voicemails.json")) {
            return list(account, "voicemails", "voicemail", null);
        } else if (path.equals("api/encounters/list_count.json")) {
            return new JSONObject().put("new", owned(account, "encounters", "new").size())
                    .put("completed", owned(account, "encounters", "completed").size())
                    .put("voicemail", owned(account, "voicemails", null).size());
        } else if ((m = match("api/encounters/(\\d+)/status.json", path)) != null) {
            JSONObject record = record(account, m.group(1));
            return wrap("encounter", new JSONObject().put("id", record.get("id")).put("status", record.getString("status"))
                    .put("patient_hangup?", record.optString("patient_hangup", "false")));
        } else if ((m = match("api/encounters/(\\d+)/(complete|reopen|forward_to_office|forward_to_provider|mark_urgent).json", path)) != null) {
            return encounterAction(account, m.group(1), m.group(2), request);
        } else if ((m = match("api/encounters/(\\d+).json", path)) != null && method.equals("PUT")) {
            JSONObject record = record(account, m.group(1));
            uploads.add(request);
            record.put("status", request.fields.getOrDefault("encounter[status]", record.getString("status")));
            record.putOpt("summary", request.fields.get("encounter[summary]"));
            return wrap("encounter", record);
        } else if ((m = match("api/(encounters/(\\d+)/patient_info_media|voicemails/(\\d+)/audio).mp3", path)) != null) {
            return patientAudio(record(account, m.group(2) != null ? m.group(2) : m.group(3)));
        } else if ((m = match("api/voicemails/(\\d+)/(mark_as_new|review|delete).json", path)) != null) {
            return voicemailAction(account, m.group(1), m.group(2));
        } else if (path.equals("api/account/on_call_providers.json")) {
            return list(account, "providers", "provider", null);
        } else if (path.equals("api/phone_numbers.json")) {
            return list(account, "phone_numbers", "phone_number", null);
        } else if (path.equals("api/phone_numbers/labels.json")) {
            return data.getJSONArray("phone_number_labels");
        } else if (path.equals("api/emails.json")) {
            return list(account, "emails", "email", null);
        } else if (path.equals("api/account/event_options.json")) {
            return data.getJSONArray("event_options");
        } else if (path.equals("api/account/urgent_flows.json")) {
            return list(account, "urgent_flow_events", "urgent_flow_event", null);
        } else if ((m = match("api/(phone_numbers|emails|urgent_flow_events)/(\\d+).json", path)) != null && method.equals("DELETE")) {
            JSONObject removed = remove(account, m.group(1), m.group(2));
            return new JSONObject().put("deleted", removed.get("id"));
        } else if (path.equals("api/account/refer_a_friend.json")) {
            return referAFriend(request.fields);
        } else if (path.equals("api/devices.json") && method.equals("POST")) {
            return saveDevice(account, new JSONObject().put("id", nextId++), request.fields);
        } else if ((m = match("api/devices/(\\d+).json", path)) != null && method.equals("PUT")) {
            return saveDevice(account, device(m.group(1)), request.fields);
        } else if (path.equals("api/ivr/callback.json")) {
            return ivrCallback(account, request.fields.get("encounter_id"));
        } else if (path.equals("api/ivr/paid.json")) {
            JSONObject record = record(account, request.fields.get("encounter_id"));
            record.put("pending_paid", "true");
            return wrap("encounter", record);
        }
        throw new HttpError(404, "{\"error\":\"Not found.\"}");
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static JSONObject wrap(String name, JSONObject value) throws JSONException {
        return new JSONObject().put(name, value);
    }

    // ---- accounts and sign-in

    private JSONObject authenticate(String header) throws Exception {
        if (header == null || !header.startsWith("Basic ")) {
            throw new HttpError(401, "{\"error\":\"401\"}");
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JSONObject account = accountByPhone(credentials[0]);
        if (account == null) {
            throw new HttpError(401, "{\"error\":\"Phone number not found.\"}");
        }
        if (account.optBoolean("locked")) {
            throw new HttpError(401, new JSONObject().put("error", LOCKED));
        }
        String secret = credentials.length > 1 ? credentials[1] : "";
        if (secret.equals(account.getString("pin")) || secret.equals(account.getString("token"))) {
            failures.remove(account.getString("id"));
            return account;
        }
        int failed = failures.merge(account.getString("id"), 1, Integer::sum);
        if (failed >= LOCK_AFTER) {
            account.put("locked", true);
            throw new HttpError(401, new JSONObject().put("error", LOCKED));
        }
        throw new HttpError(401, "{\"error\":\"401\"}");
    }

    private JSONObject accountByPhone(String phone) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (phone.equals(account.getString("primary_phone_number")) || phone.equals(account.getString("secondary_phone_number"))) {
                return account;
            }
        }
        return null;
    }

    /** The account as the app's Account.loadFromJson reads it. */
    private JSONObject accountJson(JSONObject account) throws JSONException {
        JSONObject json = new JSONObject(account.toString());
        json.remove("token");
        json.remove("locked");
        json.put("error", JSONObject.NULL);
        json.put("login", account.getString("primary_phone_number"));
        json.put("token_timeout", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        JSONObject device = null;
        JSONArray others = new JSONArray();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject candidate = devices.getJSONObject(i);
            if (candidate.getString("user_id").equals(account.getString("user_id"))) {
                if (candidate.getString("device_id").equals(account.getString("device_guid"))) {
                    device = candidate;
                }
            } else {
                others.put(new JSONObject().put("id", candidate.get("id")).put("device_id", candidate.getString("device_id")));
            }
        }
        json.put("device_id", device == null ? "0" : device.getString("id"));
        json.put("device_token", device == null ? "" : device.getString("token"));
        json.put("other_users_device", others.toString());
        return json;
    }

    private Object exchangeToken(String accessToken) throws JSONException {
        JSONObject authentication = new JSONObject().put("token", "NONE").put("phone", "NONE").put("timeout", "0");
        JSONObject tokens = data.getJSONObject("ehr_access_tokens");
        if (accessToken != null && tokens.has(accessToken)) {
            JSONObject account = find("accounts", tokens.get(accessToken));
            authentication.put("token", account.getString("token")).put("phone", account.getString("primary_phone_number"))
                    .put("timeout", account.getString("timeout"));
        }
        return new JSONObject().put("error", JSONObject.NULL).put("authentication", authentication);
    }

    private Object updateSettings(JSONObject account, Map<String, String> fields) throws Exception {
        if (fields.containsKey("account[agreement_id]")) {
            if (fields.get("account[agreement_id]").equals(account.getString("agreement_id"))) {
                account.put("agreement_current", "true");
            }
            return wrap("account", accountJson(account));
        }
        String pin = fields.get("account[pin]");
        if (fields.containsKey("account[force_pin_reset]")) {
            JSONObject json = accountJson(account);
            if (pin == null || !pin.matches("\\d{4}") || !pin.equals(fields.get("account[pin_confirmation]"))) {
                return wrap("account", json.put("error", "PIN must be 4 digits and match its confirmation."));
            }
            account.put("pin", pin).put("force_pin_reset", "false");
            return wrap("account", accountJson(account));
        }
        List<String> errors = new ArrayList<>();
        if (!account.getString("pin").equals(fields.get("account[current_pin]"))) {
            errors.add("Current PIN is invalid");
        }
        if (pin == null || !pin.matches("\\d{4}")) {
            errors.add("PIN must be 4 digits");
        } else if (!pin.equals(fields.get("account[pin_confirmation]"))) {
            errors.add("PIN confirmation doesn't match PIN");
        }
        String primary = fields.getOrDefault("account[primary_phone_number]", "");
        if (!primary.matches("\\d{10}")) {
            errors.add("Primary phone number must be 10 digits");
        }
        if (!errors.isEmpty()) {
            throw new HttpError(422, wrap("account", new JSONObject().put("errors", new JSONArray(errors))));
        }
        account.put("pin", pin).put("primary_phone_number", primary)
                .put("secondary_phone_number", fields.getOrDefault("account[secondary_phone_number]", ""))
                .put("notification_settings", fields.get("account[notification_settings]"))
                .put("push_notification", fields.get("account[push_notification]"));
        Pattern listed = Pattern.compile("account\\[(phone_numbers|emails|urgent_flow)\\]\\[([^\\]]+)\\]\\[(\\w+)\\]");
        Map<String, JSONObject> changed = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            Matcher m = listed.matcher(field.getKey());
            if (m.matches()) {
                String key = m.group(1) + " " + m.group(2);
                JSONObject item = changed.computeIfAbsent(key, k -> new JSONObject());
                item.put(m.group(3), field.getValue());
            }
        }
        for (Map.Entry<String, JSONObject> item : changed.entrySet()) {
            String[] key = item.getKey().split(" ");
            JSONObject values = item.getValue();
            if (key[0].equals("urgent_flow")) {
                String id = key[1].replaceFirst("^event-", "");
                JSONObject event = id.startsWith("new") ? null : own(account, "urgent_flow_events", id);
                if (event == null) {
                    event = add(account, "urgent_flow_events");
                }
                String[] action = values.optString("action").split(":", 2);
                event.put("kind", action[0]).put("target_id", action.length > 1 ? action[1] : "").put("time", values.optString("time"));
            } else {
                String list = key[0].equals("emails") ? "emails" : "phone_numbers";
                String id = values.optString("id");
                JSONObject record = id.isEmpty() ? null : own(account, list, id);
                if (record == null) {
                    record = add(account, list);
                }
                for (Iterator<String> names = values.keys(); names.hasNext();) {
                    String name = names.next();
                    if (!name.equals("id")) {
                        record.put(name, values.getString(name));
                    }
                }
            }
        }
        return wrap("account", accountJson(account));
    }

    private Object registerProvider(Request request) throws Exception {
        Map<String, String> f = request.fields;
        List<String> errors = new ArrayList<>();
        String phone = f.getOrDefault("user[primary_phone_number]", "").replaceAll("[^0-9]", "");
        String pin = f.getOrDefault("user[account_attributes][pin]", "");
        String name = f.getOrDefault("user[name]", "").trim();
        if (name.isEmpty()) {
            errors.add("Name can't be blank");
        }
        if (!f.getOrDefault("user[email]", "").matches("[^@\\s]+@[^@\\s]+")) {
            errors.add("Email is invalid");
        }
        if (!phone.matches("\\d{10}")) {
            errors.add("Phone number must be 10 digits");
        } else if (accountByPhone(phone) != null) {
            errors.add("Phone number has already been taken");
        }
        if (!pin.matches("[1-9]\\d{3}")) {
            errors.add("PIN must be 4 digits");
        }
        if (f.getOrDefault("office[name]", "").trim().isEmpty()) {
            errors.add("Office name can't be blank");
        }
        if (!errors.isEmpty()) {
            throw new HttpError(422, new JSONObject().put("error", String.join(", ", errors)));
        }
        int id = nextId++;
        String[] names = (name + " ").split(" ", 2);
        JSONObject account = new JSONObject(data.getJSONObject("new_account").toString());
        account.put("id", id).put("user_id", String.valueOf(id)).put("primary_phone_number", phone)
                .put("pin", pin).put("token", "api-token-" + id).put("email", f.get("user[email]"))
                .put("first_name", names[0]).put("last_name", names[1].trim())
                .put("office_name", f.get("office[name]")).put("office_phone_number", f.get("office[phone_number]"))
                .put("doctors_office_did", "800555" + String.format("%04d", id % 10000));
        data.getJSONArray("accounts").put(account);
        return wrap("account", accountJson(account));
    }

    private Object referAFriend(Map<String, String> fields) throws JSONException {
        List<String> errors = new ArrayList<>();
        if (fields.getOrDefault("refer_friend[name]", "").trim().isEmpty()) {
            errors.add("Name can't be blank");
        }
        if (!fields.getOrDefault("refer_friend[email]", "").matches("[^@\\s]+@[^@\\s]+")) {
            errors.add("Email is invalid");
        }
        if (errors.isEmpty()) {
            referrals.add(fields);
        }
        return wrap("account", new JSONObject().put("success", String.valueOf(errors.isEmpty())).put("errors", new JSONArray(errors)));
    }

    private Object saveDevice(JSONObject account, JSONObject device, Map<String, String> fields) throws JSONException {
        if (device.optString("user_id").isEmpty()) {
            devices.put(device);
        }
        device.put("user_id", account.getString("user_id"))
                .put("token", fields.getOrDefault("device[token]", ""))
                .put("os", fields.getOrDefault("device[os]", ""))
                .put("os_version", fields.getOrDefault("device[os_version]", ""))
                .put("active", fields.getOrDefault("device[active]", "1"))
                .put("device_id", fields.getOrDefault("device[device_id]", ""));
        return wrap("device", device);
    }

    private JSONObject device(String id) throws Exception {
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("id").equals(id)) {
                return devices.getJSONObject(i);
            }
        }
        throw new HttpError(404, "{\"error\":\"Device not found.\"}");
    }

    // ---- messages

    /** The account's items of a seed list, each wrapped as {name: item}, with the given status only. */
    private JSONArray list(JSONObject account, String list, String name, String status) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject item : owned(account, list, status)) {
            result.put(wrap(name, item));
        }
        return result;
    }

    private List<JSONObject> owned(JSONObject account, String list, String status) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getInt("account_id") == account.getInt("id") && (status == null || status.equals(item.optString("status")))) {
                result.add(item);
            }
        }
        return result;
    }

    private JSONObject own(JSONObject account, String list, String id) throws JSONException {
        for (JSONObject item : owned(account, list, null)) {
            if (item.getString("id").equals(id)) {
                return item;
            }
        }
        return null;
    }

    private JSONObject add(JSONObject account, String list) throws JSONException {
        JSONObject item = new JSONObject().put("id", nextId++).put("account_id", account.getInt("id"));
        data.getJSONArray(list).put(item);
        return item;
    }

    private JSONObject remove(JSONObject account, String list, String id) throws Exception {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getString("id").equals(id) && item.getInt("account_id") == account.getInt("id")) {
                items.remove(i);
                return item;
            }
        }
        throw new HttpError(404, "{\"error\":\"Not found.\"}");
    }

    /** An encounter or a voicemail of the account: they share one id space. */
    private JSONObject record(JSONObject account, String id) throws Exception {
        JSONObject record = own(account, "encounters", id);
        if (record == null) {
            record = own(account, "voicemails", id);
        }
        if (record == null) {
            throw new HttpError(404, "{\"error\":\"Encounter not found.\"}");
        }
        return record;
    }

    private Object encounterAction(JSONObject account, String id, String action, Request request) throws Exception {
        JSONObject encounter = record(account, id);
        if (!request.files.isEmpty() || !request.fields.isEmpty()) {
            uploads.add(request);
        }
        if (action.equals("complete")) {
            encounter.put("status", "completed");
        } else if (action.equals("reopen")) {
            encounter.put("status", "new");
        } else if (action.equals("forward_to_office")) {
            encounter.put("forwarded_to", "office");
        } else if (action.equals("forward_to_provider")) {
            encounter.put("forwarded_to", request.fields.get("provider_id"));
        } else {
            encounter.put("urgent", "true").put("urgent_provider_id", request.fields.get("provider_id"));
        }
        return wrap("encounter", encounter);
    }

    private Object voicemailAction(JSONObject account, String id, String action) throws Exception {
        if (action.equals("delete")) {
            return wrap("voicemail", remove(account, "voicemails", id));
        }
        JSONObject voicemail = own(account, "voicemails", id);
        if (voicemail == null) {
            throw new HttpError(404, "{\"error\":\"Voicemail not found.\"}");
        }
        voicemail.put("status", action.equals("review") ? "reviewed" : "new");
        return wrap("voicemail", voicemail);
    }

    /** The IVR stand-in: the patient answers and the call completes, unless the seed says not. */
    private Object ivrCallback(JSONObject account, String id) throws Exception {
        JSONObject record = record(account, id);
        if (record.optBoolean("patient_answers", true)) {
            record.put("status", "completed").put("patient_hangup", "false");
        } else {
            record.put("patient_hangup", "true");
        }
        return wrap("encounter", record);
    }

    /** The patient's recorded message: the WAV file that the record names, kept beside the seed. */
    private static byte[] patientAudio(JSONObject record) throws Exception {
        String name = record.optString("audio");
        InputStream in = name.isEmpty() ? null : ApiServer.class.getResourceAsStream("/" + name);
        if (in == null) {
            throw new HttpError(404, "{\"error\":\"No recording.\"}");
        }
        try (in) {
            return in.readAllBytes();
        }
    }

    // ---- reading requests

    private static Request read(HttpExchange exchange, String method, String path) throws IOException {
        Request request = new Request(method, path);
        parseForm(exchange.getRequestURI().getRawQuery(), request.fields);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), request);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), request.fields);
        }
        return request;
    }

    private static void parseForm(String form, Map<String, String> fields) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request request) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int end = indexOf(body, delimiter, headersStart);
            if (end < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, end - 2);
            String name = headers.replaceFirst("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) {
                request.files.put(name, content);
            } else {
                request.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = end;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
