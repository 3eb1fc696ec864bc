/*
 * Foreground Android service that runs location tracking for one driver. On creation it builds a
 * LocationTracker when fine location is granted, plus background location from API 29. The tracker
 * reads the service's driverCode on every report. Each start command takes the driver code from
 * the intent. When the intent names a package, it posts a persistent notification labelled from
 * that package and enters the foreground. On destroy it removes the tracker's listeners from the
 * LocationManager and leaves the foreground.
 */
package com.sybero.mdp.gps;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import unnamed.LocationTracker;

public class LocationService extends Service {
    private static final String TAG = "GpsService";
    /**
     * Both notify and startForeground use this id, so the foreground notification replaces the
     * posted one instead of adding a second.
     */
    private static final int NOTIFICATION_ID = 6;
    private LocationTracker gps = null; //gps定位
    private LocationTracker network = null; //基站定位
    private boolean threadDisable = false;
    private boolean isRemove = false;
    /**
     * Starts empty and is only set by onStartCommand. That runs after onCreate has already built
     * the tracker, so the tracker's first report, sent from its constructor, carries the empty
     * value.
     */
    public String driverCode = "";
    String token = "";

    public LocationService() {
    }

    /**
     * Returns null instead of throwing when the LocationTracker constructor fails, for example
     * because requesting updates threw; initGps then stores that null.
     */
    private LocationTracker getGps() {
        LocationTracker myGps = null;
        try {
            myGps = new LocationTracker(this);
        } catch (Exception e) {
        }
        return myGps;
    }

    /**
     * Background location (from API 29, where it exists) is required on top of fine location; if
     * either is missing, no tracker is created.
     */
    private boolean checkPermissionGps() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    private boolean checkPermissionNetwork() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    public void createNotification(IconCompat icon, String name) {

        // The id embeds the current time in milliseconds, so calls made in different milliseconds
        // each register a new channel on API 26 and above.
        String channelId = "channelId" + System.currentTimeMillis();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

        builder.setContentText("运单轨迹服务"); // 内容
        builder.setContentTitle("");  // 主题
        builder.setSmallIcon(icon);
        builder.setAutoCancel(false);//用户点击后不自动消失
        builder.setShowWhen(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setOngoing(true);//常驻通知
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// 判断如果是8.0以上，通知必须要有个channel
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channelId);
        }
        Notification notification = builder.build();
        builder.setContentIntent(null);
        notificationManager.notify(NOTIFICATION_ID, notification);
        // A service started through startForegroundService must make this call within the
        // platform's time limit; here that only happens when the start intent names a package.
        this.startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initGps();
    }

    /**
     * A tracker is created only when none exists and the permission check passes; in every other
     * case, including a tracker already present, gps ends up null.
     */
    public void initGps() {
        if (gps == null && checkPermissionGps()) {
            gps = getGps();
        } else {
            gps = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing or empty driver code asks the service to stop, but the method still goes on to
        // build the notification, and the previous driverCode is kept.
        String driverCode = intent.getStringExtra("driverCode");
        if (driverCode == null || driverCode.isEmpty()) {
            stopSelf();
        } else {
            this.driverCode = driverCode;
        }
        IconCompat icon = null;
        String name = "定位服务";
        // LocationStarter sets this to the caller's own package; when it is null, no notification
        // is posted and startForeground is not called.
        String packageName = intent.getPackage();
        if (packageName != null) {
            final PackageManager pm = getPackageManager();
            ApplicationInfo applicationInfo;
            try {
                applicationInfo = pm.getApplicationInfo(packageName, 0);
                name = pm.getApplicationLabel(applicationInfo).toString();
                Drawable drawable = pm.getApplicationIcon(applicationInfo);
                // The app icon drawable is drawn at its intrinsic size into an ARGB bitmap so that
                // IconCompat can wrap it as the notification's small icon.
                Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                icon = IconCompat.createWithBitmap(bitmap);
                Log.d("MyService", "应用名称: " + name);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            createNotification(icon, name);
        }
        // If the system kills the service, it restarts it with the last intent, so driverCode is
        // read again from the extra.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        threadDisable = true;
        // Updates are removed only when the tracker still has its GPS listener and fine or coarse
        // location is still granted; the gps reference itself is dropped in every case.
        if (gps != null) {
            // 移除定位监听
            if (gps.locationManager != null) {
                if (gps.gpsListener != null) {
                    if (ActivityCompat.checkSelfPermission(gps.service, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(gps.service, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        gps.locationManager.removeUpdates(gps.gpsListener);
                        gps.locationManager.removeUpdates(gps.networkListener);
                        gps.gpsListener = null;
                        gps.networkListener = null;
                        gps.locationManager = null;
                    }
                } else {
                    gps.locationManager = null;
                }
            }
            gps = null;
        }
        // Passing true also removes the ongoing notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns null, so clients can only start and stop this service.
        return null;
    }
}
