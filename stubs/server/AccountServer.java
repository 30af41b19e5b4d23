/*
 * Stand-in for the account API server (a sign-in service): answers getDetails from accounts.properties
 * beside it, in the app's wrapping: Base64(5 filler chars + Base64([{status, message, data}]) + 7 filler chars).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers form posts to /getDetails on the loopback address only, starting as soon as it is
 * constructed, by looking up "account.<user>" as "password,startDate,endDate" in ISO dates. A
 * wrong password or end date before today gives status false. Otherwise the reply carries both
 * dates, plus the server named by "server.<type>" when that key exists.
 */
public class AccountServer {

    private final Properties accounts = new Properties();
    private final HttpServer http;

    public AccountServer(Path accountsFile, int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(accountsFile)) {
            accounts.load(reader);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/getDetails", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length < 2 ? "" : URLDecoder.decode(field[1], StandardCharsets.UTF_8));
        }
        byte[] reply;
        try {
            String json = new JSONArray().put(details(form)).toString();
            String inner = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
            reply = Base64.getEncoder().encode(("ZxQ4w" + inner + "Lm9Tr2K").getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private JSONObject details(Map<String, String> form) throws JSONException {
        JSONObject reply = new JSONObject();
        String account = accounts.getProperty("account." + form.get("user"));
        String[] fields = account == null ? null : account.split(",");
        if (fields == null || !fields[0].equals(form.get("pass"))) {
            return reply.put("status", false).put("message", "Wrong user or password.");
        }
        if (LocalDate.parse(fields[2]).isBefore(LocalDate.now())) {
            return reply.put("status", false).put("message", "Your account expired on " + fields[2] + ".");
        }
        JSONObject data = new JSONObject().put("user_start_date", fields[1]).put("user_end_date", fields[2]);
        String server = accounts.getProperty("server." + form.get("type"));
        if (server != null) {
            data.put("serverlist", new JSONObject().put("server_name", server));
        }
        return reply.put("status", true).put("message", "Welcome.").put("data", data);
    }
}
