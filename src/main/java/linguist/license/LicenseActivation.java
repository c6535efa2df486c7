package linguist.license;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import linguist.AppPreferences;

/**
 * Checks a licence against the licence server's WooCommerce REST API at
 * AppPreferences.licenseServerUrl. Only a valid answer activates; a refusal or an error never does.
 * The API's consumer key and secret, when the server needs them, come from the system properties
 * wc.consumerKey and wc.consumerSecret.
 */
public class LicenseActivation {

    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();
    private static volatile String connectionError = null;

    /**
     * Returns the product id of the order's first item when the order exists and its billing
     * e-mail equals email (ignoring case), else -1.
     */
    public static int connectToWooCommerceOrders(int orderNo, String email) {
        JSONObject order = get("/wp-json/wc/v3/orders/" + orderNo);
        if (order == null || !email.trim().equalsIgnoreCase(order.optJSONObject("billing", new JSONObject()).optString("email"))) {
            return -1;
        }
        try {
            return order.getJSONArray("line_items").getJSONObject(0).getInt("product_id");
        } catch (JSONException ex) {
            return -1;
        }
    }

    /**
     * Returns 0 and activates the licence when the product exists and is published, else -1.
     */
    public static int connectToWooCommerceProduct(int productId) {
        JSONObject product = get("/wp-json/wc/v3/products/" + productId);
        if (product == null || product.optInt("id", -1) != productId || !"publish".equals(product.optString("status"))) {
            return -1;
        }
        AppPreferences.licenseActivation = 1;
        AppPreferences.lastLicenseCheckResult = "full";
        return 0;
    }

    /** The message of the last failed connection, or null when the last call reached the server. */
    public static String getWPConnectionError() {
        return connectionError;
    }

    /** The answer's JSON on status 200; null on a refusal (404) or an error. */
    private static JSONObject get(String path) {
        connectionError = null;
        String base = AppPreferences.licenseServerUrl;
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(base + path))
                .timeout(Duration.ofSeconds(30)).header("Accept", "application/json");
        String key = System.getProperty("wc.consumerKey");
        String secret = System.getProperty("wc.consumerSecret");
        if (key != null && secret != null) {
            rb.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((key + ":" + secret).getBytes(StandardCharsets.UTF_8)));
        }
        try {
            HttpResponse<String> response = client.send(rb.GET().build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200) {
                return new JSONObject(response.body());
            }
            if (response.statusCode() != 404) {
                connectionError = "The license server answered with status " + response.statusCode() + ".";
            }
        } catch (IOException | JSONException | IllegalArgumentException ex) {
            connectionError = "Cannot connect to the license server: " + (ex.getMessage() != null ? ex.getMessage() : ex.toString());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            connectionError = "The license check was interrupted.";
        }
        return null;
    }
}
