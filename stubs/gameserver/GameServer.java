// Stand-in for the game's server (push, cgi, config and pay hosts), which cannot be had here.
// Plain and in memory: it listens over HTTPS on 127.0.0.1 port 443 and 9000 (the names reach it
// through stubs/hosts; its certificate is in stubs/gameserver.p12, which the tests' JVM trusts), answers from what it was sent and from the data folder it is given
// (games.json: each game's message types and items; appconf/GAME/NAME.EXT: config files),
// and keeps what it records in tables that records(name) shows.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Both listeners, on ports 443 and 9000, pass every request to one handler, which merges the query
 * string and the form-encoded body into one parameter map (a body key replaces a query key of the
 * same name) and adds the Host header. The reply is computed under the class lock, which start,
 * stop and records also take, so all requests share the in-memory tables and the data folder that
 * the last start set; stop leaves the tables in place for a later start. Every request first
 * rereads games.json and looks up the game by g_id, so an appconf file also fails if that file
 * cannot be read. Each API path then reads or writes a named table, and most replies wrap their
 * result as errCode 0 with result.0 and then append the MD5 of that JSON in hex. A path with no
 * answer gives 404 and any exception gives 500 with the exception text; the set_msg_opened reply,
 * the game card array and appconf files are sent unsigned.
 */
public class GameServer {

    private static File data;
    private static final java.util.List<HttpServer> servers = new java.util.ArrayList<>();
    private static final Map<String, Map<String, Map<String, String>>> tables = new TreeMap<>();

    /** Starts the server, unless it runs; a running one only takes the data folder. */
    public static synchronized void start(File dataFolder) throws IOException {
        data = dataFolder;
        if (!servers.isEmpty())
            return;
        HttpsConfigurator tls = new HttpsConfigurator(tls());
        for (int port : new int[] {443, 9000}) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            server.setHttpsConfigurator(tls);
            server.createContext("/", GameServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "game-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            servers.add(server);
        }
    }

    /** TLS with the stand-in's own certificate (stubs/gameserver.p12), which the tests' JVM trusts. */
    private static SSLContext tls() throws IOException {
        try (FileInputStream in = new FileInputStream("stubs/gameserver.p12")) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, "gameserver".toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, "gameserver".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            return tls;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Stops listening, as when the server cannot be reached; its records stay. */
    public static synchronized void stop() {
        for (HttpServer server : servers)
            server.stop(0);
        servers.clear();
    }

    /** A table of records as JSON, e.g. records("devices"). */
    public static synchronized String records(String table) {
        JSONObject out = new JSONObject();
        try {
            for (Map.Entry<String, Map<String, String>> record : table(table).entrySet())
                out.put(record.getKey(), new JSONObject(new TreeMap<String, Object>(record.getValue())));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    private static Map<String, Map<String, String>> table(String name) {
        return tables.computeIfAbsent(name, k -> new TreeMap<>());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), p);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        p.put("host", exchange.getRequestHeaders().getFirst("Host"));
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        try {
            synchronized (GameServer.class) {
                body = answer(path, p);
            }
            if (body == null) {
                status = 404;
                body = "not found";
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static String answer(String path, Map<String, String> p) throws Exception {
        JSONObject game = games().optJSONObject(String.valueOf(p.get("g_id")));
        switch (path) {
            case "/api/register_device.php":
                table("devices").put(p.get("d_regid"), p);
                return signed(ok(new JSONObject().put("success", "1")));
            case "/api/unregister_device.php":
                table("devices").remove(p.get("d_regid"));
                return signed(ok(new JSONObject().put("success", "1")));
            case "/api/set_device.php": {
                Map<String, String> device = table("devices").remove(p.get("d_regid"));
                if (device == null)
                    return signed(ok(new JSONObject().put("success", "0")));
                device.putAll(p);
                device.put("d_regid", p.get("new_regid"));
                table("devices").put(p.get("new_regid"), device);
                return signed(ok(new JSONObject().put("success", "1")));
            }
            case "/api/set_user.php":
                table("users").put(p.get("iggid"), p);
                return signed(ok(new JSONObject().put("success", "1")));
            case "/api/get_msg_type.php": {
                JSONObject ret = new JSONObject();
                if (game != null && game.optJSONArray("types") != null && game.getJSONArray("types").length() > 0)
                    ret.put("success", "1").put("types", game.getJSONArray("types"));
                else
                    ret.put("success", "0");
                return signed(new JSONObject().put("errCode", "0").put("result", new JSONObject().put("return", ret)));
            }
            case "/api/set_msg_opened.php": {
                String qid = p.get("qid"), state = p.get("q_status");
                boolean known = qid != null && !qid.isEmpty() && ("2".equals(state) || "4".equals(state) || "5".equals(state));
                if (known)
                    table("messages").put(qid, p);
                return new JSONObject().put("errCode", "0")
                        .put("result", new JSONObject().put("return", new JSONObject().put("success", known ? "1" : "0"))).toString();
            }
            case "/api/login_google.php": {
                // a Google account keeps its IGG id; a fresh access key each login
                Map<String, String> account = table("accounts").get(p.get("email"));
                if (p.get("token") == null || p.get("token").isEmpty())
                    return signed(new JSONObject().put("errCode", "1"));
                if (account == null) {
                    account = new TreeMap<>();
                    account.put("iggid", String.valueOf(10000001 + table("accounts").size()));
                    account.put("bound", "0");
                    table("accounts").put(p.get("email"), account);
                }
                account.put("access_key", java.util.UUID.randomUUID().toString().replace("-", ""));
                table("keys").put(account.get("iggid"), Map.of("access_key", account.get("access_key")));
                return signed(ok(new JSONObject().put("iggid", account.get("iggid")).put("access_key", account.get("access_key"))
                        .put("has_bind", account.get("bound"))));
            }
            case "/api/bind_google.php": {
                // binds a Google account to the session's IGG id, unless it belongs to another one
                Map<String, String> key = table("keys").get(p.get("iggid"));
                if (key == null || !key.get("access_key").equals(p.get("access_key")) || p.get("token") == null || p.get("token").isEmpty())
                    return signed(new JSONObject().put("errCode", "1"));
                Map<String, String> account = table("accounts").get(p.get("email"));
                if (account != null && !account.get("iggid").equals(p.get("iggid")))
                    return signed(ok(new JSONObject().put("bound", "0").put("bound_to", account.get("iggid"))));
                account = new TreeMap<>();
                account.put("iggid", p.get("iggid"));
                account.put("bound", "1");
                table("accounts").put(p.get("email"), account);
                return signed(ok(new JSONObject().put("bound", "1")));
            }
            case "/api/get_game_card.php":
                return game == null ? "[]" : game.optJSONArray("items").toString();
            case "/api/save_incident.php":
                // a game the server does not know is refused
                if (game == null)
                    return signed(new JSONObject().put("errCode", "1"));
                table("incidents").put(String.valueOf(table("incidents").size() + 1), p);
                return signed(ok(new JSONObject().put("success", "1")));
            case "/api/gateway.php": {
                // takes each order once
                String order = new JSONObject(p.get("data")).getString("orderId");
                boolean accepted = game != null && !table("orders").containsKey(order);
                if (accepted)
                    table("orders").put(order, p);
                return signed(ok(new JSONObject().put("accepted", accepted ? "1" : "0")));
            }
            default:
                if (path.startsWith("/appconf/")) {
                    File file = new File(data, path.substring(1));
                    return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
                }
                return null;
        }
    }

    private static JSONObject games() throws IOException, org.json.JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(data, "games.json").toPath()), StandardCharsets.UTF_8));
    }

    private static JSONObject ok(JSONObject result) throws org.json.JSONException {
        return new JSONObject().put("errCode", "0").put("result", new JSONObject().put("0", result));
    }

    /** The JSON followed by the 32 characters the clients cut off: its MD5 in hex. */
    private static String signed(JSONObject json) throws Exception {
        String text = json.toString();
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return text + hex;
    }
}
