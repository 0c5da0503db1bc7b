// Stand-in for AMap's web service, which the served AMap search SDK (PoiSearch, GeocodeSearch) calls on
// dualstack-arestapi.amap.com and restsdk.amap.com over plain http: keyword place search (/v3/place/text) and
// reverse geocoding (/v3/geocode/regeo), answered in the service's JSON from the small place list
// stubs/places.csv (system property stubserver.places names another).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class AMapSide {
    static final List<String> HOSTS = java.util.Arrays.asList("dualstack-arestapi.amap.com", "restsdk.amap.com");
    /** How far from a listed place a point still counts as in that place's district (reverse geocoding). */
    private static final double REGION_METRES = 50000;

    static final class Place {
        String name, type, address, province, city, district;
        double lat, lng;
    }

    private List<Place> places;

    void install(StubServer s) {
        for (String host : HOSTS) {
            s.httpsHost(host, this::answer);
        }
    }

    private Object answer(StubServer.Req r) {
        Map<String, String> q = r.form();
        // Any key that is not blank passes in this stub, whereas the real AMap web service also
        // answers INVALID_USER_KEY for a key it does not recognise.
        if (empty(q.get("key"))) {
            return status("0", "INVALID_USER_KEY", "10001");
        }
        if (r.path.endsWith("/place/text")) {
            return placeText(q);
        }
        if (r.path.endsWith("/geocode/regeo")) {
            return regeo(q);
        }
        return status("0", "UNKNOWN_ERROR", "20003");
    }

    private JsonObject placeText(Map<String, String> q) {
        String keywords = q.get("keywords");
        if (empty(keywords)) {
            return status("0", "INVALID_PARAMS", "20000");
        }
        String city = q.get("city");
        boolean cityLimit = "true".equals(q.get("citylimit"));
        final double[] from = point(q.get("location"));
        List<Place> found = new ArrayList<>();
        for (Place p : places()) {
            boolean inCity = !empty(city) && inCity(p, city);
            if (matches(p, keywords) && (!cityLimit || inCity)) {
                found.add(p);
            }
        }
        Comparator<Place> order = Comparator.comparing(p -> empty(city) || inCity(p, city) ? 0 : 1);
        if (from != null) {
            order = order.thenComparingDouble(p -> metres(from[0], from[1], p.lat, p.lng));
        }
        found.sort(order);
        int size = Math.max(1, integer(q.get("offset"), 20));
        int page = Math.max(1, integer(q.get("page"), 1));
        JsonArray pois = new JsonArray();
        for (int i = (page - 1) * size; i < found.size() && i < page * size; i++) {
            Place p = found.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("id", "B" + places().indexOf(p));
            o.addProperty("name", p.name);
            o.addProperty("type", p.type);
            o.addProperty("address", p.address);
            o.addProperty("location", p.lng + "," + p.lat);
            o.addProperty("pname", p.province);
            o.addProperty("cityname", p.city);
            o.addProperty("adname", p.district);
            o.addProperty("distance", from == null ? "" : String.valueOf(Math.round(metres(from[0], from[1], p.lat, p.lng))));
            pois.add(o);
        }
        JsonObject out = status("1", "OK", "10000");
        out.addProperty("count", String.valueOf(found.size()));
        out.add("pois", pois);
        return out;
    }

    private JsonObject regeo(Map<String, String> q) {
        double[] at = point(q.get("location"));
        if (at == null) {
            return status("0", "INVALID_PARAMS", "20000");
        }
        double radius = integer(q.get("radius"), 1000);
        Place nearest = null;
        double best = Double.MAX_VALUE;
        for (Place p : places()) {
            double d = metres(at[0], at[1], p.lat, p.lng);
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        boolean inRegion = nearest != null && best <= REGION_METRES;
        JsonObject component = new JsonObject();
        component.addProperty("country", inRegion ? "中国" : "");
        component.addProperty("province", inRegion ? nearest.province : "");
        component.addProperty("city", inRegion ? nearest.city : "");
        component.addProperty("district", inRegion ? nearest.district : "");
        String address = "";
        if (inRegion) {
            address = nearest.province + (nearest.city.equals(nearest.province) ? "" : nearest.city) + nearest.district
                    + (best <= radius ? nearest.address + nearest.name : "");
        }
        JsonObject regeocode = new JsonObject();
        regeocode.addProperty("formatted_address", address);
        regeocode.add("addressComponent", component);
        JsonObject out = status("1", "OK", "10000");
        out.add("regeocode", regeocode);
        return out;
    }

    private static boolean matches(Place p, String keywords) {
        for (String k : keywords.split("\\|")) {
            String w = k.trim().toLowerCase(Locale.ROOT);
            if (!w.isEmpty() && (p.name.toLowerCase(Locale.ROOT).contains(w)
                    || p.address.toLowerCase(Locale.ROOT).contains(w) || p.type.contains(w))) {
                return true;
            }
        }
        return false;
    }

    private static boolean inCity(Place p, String city) {
        String c = city.trim();
        return p.city.startsWith(c) || c.startsWith(p.city) || p.province.startsWith(c) || p.district.startsWith(c);
    }

    private synchronized List<Place> places() {
        if (places == null) {
            places = new ArrayList<>();
            try {
                for (String line : Files.readAllLines(Paths.get(System.getProperty("stubserver.places", "stubs/places.csv")),
                        StandardCharsets.UTF_8)) {
                    String[] f = line.split(",");
                    if (line.startsWith("#") || f.length < 8) {
                        continue;
                    }
                    Place p = new Place();
                    p.name = f[0];
                    p.type = f[1];
                    p.address = f[2];
                    p.province = f[3];
                    p.city = f[4];
                    p.district = f[5];
                    p.lat = Double.parseDouble(f[6]);
                    p.lng = Double.parseDouble(f[7]);
                    places.add(p);
                }
            } catch (IOException e) {
                System.err.println("stubserver: no place list (" + e + "), AMap searches find nothing");
            }
        }
        return places;
    }

    /** "lng,lat" as {lat, lng}, or null. */
    private static double[] point(String lngLat) {
        String[] f = lngLat == null ? new String[0] : lngLat.split(",");
        try {
            return f.length == 2 ? new double[]{Double.parseDouble(f[1].trim()), Double.parseDouble(f[0].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JsonObject status(String status, String info, String infocode) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("info", info);
        o.addProperty("infocode", infocode);
        return o;
    }

    private static int integer(String s, int otherwise) {
        try {
            return s == null ? otherwise : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
