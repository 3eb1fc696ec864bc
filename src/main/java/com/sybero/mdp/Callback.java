package com.sybero.mdp;

/**
 * 定位结果回调，由宿主应用实现，传给 Api.startLocationService
 */
public interface Callback {
    /**
     * @param data: 每次上报的定位数据（JSON字符串）
     */
    void onResult(String data);
}
