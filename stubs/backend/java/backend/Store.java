/*
 * Backend stand-in: the state of the app's server, kept in memory. It is loaded from the JSON data file
 * (a string "@N HH:mm" there means today+N days at HH:mm UTC) and every answer is computed from it.
 * Keys starting with "_" are the stand-in's own bookkeeping and never served.
 */
package backend;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {
    static final String NOT_FOUND = "one or more stops ids provided could not be found, please check if the stop id is correct";
    static final String ILLEGAL = "illegal action";
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /** The whole state; tests may read it (and change it through Backend.update, which publishes the change). */
    public final JSONObject data;
    final Map<String, byte[]> files = new HashMap<>();
    private int nextId = 100000;

    Store(String text) throws JSONException {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        Matcher m = Pattern.compile("\"@(-?\\d+) (\\d\\d:\\d\\d)\"").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, "\"" + today.plusDays(Integer.parseInt(m.group(1))) + "T" + m.group(2) + ":00Z\"");
        }
        m.appendTail(sb);
        data = new JSONObject(sb.toString());
        Matcher f = Pattern.compile(Pattern.quote(Backend.FILES) + "([^\"]+)").matcher(sb);
        while (f.find()) {
            files.put(f.group(1), f.group(1).endsWith(".pdf") ? "%PDF-1.4\n%%EOF\n".getBytes() : PNG);
        }
    }

    // ---------------------------------------------------------------- helpers

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static String today() {
        return LocalDate.now(ZoneOffset.UTC).toString();
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    static boolean contains(JSONArray a, Object v) {
        for (int i = 0; a != null && i < a.length(); i++) if (same(a.opt(i), v)) return true;
        return false;
    }

    JSONArray array(String key) throws JSONException {
        return data.getJSONArray(key);
    }

    JSONObject byId(String key, Object id) throws JSONException {
        for (JSONObject o : list(array(key))) if (same(o.opt("id"), id)) return o;
        return null;
    }

    int newId() {
        return nextId++;
    }

    static Backend.Fail fail(int code, String message) {
        return new Backend.Fail(code, message);
    }

    /** Keeps an uploaded or signed file and gives its download URL. */
    String file(String prefix, String fileName, byte[] bytes) {
        String ext = fileName != null && fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : ".jpeg";
        String name = prefix + "-" + newId() + ext;
        files.put(name, bytes);
        return Backend.FILES + name;
    }

    // ---------------------------------------------------------------- drivers

    JSONObject driver(String id) throws JSONException {
        return byId("drivers", id);
    }

    JSONObject driverByEmail(String email) throws JSONException {
        for (JSONObject d : list(array("drivers"))) if (d.optString("email").equalsIgnoreCase(email)) return d;
        return null;
    }

    JSONObject driverByPhone(String phone) throws JSONException {
        for (JSONObject d : list(array("drivers"))) {
            for (JSONObject p : list(d.optJSONArray("phone_numbers"))) {
                if ((p.optString("country_code") + p.optString("phone_number")).equals(phone)) return d;
            }
        }
        return null;
    }

    JSONObject details(JSONObject d) throws JSONException {
        JSONArray skills = new JSONArray();
        for (int i = 0; i < d.getJSONArray("skills").length(); i++) skills.put(byId("skills", d.getJSONArray("skills").get(i)));
        JSONObject pref = byId("overtime_preferences", d.opt("overtime_preference"));
        return new JSONObject().put("id", d.get("id")).put("first_name", d.get("first_name")).put("last_name", d.get("last_name"))
                .put("email_address", d.get("email")).put("company_name", data.getJSONObject("organisation").get("name"))
                .put("phone_numbers", d.getJSONArray("phone_numbers")).put("skills", skills)
                .put("overtime_preference", pref == null ? JSONObject.NULL : pref)
                .put("overtime_preferences", array("overtime_preferences"));
    }

    /** PUT details: names, email, skills, overtime preference. Phone numbers change only through verification. */
    void updateDetails(JSONObject d, JSONObject body) throws JSONException {
        if (body.has("first_name")) d.put("first_name", body.getString("first_name"));
        if (body.has("last_name")) d.put("last_name", body.getString("last_name"));
        if (body.has("email_address")) d.put("email", body.getString("email_address"));
        if (body.has("skills")) {
            JSONArray ids = new JSONArray();
            for (JSONObject s : list(body.getJSONArray("skills"))) {
                if (byId("skills", s.opt("id")) == null) throw fail(400, "unknown skill");
                ids.put(s.getInt("id"));
            }
            d.put("skills", ids);
        }
        JSONObject pref = body.optJSONObject("overtime_preference");
        if (pref != null) {
            if (byId("overtime_preferences", pref.opt("id")) == null) throw fail(400, "unknown overtime preference");
            d.put("overtime_preference", pref.getInt("id"));
        }
    }

    JSONObject status(JSONObject d) throws JSONException {
        JSONArray ids = new JSONArray();
        for (JSONObject s : stopsOf(d.getString("id"))) {
            if (open(s) && !isBreak(s)) for (int i = 0; i < s.getJSONArray("stop_ids").length(); i++) ids.put(s.getJSONArray("stop_ids").get(i));
        }
        return new JSONObject().put("status", d.getString("status")).put("stops", ids);
    }

    void setStatus(JSONObject d, JSONObject body) throws JSONException {
        String status = body.getString("status");
        if (!status.equals("online") && !status.equals("offline")) throw fail(400, "unknown status");
        d.put("status", status);
        if (body.optBoolean("unassign")) d.put("vehicles", new JSONArray());
    }

    JSONArray vehiclesOf(JSONObject d) throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = 0; i < d.getJSONArray("vehicles").length(); i++) a.put(byId("vehicles", d.getJSONArray("vehicles").get(i)));
        return a;
    }

    void setVehicles(JSONObject d, JSONArray chosen) throws JSONException {
        JSONArray ids = new JSONArray();
        for (JSONObject v : list(chosen)) {
            if (byId("vehicles", v.opt("id")) == null) throw fail(400, "unknown vehicle");
            ids.put(v.getInt("id"));
        }
        d.put("vehicles", ids);
    }

    JSONArray drivers(JSONObject me) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject d : list(array("drivers"))) {
            if (d.getString("role_id").equals("3") && !d.equals(me)) {
                a.put(new JSONObject().put("driver_id", d.get("id")).put("name", d.getString("first_name") + " " + d.getString("last_name")));
            }
        }
        return a;
    }

    void addPhoneNumber(JSONObject d, String countryCode, String number) throws JSONException {
        d.getJSONArray("phone_numbers").put(new JSONObject().put("id", newId()).put("country_code", countryCode).put("phone_number", number));
    }

    JSONArray search(String query) throws JSONException {
        JSONArray a = new JSONArray();
        String q = query == null ? "" : query.toLowerCase();
        for (JSONObject s : list(array("addresses"))) if (s.getString("street").toLowerCase().contains(q)) a.put(s);
        return a;
    }

    // ---------------------------------------------------------------- stops

    static boolean isBreak(JSONObject s) {
        return s.optString("stop_type").equals("break");
    }

    static boolean open(JSONObject s) {
        String st = s.optString("status");
        return !st.equals("complete") && !st.equals("cancelled");
    }

    static boolean onDay(JSONObject s, String day) {
        return s.optString("estimated_arrival").startsWith(day);
    }

    /** The driver's stops in order of arrival. */
    List<JSONObject> stopsOf(String driverId) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject s : list(array("stops"))) if (same(s.opt("driver_id"), driverId)) l.add(s);
        l.sort((a, b) -> a.optString("estimated_arrival").compareTo(b.optString("estimated_arrival")));
        return l;
    }

    /** The driver's stop that holds this stop id, or a 400 the app knows. */
    JSONObject stopOf(JSONObject d, Object id) throws JSONException {
        for (JSONObject s : stopsOf(d.getString("id"))) if (contains(s.getJSONArray("stop_ids"), id)) return s;
        throw fail(400, NOT_FOUND);
    }

    /** Any driver's stop that holds this stop id (for tests). */
    public JSONObject stop(int id) throws JSONException {
        for (JSONObject s : list(array("stops"))) if (contains(s.getJSONArray("stop_ids"), id)) return s;
        return null;
    }

    JSONObject location(JSONObject s) throws JSONException {
        return s.isNull("location_id") ? null : byId("locations", s.get("location_id"));
    }

    static List<JSONObject> live(JSONArray packages) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject p : list(packages)) if (!p.optString("status").equals("removed")) l.add(p);
        return l;
    }

    static JSONObject packageInfo(List<JSONObject> packages) throws JSONException {
        int count = 0;
        double volume = 0, weight = 0;
        for (JSONObject p : packages) {
            int q = p.optInt("quantity", 1);
            count += q;
            volume += p.optDouble("width", 0) * p.optDouble("length", 0) * p.optDouble("height", 0) * q;
            weight += p.optDouble("weight", 0) * q;
        }
        return new JSONObject().put("total_packages", count).put("total_volume", volume).put("total_weight", weight);
    }

    /** A stop as the app reads it. */
    JSONObject view(JSONObject s) throws JSONException {
        JSONObject v = new JSONObject();
        for (Iterator<String> it = s.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.startsWith("_") && !k.equals("driver_id") && !k.equals("location_id") && !k.equals("packages")) v.put(k, s.get(k));
        }
        JSONObject loc = location(s);
        v.put("address", loc == null ? JSONObject.NULL : loc.get("address"));
        List<JSONObject> packages = live(s.optJSONArray("packages"));
        v.put("package_info", packages.isEmpty() ? JSONObject.NULL : packageInfo(packages));
        return v;
    }

    JSONArray stopsView(String driverId, boolean breaks) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject s : stopsOf(driverId)) {
            if (!s.optString("status").equals("cancelled") && (breaks || !isBreak(s))) a.put(view(s));
        }
        return a;
    }

    /** Today's open stop the driver is at (arrived), else the next one; null when none. */
    JSONObject upcoming(String driverId, boolean breaks) throws JSONException {
        JSONObject next = null;
        for (JSONObject s : stopsOf(driverId)) {
            if (!open(s) || !onDay(s, today()) || (!breaks && isBreak(s))) continue;
            if (s.optString("status").equals("arrived")) return view(s);
            if (next == null) next = s;
        }
        return next == null ? null : view(next);
    }

    /** Today's open stops: end time, distance left from the last GPS position, weight still to deliver, count. */
    JSONObject statistics(JSONObject d) throws JSONException {
        List<JSONObject> left = new ArrayList<>();
        for (JSONObject s : stopsOf(d.getString("id"))) if (open(s) && !isBreak(s) && onDay(s, today())) left.add(s);
        JSONObject at = d.optJSONObject("_position");
        double km = 0, weight = 0;
        for (JSONObject s : left) {
            JSONObject a = location(s) == null ? null : location(s).optJSONObject("address");
            if (a == null) continue;
            if (at != null) km += Directions.meters(at.getDouble("latitude"), at.getDouble("longitude"), a.getDouble("latitude"), a.getDouble("longitude")) / 1000;
            at = a;
            if (!s.getString("stop_type").contains("pickup")) weight += packageInfo(live(s.optJSONArray("packages"))).getDouble("total_weight");
        }
        String end = left.isEmpty() ? now() : left.get(left.size() - 1).getString("estimated_completion");
        return new JSONObject().put("end_time_min", end).put("remaining_distance", Math.round(km * 10) / 10.0)
                .put("current_weight", (int) Math.round(weight)).put("stops_left", left.size());
    }

    /**
     * Stop status change (arrived from planned/dispatched, complete from arrived). On completion each listed
     * stop's packages become picked up/delivered when listed and removed when not.
     */
    void changeStatus(JSONObject d, JSONObject body) throws JSONException {
        String to = body.getString("new_status");
        JSONArray ids = body.optJSONArray("stop_ids");
        if (ids == null) {
            ids = new JSONArray();
            for (JSONObject e : list(body.optJSONArray("stops"))) ids.put(e.get("stop_id"));
        }
        Set<JSONObject> targets = new LinkedHashSet<>();
        for (int i = 0; i < ids.length(); i++) targets.add(stopOf(d, ids.get(i)));
        if (targets.isEmpty()) throw fail(400, NOT_FOUND);
        String from = to.equals("arrived") ? "planned dispatched" : to.equals("complete") ? "arrived" : "";
        for (JSONObject s : targets) {
            if (isBreak(s) || !(" " + from + " ").contains(" " + s.getString("status") + " ")) throw fail(400, ILLEGAL);
        }
        for (JSONObject s : targets) {
            s.put("status", to).put("_" + to + "_at", now());
            if (!to.equals("complete") || !body.has("stops")) continue;
            for (JSONObject e : list(body.getJSONArray("stops"))) {
                if (!contains(s.getJSONArray("stop_ids"), e.get("stop_id"))) continue;
                for (JSONObject p : list(s.getJSONArray("packages"))) {
                    if (!same(p.get("stop_id"), e.get("stop_id")) || !p.optString("status").equals("planned")) continue;
                    boolean kept = contains(e.optJSONArray("packages"), p.get("id"));
                    p.put("status", !kept ? "removed" : s.getString("stop_type").contains("pickup") ? "picked_up" : "delivered");
                }
            }
        }
        position(d, body);
    }

    void breakStatus(JSONObject d, JSONObject body) throws JSONException {
        JSONObject b = stopOf(d, body.get("break_id"));
        String to = body.getString("new_status"), st = b.getString("status");
        boolean waiting = st.equals("planned") || st.equals("dispatched");
        if (!isBreak(b)) throw fail(400, ILLEGAL);
        if (to.equals("arrived") && waiting) {
            String start = now();
            b.put("status", "arrived").put("estimated_arrival", start).put("estimated_start", start).put("estimated_completion",
                    Instant.parse(start).plus(b.getInt("estimated_time_on_stop"), ChronoUnit.MINUTES).toString());
        } else if (to.equals("cancelled") && waiting) {
            b.put("status", "cancelled");
        } else if (to.equals("complete") && st.equals("arrived")) {
            b.put("status", "complete").put("estimated_completion", now()).put("_complete_at", now());
        } else {
            throw fail(400, ILLEGAL);
        }
    }

    /** seen / received / sign of one stop id. */
    void mark(JSONObject d, Object id, String what, JSONObject body) throws JSONException {
        JSONObject s = stopOf(d, id);
        JSONObject event = new JSONObject().put("timestamp", body.opt("timestamp")).put("latitude", body.opt("latitude")).put("longitude", body.opt("longitude"));
        if (what.equals("sign")) {
            if (open(s) && !s.getString("status").equals("arrived")) throw fail(400, ILLEGAL);
            byte[] png = Base64.getMimeDecoder().decode(body.optString("signature_base64"));
            event.put("signature_name", body.optString("signature_name"))
                    .put("download_url", png.length == 0 ? JSONObject.NULL : file("signature", "s.png", png));
        }
        JSONObject marks = s.optJSONObject("_" + what);
        if (marks == null) s.put("_" + what, marks = new JSONObject());
        marks.put(String.valueOf(id), event);
        position(d, body);
    }

    void position(JSONObject d, JSONObject body) throws JSONException {
        if (body.has("latitude") && body.has("longitude")) {
            d.put("_position", new JSONObject().put("latitude", body.getDouble("latitude")).put("longitude", body.getDouble("longitude"))
                    .put("timestamp", body.opt("timestamp")));
        }
    }

    /** Orders all of whose stops are complete, the last on this day. */
    JSONArray completedOrders(JSONObject d, String date) throws JSONException {
        Map<String, List<JSONObject>> orders = new LinkedHashMap<>();
        for (JSONObject s : stopsOf(d.getString("id"))) {
            JSONArray ids = s.getJSONArray("order_id");
            for (int i = 0; i < ids.length(); i++) orders.computeIfAbsent(ids.getString(i), k -> new ArrayList<>()).add(s);
        }
        JSONArray a = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> e : orders.entrySet()) {
            String last = "";
            JSONArray stops = new JSONArray();
            for (JSONObject s : e.getValue()) {
                if (open(s)) last = null;
                if (last != null && s.optString("_complete_at").compareTo(last) > 0) last = s.optString("_complete_at");
                stops.put(view(s));
            }
            if (last == null || !last.startsWith(date)) continue;
            List<JSONObject> packages = new ArrayList<>();
            for (JSONObject p : live(e.getValue().get(e.getValue().size() - 1).getJSONArray("packages"))) {
                if (same(p.get("order_id"), e.getKey())) packages.add(p);
            }
            a.put(new JSONObject().put("id", Integer.parseInt(e.getKey())).put("stops", stops).put("packages", packageInfo(packages)));
        }
        return a;
    }

    // ---------------------------------------------------------------- packages

    /** Per stop id: its order, the stop it shows as, its packages; and a count of live packages by name. */
    JSONObject packages(JSONObject d, JSONArray stopIds) throws JSONException {
        JSONArray stops = new JSONArray();
        Map<String, Integer> summary = new LinkedHashMap<>();
        for (int i = 0; i < stopIds.length(); i++) {
            JSONObject s = stopOf(d, stopIds.get(i));
            int at = 0;
            while (!same(s.getJSONArray("stop_ids").get(at), stopIds.get(i))) at++;
            JSONObject v = view(s);
            JSONArray packages = new JSONArray();
            for (JSONObject p : list(s.getJSONArray("packages"))) {
                if (!same(p.get("stop_id"), stopIds.get(i))) continue;
                packages.put(p);
                if (!p.optString("status").equals("removed")) summary.merge(p.getString("name"), p.optInt("quantity", 1), Integer::sum);
            }
            stops.put(new JSONObject().put("stop_id", s.getJSONArray("stop_ids").get(at)).put("order_id", s.getJSONArray("order_id").opt(at))
                    .put("display_stop", new JSONObject().put("stop_id", s.getJSONArray("stop_ids").get(at)).put("stop_name", v.get("stop_name"))
                            .put("stop_type", v.get("stop_type")).put("address", v.get("address")))
                    .put("packages", packages));
        }
        JSONArray sum = new JSONArray();
        for (Map.Entry<String, Integer> e : summary.entrySet()) sum.put(new JSONObject().put("name", e.getKey()).put("quantity", e.getValue()));
        return new JSONObject().put("stops", stops).put("summary", sum);
    }

    /** order-products: a new package on the driver's next open stop of this order. */
    JSONObject addPackage(JSONObject d, String orderId, JSONObject body) throws JSONException {
        for (JSONObject s : stopsOf(d.getString("id"))) {
            JSONArray orders = s.getJSONArray("order_id");
            for (int i = 0; i < orders.length() && open(s); i++) {
                if (!same(orders.get(i), orderId)) continue;
                JSONObject p = new JSONObject().put("id", newId()).put("stop_id", s.getJSONArray("stop_ids").get(i))
                        .put("order_id", orders.get(i)).put("status", "planned").put("groups", new JSONArray()).put("units", new JSONArray());
                edit(p, body);
                s.getJSONArray("packages").put(p);
                return p;
            }
        }
        throw fail(404, "order not found");
    }

    JSONObject packageOf(JSONObject d, String orderId, String packageId) throws JSONException {
        for (JSONObject s : stopsOf(d.getString("id"))) {
            for (JSONObject p : list(s.getJSONArray("packages"))) if (same(p.get("id"), packageId) && same(p.get("order_id"), orderId)) return p;
        }
        throw fail(404, "package not found");
    }

    /** Copies the editable fields; units sent [{unit_id, quantity}] replace those of the same id, kept as [{id, quantity}], and the others stay. */
    JSONObject edit(JSONObject p, JSONObject body) throws JSONException {
        JSONArray units = new JSONArray(p.optString("units", "[]"));
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("id") && !k.equals("order_id") && !k.equals("stop_id") && !k.equals("status")) p.put(k, body.get(k));
        }
        if (body.has("units")) {
            for (JSONObject u : list(body.getJSONArray("units"))) {
                Object id = u.has("unit_id") ? u.get("unit_id") : u.get("id");
                if (byId("units", id) == null) throw fail(400, "unknown unit");
                int i = 0;
                while (i < units.length() && !same(units.getJSONObject(i).get("id"), id)) i++;
                units.put(i, new JSONObject().put("id", id).put("quantity", u.opt("quantity")));
            }
            p.put("units", units);
        }
        return p;
    }

    // ---------------------------------------------------------------- stop locations

    JSONObject locationOf(JSONObject d, Object stopId) throws JSONException {
        JSONObject loc = location(stopOf(d, stopId));
        if (loc == null) throw fail(404, "stop has no location");
        return loc;
    }

    JSONObject locationView(JSONObject loc) throws JSONException {
        JSONObject v = new JSONObject(loc.toString());
        v.remove("images");
        return v;
    }

    void updateLocation(JSONObject loc, JSONObject body) throws JSONException {
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("id") && !k.equals("images")) loc.put(k, body.get(k));
        }
    }

    // ---------------------------------------------------------------- notes (documentations)

    JSONObject noteView(JSONObject n, JSONObject viewer) throws JSONException {
        JSONObject v = new JSONObject(n.toString());
        JSONObject by = driver(n.getString("created_by"));
        v.put("created_by_contact", new JSONObject().put("first_name", by.get("first_name")).put("last_name", by.get("last_name")));
        v.put("can_delete", same(n.get("created_by"), viewer.get("id")));
        return v;
    }

    /** Notes the driver made, was given, or that concern the given stops' orders (all of the driver's when none given). */
    JSONArray notes(JSONObject d, JSONArray stopIds) throws JSONException {
        JSONArray orders = new JSONArray();
        List<JSONObject> stops = new ArrayList<>();
        if (stopIds == null) stops = stopsOf(d.getString("id"));
        else for (int i = 0; i < stopIds.length(); i++) stops.add(stopOf(d, stopIds.get(i)));
        for (JSONObject s : stops) for (int i = 0; i < s.getJSONArray("order_id").length(); i++) orders.put(s.getJSONArray("order_id").get(i));
        JSONArray a = new JSONArray();
        for (JSONObject n : list(array("notes"))) {
            boolean mine = stopIds == null && (same(n.get("created_by"), d.get("id")) || same(n.opt("assign_to_driver_id"), d.get("id")));
            boolean about = false;
            for (JSONObject e : list(n.getJSONArray("ids"))) about |= contains(orders, e.opt("order_id"));
            if (mine || about) a.put(noteView(n, d));
        }
        return a;
    }

    /** A note with one documentation id per order. */
    JSONObject addNote(JSONObject d, JSONObject body) throws JSONException {
        JSONArray orders = body.optJSONArray("orders");
        if (orders == null || orders.length() == 0 || body.optString("type").isEmpty()) throw fail(400, "type and orders are required");
        JSONObject n = new JSONObject(body.toString()).put("id", newId()).put("created_by", d.get("id")).put("created_at", now());
        n.remove("orders");
        JSONArray ids = new JSONArray();
        String place = "";
        for (int i = 0; i < orders.length(); i++) {
            Object o = orders.get(i);
            if (o instanceof JSONObject) o = ((JSONObject) o).has("order_id") ? ((JSONObject) o).get("order_id") : ((JSONObject) o).get("id");
            if (o instanceof JSONArray) o = ((JSONArray) o).get(0);
            ids.put(new JSONObject().put("documentation_id", newId()).put("order_id", o).put("signatures", new JSONArray()).put("images", new JSONArray()));
            for (JSONObject s : stopsOf(d.getString("id"))) if (place.isEmpty() && contains(s.getJSONArray("order_id"), o)) place = s.getString("stop_name");
        }
        n.put("ids", ids).put("location_name", place);
        array("notes").put(n);
        return noteView(n, d);
    }

    /** The documentation entries with these ids, or 404. */
    List<JSONObject> documentations(String ids) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (String id : ids.split(",")) {
            JSONObject found = null;
            for (JSONObject n : list(array("notes"))) for (JSONObject e : list(n.getJSONArray("ids"))) if (same(e.get("documentation_id"), id)) found = e;
            if (found == null) throw fail(404, "documentation not found");
            l.add(found);
        }
        return l;
    }

    void deleteDocumentations(JSONObject d, String ids) throws JSONException {
        List<JSONObject> entries = documentations(ids);
        JSONArray notes = array("notes");
        for (JSONObject n : list(notes)) {
            for (JSONObject e : list(n.getJSONArray("ids"))) {
                if (entries.contains(e) && !same(n.get("created_by"), d.get("id"))) throw fail(403, "not allowed");
            }
        }
        for (int i = notes.length() - 1; i >= 0; i--) {
            JSONObject n = notes.getJSONObject(i);
            JSONArray kept = new JSONArray();
            for (JSONObject e : list(n.getJSONArray("ids"))) if (!entries.contains(e)) kept.put(e);
            n.put("ids", kept);
            if (kept.length() == 0) notes.remove(i);
        }
    }

    // ---------------------------------------------------------------- work days

    static Instant instant(String iso) {
        return OffsetDateTime.parse(iso).toInstant();
    }

    JSONArray workDays(JSONObject d, Instant from, Instant to) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject w : list(array("work_days"))) {
            Instant start = instant(w.getString("start_time"));
            if (same(w.get("driver_id"), d.get("id")) && !start.isBefore(from) && !start.isAfter(to)) a.put(workDayView(w));
        }
        return a;
    }

    static JSONObject workDayView(JSONObject w) throws JSONException {
        JSONObject v = new JSONObject(w.toString());
        v.remove("driver_id");
        return v;
    }

    JSONObject workDay(JSONObject d, JSONObject w, JSONObject body) throws JSONException {
        String start = body.getString("start_time"), end = body.getString("end_time");
        if (!instant(start).isBefore(instant(end))) throw fail(400, "start_time must be before end_time");
        if (w == null) {
            array("work_days").put(w = new JSONObject().put("id", newId()).put("driver_id", d.get("id")));
        }
        w.put("start_time", start).put("end_time", end);
        return workDayView(w);
    }

    JSONObject workDayOf(JSONObject d, String id) throws JSONException {
        JSONObject w = byId("work_days", id);
        if (w == null || !same(w.get("driver_id"), d.get("id"))) throw fail(404, "work day not found");
        return w;
    }

    void removeWorkDays(JSONObject d, Instant from) throws JSONException {
        JSONArray all = array("work_days");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject w = all.getJSONObject(i);
            Instant start = instant(w.getString("start_time"));
            if (same(w.get("driver_id"), d.get("id")) && !start.isBefore(from) && start.isBefore(from.plus(1, ChronoUnit.DAYS))) all.remove(i);
        }
    }
}
