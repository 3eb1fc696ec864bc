/*
 * Runnable that makes one postJson call and writes the response into slot 0 of the caller's array,
 * so another thread can read the result after this one finishes.
 */
package unnamed;

import org.json.JSONObject;

public final class SyncRequestTask implements Runnable {
    public final JSONObject[] responses;
    public final String url;
    public final JSONObject data;
    public final String token;
    public final TmsApiClient client;

    public SyncRequestTask(TmsApiClient client, JSONObject[] responses, String url, JSONObject data, String token) {
        this.client = client;
        this.responses = responses;
        this.url = url;
        this.data = data;
        this.token = token;
    }

    @Override
    public final void run() {
        this.responses[0] = TmsApiClient.postJson(this.url, this.data, this.token);
    }
}
