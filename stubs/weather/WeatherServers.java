// Stand-in for the weather services the app calls (weather GraphQL API, Davis, Metos, Porosity, IBM, OzForecast): one in-process HTTP server answering from the stations below.
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * start() serves every service under http://localhost:&lt;port&gt;/&lt;name&gt; and sets the system property
 * farmsimple.server.&lt;name&gt; to that URL for names graphql, davis, metos, porosity, ibm and ozforecast.
 */
public final class WeatherServers {

    // The account each service accepts; the app reads these from its general and common settings.
    public static final String GRAPHQL_KEY = "graphql-key-1";
    public static final String IBM_KEY = "ibm-key-1";
    public static final String DAVIS_KEY = "davis-key-1", DAVIS_SECRET = "davis-secret-1";
    public static final String METOS_PUBLIC = "metos-public-1", METOS_PRIVATE = "metos-private-1";
    public static final String POROSITY_USER = "porosity-user-1", POROSITY_PASSWORD = "porosity-password-1";

    /** Readings are kept every 10 minutes for the last hour, the newest at the last 10-minute mark. */
    private static final long STEP = 10 * 60 * 1000L;
    private static final int HISTORY = 6;

    /** A station's ids, place and newest readings in °C, %, km/h, degrees, mm today and hPa. */
    static final class Station {
        final String provider, id, id2, name;
        final double lat, lng, temp, rh, wind, dir, rain, hpa;
        /**
         * Stations with hasData false still answer metadata and lookup calls but never give
         * readings: empty data arrays, a 204 from IBM, and Porosity tags without values.
         */
        final boolean hasData;

        Station(String provider, String id, String id2, String name, double lat, double lng,
                double temp, double rh, double wind, double dir, double rain, double hpa, boolean hasData) {
            this.provider = provider; this.id = id; this.id2 = id2; this.name = name; this.lat = lat; this.lng = lng;
            this.temp = temp; this.rh = rh; this.wind = wind; this.dir = dir; this.rain = rain; this.hpa = hpa;
            this.hasData = hasData;
        }

        // The reading k steps before the newest one
        double temp(int k) { return round(temp - 0.2 * k, 1); }
        /**
         * Readings are made up rather than measured: each step back lowers the temperature by 0.2
         * and the wind by 0.3 (not below 0) and raises humidity by 0.5 up to 100, so Home Block
         * three steps back reads 24.0 °C, 49.5 % and 10.3 km/h.
         */
        double rh(int k) { return Math.min(100, rh + 0.5 * k); }
        double wind(int k) { return round(Math.max(0, wind - 0.3 * k), 1); }
        double deltaT(int k) { return WeatherServers.deltaT(temp(k), rh(k)); }
    }

    // id2 is the GraphQL device id, the Davis station uuid or the OzForecast auth code.
    static final List<Station> STATIONS = List.of(
        new Station("graphql", "101", "5001", "Home Block", -27.5598, 151.9507, 24.6, 48, 11.2, 135, 0.4, 1014.2, true),
        new Station("graphql", "101", "5002", "River Flats", -27.6120, 151.9012, 0, 0, 0, 0, 0, 0, false),
        new Station("davis", "120001", "5b1e8c2a-4d7f-4e7b-9a31-0c6f2d9e1a01", "Hill Paddock", -27.4810, 151.8830, 22.8, 55, 9.7, 210, 1.2, 1012.8, true),
        new Station("davis", "120002", "5b1e8c2a-4d7f-4e7b-9a31-0c6f2d9e1a02", "Creek Paddock", -27.5012, 151.8411, 0, 0, 0, 0, 0, 0, false),
        new Station("metos", "00208E6F", "", "North Block", -27.4402, 151.9903, 23.4, 52, 14.4, 95, 0.0, 1013.5, true),
        new Station("metos", "00208E70", "", "South Block", -27.6605, 151.9788, 0, 0, 0, 0, 0, 0, false),
        new Station("porosity", "3010", "", "East Block", -27.5311, 152.0510, 25.1, 44, 7.9, 60, 0.2, 1013.9, true),
        new Station("porosity", "3030", "", "West Block", -27.5420, 151.7702, 0, 0, 0, 0, 0, 0, false),
        new Station("ibm", "IQLDTOOW12", "", "Toowoomba North", -27.5221, 151.9480, 23.9, 50, 12.6, 120, 0.3, 1014.0, true),
        new Station("ibm", "IQLDTOOW34", "", "Toowoomba East", -27.5630, 151.9850, 24.3, 47, 10.1, 150, 0.0, 1013.7, true),
        new Station("ibm", "IQLDDRAY56", "", "Drayton", -27.5922, 151.9011, 0, 0, 0, 0, 0, 0, false),
        new Station("ozforecast", "OZ1001", "oz-auth-1001", "Oakey", -27.4333, 151.7167, 26.0, 41, 16.5, 250, 0.0, 1012.5, true),
        new Station("ozforecast", "OZ1002", "oz-auth-1002", "Pittsworth", -27.7167, 151.6333, 0, 0, 0, 0, 0, 0, false));

    private static final Set<String> POROSITY_SESSIONS = ConcurrentHashMap.newKeySet();
    private static HttpServer server;
    private static String baseUrl;

    private WeatherServers() {
    }

    /** Starts the server once and returns its base URL, e.g. http://localhost:41234. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", WeatherServers::handle);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "weather-stand-in");
                thread.setDaemon(true);
                return thread;
            }));
            // Started from a daemon thread so the server's dispatcher thread is a daemon too and never keeps the JVM alive
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            baseUrl = "http://localhost:" + server.getAddress().getPort();
            for (String name : new String[] {"graphql", "davis", "metos", "porosity", "ibm", "ozforecast"}) {
                System.setProperty("farmsimple.server." + name, baseUrl + "/" + name);
            }
        }
        return baseUrl;
    }

    private static final class Reply {
        final int code;
        final String type, body;

        Reply(int code, String type, String body) {
            this.code = code; this.type = type; this.body = body;
        }
    }

    private static Reply json(int code, Object body) {
        return new Reply(code, "application/json", body.toString());
    }

    private static Reply xml(String body) {
        return new Reply(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Reply reply;
        try {
            switch (path.length > 1 ? path[1] : "") {
                case "graphql": reply = graphql(exchange); break;
                case "davis": reply = davis(path, query); break;
                case "metos": reply = metos(exchange, path); break;
                case "porosity": reply = porosity(query); break;
                case "ibm": reply = ibm(path, query); break;
                case "ozforecast": reply = ozForecast(query); break;
                default: reply = new Reply(404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            reply = new Reply(400, "text/plain", "Bad request: " + e.getMessage());
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }

    // weatherStationData(where: {locationId, deviceId, start_date, end_date, size, start_position, sort_by_range})
    private static Reply graphql(HttpExchange exchange) throws Exception {
        if (!GRAPHQL_KEY.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return json(401, new JSONObject().put("message", "Unauthorized"));
        }
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!request.optString("query").contains("weatherStationData")) {
            return json(200, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", "Unknown query"))));
        }
        JSONObject where = request.getJSONObject("variables").getJSONObject("where");
        Station station = find("graphql", String.valueOf(where.getInt("locationId")), String.valueOf(where.getInt("deviceId")));
        long from = where.isNull("start_date") ? Long.MIN_VALUE : Instant.parse(where.getString("start_date")).toEpochMilli();
        long to = where.isNull("end_date") ? Long.MAX_VALUE : Instant.parse(where.getString("end_date")).toEpochMilli();

        List<JSONObject> rows = new ArrayList<>();
        for (int k = 0; station != null && station.hasData && k < HISTORY; k++) {
            long time = latest() - k * STEP;
            if (time < from || time > to) continue;
            // Each row carries every field whatever the query selects, unlike a GraphQL server,
            // which returns only the selected fields; the only filters applied are the ids, the
            // date range, the sort order, start_position and size.
            JSONObject row = new JSONObject()
                .put("locationId", Integer.parseInt(station.id)).put("deviceId", Integer.parseInt(station.id2))
                .put("latitude", station.lat).put("longitude", station.lng)
                .put("airTemp", station.temp(k)).put("humidity", station.rh(k)).put("rainMm", station.rain)
                .put("windAvgSpeed", station.wind(k)).put("windAvgSpdKph", station.wind(k)).put("windAvgDirect", station.dir)
                .put("windMaxSpeed", round(station.wind(k) * 1.4, 1)).put("windMinSpeed", round(station.wind(k) * 0.6, 1))
                .put("barometric", station.hpa).put("timestamp", time).put("datetime", Instant.ofEpochMilli(time).toString())
                .put("created", Instant.ofEpochMilli(time).toString()).put("updated", Instant.ofEpochMilli(time).toString());
            for (String name : new String[] {"windStdDev", "batteryVolts", "solarRad", "soilTemp", "evaporation", "airTemp10M",
                    "airTempInversion", "windDirection1", "windDirection2", "windDirection1Percent", "windDirection2Percent"}) {
                row.put(name, JSONObject.NULL);
            }
            rows.add(row);
        }
        // Rows are built newest first
        if (!where.isNull("sort_by_range") && where.getString("sort_by_range").equalsIgnoreCase("asc")) Collections.reverse(rows);
        int start = where.optInt("start_position", 0);
        int size = where.optInt("size", rows.size());
        JSONArray data = new JSONArray();
        for (int i = start; i < rows.size() && i < start + size; i++) data.put(rows.get(i));
        return json(200, new JSONObject().put("data", new JSONObject().put("weatherStationData", new JSONObject().put("data", data))));
    }

    // /davis/stations and /davis/current/{station id}, signed with the account's secret
    private static Reply davis(String[] path, Map<String, String> query) throws Exception {
        boolean current = path.length == 4 && path[2].equals("current");
        String signed = "api-key" + query.get("api-key") + (current ? "station-id" + path[3] : "") + "t" + query.get("t");
        if (!DAVIS_KEY.equals(query.get("api-key")) || !hmac(DAVIS_SECRET, signed).equalsIgnoreCase(query.get("api-signature"))) {
            return json(401, new JSONObject().put("code", 401).put("message", "Invalid api-key or api-signature"));
        }
        long now = latest() / 1000;
        if (path.length == 3 && path[2].equals("stations")) {
            JSONArray stations = new JSONArray();
            for (Station station : STATIONS) {
                if (station.provider.equals("davis")) {
                    stations.put(new JSONObject().put("station_id", Integer.parseInt(station.id)).put("station_id_uuid", station.id2)
                        .put("station_name", station.name).put("latitude", station.lat).put("longitude", station.lng));
                }
            }
            return json(200, new JSONObject().put("stations", stations).put("generated_at", now));
        }
        Station station = current ? find("davis", path[3], null) : null;
        if (station == null) return json(404, new JSONObject().put("code", 404).put("message", "Station not found"));
        // Davis reports °F, mph and inHg
        JSONArray outdoor = new JSONArray(), barometer = new JSONArray();
        if (station.hasData) {
            outdoor.put(new JSONObject().put("ts", now).put("temp", round(station.temp * 1.8 + 32, 1)).put("hum", station.rh)
                .put("wind_speed_avg_last_10_min", round(station.wind / 1.609344, 1)).put("wind_dir_scalar_avg_last_10_min", station.dir)
                .put("rainfall_day_mm", station.rain));
            barometer.put(new JSONObject().put("ts", now).put("bar_absolute", round(station.hpa / 33.86389, 3)));
        }
        JSONArray sensors = new JSONArray()
            .put(new JSONObject().put("lsid", Integer.parseInt(station.id) * 10 + 1).put("sensor_type", 43).put("data_structure_type", 10).put("data", outdoor))
            .put(new JSONObject().put("lsid", Integer.parseInt(station.id) * 10 + 2).put("sensor_type", 242).put("data_structure_type", 12).put("data", barometer));
        return json(200, new JSONObject().put("station_id", Integer.parseInt(station.id)).put("sensors", sensors).put("generated_at", now));
    }

    // Metos sensors: code, name, unit, aggregate
    private static final Object[][] METOS_SENSORS = {
        {506, "HC Air temperature", "°C", "avg"}, {507, "HC Relative humidity", "%", "avg"}, {5, "Wind speed", "m/s", "avg"},
        {143, "Wind direction", "deg", "last"}, {6, "Precipitation", "mm", "sum"}, {30, "DeltaT", "°C", "avg"}};

    // /metos/station/{id}, /metos/station/{id}/sensors, /metos/data/{id}/raw/last/{n}, HMAC signed
    private static Reply metos(HttpExchange exchange, String[] path) throws Exception {
        String request = exchange.getRequestURI().getPath().substring("/metos".length());
        String date = exchange.getRequestHeaders().getFirst("Date");
        String expected = "hmac " + METOS_PUBLIC + ":" + hmac(METOS_PRIVATE, exchange.getRequestMethod() + request + date + METOS_PUBLIC);
        if (date == null || !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return json(401, new JSONObject().put("message", "Unauthorized"));
        }
        Station station = path.length > 3 ? find("metos", path[3], null) : null;
        if (station == null) return json(403, new JSONObject().put("message", "No permissions"));
        if (path.length == 4 && path[2].equals("station")) {
            return json(200, new JSONObject().put("name", new JSONObject().put("original", station.id).put("custom", station.name))
                .put("position", new JSONObject().put("geo", new JSONObject().put("coordinates", new JSONArray().put(station.lng).put(station.lat))))
                .put("success", true)
                .put("data", new JSONObject().put("name", station.name).put("latitude", station.lat).put("longitude", station.lng)));
        }
        if (path.length == 5 && path[2].equals("station") && path[4].equals("sensors")) {
            JSONArray sensors = new JSONArray();
            for (Object[] sensor : METOS_SENSORS) {
                sensors.put(new JSONObject().put("code", sensor[0]).put("name", sensor[1]).put("unit", sensor[2]).put("aggr", new JSONArray().put(sensor[3])));
            }
            return json(200, sensors);
        }
        if (path.length == 7 && path[2].equals("data") && path[4].equals("raw") && path[5].equals("last")) {
            JSONObject body = new JSONObject();
            JSONArray data = new JSONArray();
            body.put("data", data);
            if (!station.hasData) return json(200, body);
            // Oldest first, newest last
            int count = Math.min(Integer.parseInt(path[6]), HISTORY);
            JSONArray dates = new JSONArray();
            for (int k = count - 1; k >= 0; k--) dates.put(format("yyyy-MM-dd HH:mm:ss", latest() - k * STEP, true));
            body.put("dates", dates);
            for (Object[] sensor : METOS_SENSORS) {
                JSONArray values = new JSONArray();
                for (int k = count - 1; k >= 0; k--) {
                    switch ((Integer) sensor[0]) {
                        case 506: values.put(station.temp(k)); break;
                        case 507: values.put(station.rh(k)); break;
                        case 5: values.put(round(station.wind(k) / 3.6, 2)); break;
                        case 143: values.put(station.dir); break;
                        case 6: values.put(station.rain); break;
                        default: values.put(station.deltaT(k));
                    }
                }
                data.put(new JSONObject().put("code", sensor[0]).put("name", sensor[1]).put("unit", sensor[2])
                    .put("values", new JSONObject().put((String) sensor[3], values)));
            }
            return json(200, body);
        }
        return json(404, new JSONObject().put("message", "Not found"));
    }

    // addUPI?function=login|getconfig|getattrib|getData; a device's tags are id+1..id+5, its delta T formula tag id+11
    private static Reply porosity(Map<String, String> query) {
        String function = String.valueOf(query.get("function"));
        if (function.equals("login")) {
            if (!POROSITY_USER.equals(query.get("user")) || !POROSITY_PASSWORD.equals(query.get("passwd"))) {
                return xml("<response><error code=\"-2\" msg=\"Invalid user name or password\"/></response>");
            }
            String session = UUID.randomUUID().toString();
            POROSITY_SESSIONS.add(session);
            return xml("<response><result><string>" + session + "</string></result></response>");
        }
        if (!POROSITY_SESSIONS.contains(query.get("session-id"))) {
            return xml("<response><error code=\"-3\" msg=\"Invalid session\"/></response>");
        }
        Station station = find("porosity", query.get("id"), null);
        if (station == null) return xml("<response><error code=\"-4\" msg=\"Unknown id\"/></response>");
        int id = Integer.parseInt(station.id);
        String[] subclasses = {"TEMP", "RH", "WINDDIR", "WINDSPEED", "RAIN"};
        StringBuilder xml = new StringBuilder("<response>");
        switch (function) {
            case "getconfig":
                xml.append("<node id=\"").append(id).append("\" class=\"DEVICE\" name=\"").append(station.name).append("\"><nodes>");
                for (int i = 0; i < subclasses.length; i++) {
                    xml.append("<node id=\"").append(id + i + 1).append("\" class=\"TAG\" subclass=\"").append(subclasses[i]).append("\"/>");
                }
                xml.append("</nodes></node><node id=\"").append(id + 10).append("\" class=\"EXTENSION\" subclass=\"FORMULA\"><nodes>")
                    .append("<node id=\"").append(id + 11).append("\" class=\"TAG\" subclass=\"TEMP\" name=\"Delta T\"/></nodes></node>");
                break;
            case "getattrib":
                xml.append("<node id=\"").append(id).append("\"><attrib name=\"latitude\"><double>").append(station.lat)
                    .append("</double></attrib><attrib name=\"longitude\"><double>").append(station.lng).append("</double></attrib></node>");
                break;
            case "getData":
                // A device with no data lists its tags without values
                double[] values = {station.temp(0), station.rh(0), station.dir, station.wind(0), station.rain, station.deltaT(0)};
                String time = format("yyyyMMdd'T'HH:mm:ss", latest(), true);
                for (int i = 0; i < values.length; i++) {
                    xml.append("<node id=\"").append(i < 5 ? id + i + 1 : id + 11).append("\">");
                    if (station.hasData) xml.append("<v t=\"").append(time).append("\">").append(values[i]).append("</v>");
                    xml.append("</node>");
                }
                break;
            default:
                return xml("<response><error code=\"-1\" msg=\"Unknown function\"/></response>");
        }
        return xml(xml.append("</response>").toString());
    }

    // /ibm/v3/location/near?geocode=lat,lng and /ibm/v2/pws/observations/current?stationId=, metric units
    private static Reply ibm(String[] path, Map<String, String> query) throws Exception {
        if (!IBM_KEY.equals(query.get("apiKey"))) {
            return json(401, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", "Invalid apiKey."))));
        }
        String route = String.join("/", path);
        // Only geocode and apiKey are read; the product and format parameters that IBM's real
        // near-location call requires are ignored, and the reply lists every IBM station in the
        // table, nearest first.
        if (route.equals("/ibm/v3/location/near")) {
            String[] geocode = query.get("geocode").split(",");
            double lat = Double.parseDouble(geocode[0]), lng = Double.parseDouble(geocode[1]);
            List<Station> near = new ArrayList<>();
            for (Station station : STATIONS) if (station.provider.equals("ibm")) near.add(station);
            near.sort((a, b) -> Double.compare(distanceKm(lat, lng, a), distanceKm(lat, lng, b)));
            JSONArray ids = new JSONArray(), names = new JSONArray(), kms = new JSONArray(), miles = new JSONArray();
            JSONArray lats = new JSONArray(), lngs = new JSONArray();
            for (Station station : near) {
                double km = round(distanceKm(lat, lng, station), 1);
                ids.put(station.id); names.put(station.name); kms.put(km); miles.put(round(km / 1.609344, 1));
                lats.put(station.lat); lngs.put(station.lng);
            }
            return json(200, new JSONObject().put("location", new JSONObject().put("stationId", ids).put("stationName", names)
                .put("distanceKm", kms).put("distanceMi", miles).put("latitude", lats).put("longitude", lngs)));
        }
        if (route.equals("/ibm/v2/pws/observations/current")) {
            // Only metric units are served; IBM's real current-observations call also accepts e, h
            // and s, which get a 400 here.
            if (!"m".equals(query.get("units"))) return json(400, new JSONObject().put("message", "Invalid units"));
            Station station = find("ibm", query.get("stationId"), null);
            // No current observation: an empty 204 reply
            if (station == null || !station.hasData) return new Reply(204, "application/json", "");
            long time = latest();
            JSONObject metric = new JSONObject().put("temp", station.temp).put("windSpeed", station.wind)
                .put("windGust", round(station.wind * 1.4, 1)).put("pressure", station.hpa).put("precipTotal", station.rain)
                .put("precipRate", 0.0).put("elev", 690);
            JSONObject observation = new JSONObject().put("stationID", station.id).put("neighborhood", station.name)
                .put("obsTimeUtc", Instant.ofEpochMilli(time).toString()).put("obsTimeLocal", format("yyyy-MM-dd HH:mm:ss", time, false))
                .put("lat", station.lat).put("lon", station.lng).put("winddir", station.dir).put("humidity", station.rh).put("metric", metric);
            return json(200, new JSONObject().put("observations", new JSONArray().put(observation)));
        }
        return json(404, new JSONObject().put("message", "Not found"));
    }

    // jsonserver.cgi?cmd=awsmetadata&id= and cmd=awsdata&utc=&start=&end=&id=&auth= (times yyyyMMdd-HHmm)
    private static Reply ozForecast(Map<String, String> query) throws Exception {
        Station station = find("ozforecast", query.get("id"), null);
        String cmd = String.valueOf(query.get("cmd"));
        if (cmd.equals("awsmetadata") && station != null) {
            return json(200, new JSONObject().put("status", "ok")
                .put("data", new JSONObject().put("name", station.name).put("latitude", station.lat).put("longitude", station.lng)));
        }
        if (cmd.equals("awsdata") && station != null && station.id2.equals(query.get("auth"))) {
            SimpleDateFormat range = new SimpleDateFormat("yyyyMMdd-HHmm");
            if ("true".equals(query.get("utc"))) range.setTimeZone(TimeZone.getTimeZone("UTC"));
            long from = range.parse(query.get("start")).getTime(), to = range.parse(query.get("end")).getTime();
            JSONArray data = new JSONArray();
            for (int k = HISTORY - 1; station.hasData && k >= 0; k--) {
                long time = latest() - k * STEP;
                if (time < from || time > to) continue;
                data.put(new JSONObject().put("tslocal", format("yyyyMMdd-HHmm", time, false)).put("temp", station.temp(k))
                    .put("rh", station.rh(k)).put("wspd", station.wind(k)).put("wdir", station.dir).put("dt", station.deltaT(k))
                    .put("rain", station.rain));
            }
            return json(200, new JSONObject().put("status", "ok").put("data", data));
        }
        String msg = cmd.equals("awsdata") || cmd.equals("awsmetadata") ? "Invalid station id or auth code" : "Unknown command";
        return json(200, new JSONObject().put("status", "error").put("msg", msg));
    }

    private static Station find(String provider, String id, String id2) {
        for (Station station : STATIONS) {
            if (station.provider.equals(provider) && station.id.equals(id) && (id2 == null || station.id2.equals(id2))) return station;
        }
        return null;
    }

    /** The newest reading's time: the last 10-minute mark. */
    private static long latest() {
        // Rounds the clock down to a 10-minute mark, so at 10:37:12 the newest reading is stamped
        // 10:30:00 and the oldest of the six 09:40:00; timestamps follow the wall clock and are
        // not measured.
        return System.currentTimeMillis() / STEP * STEP;
    }

    private static String format(String pattern, long time, boolean utc) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        if (utc) format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static double round(double value, int places) {
        double scale = Math.pow(10, places);
        return Math.round(value * scale) / scale;
    }

    /** Delta T from the wet-bulb temperature estimated at sea-level pressure (Stull's formula). */
    static double deltaT(double temp, double rh) {
        double wetBulb = temp * Math.atan(0.151977 * Math.sqrt(rh + 8.313659)) + Math.atan(temp + rh) - Math.atan(rh - 1.676331)
            + 0.00391838 * Math.pow(rh, 1.5) * Math.atan(0.023101 * rh) - 4.686035;
        return round(temp - wetBulb, 1);
    }

    private static double distanceKm(double lat, double lng, Station station) {
        double dLat = Math.toRadians(station.lat - lat), dLng = Math.toRadians(station.lng - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(station.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String hmac(String secret, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
