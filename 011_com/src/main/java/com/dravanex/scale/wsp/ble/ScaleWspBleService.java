/*
 * Static entry points that hand a scale connection start or stop to the manager instance fetched
 * from the context.
 */
package com.dravanex.scale.wsp.ble;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

public class ScaleWspBleService
{
    public static void start(Context context, BleScale bleScale, BleUser user)
    {
        ScaleWspBleServiceManager.getInstance(context).startConnect(context, bleScale, user);
    }

    public static void stop(Context context)
    {
        // Stopping takes no scale or user, only the context needed to reach the manager.
        ScaleWspBleServiceManager.getInstance(context).stopConnect();
    }
}
