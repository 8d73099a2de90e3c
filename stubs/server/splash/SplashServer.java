// Replacement for the splash server that HttpUtils.showSplash posts to, which can't be reached here.
// An HTTP server on 127.0.0.1: it answers the POST for get_startup with {"data":{"show_startup":N}},
// N looked up by the form's package_name in the table given at start; a package not in it gets 0.
// The app's URL stays: point the app at this server with the JVM's http.proxyHost and http.proxyPort.
// Start: java stubs/server/splash/SplashServer.java <port> [<package>=<N> ...]
package splash;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class SplashServer {

    private SplashServer() {
    }

    public static HttpServer start(int port, Map<String, Integer> table) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = new byte[0];
            int status = 404;
            if ("POST".equals(exchange.getRequestMethod()) && query != null
                    && Arrays.asList(query.split("&")).contains("a=get_startup")) {
                String packageName = formField(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "package_name");
                int show = table.getOrDefault(packageName, 0);
                System.out.println("splash server: get_startup for " + packageName + " -> show_startup " + show);
                body = ("{\"data\":{\"show_startup\":" + show + "}}").getBytes(StandardCharsets.UTF_8);
                status = 200;
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The app joins the form's fields with & and = and encodes nothing. */
    private static String formField(String form, String name) {
        for (String pair : form.split("&")) {
            if (pair.startsWith(name + "="))
                return pair.substring(name.length() + 1);
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        Map<String, Integer> table = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] entry = args[i].split("=", 2);
            table.put(entry[0], Integer.parseInt(entry[1]));
        }
        HttpServer server = start(Integer.parseInt(args[0]), table);
        System.out.println("splash server on 127.0.0.1:" + server.getAddress().getPort() + ", table " + table);
    }
}
