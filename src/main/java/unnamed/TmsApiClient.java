package unnamed;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Client of the transport management server. The host app sets both URLs through
 * Api.setBaseUrl; the login URL checks a driver and hands out the token that the trace URL needs.
 */
public final class TmsApiClient {
    public static TmsApiClient instance;
    public String traceUrl = "";
    public String loginUrl = "";
    public String token = "";
    public String driverCode = "";

    public TmsApiClient() {
    }

    public void setBaseUrls(String traceUrl, String loginUrl) {
        this.traceUrl = traceUrl;
        this.loginUrl = loginUrl;
    }

    /**
     * True when the server accepts the driver; the driver and its token are then kept for the
     * uploads.
     */
    public boolean checkDriver(String driver) {
        JSONObject res = login(driver);
        if (res.optInt("code", -1) != 0) {
            return false;
        }
        this.driverCode = driver;
        this.token = res.optString("token");
        return true;
    }

    /**
     * A new token for the kept driver, or an empty one when the server refuses it.
     */
    public String fetchToken() {
        return login(this.driverCode).optString("token");
    }

    /**
     * Runs the request on a worker thread and joins it, so that it may be called from the main
     * thread, where Android allows no network.
     */
    private JSONObject login(String driver) {
        JSONObject[] responses = new JSONObject[1];
        try {
            JSONObject data = new JSONObject();
            data.put("driverCode", driver);
            Thread thread = new Thread(new SyncRequestTask(this, responses, this.loginUrl, data, null));
            thread.start();
            thread.join();
        } catch (JSONException | InterruptedException e) {
            return failure(e);
        }
        return responses[0];
    }

    /**
     * POSTs the JSON with the token and returns the server's JSON reply. A failed call returns
     * code -1, which the callers treat as any other non-zero code.
     */
    public static JSONObject postJson(String url, JSONObject data, String token) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (token != null) {
                conn.setRequestProperty("token", token);
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            return failure(e);
        }
    }

    private static JSONObject failure(Exception e) {
        Log.v("TmsApiClient", String.valueOf(e));
        return new JSONObject(Collections.singletonMap("code", -1));
    }
}
