/*
 * Stands in for the app's REST service (the host behind Settings.getBaseRestUri, reached through
 * rest/Rest.java): an HTTPS server on 127.0.0.1 that answers the endpoints of rest/api from what the
 * app posted to it, kept in memory, and from content.json beside this class (terms, privacy, notices,
 * FAQ, centre information, page URIs, latest app version, countries). Request hashes are not checked.
 * Its key store is target/rest/server.p12 (made by the build) or the file named by -Dstandin.rest.keyStore.
 */
package standin.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RestServer {

    private static final String SUCCESS = "PT0000";
    private static final String DUPLICATE_NICKNAME = "PT0201";
    private static final String NO_KEYS = "PT0206";
    private static final char[] STORE_PASSWORD = "standin".toCharArray();

    private static final String REGISTER_FIELDS = "thngIdx macaddrId thngNickName mobilDevceCntryCd userNickName appRegstId osDstnct useYn userCntryCd autoConnecOn doorlockModelName appVer doorlockShape doorlockSWver jpushRegId jpushAppKey";
    private static final String USER_FIELDS = "thngId thngNickName thngIdx userId userNickName pushOn accessOn autoConnecOn appRegstId osDstnct mobilDevceNo appVer lastUpdateAt createAt doorlockModelName doorlockSWver doorlockShape macaddrId";
    private static final String KEY_FIELDS = "numOfNUMkey numOfBTkey numOfFINGERkey numOfCRDkey numOfOTPkey";

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject content;
    private final Map<String, JsonObject> things = new LinkedHashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> logs = new HashMap<>();
    private final Map<String, List<JsonObject>> alarms = new HashMap<>();
    private int lastId = 10000000;
    private HttpsServer server;

    public RestServer() throws IOException {
        try (InputStream in = RestServer.class.getResourceAsStream("content.json")) {
            content = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    public void start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.rest.keyStore", "target/rest/server.p12"))) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    // Requests run one at a time on the server's own thread, so the maps need no locking.
    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject reply = null;
        try {
            JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath().substring(1).split("/"),
                    query(exchange.getRequestURI().getRawQuery()), body);
            if (reply == null)
                status = 404;
        } catch (Exception e) {
            status = 400;
        }
        byte[] bytes = reply == null ? new byte[0] : gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Path as the app builds it: base + category + paramsUrl. The id segment of users and thngs
     * becomes "{id}" in the route. A null reply means an unknown route or id (404).
     */
    private JsonObject answer(String method, String[] path, Map<String, String> q, JsonElement body) throws Exception {
        String id = null;
        if (path.length > 1 && (path[0].equals("users") || path[0].equals("thngs"))) {
            int i = path[1].equals("jpushInfo") && path.length > 2 ? 2 : 1;
            id = path[i];
            path[i] = "{id}";
        }
        String route = method + " " + String.join("/", path);
        String lang = q.getOrDefault("langDstnct", "ENG");

        if (path[0].equals("users") && id != null) {
            JsonObject user = users.get(userId(id));
            if (user == null)
                return null;
            switch (route) {
                case "PUT users/{id}":
                    return putUser(user, body.getAsJsonObject());
                case "DELETE users/{id}":
                    users.remove(str(user, "userId"));
                    return ok();
                case "GET users/{id}/thngs":
                    return userThings(user);
                case "PUT users/{id}/imeiupdate":
                    user.addProperty("mobilDevceNo", str(body.getAsJsonObject(), "newId"));
                    return ok();
                case "PUT users/jpushInfo/{id}":
                    copy(body.getAsJsonObject(), user, "jpushRegId jpushAppKey");
                    return ok();
            }
            return null;
        }
        if (path[0].equals("thngs") && id != null) {
            JsonObject thing = things.get(id);
            if (thing == null)
                return null;
            switch (route) {
                case "PUT thngs/{id}":
                    return putThing(thing, body.getAsJsonObject());
                case "GET thngs/{id}/users":
                    return list("users", thingUsers(id, "thngIdx thngNickName createAt lastUpdateAt userNickName userId"), false);
                case "GET thngs/{id}/keys":
                    return thing.has("keys") ? list("thngs", List.of(thing.getAsJsonObject("keys")), false) : result(NO_KEYS, "No key information");
                case "PUT thngs/{id}/keyInfo":
                    thing.add("keys", pick(body.getAsJsonObject(), KEY_FIELDS));
                    return ok();
                case "PUT thngs/{id}/batteryInfo":
                    thing.add("batteryLevel", body.getAsJsonObject().get("batteryLevel"));
                    return ok();
                case "POST thngs/{id}/logs":
                case "POST thngs/{id}/bulkLogs":
                case "POST thngs/{id}/insertAlarm":
                case "POST thngs/{id}/bulkAlarms":
                    boolean isLog = route.toLowerCase().endsWith("logs");
                    for (JsonElement e : body.isJsonArray() ? body.getAsJsonArray() : List.of(body))
                        addEntry(isLog ? logs : alarms, id, e.getAsJsonObject(), isLog ? "entDstnct" : "alarmDstnct alarmType alarmObject", isLog ? "entDt" : "alarmDt");
                    return ok();
                case "GET thngs/{id}/logs":
                    return withAppVersion(list("logs", entries(logs, id, "entDt", null, null), false));
                case "GET thngs/{id}/alarms":
                    return withAppVersion(list("alarms", entries(alarms, id, "alarmDt", "alarmType", q.get("alarmType")), false));
            }
            return null;
        }
        switch (route) {
            case "POST registers":
                return register(body.getAsJsonObject());
            case "GET users":
                return deviceUsers(q);
            case "GET thngs":
                return findThings(q);
            case "GET terms":
            case "GET privacy":
                JsonObject text = ok();
                text.add("contentText", byLang(path[0], lang));
                return text;
            case "GET notice/noticeList":
                return wrap(list("notices", items(byLang("notices", lang).getAsJsonArray(), null, null), false));
            case "GET faq/faqList":
                List<JsonObject> faqs = items(byLang("faqs", lang).getAsJsonArray(), "faqCtgDstnct", "ALL".equals(q.get("faqCtgDstnct")) ? null : q.get("faqCtgDstnct"));
                return wrap(list("faqs", "Y".equals(q.get("bestYn")) ? items(faqs, "faqBstYn", "Y") : faqs, false));
            case "GET newWrtbt":
                JsonArray numbers = new JsonArray();
                for (JsonElement notice : byLang("notices", lang).getAsJsonArray())
                    numbers.add(notice.getAsJsonObject().get("wrtbtNo"));
                JsonObject recent = ok();
                recent.add("wrtbtNos", numbers);
                recent.addProperty("newWrtbtYn", numbers.size() > 0 ? "Y" : "N");
                return recent;
            case "GET centerInfo":
            case "GET lastAppVersion":
                JsonObject fixed = ok();
                copy(content.getAsJsonObject(path[0]), fixed, path[0].equals("centerInfo") ? "eaddr centrTelNo" : "andAppVer iosAppVer");
                return fixed;
            case "GET cplceInfo":
                JsonObject places = ok();
                places.add("cplceInfos", byLang("cplceInfos", lang));
                return places;
            case "GET country":
                JsonObject countries = ok();
                countries.add("countries", byLang("countries", lang));
                return countries;
            case "GET uri":
                String page = str(content.getAsJsonObject("pageUris"), q.get("pageCd"));
                if (page == null)
                    return null;
                JsonObject uri = ok();
                uri.addProperty("uri", getBaseUrl() + page);
                return uri;
        }
        return null;
    }

    /**
     * Try (useYn N) and finalize (useYn Y) alike: the lock is found by its MAC address, the user by
     * lock and device number, so the finalize answers with the ids the try gave. Users are listed
     * only once finalized.
     */
    private JsonObject register(JsonObject in) throws Exception {
        String device = decrypt(str(in, "mobilDevceNo"), str(in, "createAt"));
        String mac = str(in, "macaddrId");
        JsonObject thing = null;
        for (JsonObject t : things.values())
            if (mac.equals(str(t, "macaddrId")))
                thing = t;
        JsonObject user = null;
        if (thing != null) {
            for (JsonObject u : users.values())
                if (str(thing, "thngId").equals(str(u, "thngId")) && device.equals(str(u, "mobilDevceNo")))
                    user = u;
            if (nickNameTaken(str(thing, "thngId"), user, str(in, "userNickName")))
                return result(DUPLICATE_NICKNAME, "Duplicate user nickname");
        } else {
            thing = new JsonObject();
            thing.addProperty("thngId", "THNG" + (++lastId));
            thing.addProperty("macaddrId", mac);
            thing.addProperty("createAt", now());
            thing.addProperty("lastUpdateAt", now());
            things.put(str(thing, "thngId"), thing);
        }
        if (user == null) {
            user = new JsonObject();
            user.addProperty("userId", "MDV" + (++lastId));
            user.addProperty("thngId", str(thing, "thngId"));
            user.addProperty("pushOn", "Y");
            user.addProperty("accessOn", "Y");
            user.addProperty("createAt", now());
            user.addProperty("apiKey", UUID.randomUUID().toString());
            user.addProperty("apiSecret", UUID.randomUUID().toString());
            users.put(str(user, "userId"), user);
        }
        boolean finalized = "Y".equals(str(user, "useYn"));
        copy(in, user, REGISTER_FIELDS);
        if (finalized)
            user.addProperty("useYn", "Y");
        user.addProperty("mobilDevceNo", device);
        user.addProperty("lastUpdateAt", now());

        JsonObject reply = ok();
        copy(user, reply, "thngId userId apiKey apiSecret");
        reply.addProperty("issueTimestamp", now());
        reply.addProperty("expireDate", time(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000)));
        return reply;
    }

    private JsonObject deviceUsers(Map<String, String> q) throws Exception {
        JsonObject search = JsonParser.parseString(q.get("search")).getAsJsonObject();
        String device = decrypt(str(search, "mobilDevceNo"), q.get("createAt"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "100"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject u : users.values()) {
            if ("Y".equals(str(u, "useYn")) && device.equals(str(u, "mobilDevceNo"))) {
                JsonObject user = pick(u, USER_FIELDS);
                copy(things.get(str(u, "thngId")), user, "batteryLevel");
                found.add(user);
            }
        }
        JsonObject reply = list("users", found.subList(0, Math.min(limit, found.size())), false);
        reply.add("pagination", pagination(found.size(), limit));
        return reply;
    }

    private JsonObject putUser(JsonObject user, JsonObject in) {
        String nickName = str(in, "userNickName");
        if (nickName != null && nickNameTaken(str(user, "thngId"), user, nickName))
            return result(DUPLICATE_NICKNAME, "Duplicate user nickname");
        copy(in, user, "userNickName pushOn accessOn mobilDevceCntryCd");
        user.addProperty("lastUpdateAt", now());
        return ok();
    }

    /** The locks of the device the user belongs to, each with the number of its users. */
    private JsonObject userThings(JsonObject user) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject u : users.values()) {
            if ("Y".equals(str(u, "useYn")) && str(user, "mobilDevceNo").equals(str(u, "mobilDevceNo"))) {
                JsonObject thing = pick(u, "thngId thngNickName thngIdx pushOn accessOn autoConnecOn lastUpdateAt createAt");
                thing.addProperty("userCounts", Integer.toString(thingUsers(str(u, "thngId"), "").size()));
                found.add(thing);
            }
        }
        return list("thngs", found, true);
    }

    private JsonObject findThings(Map<String, String> q) {
        String mac = str(JsonParser.parseString(q.get("search")).getAsJsonObject(), "macaddrId");
        int limit = Integer.parseInt(q.getOrDefault("limit", "100"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject t : things.values())
            if (t.get("macaddrId").getAsString().equals(mac))
                found.add(pick(t, "thngId lastUpdateAt macaddrId createAt"));
        JsonObject reply = list("thngs", found.subList(0, Math.min(limit, found.size())), true);
        reply.add("pagination", pagination(found.size(), limit));
        return reply;
    }

    /** Names and the auto-connect flag are the user's own view of the lock. */
    private JsonObject putThing(JsonObject thing, JsonObject in) {
        JsonObject user = users.get(userId(str(in, "userId")));
        if (user == null || !str(thing, "thngId").equals(str(user, "thngId")))
            return null;
        copy(in, user, "thngNickName autoConnecOn");
        user.addProperty("lastUpdateAt", now());
        thing.addProperty("lastUpdateAt", now());
        return ok();
    }

    private List<JsonObject> thingUsers(String thngId, String fields) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject u : users.values())
            if ("Y".equals(str(u, "useYn")) && thngId.equals(str(u, "thngId")))
                found.add(pick(u, fields));
        return found;
    }

    private boolean nickNameTaken(String thngId, JsonObject self, String nickName) {
        for (JsonObject u : users.values())
            if (u != self && "Y".equals(str(u, "useYn")) && thngId.equals(str(u, "thngId")) && nickName.equals(str(u, "userNickName")))
                return true;
        return false;
    }

    /**
     * A log or alarm entry; its time is the createAt the app sent (the event time for bulk posts),
     * or now when that is not a yyyyMMddHHmmss time.
     */
    private void addEntry(Map<String, List<JsonObject>> store, String thngId, JsonObject in, String fields, String timeField) {
        JsonObject entry = pick(in, fields);
        String at = str(in, "createAt");
        entry.addProperty(timeField, at != null && at.matches("\\d{14}") ? at : now());
        JsonObject user = users.get(userId(str(in, "userId")));
        if (user != null)
            entry.add("userNickName", user.get("userNickName"));
        store.computeIfAbsent(thngId, k -> new ArrayList<>()).add(entry);
    }

    /** Newest first, those whose field equals value (all when value is empty). */
    private static List<JsonObject> entries(Map<String, List<JsonObject>> store, String thngId, String timeField, String field, String value) {
        List<JsonObject> found = items(store.getOrDefault(thngId, List.of()), field, value == null || value.isEmpty() ? null : value);
        found.sort((a, b) -> str(b, timeField).compareTo(str(a, timeField)));
        return found;
    }

    /** Items whose field equals value; all of them when value is null. */
    private static List<JsonObject> items(Iterable<? extends JsonElement> all, String field, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : all)
            if (value == null || value.equals(str(e.getAsJsonObject(), field)))
                found.add(e.getAsJsonObject());
        return found;
    }

    private JsonObject withAppVersion(JsonObject reply) {
        copy(content.getAsJsonObject("lastAppVersion"), reply, "andAppVer iosAppVer");
        return reply;
    }

    private JsonElement byLang(String name, String lang) {
        JsonObject byLanguage = content.getAsJsonObject(name);
        return byLanguage.has(lang) ? byLanguage.get(lang) : byLanguage.get("ENG");
    }

    /** faq and notice replies come inside thngsResponseVo, as Rest unwraps them. */
    private static JsonObject wrap(JsonObject reply) {
        JsonObject wrapped = new JsonObject();
        wrapped.add("thngsResponseVo", reply);
        return wrapped;
    }

    private static JsonObject list(String name, List<JsonObject> items, boolean countAsText) {
        JsonObject reply = ok();
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        reply.add(name, array);
        if (countAsText)
            reply.addProperty("counts", Integer.toString(items.size()));
        else
            reply.addProperty("counts", items.size());
        return reply;
    }

    private static JsonObject pagination(int total, int limit) {
        JsonObject pagination = new JsonObject();
        pagination.addProperty("total", Integer.toString(total));
        pagination.addProperty("limit", Integer.toString(limit));
        return pagination;
    }

    private static JsonObject ok() {
        return result(SUCCESS, "Success");
    }

    private static JsonObject result(String code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("resultCode", code);
        reply.addProperty("resultMsg", message);
        return reply;
    }

    private static JsonObject pick(JsonObject from, String fields) {
        JsonObject to = new JsonObject();
        copy(from, to, fields);
        return to;
    }

    /** Copies the named fields that from holds with a value; the app omits what it leaves unchanged. */
    private static void copy(JsonObject from, JsonObject to, String fields) {
        for (String field : fields.split(" "))
            if (from.has(field) && !from.get(field).isJsonNull())
                to.add(field, from.get(field));
    }

    private static String str(JsonObject o, String field) {
        return field != null && o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : null;
    }

    /** The app sends 8-character ids with the MDV prefix (RestHelper.restoreUserId); so does this. */
    private static String userId(String id) {
        return id != null && id.length() == 8 ? "MDV" + id : id;
    }

    /** Reverses CommonUtil.getEncAesValue: AES/ECB/PKCS5, key = the timestamp's bytes padded to 16. */
    private static String decrypt(String value, String timestamp) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(timestamp.getBytes(StandardCharsets.UTF_8), 16), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    private static String now() {
        return time(new Date());
    }

    /** GMT yyyyMMddHHmmss, as RestHelper.getStringFromDate writes and getDateFromString reads. */
    private static String time(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
