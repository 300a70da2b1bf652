// Stand-in for the file site's API (the API_* addresses of NetDownloader), which cannot be had here.
// It answers the two requests that the login screen makes: json_domain with the host list it is
// given, and json_login_success as a plain sign-in stand-in that accepts every login and returns
// the id it was sent as user_idx, in the site's encoding that the app's FilehamCipher.decrypt
// reads (the app raises each character to the power 61 modulo 95, the site to the power 13, its
// inverse). The app reaches it as its HTTPS proxy
// (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT), so the app's fixed addresses stay: it
// answers the CONNECT and serves the site over TLS with the key and certificate for its host name
// in standin.p12 beside this file (made with keytool, password "standin"), which the app trusts
// through -Djavax.net.ssl.trustStore=stubs/api/filesvc/standin.p12
// -Djavax.net.ssl.trustStorePassword=standin.
// Start: java stubs/api/filesvc/ApiStandIn.java PORT HOST [HOST ...]
package filesvc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiStandIn {
    static final char[] PASSWORD = "standin".toCharArray();

    final HttpsServer server;
    final ServerSocket proxy;
    final List<String> hosts;

    public ApiStandIn(int port, List<String> hosts) throws Exception {
        this.hosts = hosts;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/api_json/json_domain", this::domain);
        server.createContext("/api_json/json_login_success", this::login);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptTunnels);
    }

    static SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/api/filesvc/standin.p12")) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    static Thread daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    void acceptTunnels() {
        while (true) {
            try {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client));
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Answers the app's CONNECT, whatever host it names, and joins it to the HTTPS server. */
    void tunnel(Socket client) {
        try (Socket app = client; Socket site = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = app.getInputStream();
            // The request's head ends with an empty line.
            for (int c, last = 0; (c = in.read()) != -1 && !(c == '\n' && last == '\n'); )
                last = c == '\r' ? last : c;
            app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = daemon(() -> copy(site, app));
            copy(app, site);
            back.join();
        } catch (Exception closed) {
        }
    }

    static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException closed) {
        }
    }

    public int getPort() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    void domain(HttpExchange exchange) throws IOException {
        StringBuilder json = new StringBuilder("{\"domain\":[");
        for (int i = 0; i < hosts.size(); i++)
            json.append(i > 0 ? "," : "").append(quote(hosts.get(i)));
        reply(exchange, json.append("]}").toString());
    }

    void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange.getRequestBody());
        String id = readCipher(form.getOrDefault("id", ""));
        reply(exchange, "{\"code\":1,\"user_idx\":" + quote(writeCipher(id)) + "}");
    }

    static int power(int base, int exponent) {
        int result = 1;
        for (int i = 0; i < exponent; i++)
            result = result * base % 95;
        return result;
    }

    /** Reads what FilehamCipher.encrypt wrote: a key, then pairs that add up to key + code. */
    public static String readCipher(String text) {
        char[] chars = new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8).toCharArray();
        StringBuilder plain = new StringBuilder();
        for (int i = 1; i + 1 < chars.length; i += 2)
            plain.append((char) (power(chars[i] + chars[i + 1] - 66 - (chars[0] - 33), 13) + 33));
        return plain.toString();
    }

    /** Writes text so that FilehamCipher.decrypt gives it back: key 0, each code in a pair. */
    public static String writeCipher(String text) {
        StringBuilder chars = new StringBuilder("!");
        for (char c : text.toCharArray())
            chars.append((char) (power(c - 33, 13) + 33)).append('!');
        return Base64.getEncoder().encodeToString(chars.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> readForm(InputStream body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = body.read(buf)) != -1; )
            bytes.write(buf, 0, n);
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws Exception {
        ApiStandIn api = new ApiStandIn(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("API stand-in on 127.0.0.1:" + api.getPort());
    }
}
