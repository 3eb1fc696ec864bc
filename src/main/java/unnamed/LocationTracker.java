/*
 * Keeps the last GPS and network fixes for one LocationService and reports them. The constructor
 * reads both providers' last known locations, sends one report at once, then registers gpsListener
 * and networkListener with the LocationManager. After that, reports are sent only for a new GPS
 * fix or when a provider is re-enabled on the GPS listener. Network fixes only update the stored
 * value that the next report includes. Each report is uploaded on a new thread by
 * LocationUploadTask and also broadcast to the app as JSON.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.sybero.mdp.gps.LocationService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationTracker {
    public Location lastGpsLocation = null;
    public Location lastNetworkLocation = null;
    public LocationManager locationManager = null;

    /**
     * Supplies the Context for system services and permission checks, the driver code for each
     * report, and the package the broadcast is limited to.
     */
    public LocationService service = null;

    /**
     * Setup exceptions are logged and rethrown, so LocationService.getGps returns null for them.
     */
    @SuppressLint("MissingPermission")
    public LocationTracker(LocationService service) {
        try {
            this.service = service;
            this.locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
            // The chosen provider is only logged; updates below are always requested from the GPS
            // and network providers by name.
            String provider = selectBestProvider();
            logProviders();
            Log.v("Gps strProvider:", provider);

            // Either value is null when that provider has no cached fix, and reportLocation then
            // sends 0 for its coordinates.
            lastGpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            lastNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            try {
                reportLocation();
            } catch (JSONException e) {
            }
        } catch (Exception e) {
            Log.v("Gps", e.getMessage());
            throw e;
        }

        // Java runs the listener field initialisers before this constructor body, so gpsListener
        // and networkListener are already non-null here even though they are declared below.
        try {
            // GPS updates come at most every 30 s (30 * 1000 ms) with no minimum distance; network
            // updates have no minimum time or distance.
            int min = 30 * 1000;
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, min, 0, gpsListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
        } catch (Exception e) {
            Log.v("Gps", e.getMessage());
            throw e;
        }
    }


    /**
     * Each new GPS fix replaces lastGpsLocation and triggers a report that also carries the latest
     * stored network fix.
     */
    public LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                lastGpsLocation = location;
                try {
                    reportLocation();
                } catch (JSONException e) {
                }
                Log.v("onLocationChanged:", String.valueOf(lastGpsLocation.getLongitude()));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.v("onStatusChanged:", String.valueOf(status));
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onProviderEnabled(String provider) {
            Log.v("onProviderEnabled:", provider);
            try {
                // 检查定位权限
                if (ActivityCompat.checkSelfPermission(service, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(service, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                Location location = locationManager.getLastKnownLocation(provider);
                if (location == null) {
                    return;
                }
                lastGpsLocation = location;
                try {
                    reportLocation();
                } catch (JSONException e) {
                }
            } catch (Exception e) {
                Log.v("Gps", e.getMessage());
                return;
            }
            try {
                Log.v("onProviderEnabled:", String.valueOf(lastGpsLocation.getLongitude()));
            } catch (Exception e) {
                Log.v("Gps", e.getMessage());
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.v("onProviderDisabled:", provider);
            // Clearing the fix makes later reports send 0 for longitude and latitude until a new
            // GPS fix arrives.
            lastGpsLocation = null;
        }
    };

    /**
     * Network fixes are only stored; they are sent with the next report triggered from the GPS
     * side or the constructor.
     */
    public LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                lastNetworkLocation = location;
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.v("onStatusChanged:", String.valueOf(status));
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onProviderEnabled(String provider) {
            Log.v("onProviderEnabled:", provider);
            try {
                // 检查定位权限
                if (ActivityCompat.checkSelfPermission(service, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(service, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    lastNetworkLocation = location;
                }
            } catch (Exception e) {
                Log.v("Gps", e.getMessage());
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.v("onProviderDisabled:", provider);
            lastNetworkLocation = null;
        }
    };

    /**
     * Asks for an enabled provider that is fine-accurate, low-power and free, with no altitude or
     * bearing needed; getBestProvider can return null when no enabled provider fits.
     */
    public String selectBestProvider() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return locationManager.getBestProvider(criteria, true);
    }

    public void logProviders() {
        // Lists only enabled providers; nothing is stored or returned.
        List<String> providers = locationManager.getProviders(true);
        Log.v("Gps providers", providers.toString());
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            // 设备支持GPS定位
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            // 设备支持网络定位
        }
    }

    /**
     * Builds one report from the service's driver code, a time stamp formatted in the
     * Asia/Shanghai zone, and GPS and network coordinates, with 0 for any missing fix; for
     * example, with no network fix, longitudeN and latitudeN are both 0.
     */
    public void reportLocation() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("phoneNo", "");
        data.put("tmsShipmentId", "");
        data.put("driverCode", this.service.driverCode);

        if (TmsApiClient.instance == null) {
            TmsApiClient.instance = new TmsApiClient();
        }
        DateFormat format = new SimpleDateFormat("yyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String dateStr = format.format(new Date());
        data.put("traceTime", dateStr);
        data.put("longitude", lastGpsLocation == null ? 0 : lastGpsLocation.getLongitude());
        data.put("latitude", lastGpsLocation == null ? 0 : lastGpsLocation.getLatitude());
        data.put("longitudeN", lastNetworkLocation == null ? 0 : lastNetworkLocation.getLongitude());
        data.put("latitudeN", lastNetworkLocation == null ? 0 : lastNetworkLocation.getLatitude());
        Log.v("gps data:", data.toString());

        // The upload runs on its own thread so that its network call does not block the caller,
        // which is the constructor or a location callback.
        LocationUploadTask task = new LocationUploadTask(data);
        Thread thread = new Thread(task);
        thread.start();

        if (TmsApiClient.instance == null) {
            TmsApiClient.instance = new TmsApiClient();
        }
        // 广播最新定位数据
        Intent intent = new Intent("com.sybero.mdp.updateLocation");
        // Setting the package keeps the broadcast inside this app, where LocationStarter's
        // receiver listens for this action.
        intent.setPackage(this.service.getPackageName());
        intent.putExtra("data", data.toString());
        this.service.sendBroadcast(intent);
    }
}
