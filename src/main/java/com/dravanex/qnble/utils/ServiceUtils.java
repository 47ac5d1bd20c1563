/*
 * Looks up whether a service with the given class name appears among the services that
 * ActivityManager reports as running.
 */
package com.dravanex.qnble.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Service state queries.
 */
public class ServiceUtils {

    /**
     * True when a service of this class name is running in the app's process.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager, the answer is false rather than an exception.
        if (manager == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for every entry, so the list limit never hides a running service.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            // Matching uses the exact class name, and a null service entry is skipped rather than
            // compared.
            if (info.service != null && className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
