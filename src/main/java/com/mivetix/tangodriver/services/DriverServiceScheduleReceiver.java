/*
 * Starts DriverService for any broadcast this receiver gets, without looking at the intent's
 * action or extras; the service then does its own setup.
 */
package com.mivetix.tangodriver.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivetix.tangodriver.helper.Console;

public class DriverServiceScheduleReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Console.wtf("DriverServiceScheduleReceiver","onReceive boot");
		Intent service = new Intent(context, DriverService.class);
		context.startService(service);

	}
}
