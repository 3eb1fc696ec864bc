/*
 * Tests the tracking flow under Robolectric against a fresh StubServer for each test, which
 * accepts only driver D001. setUp clears the shared TmsApiClient, points the API at the stub and
 * creates an activity without resuming it. The tests call Api.startLocationService, build
 * GpsService from the intent it queued, and feed location fixes. They check results through
 * stub.nextPoint, which waits for each point the server stored. tearDown closes the server process
 * and destroys the activity unless the test has already done so.
 */
package com.sybero.mdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import unnamed.LocationUploadTask;
import unnamed.TmsApiClient;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
    /**
     * Receives every report passed to the first callback through reports::add; a blocking queue
     * lets tests poll for reports whatever thread delivered them.
     */
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    private StubServer stub;
    private ActivityController<AppCompatActivity> activityController;
    private AppCompatActivity activity;
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        // Only D001 is accepted by this server; X999 and the empty code are refused.
        stub = new StubServer("D001");
        // A new shared client, so that an upload still retrying from an earlier test keeps its own.
        TmsApiClient.instance = null;
        // The tests read TmsApiClient.instance straight after this call, so it must leave a client
        // in place even though the field was just cleared.
        Api.setBaseUrl(stub.url + "/trace", stub.url + "/login");
        // The activity is created but not resumed; the tests need only a context and its shadow's
        // queues of started and stopped services.
        activityController = Robolectric.buildActivity(AppCompatActivity.class).create();
        activity = activityController.get();
        locationManager = activity.getSystemService(LocationManager.class);
    }

    @After
    public void tearDown() {
        stub.close();
        // startLocationServiceStartsGpsServiceForTheDriver destroys the activity itself, and
        // destroying it twice would fail.
        if (!activity.isDestroyed()) {
            activityController.destroy();
        }
    }

    private void grantLocation() {
        // All three permissions are granted; startLocationServiceChecksInItsOrder grants only the
        // first two to reach code 1004.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    private static Location fix(String provider, double longitude, double latitude) {
        Location location = new Location(provider);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        return location;
    }

    private static int code(String result) throws Exception {
        return new JSONObject(result).getInt("code");
    }

    /** Starts tracking as the host does, then runs GpsService with the intent it was sent. */
    private ServiceController<GpsService> startTrackedService() throws Exception {
        grantLocation();
        // Code 0 means the start request was accepted; the intent it queued is what the system
        // would deliver to GpsService.
        assertEquals(0, code(Api.startLocationService(activity, "D001", reports::add)));
        Intent intent = shadowOf(activity).getNextStartedService();
        return Robolectric.buildService(GpsService.class, intent).create().startCommand(0, 1);
    }

    /** The shared client's later calls go to the URLs set last. */
    @Test
    public void setBaseUrlPointsTheSharedClientAtTheServer() {
        // The /login endpoint knows D001, so the check passes; after the URLs move to /none the
        // same driver is refused.
        assertTrue(TmsApiClient.instance.checkDriver("D001"));
        Api.setBaseUrl(stub.url + "/none", stub.url + "/none");
        assertFalse(TmsApiClient.instance.checkDriver("D001"));
    }

    private void broadcastReport() {
        // Sends the same broadcast the service uses for reports, with "{}" as data, and idles the
        // main looper so the receivers run.
        activity.sendBroadcast(new Intent("com.sybero.mdp.updateLocation").setPackage(activity.getPackageName()).putExtra("data", "{}"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A known driver starts GpsService for that driver; only the last callback gets reports, while its activity lives. */
    @Test
    public void startLocationServiceStartsGpsServiceForTheDriver() throws Exception {
        grantLocation();
        assertEquals(0, code(Api.startLocationService(activity, "D001", reports::add)));
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(GpsService.class.getName(), intent.getComponent().getClassName());
        assertEquals("D001", intent.getStringExtra("driverCode"));
        assertEquals(activity.getPackageName(), intent.getPackage());

        BlockingQueue<String> later = new LinkedBlockingQueue<>();
        // A second start with a new callback replaces the first: the next report reaches only
        // later, and reports stays empty.
        assertEquals(0, code(Api.startLocationService(activity, "D001", later::add)));
        broadcastReport();
        assertEquals(0, reports.size());
        assertEquals("{}", later.poll());
        // Once the activity is destroyed, a further broadcast reaches no callback, so later stays
        // empty.
        activityController.destroy();
        broadcastReport();
        assertTrue(later.isEmpty());
    }

    @Test
    public void startLocationServiceChecksInItsOrder() throws Exception {
        ShadowLocationManager providers = shadowOf(locationManager);
        // Each call below fixes only what the previous one failed on, so the codes show the order
        // of the checks. The order is 1002 for a null activity, 1000 with both providers off, 1001
        // for an empty driver, 1003 for a refused driver, and 1004 without background location.
        assertEquals(1002, code(Api.startLocationService(null, "D001")));
        providers.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        providers.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(1000, code(Api.startLocationService(activity, "")));
        // With no provider on, the location settings screen is opened for the user.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        providers.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals(1001, code(Api.startLocationService(activity, "")));
        assertEquals(1003, code(Api.startLocationService(activity, "X999")));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(1004, code(Api.startLocationService(activity, "D001")));
        // Fine and coarse location alone are not enough; the missing background permission is
        // requested and no service is started.
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(activity).getNextStartedService());

        // Before API 29 there is no background permission: the service starts and tracks without it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertEquals(0, code(Api.startLocationService(activity, "D001")));
            Robolectric.buildService(GpsService.class, shadowOf(activity).getNextStartedService()).create();
            assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        } finally {
            // Restored in the finally block so that a failed assertion does not leave the lowered
            // SDK level behind.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    /** The service reports the last known fixes once, listens, and runs in the foreground under the app's label. */
    @Test
    public void gpsServiceTracksInTheForegroundUnderTheAppLabel() throws Exception {
        // GPS and network each have a last known fix, so the first point shows how the two are
        // combined.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 121.5, 31.2));
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 121.4, 31.1));
        GpsService service = startTrackedService().get();

        JSONObject seeded = stub.nextPoint();
        // The longitude 121.5 comes from the GPS fix and latitudeN 31.1 from the network fix, so
        // one point holds both providers' positions.
        assertEquals(121.5, seeded.getDouble("longitude"), 1e-9);
        assertEquals(31.1, seeded.getDouble("latitudeN"), 1e-9);
        // Exactly one listener per provider means the service subscribed once to GPS and once to
        // network.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // The notification must be ongoing, and its channel is named with the app label read from
        // the package manager.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        String label = activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()).toString();
        assertEquals(label, activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getName());
    }

    @Test
    public void gpsServiceStopsItselfWithoutDriverCode() {
        // An empty driverCode makes the service stop itself rather than track.
        Intent intent = new Intent(activity, GpsService.class).putExtra("driverCode", "");
        GpsService service = Robolectric.buildService(GpsService.class, intent).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Each GPS fix is stored by the server with the latest network fix, and reaches the callback. */
    @Test
    public void eachGpsFixIsUploadedAndBroadcast() throws Exception {
        startTrackedService();
        // The first stored point and any reports come from the start itself; they are discarded so
        // that only the simulated fixes are checked.
        stub.nextPoint();
        reports.clear();
        // The network fix comes first, so the GPS fix that follows is stored together with it.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 116.3, 39.9));
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 116.4, 40.0));
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject point = stub.nextPoint();
        assertEquals("D001", point.getString("driverCode"));
        // The GPS fix gives longitude 116.4 and latitude 40.0, while longitudeN 116.3 comes from
        // the earlier network fix.
        assertEquals(116.4, point.getDouble("longitude"), 1e-9);
        assertEquals(40.0, point.getDouble("latitude"), 1e-9);
        assertEquals(116.3, point.getDouble("longitudeN"), 1e-9);
        // The callback receives the very JSON the server stored.
        assertEquals(point.toString(), new JSONObject(reports.poll()).toString());
    }

    @Test
    public void uploadFetchesANewTokenAfter401AndPostsAgain() throws Exception {
        assertTrue(TmsApiClient.instance.checkDriver("D001"));
        // A valid token is fetched first and then overwritten, so the first upload carries a token
        // the stub rejects.
        TmsApiClient.instance.token = "expired";
        // run() is called directly, so the upload and its retry happen on this thread before the
        // assertions.
        new LocationUploadTask(new JSONObject().put("driverCode", "D001").put("longitude", 1.5)).run();
        assertEquals(1.5, stub.nextPoint().getDouble("longitude"), 1e-9);
        // The point was stored only after a retry, and the shared client now holds the new token
        // instead of the expired one.
        assertNotEquals("expired", TmsApiClient.instance.token);
    }

    /** Stopping removes the location listeners and the notification. */
    @Test
    public void stopLocationServiceEndsTracking() throws Exception {
        ServiceController<GpsService> controller = startTrackedService();
        Api.stopLocationService();
        // The stop request is recorded against GpsService; the controller then destroys the
        // service, as the system would.
        assertEquals(GpsService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        // Destroying the service leaves no location listeners and no active notification.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertEquals(0, activity.getSystemService(NotificationManager.class).getActiveNotifications().length);
    }
}
