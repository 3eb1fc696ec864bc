package com.sybero.mdp;

import com.sybero.mdp.gps.LocationService;

/**
 * @功能:定位服务，定时采集手机的gps值，上报给服务器
 **/
public class GpsService extends LocationService {
}
