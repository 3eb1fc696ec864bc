/*
 * Runs a host activity under Robolectric against a server that is already running, with its base
 * URL taken from the tms system property. The test first sets up the device: NFC hardware present
 * and enabled, and all three location permissions granted. It then creates and resumes the
 * activity and requests tracking for three driver codes. It builds GpsService from the intent the
 * activity sent, delivers three location fixes 30 simulated seconds apart, and dispatches NFC tags
 * before and after the pause. Finally it stops the service and prints what is left; every result
 * goes to standard output and nothing is asserted.
 */
package com.sybero.mdp.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;

import com.sybero.mdp.Api;
import com.sybero.mdp.GpsService;
import com.sybero.mdp.NfcUtils;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;

/**
 * The example: a host app's activity uses the library as a host does, and Robolectric plays the
 * Android system's part (permissions, starting and destroying the service, location fixes, NFC
 * tags). It talks to the server stand-in, started first (README):
 * mvn -B test -Dtest=HostExample -Dtms=http://127.0.0.1:8090
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** The host app's activity. */
    public static class HostActivity extends AppCompatActivity {
        /**
         * Taken once when the activity is constructed; the listener, start, resume and pause calls
         * below all go through this one object.
         */
        private final NfcUtils nfc = NfcUtils.getInstance();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompatActivity needs an AppCompat theme, so it is set before super.onCreate
            // builds the activity's window.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
            // Without -Dtms the local default is used; both endpoints hang off the same base, for
            // example base + "/trace" and base + "/login".
            String server = System.getProperty("tms", "http://127.0.0.1:8090");
            Api.setBaseUrl(server + "/trace", server + "/login");
            // Each tag's id is printed in hex, two digits per byte, so an id {0x04, 0x5A} prints
            // as 045A.
            nfc.setNfcListener(tag -> System.out.println("NFC tag read: " + nfc.ByteArrayToHexString(tag.getId())));
            // The start call returns a JSON result whose code says whether NFC is ready, so the
            // printed text shows the device state set up in run().
            System.out.println("onStartNfcAdapter: " + nfc.onStartNfcAdapter(this));
        }

        @Override
        protected void onResume() {
            super.onResume();
            // Reader mode is turned on here and off in onPause, so tags reach the listener only
            // while the activity is resumed.
            nfc.onResumeNfcAdapter(this);
        }

        @Override
        protected void onPause() {
            nfc.onPauseNfcAdapter(this);
            super.onPause();
        }

        String track(String driver) throws JSONException {
            // Returns the JSON result string of the start request; the callback prints each
            // location report delivered for this driver.
            return Api.startLocationService(this, driver, data -> System.out.println("callback: " + data));
        }
    }

    /**
     * Only the provider and coordinates are set; the caller stamps the elapsed-realtime time just
     * before delivering the fix.
     */
    private static Location fix(String provider, double longitude, double latitude) {
        Location location = new Location(provider);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        return location;
    }

    @Test
    public void run() throws Exception {
        // The device: NFC hardware turned on, location permissions granted by the user.
        Application app = RuntimeEnvironment.getApplication();
        // The hardware flag and the FEATURE_NFC system feature are both set so that
        // NfcAdapter.getDefaultAdapter returns an adapter rather than null.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter nfcAdapter = shadowOf(NfcAdapter.getDefaultAdapter(app));
        nfcAdapter.setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        // setup() runs create, start and resume, so onStartNfcAdapter has printed and reader mode
        // is on before any tag is dispatched.
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity host = controller.get();
        // One driver unknown to the server, an empty code and a known one; each printed result
        // code shows how the request was answered.
        for (String driver : new String[]{"NOBODY", "", "D001"}) {
            System.out.println("startLocationService(\"" + driver + "\"): " + host.track(driver));
        }

        // Android starts the service that the activity asked for, with the intent it sent.
        ServiceController<GpsService> service = Robolectric
                .buildService(GpsService.class, shadowOf(host).getNextStartedService()).create().startCommand(0, 1);
        // Prints the notification the service posted when it went into the foreground.
        System.out.println("foreground notification: " + shadowOf(service.get()).getLastForegroundNotification());
        LocationManager locationManager = host.getSystemService(LocationManager.class);
        for (Location location : new Location[]{fix(LocationManager.GPS_PROVIDER, 121.47, 31.23),
                fix(LocationManager.NETWORK_PROVIDER, 121.46, 31.22), fix(LocationManager.GPS_PROVIDER, 121.48, 31.24)}) {
            // The clock is advanced first and the fix is stamped after, so each fix carries the
            // current elapsed time rather than a stale one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // GPS is read every 30 s
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(location);
            // Runs whatever the simulated fix queued on the main looper, so the service handles it
            // before the next round.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Both tags arrive while the activity is resumed, so their ids print as 045A1C7F and
        // 08B23E.
        for (byte[] id : new byte[][]{{0x04, 0x5A, 0x1C, 0x7F}, {0x08, (byte) 0xB2, 0x3E}}) {
            nfcAdapter.dispatchTagDiscovered(Tag.createMockTag(id, new int[0], new Bundle[0], 0));
        }
        // The pause disables reader mode, so the tag presented next is not expected to print.
        controller.pause();
        System.out.println("after onPause, a tag 01020304 is presented");
        nfcAdapter.dispatchTagDiscovered(Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[0], new Bundle[0], 0));

        Thread.sleep(1_000); // lets the upload threads finish
        Api.stopLocationService();
        // The service is destroyed only if a stop was recorded, so its onDestroy runs just as the
        // system would run it.
        if (shadowOf(host).getNextStoppedService() != null) {
            service.destroy();
        }
        // After the destroy this count is expected to be zero, matching what LocationTrackingTest
        // asserts for a stopped service.
        System.out.println("location listeners left: " + shadowOf(locationManager).getLocationUpdateListeners().size());
    }
}
