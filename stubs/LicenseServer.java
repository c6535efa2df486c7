// Stand-in for the licence server's WooCommerce REST API (orders and products under /wp-json/wc/v3).
// Run: java stubs/LicenseServer.java PORT, then point AppPreferences.licenseServerUrl at http://127.0.0.1:PORT
// It always refuses: every order and every product is unknown.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", LicenseServer::handle);
        server.start();
        System.out.println("License stand-in listening on port " + args[0]);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String code;
        if (path.startsWith("/wp-json/wc/v3/orders/")) {
            code = "woocommerce_rest_shop_order_invalid_id";
        } else if (path.startsWith("/wp-json/wc/v3/products/")) {
            code = "woocommerce_rest_product_invalid_id";
        } else {
            code = "rest_no_route";
        }
        byte[] body = ("{\"code\":\"" + code + "\",\"message\":\"" + (code.equals("rest_no_route") ? "No route was found matching the URL and request method." : "Invalid ID.")
                + "\",\"data\":{\"status\":404}}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(404, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
