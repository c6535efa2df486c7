package linguist.license;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;

import linguist.AppPreferences;

/**
 * Checks a licence against the licence server's WooCommerce REST API at
 * AppPreferences.licenseServerUrl. Only a valid answer activates; a refusal or an error never does.
 */
public class LicenseActivation {

    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();
    private static volatile String connectionError = null;
    /** The product of the last order found with its billing e-mail, or -1. */
    private static volatile int orderedProductId = -1;

    /**
     * Returns the product id of the order's first item when the order exists and its billing
     * e-mail equals email (ignoring case), else -1.
     */
    public static int connectToWooCommerceOrders(int orderNo, String email) {
        orderedProductId = -1;
        JSONObject order = get("/wp-json/wc/v3/orders/" + orderNo);
        if (order == null || !email.trim().equalsIgnoreCase(order.optJSONObject("billing", new JSONObject()).optString("email"))) {
            return -1;
        }
        try {
            orderedProductId = order.getJSONArray("line_items").getJSONObject(0).getInt("product_id");
            return orderedProductId;
        } catch (JSONException ex) {
            return -1;
        }
    }

    /**
     * Returns 0 when the product exists and is published, else -1. The product of an order just
     * found activates the licence as a full one; any other product (the trial) only answers, and
     * the caller decides.
     */
    public static int connectToWooCommerceProduct(int productId) {
        JSONObject product = get("/wp-json/wc/v3/products/" + productId);
        if (product == null || product.optInt("id", -1) != productId || !"publish".equals(product.optString("status"))) {
            return -1;
        }
        if (productId == orderedProductId) {
            AppPreferences.licenseActivation = 1;
            AppPreferences.lastLicenseCheckResult = "full";
        }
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
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
                    .timeout(Duration.ofSeconds(30)).header("Accept", "application/json").GET().build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200) {
                return new JSONObject(response.body());
            }
            if (response.statusCode() != 404) {
                connectionError = "The license server answered with status " + response.statusCode() + ".";
            }
        } catch (IOException | JSONException | IllegalArgumentException ex) {
            connectionError = "Cannot connect to the license server at " + base + " (" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName()) + ").";
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            connectionError = "The license check was interrupted.";
        }
        return null;
    }
}
