/*
 * Stand-in: the app's backend, which can't be had here (README, "Stand-ins"). A small HTTPS server
 * on this machine's loopback that serves every call of the app's BilletApi and ApiClient on the
 * in-memory state of Backend and Trains; it is no copy of any real service.
 *
 * - Start: BackendServer.start() (tests, in-process) or main (the start command). The port is the
 *   system property backend.port (default 0: any free port); url() gives "https://127.0.0.1:<port>".
 * - Point the app at it with its own override-host setting, as ConnectionSettingsDialog writes it:
 *   SecurePreferences overrideHostEnable=true, overrideHostUrl=url(), overrideHostClient=CLIENT_ID,
 *   overrideHostSecret=CLIENT_SECRET (the OAuth client, sent as HTTP Basic to /oauth/token).
 * - TLS: the key store backend.keyStore (PKCS12, password backend.keyStorePassword, default
 *   "changeit"; default file target/backend-tls/backend.p12) holds a certificate for localhost and
 *   127.0.0.1 that the build makes (stubs/host/make-tls.sh); the host trusts it through
 *   javax.net.ssl.trustStore=target/backend-tls/trust.p12 (set for the tests in pom.xml).
 * - What a phone or a validator would see: lastSmsTo(phone) is the last SMS sent to a number (the
 *   confirmation code), tap(card or QR token, vehicle code) presents a card at a vehicle.
 * - Dates are written as DATE_FORMAT, e.g. 2030-01-01T12:00:00+0200 (read: also with
 *   milliseconds, "+02:00" or a bare yyyy-MM-dd). Amounts: balances and event amounts in major
 *   units, fares, transfers, top-ups and train prices in minor units, as the app reads them.
 * - Error replies: HTTP 4xx with {"error", "message", "code"}; code 1 bad request, 3 not enough
 *   money, 4 not found or invalid (card, code, fare, transfer), 5 current account, 6 not allowed
 *   (blocked card, returned ticket, departed train), 9 already exists (card, seat), 400 no receipt. A missing or
 *   unknown Bearer token gets 401 {"error":"invalid_token"}. Sign-up replies are {status, message}.
 * - backend.log=true prints each request and its status.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    public static final String CLIENT_ID = "transit-app";
    public static final String CLIENT_SECRET = "transit-app-secret";
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private static BackendServer running;

    /** One request: its path groups, query, body and, for the /api/v2 calls, its user. */
    private static final class Call {
        final HttpExchange exchange;
        final Map<String, String> query;
        final String body;
        Matcher path;
        Backend.User user;

        Call(HttpExchange exchange, String body) {
            this.exchange = exchange;
            this.query = form(exchange.getRequestURI().getRawQuery());
            this.body = body;
        }

        long id(int group) {
            return Backend.id(path.group(group));
        }

        String q(String name) {
            return query.get(name);
        }

        JSONObject json() throws Exception {
            return body.isBlank() ? new JSONObject() : new JSONObject(body);
        }

        Map<String, String> form() {
            Map<String, String> result = new HashMap<>(query);
            result.putAll(form(body));
            return result;
        }

        List<String> authorization() {
            return exchange.getRequestHeaders().get("Authorization");
        }

        static Map<String, String> form(String text) {
            Map<String, String> result = new HashMap<>();
            for (String pair : text == null || text.isBlank() ? new String[0] : text.split("&")) {
                int eq = pair.indexOf('=');
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            return result;
        }
    }

    /** A reply other than JSON: a page, a file or a redirect. */
    private record Reply(int status, String type, byte[] body, String location) {
    }

    private interface Handler {
        Object handle(Call call) throws Exception;
    }

    private record Route(String method, Pattern path, boolean signedIn, Handler handler) {
    }

    private final Backend backend = new Backend();
    private final Trains trains = backend.trains;
    private final List<Route> routes = new ArrayList<>();
    private final HttpsServer server;
    private final ExecutorService workers;
    private final String url;

    private BackendServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        workers = Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(workers);
        server.createContext("/", this::serve);
        url = "https://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        routes();
        server.start();
    }

    public static synchronized String start() throws Exception {
        if (running == null) running = new BackendServer(Integer.getInteger("backend.port", 0));
        return running.url;
    }

    /** Stops the server; the next start begins with the starting data again. */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.workers.shutdownNow();
            running = null;
        }
    }

    public static synchronized String url() {
        return running == null ? null : running.url;
    }

    public static synchronized int port() {
        return running == null ? -1 : running.server.getAddress().getPort();
    }

    /** The text of the last SMS sent to a phone number (digits, with or without "+"), or null. */
    public static String lastSmsTo(String phone) {
        Backend backend = running().backend;
        synchronized (backend) {
            return backend.lastSmsTo(phone);
        }
    }

    /** A card number or a QR/HCE token presented at a vehicle's validator; returns the event as JSON. */
    public static String tap(String presented, String vehicleCode) throws Exception {
        Backend backend = running().backend;
        synchronized (backend) {
            return backend.tap(presented, vehicleCode).toString();
        }
    }

    private static synchronized BackendServer running() {
        if (running == null) throw new IllegalStateException("The backend stand-in is not started");
        return running;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Backend stand-in at " + start() + " (client " + CLIENT_ID + " / " + CLIENT_SECRET + ")");
    }

    private static SSLContext tls() throws Exception {
        String path = System.getProperty("backend.keyStore");
        if (path == null) {
            File classes = new File(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            path = new File(classes.getParentFile(), "backend-tls/backend.p12").getPath();
        }
        char[] password = System.getProperty("backend.keyStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        // The host's first TLS provider: under Robolectric that is Conscrypt, with which the JDK's
        // own TLS engine can't start its classes. A server started before Robolectric installs
        // Conscrypt starts them at once, while it still can.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        context.createSSLEngine();
        return context;
    }

    // ---------------------------------------------------------------------------------- routes

    private void on(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), true, handler));
    }

    private void open(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), false, handler));
    }

    private void routes() {
        // sign-up, password change and tokens (no Bearer token)
        open("POST", "/oauth/token", c -> backend.token(c.authorization(), c.form()));
        open("GET", "/api/user/(registration|changePassword)/check", c -> backend.sendCode(c.path.group(1), c.q("username")));
        open("POST", "/api/user/(registration|changePassword)/confirm", c -> backend.confirm(c.path.group(1), c.form()));
        open("(GET|POST)", "/3ds/acs", c -> new Reply(302, null, new byte[0], backend.acs(c.form())));
        // profile, fields, push token
        on("POST", "/api/v2/user/token", c -> backend.savePushToken(c.user, c.json()));
        on("PUT", "/api/v2/user", c -> backend.updateProfile(c.user, c.json()));
        on("GET", "/api/v2/fields", c -> backend.fields());
        on("GET", "/api/v2/user/fields", c -> backend.userFields(c.user));
        on("POST", "/api/v2/user/fields", c -> backend.changeUserFields(c.user, c.json(), true));
        on("DELETE", "/api/v2/user/fields", c -> backend.changeUserFields(c.user, c.json(), false));
        // accounts
        on("GET", "/api/v2/accounts", c -> backend.accounts(c.user));
        on("POST", "/api/v2/accounts", c -> backend.saveAccount(c.user, 0, c.json()));
        on("GET", "/api/v2/accounts/(\\d+)", c -> backend.json(backend.account(c.user, c.id(1))));
        on("PUT", "/api/v2/accounts/(\\d+)", c -> backend.saveAccount(c.user, c.id(1), c.json()));
        on("DELETE", "/api/v2/accounts/(\\d+)", c -> backend.deleteAccount(c.user, c.id(1)));
        on("POST", "/api/v2/accounts/transfer", c -> backend.startTransfer(c.user, c.json()));
        on("POST", "/api/v2/accounts/transfer/complete", c -> backend.completeTransfer(c.user, c.json()));
        // cards, ACL, QR tokens, card payments
        on("GET", "/api/v2/idtags", c -> backend.tags(c.user));
        on("POST", "/api/v2/idtags", c -> backend.createTag(c.user, c.json()));
        on("PUT", "/api/v2/idtags/(\\d+)", c -> backend.editTag(c.user, c.id(1), c.json()));
        on("DELETE", "/api/v2/idtags/(\\d+)", c -> backend.deleteTag(c.user, c.id(1)));
        on("POST", "/api/v2/acl", c -> backend.aclAdd(c.user, c.json()));
        on("DELETE", "/api/v2/acl", c -> backend.aclRemove(c.user, c.json()));
        on("POST", "/api/v2/acl/+reauth", c -> backend.repayDebt(c.user, c.json()));
        on("POST", "/api/v2/qr", c -> backend.qrToken(c.user, c.json()));
        on("POST", "/api/v2/qr/pay", c -> backend.payByCode(c.user, c.json()));
        on("POST", "/api/v2/payments/3ds/check", c -> backend.check3ds(c.user, c.json(), url + "/3ds/acs"));
        on("POST", "/api/v2/payments/3ds/confirm", c -> backend.confirm3ds(c.user, c.json()));
        // events
        on("GET", "/api/v2/uevents", c -> backend.events(c.user, c.query));
        on("GET", "/api/v2/uevents/(\\d+)", c -> backend.eventParts(c.user, c.id(1)));
        on("GET", "/api/v2/uevents/receipt", c -> new Reply(200, "text/html; charset=utf-8",
                backend.receipt(c.user, Backend.id(c.q("eventId"))).getBytes(StandardCharsets.UTF_8), null));
        on("GET", "/api/v2/uevents/status", c -> backend.eventByOrder(c.user, c.q("orderNumber")));
        on("GET", "/api/v2/uevents/counts", c -> backend.counts(c.user, c.q("date_from")));
        // fares and period tickets
        on("GET", "/api/v2/fares", c -> backend.fares(c.user, c.q("terminalId"), c.q("code")));
        on("GET", "/api/v2/tickets", c -> backend.tickets(c.user, c.q("idtag_id")));
        on("POST", "/api/v2/tickets", c -> backend.buyTicket(c.user, c.json()));
        // map
        on("GET", "/api/v2/services", c -> backend.routes(c.q("fieldIds")));
        on("GET", "/api/v2/services/devices", c -> backend.vehicles());
        // trains
        on("GET", "/api/v2/servicePoints/stations", c -> trains.stations(c.q("prefix")));
        on("GET", "/api/v2/tickets/search", c -> trains.search(c.q("from"), c.q("to"), c.q("departureDate"), "true".equals(c.q("transfers"))));
        on("GET", "/api/v2/tickets/all", c -> trains.tickets(c.user, c.query));
        on("GET", "/api/v2/tickets/(\\d+)/\\w+/pdf", c -> new Reply(200, "application/pdf", trains.pdf(c.user, c.id(1)), null));
        on("POST", "/api/v2/tickets/(\\d+)/return", c -> trains.giveBack(c.user, c.id(1), c.json()));
        on("GET", "/api/v2/persons", c -> trains.persons(c.user));
        on("POST", "/api/v2/persons", c -> trains.savePerson(c.user, 0, c.json()));
        on("PUT", "/api/v2/persons/(\\d+)", c -> trains.savePerson(c.user, c.id(1), c.json()));
        on("DELETE", "/api/v2/persons/(\\d+)", c -> trains.deletePerson(c.user, c.id(1)));
    }

    // ----------------------------------------------------------------------------- serving

    private void serve(HttpExchange exchange) {
        try (exchange) {
            Reply reply;
            try {
                Call call = new Call(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply = dispatch(call);
            } catch (Backend.Fail fail) {
                reply = json(fail.status, fail.body);
            } catch (org.json.JSONException e) {
                reply = json(400, new JSONObject().put("error", "invalid_json").put("message", e.getMessage()).put("code", Backend.BAD_REQUEST));
            } catch (Exception e) {
                reply = json(500, new JSONObject().put("error", "server_error").put("message", String.valueOf(e)));
            }
            if (Boolean.getBoolean("backend.log")) {
                System.out.println("backend stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
            }
            if (reply.location != null) exchange.getResponseHeaders().set("Location", reply.location);
            if (reply.type != null) exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            exchange.getResponseBody().write(reply.body);
        } catch (Exception e) {
            System.err.println("backend stand-in: " + e);
        }
    }

    private Reply dispatch(Call call) throws Exception {
        String method = call.exchange.getRequestMethod(), path = call.exchange.getRequestURI().getPath();
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher matcher = route.path.matcher(path);
            if (!matcher.matches()) continue;
            pathKnown = true;
            if (!method.matches(route.method)) continue;
            call.path = matcher;
            Object result;
            synchronized (backend) {
                if (route.signedIn) call.user = backend.user(call.authorization());
                result = route.handler.handle(call);
            }
            return result instanceof Reply ? (Reply) result : json(200, result);
        }
        throw pathKnown ? Backend.fail(405, Backend.BAD_REQUEST, "method_not_allowed", method + " " + path)
                : Backend.fail(404, Backend.NOT_FOUND, "not_found", path);
    }

    private static Reply json(int status, Object body) {
        String text = body instanceof JSONArray || body instanceof JSONObject ? body.toString() : String.valueOf(body);
        return new Reply(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), null);
    }
}
