/*
 * Runnable that posts one location report to the client's trace URL and retries while the response
 * code is not 0, for at most three attempts in all.
 */
package unnamed;

import android.util.Log;

import org.json.JSONObject;

public final class LocationUploadTask implements Runnable {
    public final JSONObject data;

    public LocationUploadTask(JSONObject data) {
        this.data = data;
    }

    @Override
    public final void run() {
        if (TmsApiClient.instance == null) {
            TmsApiClient.instance = new TmsApiClient();
        }
        TmsApiClient client = TmsApiClient.instance;

        // 上报失败时最多尝试3次，401时刷新token
        int repeatTimes = 0;
        int code;
        do {
            try {
                JSONObject res = TmsApiClient.postJson(client.traceUrl, data, client.token);
                Log.v("send data", res.toString());
                repeatTimes += 1;
                if (res.getInt("code") != 0) {
                    if (res.getInt("code") == 401) {
                        client.token = client.fetchToken();
                    }
                    Thread.sleep(2_000);
                }
                code = res.getInt("code");
            } catch (Exception e) {
                return;
            }
        } while (code != 0 && repeatTimes < 3);
    }
}
