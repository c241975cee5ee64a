// Stand-in for the app's web back end (catalog, version, stock, login and order endpoints under
// base_url, the images under base_url_images, and the page at view_info_url). A small local HTTP
// server whose replies are computed from the data files in stubs/backend/data and the request.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Runs a loopback-only HTTP server whose single handler routes each request by method and path.
 * GET requests under /images/ and for /info.html are served as files from the data folder, and
 * only files that stay inside that folder after normalizing are sent. Every other request re-reads
 * catalog.json (and stock.json or users.json where needed), so edits to the data files take effect
 * without a restart. Its four POST endpoints reply with status 200 even when they reject a
 * request, putting the problem under "errors": an object for send_mail, a one-element array
 * otherwise. Unknown routes get 404 and thrown exceptions get 500. Orders accepted by send_server
 * go into one shared list, guarded by its own monitor, which orders() returns as a copy.
 */
public class BackendStandIn {
    public static final int DEFAULT_PORT = 18089;
    private static final String JSON = "application/json; charset=utf-8";
    private static final List<JSONObject> ORDERS = new ArrayList<>();
    private static HttpServer server;

    /** Starts on port args[0] (default 18089) and runs until the process is killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Back-end stand-in on http://localhost:" + port + "/ serving " + dataDir().toAbsolutePath());
    }

    /** Starts the server on localhost, or returns the one already running. */
    public static synchronized HttpServer start(int port) throws IOException {
        if (server == null) {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.createContext("/", BackendStandIn::handle);
            s.start();
            server = s;
        }
        return server;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The orders accepted by send_server so far. */
    public static List<JSONObject> orders() {
        synchronized (ORDERS) {
            return new ArrayList<>(ORDERS);
        }
    }

    /** System property backend.data, else stubs/backend/data under the working directory. */
    static Path dataDir() {
        return Paths.get(System.getProperty("backend.data", "stubs/backend/data")).toAbsolutePath().normalize();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("GET") && path.startsWith("/images/")) {
                file(ex, dataDir().resolve("images"), path.substring(8), "image/png");
                return;
            }
            if (method.equals("GET") && path.equals("/info.html")) {
                file(ex, dataDir(), "info.html", "text/html; charset=utf-8");
                return;
            }
            JSONObject catalog = (JSONObject) data("catalog.json");
            String body = read(ex.getRequestBody());
            Object reply;
            switch (method + " " + path) {
                case "GET /api/categories": reply = catalog.getJSONArray("categories"); break;
                case "GET /api/products": reply = catalog.getJSONArray("products"); break;
                case "GET /api/products/pictures": reply = catalog.getJSONArray("product_pictures"); break;
                case "GET /api/lifestyles": reply = catalog.getJSONArray("lifestyles"); break;
                case "GET /api/version": reply = new JSONArray().put(catalog.getJSONObject("version")); break;
                case "POST /api/stock": reply = stock(body); break;
                case "POST /api/login": reply = login(body); break;
                case "POST /api/send_mail": reply = sendMail(body, catalog); break;
                case "POST /api/send_server": reply = sendServer(body, catalog); break;
                default:
                    send(ex, 404, "text/plain", "Not found: " + method + " " + path);
                    return;
            }
            send(ex, 200, JSON, reply.toString());
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString());
        }
    }

    /** Body {id_device, products: [ids]}: each product's stock, keyed by its id. */
    private static JSONObject stock(String body) throws IOException, JSONException {
        JSONObject stock = (JSONObject) data("stock.json");
        Object request = parse(body);
        JSONArray ids = request instanceof JSONObject ? ((JSONObject) request).optJSONArray("products") : null;
        if (ids == null || ids.length() == 0) {
            return errorList(null, "No products were asked for.");
        }
        JSONObject reply = new JSONObject();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.get(i).toString();
            if (!stock.has(id)) {
                return errorList(null, "No stock information for product " + id + ".");
            }
            reply.put(id, stock.getJSONObject(id));
        }
        return reply;
    }

    /** Form fields email, password, id_device: the matching user without its password. */
    private static JSONObject login(String body) throws IOException, JSONException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONArray users = (JSONArray) data("users.json");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("email").equalsIgnoreCase(String.valueOf(form.get("email")))
                    && user.getString("password").equals(form.get("password"))) {
                return new JSONObject().put("customer_id", user.getString("customer_id"))
                        .put("firstname", user.getString("firstname"))
                        .put("lastname", user.getString("lastname"))
                        .put("email", user.getString("email"));
            }
        }
        return errorList("Sign in failed", "The e-mail or password is not correct.");
    }

    /** Body [order with email]: sends the quote by e-mail (here: prints it). */
    private static JSONObject sendMail(String body, JSONObject catalog) throws JSONException {
        JSONObject order = firstOrder(body);
        String problem = check(order, catalog);
        if (problem == null && order.optString("email").trim().isEmpty()) {
            problem = "No e-mail address was given.";
        }
        if (problem != null) {
            return new JSONObject().put("errors", new JSONObject().put("message", problem));
        }
        System.out.println("send_mail: quote " + order.optString("app_quote_id") + " to " + order.getString("email"));
        return new JSONObject().put("app_quote_id", true);
    }

    /** Body [order with shipping_information]: keeps and prints the order. */
    private static JSONObject sendServer(String body, JSONObject catalog) throws JSONException {
        JSONObject order = firstOrder(body);
        String problem = check(order, catalog);
        if (problem == null && order.optJSONObject("shipping_information") == null) {
            problem = "The shipping information is missing.";
        }
        if (problem != null) {
            return errorList(null, problem);
        }
        synchronized (ORDERS) {
            ORDERS.add(order);
            System.out.println("send_server: order " + ORDERS.size() + "\n" + order.toString(2));
        }
        return new JSONObject().put("new_status", 1);
    }

    /** The order's problem, or null when it has products of the catalog in positive quantities. */
    private static String check(JSONObject order, JSONObject catalog) throws JSONException {
        if (order == null) {
            return "No order was sent.";
        }
        JSONArray products = order.optJSONArray("products");
        if (products == null || products.length() == 0) {
            return "The order has no products.";
        }
        JSONArray known = catalog.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            String id = product == null ? "" : product.optString("product_id");
            boolean found = false;
            for (int j = 0; j < known.length() && !found; j++) {
                found = known.getJSONObject(j).getString("product_id").equals(id);
            }
            if (!found) {
                return "Unknown product " + id + ".";
            }
            if (product.optInt("quantity") <= 0) {
                return "Product " + id + " has no quantity.";
            }
        }
        return null;
    }

    private static JSONObject firstOrder(String body) {
        Object value = parse(body);
        return value instanceof JSONArray ? ((JSONArray) value).optJSONObject(0) : null;
    }

    private static JSONObject errorList(String title, String message) throws JSONException {
        JSONObject error = new JSONObject().put("message", message);
        if (title != null) {
            error.put("title", title);
        }
        return new JSONObject().put("errors", new JSONArray().put(error));
    }

    /** The JSON value in the text, or null when it is not JSON. */
    private static Object parse(String text) {
        try {
            return new JSONTokener(text).nextValue();
        } catch (JSONException e) {
            return null;
        }
    }

    private static Object data(String name) throws IOException, JSONException {
        return new JSONTokener(new String(Files.readAllBytes(dataDir().resolve(name)), StandardCharsets.UTF_8)).nextValue();
    }

    /** Sends the file name from folder dir, if it is inside that folder. */
    private static void file(HttpExchange ex, Path dir, String name, String type) throws IOException {
        Path file = dir.resolve(name).normalize();
        if (file.startsWith(dir) && Files.isRegularFile(file)) {
            send(ex, 200, type, Files.readAllBytes(file));
        } else {
            send(ex, 404, "text/plain", "Not found: " + ex.getRequestURI().getPath());
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
