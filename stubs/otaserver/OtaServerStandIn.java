/*
 * Stand-in for the OTA server (https://api.otaserver.example/apiv1/bt/checkota), which can't be had here:
 * on 127.0.0.1 it keeps firmware per project, refuses checkota without a SigV4 Authorization header (403),
 * answers it with the JSON that OtaEntity reads (status 1 for an unknown project), and serves the firmware.
 */
package otaserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class OtaServerStandIn {

    /** Each checkota request: its query, then its Authorization header. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, Object>> published = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    public OtaServerStandIn() throws IOException {
        server.createContext("/", this::handle);
        server.start();
    }

    public String getCheckUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/apiv1/bt/checkota";
    }

    /** Publishes a project's firmware; versions are compared as strings, main version first. */
    public void publish(String project, String mainVersion, String subVersion, String releaseDate,
                        String releaseNote, String fileName, byte[] file) {
        String path = "/firmware/" + project + "/" + fileName;
        Map<String, Object> answer = new HashMap<>();
        answer.put("remoteMainVersion", mainVersion);
        answer.put("remoteSubVersion", subVersion);
        answer.put("releaseDate", releaseDate);
        answer.put("releaseNote", releaseNote);
        answer.put("firmwareUrl", Collections.singletonList(getCheckUrl().replace("/apiv1/bt/checkota", path)));
        published.put(project, answer);
        files.keySet().removeIf(key -> key.startsWith("/firmware/" + project + "/"));
        files.put(path, file);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] body = files.get(exchange.getRequestURI().getPath());
        int code = body == null ? 404 : 200;
        if (exchange.getRequestURI().getPath().equals("/apiv1/bt/checkota")) {
            requests.add(query);
            requests.add(authorization);
            code = 403;
            if (authorization != null && authorization.startsWith("AWS4-HMAC-SHA256 Credential=")) {
                Map<String, String> params = new HashMap<>();
                for (String pair : query.split("&")) {
                    params.put(pair.split("=")[0], pair.substring(pair.indexOf('=') + 1));
                }
                body = new Gson().toJson(checkota(params)).getBytes("UTF-8");
                code = 200;
            }
        }
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private Map<String, Object> checkota(Map<String, String> params) {
        Map<String, Object> firmware = published.get(params.get("project"));
        Map<String, Object> answer = new HashMap<>();
        if (firmware != null) {
            int main = firmware.get("remoteMainVersion").toString().compareTo(params.get("mainversion"));
            if (main > 0 || main == 0 && firmware.get("remoteSubVersion").toString().compareTo(params.get("subversion")) > 0) {
                answer.putAll(firmware);
            }
        }
        answer.put("hasUpdate", !answer.isEmpty());
        answer.put("status", firmware == null ? 1 : 0);
        answer.put("project", params.get("project"));
        return answer;
    }
}
