/*
 * Validates a request to start location tracking and, when it passes, starts GpsService and can
 * route its location broadcasts to a caller's callback. startTracking checks, in order, for a
 * non-null activity, an enabled GPS or network provider, a non-empty driver, the driver check on
 * the shared TmsApiClient, and granted permissions. It stops at the first failure and returns that
 * code in a JSON string. The activity is kept in static state that the permission check and
 * stopLocationService rely on. At most one callback receiver is registered at a time.
 */
package unnamed;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.sybero.mdp.Callback;
import com.sybero.mdp.GpsService;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationStarter {
    /**
     * Set by every start call with a non-null activity, even one that later fails a check;
     * checkAndRequestPermissions and stopping the service both read it.
     */
    public static AppCompatActivity currentActivity;
    // The callback receiver registered last and the activity it is registered on.
    private static BroadcastReceiver callbackReceiver;
    private static AppCompatActivity callbackActivity;
    // One observer for all activities, so that a repeated start adds none to the same one.
    private static final DefaultLifecycleObserver callbackObserver = new DefaultLifecycleObserver() {
        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            if (callbackActivity == owner) {
                unregisterCallback();
            }
        }
    };

    public static String startTracking(AppCompatActivity app, String driver, Callback callback) throws JSONException {
        // The result starts as code 0 with "success", and each failed check overwrites both
        // fields; for example, with both providers off the result is code 1000 and the settings
        // screen opens.
        JSONObject data = new JSONObject();
        data.put("code", 0);
        data.put("msg", "success");
        if (app == null) {
            data.put("code", 1002);
            data.put("msg", "app类实例为空");
        } else {
            currentActivity = app;
            LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsSet = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkSet = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean isOpen = (gpsSet || networkSet);
            if (!isOpen) {
                data.put("code", 1000);
                data.put("msg", "GPS处于禁用状态");
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                app.startActivity(intent);
            } else if (driver == null ||driver.isEmpty()) {
                data.put("code", 1001);
                data.put("msg", "司机账号为空");
            } else {
                if (TmsApiClient.instance == null) {
                    TmsApiClient.instance = new TmsApiClient();
                }
                boolean isDriver = TmsApiClient.instance.checkDriver(driver);
                if (!isDriver) {
                    data.put("code", 1003);
                    data.put("msg", "司机账号不合法");
                } else {
                    // If any permission is missing, this fires the requests and returns false, so
                    // the result is 1004 and nothing starts; the service only starts on a later
                    // call made after all are granted.
                    boolean accessLocation = checkAndRequestPermissions();
                    if (!accessLocation) {
                        data.put("code", 1004);
                        data.put("msg", "没有获得定位权限");
                    } else {
                        // 启动后台定位服务
                        Intent serviceIntent = new Intent(app, GpsService.class);
                        serviceIntent.putExtra("driverCode", driver);

                        // LocationService reads this package to label its notification and to
                        // decide whether to enter the foreground.
                        serviceIntent.setPackage(app.getPackageName());
                        // From API 26, a service started this way must call startForeground
                        // itself, which LocationService does in onStartCommand.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            app.startForegroundService(serviceIntent);
                        } else {
                            app.startService(serviceIntent);
                        }
                        if (callback != null) {
                            // Only the last callback gets reports.
                            unregisterCallback();
                            // The action matches the broadcast sent by
                            // LocationTracker.reportLocation, which limits that broadcast to this
                            // app's package.
                            IntentFilter intentFilter = new IntentFilter("com.sybero.mdp.updateLocation");
                            BroadcastReceiver receiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    // The extra holds the JSON text of the latest report, which is
                                    // passed unchanged to the callback.
                                    String data = intent.getStringExtra("data");
                                    callback.onResult(data);
                                }
                            };
                            // From API 33 a runtime receiver must state whether it is exported;
                            // not exported limits it to broadcasts from this app.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                app.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                            } else {
                                app.registerReceiver(receiver, intentFilter);
                            }
                            callbackReceiver = receiver;
                            callbackActivity = app;
                            // The receiver goes when its activity is destroyed.
                            app.getLifecycle().addObserver(callbackObserver);
                        }
                    }
                }
            }
        }
        Log.v("res", data.toString());
        return data.toString();
    }

    /**
     * Both static fields are set and cleared together, so a non-null receiver always has its
     * activity to unregister from.
     */
    private static void unregisterCallback() {
        if (callbackReceiver != null) {
            callbackActivity.unregisterReceiver(callbackReceiver);
            callbackReceiver = null;
            callbackActivity = null;
        }
    }

    /**
     * Requires currentActivity to be set. Each missing permission gets its own request, and the
     * result is true only when all three are already granted (background location from API 29,
     * where it exists).
     */
    public static boolean checkAndRequestPermissions() {
        boolean allPermissionsGranted = true;

        // Each missing permission is requested in its own call, with request code 1 for fine
        // location and 2 for coarse and background location.
        if (ActivityCompat.checkSelfPermission(currentActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 定位权限未授予，动态申请
            ActivityCompat.requestPermissions(currentActivity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
            allPermissionsGranted = false;
        }

        if (ActivityCompat.checkSelfPermission(currentActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 定位权限未授予，动态申请
            ActivityCompat.requestPermissions(currentActivity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    2);
            allPermissionsGranted = false;
        }

        // On API levels below 29 this check is skipped, so fine and coarse location alone decide
        // the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ActivityCompat.checkSelfPermission(currentActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 定位权限未授予，动态申请
            ActivityCompat.requestPermissions(currentActivity,
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    2);
            allPermissionsGranted = false;
        }


        return allPermissionsGranted;
    }
}
