/*
 * Backend stand-in: Mapbox Directions (GET /directions/v5/mapbox/<profile>/<lng,lat;lng,lat...>) computed from
 * the requested coordinates: straight legs, great-circle distances, an encoded polyline (precision 6 unless
 * geometries=polyline) and, with steps=true, a depart and an arrive step per leg.
 */
package backend;

import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Directions {
    private static final double EARTH = 6371008.8, SPEED = 50 / 3.6;

    private Directions() {
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH * Math.asin(Math.sqrt(h));
    }

    static double bearing(double[] a, double[] b) {
        double p1 = Math.toRadians(a[1]), p2 = Math.toRadians(b[1]), dl = Math.toRadians(b[0] - a[0]);
        double y = Math.sin(dl) * Math.cos(p2), x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    static String polyline(double[][] points, int precision) {
        double factor = Math.pow(10, precision);
        long lastLat = 0, lastLng = 0;
        StringBuilder sb = new StringBuilder();
        for (double[] p : points) {
            long lat = Math.round(p[1] * factor), lng = Math.round(p[0] * factor);
            put(sb, lat - lastLat);
            put(sb, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void put(StringBuilder sb, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    static Object route(String coordinates, Map<String, String> query) throws JSONException {
        if (query.get("access_token") == null) return Backend.json(401, new JSONObject().put("message", "Not Authorized - No Token"));
        String[] parts = coordinates.replaceAll("\\.json$", "").split(";");
        double[][] points = new double[parts.length][];
        try {
            for (int i = 0; i < parts.length; i++) {
                String[] ll = parts[i].split(",");
                points[i] = new double[]{Double.parseDouble(ll[0]), Double.parseDouble(ll[1])};
                if (Math.abs(points[i][0]) > 180 || Math.abs(points[i][1]) > 90) throw new NumberFormatException();
            }
        } catch (RuntimeException e) {
            points = new double[0][];
        }
        if (points.length < 2) {
            return Backend.json(422, new JSONObject().put("code", "InvalidInput").put("message", "Coordinates are invalid: " + coordinates));
        }
        // Mapbox uses precision 5 when geometries is omitted, since polyline is its default. This
        // stub encodes at precision 6 in that case. Any other value, geojson included, still gives
        // an encoded string here, where Mapbox would return a GeoJSON LineString.
        int precision = "polyline".equals(query.get("geometries")) ? 5 : 6;
        JSONArray legs = new JSONArray(), waypoints = new JSONArray();
        double total = 0;
        for (int i = 0; i < points.length; i++) {
            waypoints.put(new JSONObject().put("name", "").put("location", new JSONArray().put(points[i][0]).put(points[i][1])));
            if (i == 0) continue;
            double[] a = points[i - 1], b = points[i];
            double d = meters(a[1], a[0], b[1], b[0]);
            total += d;
            JSONArray steps = new JSONArray();
            if ("true".equals(query.get("steps"))) {
                steps.put(step(d, polyline(new double[][]{a, b}, precision), a, 0, bearing(a, b), "depart", "Drive to the destination"));
                steps.put(step(0, polyline(new double[][]{b, b}, precision), b, bearing(a, b), 0, "arrive", "You have arrived"));
            }
            // Every duration and weight comes from a fixed 50 km/h, and the profile in the path is
            // never read. Mapbox instead derives them from the road network for each profile.
            legs.put(new JSONObject().put("distance", d).put("duration", d / SPEED).put("weight", d / SPEED).put("summary", "").put("steps", steps));
        }
        JSONObject route = new JSONObject().put("distance", total).put("duration", total / SPEED).put("weight", total / SPEED)
                .put("weight_name", "routability").put("geometry", polyline(points, precision)).put("legs", legs);
        return new JSONObject().put("code", "Ok").put("uuid", UUID.randomUUID().toString())
                .put("routes", new JSONArray().put(route)).put("waypoints", waypoints);
    }

    private static JSONObject step(double d, String geometry, double[] at, double before, double after, String type, String text) throws JSONException {
        JSONObject maneuver = new JSONObject().put("location", new JSONArray().put(at[0]).put(at[1])).put("bearing_before", before)
                .put("bearing_after", after).put("type", type).put("instruction", text);
        return new JSONObject().put("distance", d).put("duration", d / SPEED).put("weight", d / SPEED).put("name", "")
                .put("mode", "driving").put("driving_side", "right").put("geometry", geometry).put("maneuver", maneuver);
    }
}
