/*
 * Public entry points that forward to the shared client and the location starter. Base URLs go to
 * the lazily created TmsApiClient singleton, starting tracking goes to
 * LocationStarter.startTracking, and stopping asks GpsService to stop through the activity kept by
 * the last start.
 */
package com.sybero.mdp;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;

import unnamed.LocationStarter;
import unnamed.TmsApiClient;

/**
 * 对外开放的Api应用程序接口<br>
 */
public class Api {
	/**
	 * 修改URL服务
	 */
	public static void setBaseUrl(String traceUrl, String loginUrl) {
		// The client singleton is created on first use, so URLs can be set before any tracking
		// starts.
		if (TmsApiClient.instance == null) {
			TmsApiClient.instance = new TmsApiClient();
		}
		TmsApiClient.instance.setBaseUrls(traceUrl, loginUrl);
	}

	/**
	 * @功能: 启动后台定位服务
	 * @param:app: activity实例
	 *           driver: 司机账号
	 * @return: 0 正常  非0异常  1000：GPS处于禁用状态
	 */
	public static String startLocationService(AppCompatActivity app, String driver, Callback callback) throws JSONException {
		return LocationStarter.startTracking(app, driver, callback);
	}

	/**
	 * @功能: 启动后台定位服务（无回调）
	 * @param: app: activity实例
	 *           driver: 司机账号
	 **/
	public static String startLocationService(AppCompatActivity app, String driver) throws JSONException {
		return LocationStarter.startTracking(app, driver, null);
	}

	/**
	 * @功能: 停止后台服务
	 **/
	public static void stopLocationService() {
		// Does nothing until a start call has stored an activity, because that activity is the
		// Context used to stop the service.
		if (LocationStarter.currentActivity != null) {
			LocationStarter.currentActivity.stopService(new Intent(LocationStarter.currentActivity, GpsService.class));
		}
	}
}
