/*
 * Stand-in for the online prayer-calendar service that PrayerTimesFetcher calls, for the start and
 * the tests on this machine. It answers GET /v1/calendar/{year}/{month}?latitude&longitude&method
 * &school&latitudeAdjustmentMethod with the month's times, computed with the adhan library in the
 * local time of the nearest city of the app's list, and with status 400 for a query it can't answer.
 */
package calendar;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.HighLatitudeRule;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CalendarServiceStub {
    private static final String PATH = "/v1/calendar/";
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");

    private final HttpServer server;
    /** latitude, longitude and zone of each city in the app's list. */
    private final List<Object[]> cities = new ArrayList<>();

    /** Starts on a free port of this machine's loopback address. */
    public CalendarServiceStub(File cityList) throws Exception {
        JSONArray countries = new JSONObject(new String(Files.readAllBytes(cityList.toPath()), StandardCharsets.UTF_8)).getJSONArray("countries");
        for (int i = 0; i < countries.length(); i++) {
            JSONArray list = countries.getJSONObject(i).getJSONArray("cities");
            for (int j = 0; j < list.length(); j++) {
                JSONObject city = list.getJSONObject(j);
                cities.add(new Object[]{city.getDouble("lat"), city.getDouble("lon"), ZoneId.of(city.getString("timezone"))});
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::answer);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            body = month(exchange.getRequestURI()).toString();
        } catch (RuntimeException | JSONException error) {
            status = 400;
            body = new JSONObject(Map.of("code", 400, "status", "Bad Request", "data", String.valueOf(error.getMessage()))).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Every day of the month asked for, in the shape the app reads. */
    JSONObject month(URI uri) throws JSONException {
        String[] parts = uri.getPath().substring(PATH.length()).split("/");
        if (parts.length != 2) throw new IllegalArgumentException("expected " + PATH + "{year}/{month}");
        YearMonth month = YearMonth.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        Map<String, String> query = query(uri.getRawQuery());
        Coordinates place = new Coordinates(number(query, "latitude"), number(query, "longitude"));
        CalculationParameters parameters = method(query.get("method")).getParameters();
        parameters.madhab = "1".equals(query.get("school")) ? Madhab.HANAFI : Madhab.SHAFI;
        parameters.highLatitudeRule = highLatitudeRule(query.get("latitudeAdjustmentMethod"));
        // The local zone is taken from the nearest city in the app's list, not looked up for the
        // coordinates themselves, so a point far from every listed city gets that city's zone; the
        // online service resolves the zone for the exact place.
        ZoneId zone = nearestZone(place.latitude, place.longitude);
        JSONArray days = new JSONArray();
        for (int day = 1; day <= month.lengthOfMonth(); day++) {
            PrayerTimes times = new PrayerTimes(place, new DateComponents(month.getYear(), month.getMonthValue(), day), parameters);
            // Each day here carries only these six times and the two-digit Gregorian day, far
            // fewer fields than the online service returns for a day (it also gives times such as
            // sunset and midnight, and Hijri dates).
            JSONObject timings = new JSONObject();
            timings.put("Fajr", clock(times.fajr, zone));
            timings.put("Sunrise", clock(times.sunrise, zone));
            timings.put("Dhuhr", clock(times.dhuhr, zone));
            timings.put("Asr", clock(times.asr, zone));
            timings.put("Maghrib", clock(times.maghrib, zone));
            timings.put("Isha", clock(times.isha, zone));
            JSONObject gregorian = new JSONObject().put("day", String.format("%02d", day));
            days.put(new JSONObject().put("timings", timings).put("date", new JSONObject().put("gregorian", gregorian)));
        }
        return new JSONObject().put("code", 200).put("status", "OK").put("data", days);
    }

    private static String clock(Date time, ZoneId zone) {
        return time.toInstant().atZone(zone).format(CLOCK) + " (" + zone.getId() + ")";
    }

    /** The service's method numbers that the app sends. */
    private static CalculationMethod method(String number) {
        // Only method numbers 2 to 5 are mapped; any other number, or a missing one, ends in
        // status 400 here, whereas the online service accepts many more calculation methods.
        switch (String.valueOf(number)) {
            case "2": return CalculationMethod.NORTH_AMERICA;
            case "3": return CalculationMethod.MUSLIM_WORLD_LEAGUE;
            case "4": return CalculationMethod.UMM_AL_QURA;
            case "5": return CalculationMethod.EGYPTIAN;
            default: throw new IllegalArgumentException("unknown method " + number);
        }
    }

    private static HighLatitudeRule highLatitudeRule(String number) {
        switch (String.valueOf(number)) {
            case "1": return HighLatitudeRule.MIDDLE_OF_THE_NIGHT;
            case "2": return HighLatitudeRule.SEVENTH_OF_THE_NIGHT;
            case "3": return HighLatitudeRule.TWILIGHT_ANGLE;
            default: throw new IllegalArgumentException("unknown latitude adjustment " + number);
        }
    }

    private ZoneId nearestZone(double latitude, double longitude) {
        Object[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Object[] city : cities) {
            double lat = Math.toRadians((Double) city[0]), lon = Math.toRadians((Double) city[1]);
            double distance = Math.acos(Math.max(-1, Math.min(1, Math.sin(Math.toRadians(latitude)) * Math.sin(lat)
                    + Math.cos(Math.toRadians(latitude)) * Math.cos(lat) * Math.cos(Math.toRadians(longitude) - lon))));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = city;
            }
        }
        if (best == null) throw new IllegalArgumentException("no city list");
        return (ZoneId) best[2];
    }

    private static double number(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null) throw new IllegalArgumentException("missing " + name);
        double number = Double.parseDouble(value);
        if (Math.abs(number) > (name.equals("latitude") ? 90 : 180)) throw new IllegalArgumentException(name + " out of range");
        return number;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }
}
