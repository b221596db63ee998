/*
 * Stand-in for the app's backend and the public-IP service (servers that can't be had here): a
 * small working HTTPS server on 127.0.0.1 that answers from its data file (stubs/backend.json), read
 * on each request. Each key of the file names a service of the backend; "ovpn" is the VPN config
 * file. Its key is the JVM's default one (javax.net.ssl.keyStore), which the build makes and the
 * tests trust.
 */
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class BackendServer implements HttpHandler {
    public static final String CONFIG_PATH = "/config.ovpn";
    private final HttpsServer server;
    private final File dataFile;

    public BackendServer(File dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        try {
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        server.createContext("/", this);
        server.start();
    }

    /**
     * host:port of the server.
     */
    public String getAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/cityjson")) {
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            send(exchange, 200, "var returnCitySN = {\"cip\": \"" + ip + "\", \"cid\": \"00\", \"cname\": \"\"};");
        } else if (path.equals(CONFIG_PATH)) {
            if (data.has("ovpn")) {
                send(exchange, 200, data.get("ovpn").getAsString());
            } else {
                send(exchange, 404, "");
            }
        } else {
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String service = params.get("service");
            JsonObject result = new JsonObject();
            if (service != null && data.has(service) && params.containsKey("platform") && params.containsKey("deviceId")) {
                JsonObject answer = data.getAsJsonObject(service).deepCopy();
                if (service.equals("user.getRules")) {
                    String host = exchange.getRequestHeaders().getFirst("Host");
                    answer.getAsJsonObject("andoid").getAsJsonObject("userIds").addProperty("passwd", "https://" + host + CONFIG_PATH);
                }
                result.addProperty("ret", 200);
                result.add("data", answer);
                result.addProperty("msg", "");
            } else {
                result.addProperty("ret", 400);
                result.add("data", new JsonObject());
                result.addProperty("msg", "unknown service: " + service);
            }
            send(exchange, 200, result.toString());
        }
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
