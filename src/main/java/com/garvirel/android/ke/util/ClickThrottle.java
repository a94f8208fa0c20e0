/*
 * Rejects clicks within 3000 ms of the last accepted one; rejected clicks don't restart the
 * window, and a backward clock step counts as accepted.
 */
package com.garvirel.android.ke.util;

/**
 * 判断是否为3秒内的重复点击
 *
 */
public class ClickThrottle {
    private static long lastClickTime;
    
    public static boolean isFastClick() {
        long time = System.currentTimeMillis();   
        long timeD = time - lastClickTime;
        if ( 0 < timeD && timeD < 3000) {   
            return true;   
        }   
        lastClickTime = time;   
        return false;   
    }
    
}
