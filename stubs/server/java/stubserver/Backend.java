// Replacement of the app's backend for local runs and tests: in-memory store and route table of the stub server.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Collections of JsonObjects keyed by type and id, plus the routes computed from them. */
final class Backend {

    static final class Res {
        final int status;
        final byte[] body;
        String type = "application/json";
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    /** One request: path variables, query, JSON body, session. */
    static final class Req {
        final Map<String, String> pathVars = new HashMap<>();
        Map<String, String> query;
        byte[] raw;
        String host;
        String sid;
        String personId;

        String query(String k) {
            return query.get(k);
        }

        JsonObject obj() {
            JsonElement e = raw.length == 0 ? null : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
    }

    interface Handler {
        Res handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;
        final List<String> names = new ArrayList<>();

        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(path.replaceAll("\\{(\\w+)\\}", "(?<$1>[^/]*)"));
            this.auth = auth;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(path);
            while (m.find()) {
                names.add(m.group(1));
            }
        }
    }

    static final Gson GSON = new Gson();
    static final long EXPIRATION = 4102444800000L;
    private static final Map<String, String> ALIAS = Map.of("persons", "personId", "therapists", "therapistId",
            "clinics", "clinicId", "careGroups", "careGroupId", "alerts", "objectId", "associates", "associateId");
    private static final Map<String, String[]> LINKS = Map.of(
            "therapists", new String[]{"clinic:clinics", "person:persons"},
            "patients", new String[]{"clinic:clinics", "person:persons"},
            "episodes", new String[]{"clinic:clinics", "patient:patients", "therapists:therapists",
                    "careGroups:careGroups", "measureSummary.values.measure:measures",
                    "associates.clinicProfessional:therapists"},
            "exercises", new String[]{"clinic:clinics", "author:therapists", "patient:patients"},
            "resources", new String[]{"clinic:clinics", "author:therapists", "patient:patients"},
            "messages", new String[]{"therapistSender:therapists", "patientSender:patients"},
            "measureSeries", new String[]{"measure:measures"},
            "associates", new String[]{"clinicProfessional:therapists"},
            "episodeResources", new String[]{"resourceMaterial:resources"});

    private final Map<String, Map<String, JsonObject>> db = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String[]> uploads = new HashMap<>();
    private final Map<String, Object[]> media = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private long seq;

    Backend(Path seed) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
        for (String type : root.keySet()) {
            for (JsonElement e : root.getAsJsonArray(type)) {
                put(type, e.getAsJsonObject());
            }
        }
        for (String type : new String[]{"episodes", "patients", "exercises", "resources"}) {
            for (JsonObject o : new ArrayList<>(collection(type).values())) {
                Req r = new Req();
                r.pathVars.put("c", strOf(o, "clinicId") != null ? strOf(o, "clinicId") : idOf(o, "clinic"));
                normalize(type, o, r);
            }
        }
        routes();
        // Seed media (files beside the seed) and measure points dated relative to today ("daysAgo").
        for (JsonObject f : collection("mediaFiles").values()) {
            media.put(strOf(f, "id"), new Object[]{strOf(f, "contentType"), Files.readAllBytes(seed.resolveSibling(strOf(f, "file")))});
        }
        for (JsonObject m : collection("measureSeries").values()) {
            for (JsonElement p : m.getAsJsonArray("dataPoints")) {
                if (p.getAsJsonObject().has("daysAgo")) {
                    p.getAsJsonObject().addProperty("calendarDate",
                            LocalDate.now().minusDays(p.getAsJsonObject().remove("daysAgo").getAsLong()).toString());
                }
            }
        }
    }

    // ---- store ----

    Map<String, JsonObject> collection(String type) {
        return db.computeIfAbsent(type, k -> new LinkedHashMap<>());
    }

    JsonObject get(String type, String id) {
        return id == null ? null : collection(type).get(id);
    }

    JsonObject put(String type, JsonObject o) {
        if (strOf(o, "id") == null) {
            o.addProperty("id", UUID.randomUUID().toString());
        }
        if (!o.has("_seq")) {
            o.addProperty("_seq", ++seq);
        }
        collection(type).put(strOf(o, "id"), o);
        return o;
    }

    List<JsonObject> find(String type, Predicate<JsonObject> p) {
        return collection(type).values().stream().filter(p).collect(Collectors.toList());
    }

    static String strOf(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static boolean boolOf(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    static JsonObject objOf(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static String idOf(JsonObject o, String k) {
        return strOf(objOf(o, k), "id");
    }

    static boolean eq(String a, String b) {
        return a != null && a.equals(b);
    }

    static JsonObject ref(String id) {
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        return r;
    }

    // ---- views: stored object + aliases, linked objects, derived URLs ----

    JsonObject view(String type, JsonObject stored, int depth, Req r) {
        JsonObject v = stored.deepCopy();
        v.keySet().removeIf(k -> k.startsWith("_"));
        String id = strOf(v, "id");
        if (ALIAS.containsKey(type)) {
            v.addProperty(ALIAS.get(type), id);
        }
        if (type.equals("episodes")) {
            v.add("measureSummary", measureSummary(stored));
        }
        if (depth > 0) {
            for (String l : LINKS.getOrDefault(type, new String[0])) {
                String[] p = l.split(":");
                link(v, p[0].split("\\."), 0, p[1], depth - 1, r);
            }
        }
        switch (type) {
            case "clinics":
                v.add("clinicEdited", v.get("edited"));
                break;
            case "therapists":
                JsonObject person = get("persons", strOf(v, "personId"));
                if (person != null) {
                    for (String k : new String[]{"firstName", "lastName", "thumbnail"}) {
                        v.add(k, person.get(k));
                    }
                    url(v, "thumbnailUrl", "persons/" + strOf(person, "id"), strOf(person, "thumbnail"), r);
                }
                break;
            case "persons":
                url(v, "thumbnailUrl", "persons/" + id, strOf(v, "thumbnail"), r);
                break;
            case "patients":
                url(v, "thumbnailUrl", "clinics/" + strOf(v, "clinicId") + "/patients/" + id, strOf(v, "thumbnail"), r);
                break;
            case "exercises":
                url(v, "thumbnailUrl", "exercises/" + id, strOf(v, "thumbnail"), r);
                break;
            case "resources":
                url(v, "thumbnailUrl", "resource-materials/" + id, strOf(v, "thumbnail"), r);
                url(v, "mediaUrl", "resource-materials/" + id, strOf(v, "mediaName"), r);
                break;
            case "messages":
                String owner = "clinics/" + strOf(v, "clinicId") + "/episodes/" + strOf(v, "episodeOfCareId") + "/messages/" + id;
                for (String[] m : new String[][]{{"images", "imageUrls"}, {"video", "videoUrls"}, {"audio", "audioUrls"}}) {
                    if (v.get(m[0]) != null && v.get(m[0]).isJsonArray()) {
                        JsonArray urls = new JsonArray();
                        v.getAsJsonArray(m[0]).forEach(n -> urls.add(mediaUrl(owner, n.getAsString(), r)));
                        v.add(m[1], urls);
                    }
                }
                break;
            case "presets":
                v.add("clinic", ref(strOf(v, "clinicId")));
                break;
            default:
        }
        return v;
    }

    /**
     * An episode's summary, for each measure the latest value held for it: the seeded summary's (undated), its
     * series' points and the values the app sent in measureValues (newer by calendarDate, the sent one on the
     * same day); the measures of its type that hold none come with no value.
     */
    private JsonObject measureSummary(JsonObject episode) {
        JsonObject held = objOf(episode, "_summary");
        Map<String, JsonObject> latest = new LinkedHashMap<>();
        if (held != null && held.get("values") != null && held.get("values").isJsonArray()) {
            held.getAsJsonArray("values").forEach(v -> latest.put(idOf(v.getAsJsonObject(), "measure"), v.getAsJsonObject()));
        }
        for (JsonObject series : find("measureSeries", m -> eq(strOf(m, "episodeId"), strOf(episode, "id")))) {
            series.getAsJsonArray("dataPoints").forEach(p -> later(latest, idOf(series, "measure"), p.getAsJsonObject()));
        }
        JsonObject sent = objOf(episode, "measureValues");
        if (sent != null) {
            sent.keySet().forEach(m -> later(latest, m, objOf(sent, m)));
        }
        JsonObject type = objOf(episode, "type");
        JsonObject workflow = objOf(type, "workflow");
        for (String m : new String[]{strOf(type, "compositeMeasureId"), strOf(workflow, "trackedMeasureId"),
                strOf(workflow, "nextChangeMeasureId"), strOf(workflow, "completedMeasureId")}) {
            if (get("measures", m) != null) {
                latest.putIfAbsent(m, new JsonObject());
            }
        }
        JsonObject summary = new JsonObject();
        String id = strOf(held, "id") != null ? strOf(held, "id") : "ms-" + strOf(episode, "id");
        summary.addProperty("id", id);
        summary.addProperty("withinGracePeriod", boolOf(held, "withinGracePeriod"));
        JsonArray values = new JsonArray();
        latest.forEach((m, p) -> {
            JsonObject v = new JsonObject();
            v.addProperty("id", id + m);
            v.add("measure", ref(m));
            v.add("value", p.get("value"));
            v.add("scale", p.get("scale"));
            values.add(v);
        });
        summary.add("values", values);
        return summary;
    }

    private static void later(Map<String, JsonObject> latest, String measure, JsonObject point) {
        String held = strOf(latest.get(measure), "calendarDate");
        String date = strOf(point, "calendarDate");
        if (point != null && (held == null || date != null && date.compareTo(held) >= 0)) {
            latest.put(measure, point);
        }
    }

    private void link(JsonObject v, String[] path, int i, String target, int depth, Req r) {
        JsonElement e = v.get(path[i]);
        boolean last = i == path.length - 1;
        if (e != null && e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int k = 0; k < a.size(); k++) {
                if (a.get(k).isJsonObject()) {
                    if (last) {
                        a.set(k, resolve(a.get(k).getAsJsonObject(), target, depth, r));
                    } else {
                        link(a.get(k).getAsJsonObject(), path, i + 1, target, depth, r);
                    }
                }
            }
        } else if (e != null && e.isJsonObject()) {
            if (last) {
                v.add(path[i], resolve(e.getAsJsonObject(), target, depth, r));
            } else {
                link(e.getAsJsonObject(), path, i + 1, target, depth, r);
            }
        }
    }

    private JsonObject resolve(JsonObject ref, String type, int depth, Req r) {
        JsonObject stored = get(type, strOf(ref, "id"));
        return stored == null ? ref : view(type, stored, depth, r);
    }

    private static void url(JsonObject v, String key, String owner, String name, Req r) {
        if (name != null && !name.isEmpty()) {
            v.addProperty(key, mediaUrl(owner, name, r));
        }
    }

    /** Protocol-relative, the app prefixes "https:". */
    static String mediaUrl(String owner, String name, Req r) {
        return "//" + r.host + "/" + StubServer.SUFFIX + "/" + owner + "/media/"
                + URLEncoder.encode(name, StandardCharsets.UTF_8) + "?sessionId=" + r.sid;
    }

    // ---- responses ----

    static Res json(int status, JsonElement e) {
        return new Res(status, GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    static Res ok(JsonElement e) {
        return json(200, e);
    }

    static Res status(int status) {
        return new Res(status, null);
    }

    Res one(String type, JsonObject stored, Req r) {
        return stored == null ? status(404) : ok(view(type, stored, 2, r));
    }

    JsonArray views(String type, List<JsonObject> list, Req r) {
        JsonArray a = new JsonArray();
        list.forEach(o -> a.add(view(type, o, 2, r)));
        return a;
    }

    /** {"items": [...], "resume": cursor}; the cursor is the offset of the next page. */
    Res page(String type, List<JsonObject> list, Req r) {
        int from = num(r.query("resume"), 0);
        int limit = num(r.query("limit"), 1000);
        List<JsonObject> sub = list.subList(Math.min(from, list.size()), Math.min(from + limit, list.size()));
        JsonObject o = new JsonObject();
        o.add("items", views(type, sub, r));
        o.addProperty("resume", String.valueOf(from + sub.size()));
        return ok(o);
    }

    static int num(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    Res create(String type, JsonObject body, Req r) {
        String id = strOf(body, "id");
        if (id != null && !id.isEmpty() && get(type, id) != null) {
            return status(409);
        }
        if (id != null && id.isEmpty()) {
            body.remove("id");
        }
        long now = System.currentTimeMillis();
        if (!body.has("created") || body.get("created").getAsLong() == 0) {
            body.addProperty("created", now);
        }
        body.addProperty("edited", now);
        normalize(type, body, r);
        return json(200, view(type, put(type, body), 2, r));
    }

    /** PUT/PATCH: the body's fields replace the stored ones. */
    Res update(String type, String id, Req r) {
        JsonObject stored = get(type, id);
        if (stored == null) {
            return status(404);
        }
        JsonObject body = r.obj();
        body.remove("id");
        body.entrySet().forEach(e -> stored.add(e.getKey(), e.getValue()));
        stored.addProperty("edited", System.currentTimeMillis());
        normalize(type, stored, r);
        return ok(view(type, stored, 2, r));
    }

    /** Keeps the flat owner ids in line with the embedded objects. */
    private void normalize(String type, JsonObject o, Req r) {
        String clinic = r.pathVars.get("c");
        switch (type) {
            case "episodes":
                // the summary an episode comes with (the seed's) holds its values before any is sent; one sent
                // back in a later PUT is the computed one (view) and is dropped
                JsonElement summary = o.remove("measureSummary");
                if (!o.has("_summary")) {
                    o.add("_summary", summary != null && summary.isJsonObject() ? summary : new JsonObject());
                }
                o.addProperty("clinicId", clinic);
                // an episode posted without a type (the app sends none) is of its clinic's default type
                JsonObject kind = get("episodeTypes", idOf(get("clinics", clinic), "defaultEpisodeType"));
                if (objOf(o, "type") == null && kind != null) {
                    o.add("type", view("episodeTypes", kind, 0, r));
                }
                o.addProperty("patientId", idOf(o, "patient"));
                JsonArray ids = new JsonArray();
                if (o.get("therapists") != null && o.get("therapists").isJsonArray()) {
                    o.getAsJsonArray("therapists").forEach(t -> ids.add(strOf(t.getAsJsonObject(), "id")));
                }
                o.add("therapistIds", ids);
                if (objOf(o, "metrics") == null) {
                    JsonObject m = new JsonObject();
                    m.addProperty("id", (int) ++seq);
                    m.addProperty("episodeId", strOf(o, "id"));
                    o.add("metrics", m);
                }
                break;
            case "patients":
                o.addProperty("clinicId", clinic);
                JsonObject person = objOf(o, "person");
                if (person != null && get("persons", strOf(person, "id")) == null && strOf(person, "username") != null) {
                    JsonObject p = new JsonObject();
                    for (String k : new String[]{"username", "firstName", "lastName"}) {
                        p.add(k, person.has(k) ? person.get(k) : o.get(k));
                    }
                    p.addProperty("edited", System.currentTimeMillis());
                    o.add("person", ref(strOf(put("persons", p), "id")));
                }
                break;
            case "exercises":
            case "resources":
                String c = idOf(o, "clinic") != null ? idOf(o, "clinic") : strOf(o, "clinicId");
                o.addProperty("clinicId", c);
                o.addProperty(type.equals("exercises") ? "authorId" : "therapistId", idOf(o, "author"));
                o.addProperty("patientId", idOf(o, "patient"));
                String group = idOf(o, "clinicGroup") != null ? idOf(o, "clinicGroup")
                        : idOf(get("clinics", c), "clinicGroupResource");
                if (group != null) {
                    o.addProperty("clinicGroupId", group);
                    o.add("clinicGroup", ref(group));
                }
                break;
            default:
        }
    }

    Res delete(String type, String id) {
        return collection(type).remove(id) == null ? status(404) : status(204);
    }

    // ---- dispatch ----

    Res dispatch(String method, String rawPath, Map<String, String> query, byte[] body, Headers headers, String host)
            throws Exception {
        Req r = new Req();
        r.query = query;
        r.raw = body;
        r.host = host;
        if (method.equals("PUT") && rawPath.startsWith("/upload/")) {
            String[] up = uploads.remove(rawPath.substring(8));
            if (up == null) {
                return status(403);
            }
            media.put(up[0], new Object[]{headers.getFirst("Content-Type") != null
                    ? headers.getFirst("Content-Type") : up[1], body});
            return status(200);
        }
        String prefix = "/" + StubServer.SUFFIX;
        if (!rawPath.startsWith(prefix + "/")) {
            return status(404);
        }
        String path = rawPath.substring(prefix.length());
        String auth = headers.getFirst("Authorization");
        r.sid = auth != null && sessions.containsKey(auth) ? auth : query.get("sessionId");
        r.personId = sessions.get(r.sid);
        List<String> segs = Arrays.stream(path.substring(1).split("/", -1)).map(StubServer::decode)
                .collect(Collectors.toList());
        if (segs.size() >= 3 && segs.get(segs.size() - 2).equals("media")) {
            if (r.personId == null) {
                return status(401);
            }
            if (segs.get(0).equals("clinics")) {
                if (get("clinics", segs.get(1)) == null) {
                    return status(404);
                }
                segs = segs.subList(2, segs.size());
            }
            String key = String.join("/", segs);
            if (method.equals("POST")) {
                String token = UUID.randomUUID().toString();
                uploads.put(token, new String[]{key, query.getOrDefault("contentType", "application/octet-stream")});
                String other = host.startsWith("127.0.0.1") ? host.replace("127.0.0.1", "localhost")
                        : host.replaceFirst("^[^:]*", "127.0.0.1");
                JsonObject o = new JsonObject();
                o.addProperty("uploadUrl", "https://" + other + "/upload/" + token);
                return ok(o);
            }
            return method.equals("GET") ? download(key, headers.getFirst("Range")) : status(405);
        }
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (route.method.equals(method) && m.matches()) {
                if (route.auth && r.personId == null) {
                    return status(401);
                }
                for (String g : route.names) {
                    r.pathVars.put(g, StubServer.decode(m.group(g)));
                }
                return route.handler.handle(r);
            }
        }
        return status(404);
    }

    private Res download(String key, String range) {
        Object[] m = media.get(key);
        if (m == null) {
            return status(404);
        }
        byte[] all = (byte[]) m[1];
        Res res;
        Matcher rm = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        if (rm != null && rm.matches() && all.length > 0) {
            int from = rm.group(1).isEmpty() ? Math.max(0, all.length - num(rm.group(2), 0)) : num(rm.group(1), 0);
            int to = rm.group(1).isEmpty() || rm.group(2).isEmpty() ? all.length - 1
                    : Math.min(num(rm.group(2), 0), all.length - 1);
            res = new Res(206, Arrays.copyOfRange(all, from, to + 1));
            res.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
        } else {
            res = new Res(200, all);
        }
        res.type = (String) m[0];
        res.headers.put("Accept-Ranges", "bytes");
        return res;
    }

    private void on(String method, String path, Handler h) {
        routes.add(new Route(method, path, true, h));
    }

    // ---- routes ----

    private void routes() {
        // sessions, forgot password, version (no session needed)
        routes.add(new Route("POST", "/sessions", false, r -> {
            JsonObject b = r.obj();
            String user = strOf(b, "username") != null ? strOf(b, "username") : strOf(b, "email");
            JsonObject acc = find("accounts", a -> strOf(a, "id").equalsIgnoreCase(user == null ? "" : user.trim()))
                    .stream().findFirst().orElse(null);
            if (acc == null || !eq(strOf(acc, "password"), strOf(b, "password"))) {
                return status(401);
            }
            r.sid = UUID.randomUUID().toString();
            r.personId = strOf(acc, "personId");
            sessions.put(r.sid, r.personId);
            return ok(session(acc, r));
        }));
        on("GET", "/sessions/{id}", r -> !sessions.containsKey(r.pathVars.get("id")) ? status(404) : ok(session(find("accounts",
                a -> eq(strOf(a, "personId"), sessions.get(r.pathVars.get("id")))).get(0), r)));
        routes.add(new Route("POST", "/passwords", false, r -> find("accounts",
                a -> strOf(a, "id").equalsIgnoreCase(String.valueOf(strOf(r.obj(), "email")).trim())).isEmpty() ? status(404) : status(204)));
        routes.add(new Route("GET", "/version", false, r -> {
            JsonObject v = get("versions", r.query("clientId"));
            return v == null ? status(404) : ok(view("versions", v, 0, r));
        }));

        // persons, device tokens
        on("GET", "/persons/{id}", r -> one("persons", get("persons", r.pathVars.get("id")), r));
        on("PUT", "/persons/{id}", r -> update("persons", r.pathVars.get("id"), r));
        on("PUT", "/persons/{id}/password", r -> {
            JsonObject b = r.obj();
            JsonObject acc = find("accounts", a -> eq(strOf(a, "personId"), r.pathVars.get("id"))).stream().findFirst().orElse(null);
            if (acc == null || !eq(strOf(acc, "password"), strOf(b, "oldPassword"))) {
                return status(401);
            }
            if (strOf(b, "newPassword") == null || strOf(b, "newPassword").isEmpty()) {
                return status(400);
            }
            acc.addProperty("password", strOf(b, "newPassword"));
            // A restricted session (temporary password) ends with the change.
            acc.addProperty("sessionType", "normal");
            return status(204);
        });
        on("GET", "/persons", r -> page("persons", find("persons",
                p -> r.query("username") == null || r.query("username").equalsIgnoreCase(strOf(p, "username"))), r));
        on("POST", "/persons/{id}/applications/{app}/devices/{dev}", r -> {
            JsonObject d = new JsonObject();
            d.addProperty("id", r.pathVars.get("id") + "/" + r.pathVars.get("app") + "/" + r.pathVars.get("dev"));
            d.addProperty("personId", r.pathVars.get("id"));
            d.addProperty("applicationId", r.pathVars.get("app"));
            d.addProperty("deviceId", r.pathVars.get("dev"));
            put("devices", d);
            return ok(new JsonObject());
        });
        on("GET", "/persons/{id}/applications/{app}/devices", r -> ok(views("devices", find("devices",
                d -> eq(strOf(d, "personId"), r.pathVars.get("id")) && eq(strOf(d, "applicationId"), r.pathVars.get("app"))), r)));
        on("DELETE", "/persons/{id}/applications/{app}/devices/{dev}",
                r -> delete("devices", r.pathVars.get("id") + "/" + r.pathVars.get("app") + "/" + r.pathVars.get("dev")));

        // clinics, care groups, associates
        on("GET", "/clinics/{c}", r -> one("clinics", get("clinics", r.pathVars.get("c")), r));
        on("GET", "/clinic/clinics/{c}/care-groups", r -> page("careGroups",
                find("careGroups", g -> eq(strOf(g, "clinicId"), r.pathVars.get("c"))), r));
        on("GET", "/clinics/{c}/associate-by-professional/{t}", r -> one("associates", find("associates",
                a -> eq(strOf(a, "clinicId"), r.pathVars.get("c")) && (eq(idOf(a, "clinicProfessional"), r.pathVars.get("t"))
                        || eq(strOf(a, "clinicProfessionalId"), r.pathVars.get("t")))).stream().findFirst().orElse(null), r));

        // episodes and patients
        on("GET", "/clinics/{c}/episodes", r -> {
            List<JsonObject> list = find("episodes", e -> eq(strOf(e, "clinicId"), r.pathVars.get("c"))
                    && (r.query("therapistId") == null || e.getAsJsonArray("therapistIds").contains(GSON.toJsonTree(r.query("therapistId"))))
                    && (r.query("associateProfessionalId") == null || GSON.toJson(e.get("associates")).contains("\"" + r.query("associateProfessionalId") + "\""))
                    && (!"true".equals(r.query("active")) || !boolOf(e, "archived"))
                    && (!"false".equals(r.query("ended")) || !boolOf(e, "ended"))
                    && (!"false".equals(r.query("lead")) || !boolOf(get("patients", strOf(e, "patientId")), "lead")));
            list.sort(Comparator.comparingLong((JsonObject e) -> e.has("edited") ? e.get("edited").getAsLong() : 0).reversed());
            return page("episodes", list, r);
        });
        on("POST", "/clinics/{c}/episodes", r -> create("episodes", r.obj(), r));
        on("GET", "/clinics/{c}/episodes/{e}", r -> {
            JsonObject e = get("episodes", r.pathVars.get("e"));
            if (e == null) {
                return status(404);
            }
            JsonObject v = view("episodes", e, 2, r);
            v.add("measureDetails", views("measureSeries", find("measureSeries", m -> eq(strOf(m, "episodeId"), strOf(e, "id"))), r));
            return ok(v);
        });
        on("PUT", "/clinics/{c}/episodes/{e}", r -> update("episodes", r.pathVars.get("e"), r));
        on("POST", "/clinics/{c}/patients", r -> {
            JsonObject b = r.obj();
            b.addProperty("active", true); // a patient the clinic has just created is active
            return create("patients", b, r);
        });
        on("GET", "/clinics/{c}/patients/{id}", r -> one("patients", get("patients", r.pathVars.get("id")), r));
        on("PUT", "/clinics/{c}/patients/{id}", r -> update("patients", r.pathVars.get("id"), r));

        // a resource PUT made from an older copy than the stored one is out of date (409)
        on("PUT", "/resource-materials/{id}", r -> {
            JsonObject x = get("resources", r.pathVars.get("id"));
            JsonObject b = r.obj();
            return x != null && b.has("edited") && x.has("edited") && b.get("edited").getAsLong() < x.get("edited").getAsLong()
                    ? status(409) : update("resources", r.pathVars.get("id"), r);
        });

        // exercises, resources
        for (String[] t : new String[][]{{"exercises", "exercises", "authorId"}, {"resources", "resource-materials", "therapistId"}}) {
            String type = t[0];
            on("GET", "/" + t[1], r -> page(type, find(type, x -> !boolOf(x, "archived")
                    && (r.query("clinicId") == null || eq(strOf(x, "clinicId"), r.query("clinicId")))
                    && (r.query("therapistId") == null || eq(strOf(x, t[2]), r.query("therapistId")))), r));
            on("GET", "/clinic/clinics/{c}/" + t[1], r -> page(type, find(type, x -> !boolOf(x, "archived")
                    && (r.query("clinicId") == null || eq(strOf(x, "clinicId"), r.query("clinicId")) && boolOf(x, "clinicShared"))
                    && (r.query("clinicGroupId") == null || eq(strOf(x, "clinicGroupId"), r.query("clinicGroupId")) && boolOf(x, "clinicGroupShared"))
                    && (r.query("complete") == null || boolOf(x, "complete") == Boolean.parseBoolean(r.query("complete")))
                    && (!"false".equals(r.query("private")) || !boolOf(x, "privateFlag"))), r));
            on("POST", "/" + t[1], r -> create(type, r.obj(), r));
            on("GET", "/" + t[1] + "/{id}", r -> {
                JsonObject x = get(type, r.pathVars.get("id"));
                if (x == null || !"true".equals(r.query("copy"))) {
                    return one(type, x, r);
                }
                JsonObject copy = view(type, x, 2, r);
                copy.addProperty("id", UUID.randomUUID().toString());
                copy.add("parent", ref(strOf(x, "id")));
                // the copy's media are the original's, stored again under the copy's id
                String from = t[1] + "/" + strOf(x, "id") + "/media/";
                for (String key : new ArrayList<>(media.keySet())) {
                    if (key.startsWith(from)) {
                        media.put(t[1] + "/" + strOf(copy, "id") + "/media/" + key.substring(from.length()), media.get(key));
                    }
                }
                return ok(copy);
            });
            on("PUT", "/" + t[1] + "/{id}", r -> update(type, r.pathVars.get("id"), r));
            on("DELETE", "/" + t[1] + "/{id}", r -> delete(type, r.pathVars.get("id")));
        }
        on("POST", "/clinics/{c}/episodes/{e}/episode-resource-materials", r -> {
            JsonObject b = r.obj();
            String res = idOf(b, "resourceMaterial");
            if (get("episodes", r.pathVars.get("e")) == null || get("resources", res) == null) {
                return status(404);
            }
            if (!find("episodeResources", x -> eq(strOf(x, "episodeId"), r.pathVars.get("e")) && eq(idOf(x, "resourceMaterial"), res)).isEmpty()) {
                return status(400);
            }
            b.remove("id");
            b.addProperty("episodeId", r.pathVars.get("e"));
            b.add("resourceMaterial", ref(res));
            return ok(view("episodeResources", put("episodeResources", b), 2, r));
        });

        // prescriptions
        on("POST", "/clinics/{c}/episodes/{e}/prescriptions", r -> {
            if (get("episodes", r.pathVars.get("e")) == null) {
                return status(404);
            }
            JsonObject b = r.obj();
            b.addProperty("episodeId", r.pathVars.get("e"));
            return create("prescriptions", b, r);
        });
        on("PATCH", "/clinics/{c}/episodes/{e}/prescriptions/{id}", r -> {
            Res res = update("prescriptions", r.pathVars.get("id"), r);
            JsonObject p = get("prescriptions", r.pathVars.get("id"));
            JsonObject e = get("episodes", r.pathVars.get("e"));
            if (p != null && e != null && eq(idOf(e, "workflowTrigger"), strOf(p, "id"))) {
                JsonObject trigger = objOf(e, "workflowTrigger");
                for (String k : new String[]{"frequencyPerDay", "nextExerciseDay"}) {
                    trigger.add(k, p.get(k));
                }
                e.addProperty("edited", System.currentTimeMillis());
            }
            return res;
        });

        // messages and receipts
        for (String thread : new String[]{"messages", "clinical-messages"}) {
            boolean clinical = thread.startsWith("clinical");
            on("GET", "/clinics/{c}/episodes/{e}/" + thread, r -> {
                long after = num(r.query("resume"), 0);
                List<JsonObject> list = find("messages", m -> eq(strOf(m, "episodeOfCareId"), r.pathVars.get("e"))
                        && boolOf(m, "clinical") == clinical && m.get("_seq").getAsLong() > after);
                list.sort(Comparator.comparingLong(m -> m.get("_seq").getAsLong()));
                list = list.subList(0, Math.min(list.size(), num(r.query("limit"), 1000)));
                JsonObject o = new JsonObject();
                o.add("items", views("messages", list, r));
                o.addProperty("resume", String.valueOf(list.isEmpty() ? after : list.get(list.size() - 1).get("_seq").getAsLong()));
                return ok(o);
            });
            on("POST", "/clinics/{c}/episodes/{e}/" + thread, r -> {
                JsonObject e = get("episodes", r.pathVars.get("e"));
                if (e == null) {
                    return status(404);
                }
                JsonObject b = r.obj();
                long now = System.currentTimeMillis();
                b.remove("media");
                b.addProperty("episodeOfCareId", strOf(e, "id"));
                b.addProperty("clinicId", strOf(e, "clinicId"));
                b.addProperty("patientId", strOf(e, "patientId"));
                b.addProperty("clinical", clinical);
                b.addProperty("read", true);
                b.addProperty("timestamp", now);
                return create("messages", b, r);
            });
        }
        on("GET", "/clinics/{c}/therapists/{t}/messages", r -> {
            List<JsonObject> list = find("messages", m -> !boolOf(m, "read") && boolOf(m, "fromPatient")
                    && find("episodes", e -> eq(strOf(e, "id"), strOf(m, "episodeOfCareId")) && eq(strOf(e, "clinicId"), r.pathVars.get("c"))
                    && e.getAsJsonArray("therapistIds").contains(GSON.toJsonTree(r.pathVars.get("t")))).size() > 0);
            JsonObject o = new JsonObject();
            o.add("items", views("messages", list.subList(0, Math.min(list.size(), num(r.query("limit"), 1000))), r));
            return ok(o);
        });
        on("POST", "/clinics/{c}/episodes/{e}/message-receipts", r -> {
            JsonArray ids = r.obj().getAsJsonArray("messageIds");
            if (ids != null) {
                ids.forEach(id -> {
                    JsonObject m = get("messages", id.getAsString());
                    if (m != null) {
                        m.addProperty("read", true);
                    }
                });
            }
            return status(204);
        });
        on("DELETE", "/clinics/{c}/episodes/{e}/message-receipts/{id}", r -> {
            JsonObject m = get("messages", r.pathVars.get("id"));
            if (m == null) {
                return status(404);
            }
            m.addProperty("read", false);
            return status(204);
        });

        // alerts
        on("GET", "/clinics/{c}/staff/{t}/alerts", r -> ok(views("alerts", find("alerts", a -> eq(strOf(a, "clinicId"), r.pathVars.get("c"))
                && eq(strOf(a, "staffId"), r.pathVars.get("t")) && !boolOf(a, "acknowledged")), r)));
        for (String[] action : new String[][]{{"receipt", "read"}, {"acknowledgement", "acknowledged"}}) {
            on("PUT", "/clinics/{c}/staff/{t}/alerts/{id}/" + action[0], r -> {
                JsonObject a = get("alerts", r.pathVars.get("id"));
                if (a == null) {
                    return status(404);
                }
                a.addProperty(action[1], true);
                return status(204);
            });
        }

        // preset messages
        on("GET", "/clinic/clinics/{c}/preset-messages", r -> page("presets",
                find("presets", p -> eq(strOf(p, "clinicId"), r.pathVars.get("c")) && !boolOf(p, "archived")), r));

        // video rooms
        on("POST", "/clinics/{c}/episodes/{e}/rtc-rooms", r -> {
            if (get("episodes", r.pathVars.get("e")) == null) {
                return status(404);
            }
            JsonObject b = r.obj();
            b.addProperty("episodeId", r.pathVars.get("e"));
            return create("rtcRooms", b, r);
        });
        on("DELETE", "/clinics/{c}/episodes/{e}/rtc-rooms/{id}", r -> delete("rtcRooms", r.pathVars.get("id")));
        on("GET", "/clinics/{c}/episodes/{e}/rtc-rooms/{id}", r -> one("rtcRooms", get("rtcRooms", r.pathVars.get("id")), r));
    }

    private JsonObject session(JsonObject account, Req r) {
        JsonObject s = new JsonObject();
        s.addProperty("id", r.sid);
        s.addProperty("expiration", EXPIRATION);
        s.addProperty("created", System.currentTimeMillis());
        s.addProperty("sessionType", strOf(account, "sessionType") != null ? strOf(account, "sessionType") : "normal");
        JsonObject person = view("persons", get("persons", strOf(account, "personId")), 0, r);
        person.add("therapists", views("therapists", find("therapists", t -> eq(strOf(t, "personId"), strOf(account, "personId"))), r));
        s.add("person", person);
        return s;
    }
}
