// Stand-in for the plant's cloud server (the real one commands the inverters): serves the app's
// URLs under /app/ from one plant's state, loaded from a JSON data file and kept in memory.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

public class PlantServer {

    private static final String[] DAYS = {"lu", "ma", "me", "gi", "ve", "sa", "do"};

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final HttpServer server;

    /**
     * The plant's state as in the data file: account (with its two flags), live, totals (d, m, y),
     * info, forecast, hasSettings (false: first opening), settings (with the 168 hour slots made
     * from slot), manualEvent (null or sn, dataEvento, startTime, durata).
     */
    public final JsonObject state;

    public PlantServer(int port, Path dataFile) {
        try {
            state = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JsonObject settings = state.getAsJsonObject("settings");
        for (String day : DAYS) {
            for (int hour = 0; hour < 24; hour++) {
                if (!settings.has(day + "_" + hour)) {
                    settings.add(day + "_" + hour, state.get("slot"));
                }
            }
        }
        server.createContext("/app/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) {
        PlantServer plantServer = new PlantServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        plantServer.start();
        System.out.println("PlantServer on http://127.0.0.1:" + plantServer.getPort() + "/app/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/app/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parseForm(body));
        }

        JsonObject account = state.getAsJsonObject("account");
        boolean knownUser = account.get("username").getAsString().equals(params.get("username"));
        boolean loginMatches = knownUser && account.get("password").getAsString().equals(params.get("password"));
        boolean knownSn = state.getAsJsonObject("live").get("serialNumber").getAsString().equals(params.get("sn"));
        boolean hasSettings = state.get("hasSettings").getAsBoolean();

        switch (path) {
            case "auth/authWA.php":
            case "auth/authApp.php":
                reply(exchange, "text/plain", loginMatches ? "success" : "false");
                break;
            case "indexWA.php":
                if (loginMatches) {
                    exchange.getResponseHeaders().add("Set-Cookie",
                            "PHPSESSID=" + UUID.randomUUID().toString().replace("-", "") + "; path=/");
                    reply(exchange, "text/html", dashboard(params));
                } else {
                    reply(exchange, "text/html", "<html><body><form class=\"login-form\" method=\"post\" action=\"indexWA.php\">"
                            + "<input name=\"username\"><input type=\"password\" name=\"password\">"
                            + "<button type=\"submit\">Login</button></form></body></html>");
                }
                break;
            case "checkUserEmail_.php":
                JsonObject plant = new JsonObject();
                plant.add("id_impianto", account.get("id_impianto"));
                reply(exchange, "text/plain", knownUser ? gson.toJson(plant) : "false");
                break;
            case "checkTShift_.php":
                reply(exchange, "text/plain", knownSn && hasSettings ? "true" : "false");
                break;
            case "getTShift_.php":
                reply(exchange, "text/plain", knownSn && hasSettings ? gson.toJson(state.get("settings")) : "false");
                break;
            case "setTShift_.php":
                if (knownSn) {
                    JsonObject settings = state.getAsJsonObject("settings");
                    for (Entry<String, JsonElement> entry : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                        settings.add(entry.getKey(), column(entry.getValue()));
                    }
                    settings.addProperty("firstTime", 0);
                    state.addProperty("hasSettings", true);
                }
                reply(exchange, "text/plain", knownSn ? "success" : "false");
                break;
            case "updateGestioneFlag_.php":
                String colonna = params.get("colonna");
                boolean knownFlag = "abilita_allerta_meteo".equals(colonna) || "abilita_notifiche_allerta_meteo".equals(colonna);
                if (knownUser && knownFlag) {
                    account.addProperty(colonna, Integer.parseInt(params.get("abilitazione")));
                }
                reply(exchange, "text/plain", knownUser && knownFlag ? "success" : "false");
                break;
            case "getNotificheAccount_.php":
                JsonObject flags = new JsonObject();
                flags.add("abilita_allerta_meteo", account.get("abilita_allerta_meteo"));
                flags.add("abilita_notifiche_allerta_meteo", account.get("abilita_notifiche_allerta_meteo"));
                reply(exchange, "text/plain", knownUser ? gson.toJson(flags) : "false");
                break;
            case "insertEventiManuali_.php":
                if (knownSn) {
                    JsonObject event = new JsonObject();
                    event.addProperty("sn", params.get("sn"));
                    event.addProperty("dataEvento", params.get("dataEvento"));
                    event.addProperty("startTime", params.get("startTime"));
                    event.addProperty("durata", params.get("durata"));
                    state.add("manualEvent", event);
                }
                reply(exchange, "text/plain", knownSn ? "success" : "false");
                break;
            case "deleteEventiManuali_.php":
                if (knownSn) {
                    state.add("manualEvent", JsonNull.INSTANCE);
                }
                reply(exchange, "text/plain", knownSn ? "success" : "false");
                break;
            case "refreshHeartbeatTShift_.php":
                reply(exchange, "text/plain", "success");
                break;
            default:
                reply(exchange, 404, "text/plain", "Not Found");
        }
    }

    /**
     * The dashboard page: sections 5 to 8 hold the live values, the period's totals, the plant
     * info and the forecast as JSON text.
     */
    private String dashboard(Map<String, String> params) {
        LocalDate today = LocalDate.now();
        int giorno = params.containsKey("giorno") ? Integer.parseInt(params.get("giorno")) : today.getDayOfMonth();
        int mese = params.containsKey("mese") ? Integer.parseInt(params.get("mese")) : today.getMonthValue();
        int anno = params.containsKey("anno") ? Integer.parseInt(params.get("anno")) : today.getYear();
        String intervallo = params.getOrDefault("intervallo", "d");
        String data;
        if (intervallo.equals("y")) {
            data = String.valueOf(anno);
        } else if (intervallo.equals("m")) {
            data = String.format("%02d/%d", mese, anno);
        } else {
            intervallo = "d";
            data = String.format("%02d/%02d/%d", giorno, mese, anno);
        }

        JsonObject live = state.getAsJsonObject("live").deepCopy();
        live.addProperty("data", data);
        JsonObject totals = state.getAsJsonObject("totals").getAsJsonObject(intervallo).deepCopy();
        totals.addProperty("data", data);
        JsonObject info = state.getAsJsonObject("info").deepCopy();
        info.add("serialNumber", live.get("serialNumber"));

        return "<html><body>"
                + section("sezione5", live)
                + section("sezione6", totals)
                + section("sezione7", info)
                + section("sezione8", state.get("forecast"))
                + "</body></html>";
    }

    private String section(String id, JsonElement json) {
        String text = gson.toJson(json).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<div id=\"" + id + "\" class=\"sezioneWA\">" + text + "</div>";
    }

    /**
     * A posted value as the server's integer columns keep it: a whole number (7400.0, "35") as an
     * integer, anything else as posted.
     */
    private static JsonElement column(JsonElement value) {
        if (value.isJsonPrimitive() && value.getAsString().matches("-?\\d+(\\.0*)?")) {
            return new JsonPrimitive(Long.parseLong(value.getAsString().replaceAll("\\.0*$", "")));
        }
        return value;
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void reply(HttpExchange exchange, String type, String text) throws IOException {
        reply(exchange, 200, type, text);
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
