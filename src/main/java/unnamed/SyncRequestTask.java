package unnamed;

import org.json.JSONObject;

/**
 * Writes the response into responses[0], a slot the caller supplies and reads afterwards, so the
 * array needs at least one element.
 */
public final class SyncRequestTask implements Runnable {
    public final JSONObject[] responses;
    public final String url;
    public final JSONObject data;
    public final String token;
    public final TmsApiClient obj;

    public SyncRequestTask(TmsApiClient obj, JSONObject[] res, String url, JSONObject data, String token) {
        this.obj = obj;
        this.responses = res;
        this.url = url;
        this.data = data;
        this.token = token;
    }

    @Override
    public final void run() {
        this.responses[0] = TmsApiClient.postJson(this.url, this.data, this.token);
    }
}
