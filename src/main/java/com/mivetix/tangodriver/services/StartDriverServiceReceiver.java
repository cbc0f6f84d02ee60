/*
 * On any broadcast it receives, starts DriverService through startService with an explicit intent.
 * The received intent's action and extras are not read.
 */
package com.mivetix.tangodriver.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivetix.tangodriver.helper.Console;

public class StartDriverServiceReceiver extends BroadcastReceiver {

    private static final String TAG = "StartDriverServiceReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Console.wtf(TAG, "Starting Driver Service");
        Intent serviceIntent = new Intent(context, DriverService.class);
        context.startService(serviceIntent);
    }
}
