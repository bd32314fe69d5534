// Stand-in for the vendor's web servers, used by tests and the start command: an HTTP server on
// 127.0.0.1 with the paths ServerUrls names. It serves the ad config from a data file, answers
// firmware checks from the firmware it holds, serves those files, and keeps the OTA status log.
package vendorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class VendorServer implements AutoCloseable {
    /**
     * The firmware the server offers for one vendor.
     */
    private static final class Firmware {
        final String version;
        final byte[] binary;

        Firmware(String version, byte[] binary) {
            this.version = version;
            this.binary = binary;
        }
    }

    private final HttpServer server;
    private final Map<String, Firmware> firmwareByVendor = new HashMap<>();
    private final List<Map<String, String>> otaLog = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile Path adsConfig = Paths.get("stubs/run/vendorserver/ads-config.json");
    /** How long each OTA log answer takes to come back, as over a slow network. */
    public volatile long otaLogLatencyMs;

    public VendorServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/ads", exchange -> respond(exchange, 200, Files.readAllBytes(adsConfig)));
        server.createContext("/api/firmware/check/info", this::checkFirmware);
        server.createContext("/firmware/", this::serveFirmware);
        server.createContext("/api/ota_log/set", this::logOtaStatus);
        server.start();
    }

    /**
     * What the app's api_base_url setting is set to, to reach this server.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setAdsConfig(Path file) {
        adsConfig = file;
    }

    public void addFirmware(String vendor, String version, byte[] binary) {
        firmwareByVendor.put(vendor, new Firmware(version, binary));
    }

    /**
     * Where the firmware offered for this vendor is served.
     */
    public String firmwareUrl(String vendor) {
        return baseUrl() + "/firmware/" + vendor + "-" + firmwareByVendor.get(vendor).version + ".bin";
    }

    /**
     * Each status posted to the OTA log, as its form fields, with the session it belongs to.
     */
    public List<Map<String, String>> otaLog() {
        return new ArrayList<>(otaLog);
    }

    /**
     * Path and query of each request, in order.
     */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void checkFirmware(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        Firmware firmware = firmwareByVendor.get(query.get("vendor"));
        if (firmware == null) {
            respond(exchange, 200, "{\"upgrade\":false}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean upgrade = compareVersions(firmware.version, query.get("firmware_version")) > 0;
        String file = firmwareUrl(query.get("vendor"));
        String json = "{\"date\":\"2026-01-01\",\"upgrade\":" + upgrade + ",\"latest_version\":\"" + firmware.version + "\","
                + "\"last\":[],\"ota_info\":{\"ota_conf_file\":\"\",\"ota_fw_file\":\"" + file + "\",\"ota_enforce\":false}}";
        respond(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private void serveFirmware(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/firmware/".length());
        for (Map.Entry<String, Firmware> entry : firmwareByVendor.entrySet()) {
            if (name.equals(entry.getKey() + "-" + entry.getValue().version + ".bin")) {
                respond(exchange, 200, entry.getValue().binary);
                return;
            }
        }
        respond(exchange, 404, new byte[0]);
    }

    /**
     * START opens a session; every later status names it and gets the same id back.
     */
    private void logOtaStatus(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
        String session = "START".equals(form.get("status_code")) ? UUID.randomUUID().toString() : form.get("ota_session");
        if (session == null) {
            respond(exchange, 200, "{\"version\":\"1\",\"status\":false}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        form.put("ota_session", session);
        otaLog.add(form);
        try {
            Thread.sleep(otaLogLatencyMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String json = "{\"version\":\"1\",\"status\":true,\"data\":{\"ota_session\":\"" + session + "\"}}";
        respond(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        exchange.getResponseHeaders().set("Content-Type", code == 200 && body.length > 0 && body[0] == '{'
                ? "application/json" : "application/octet-stream");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return fields;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    /**
     * Dotted versions compared part by part as numbers: 1.10 is newer than 1.9. A missing version
     * is older than any.
     */
    private static int compareVersions(String a, String b) {
        if (b == null) {
            return 1;
        }
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? parsePart(left[i]) : 0;
            int r = i < right.length ? parsePart(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static int parsePart(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
