/*
 * Base activity that logs each onStart and onStop, then, after the framework call, reports them to
 * ApplicationStateHandler as show and hide events.
 */
package com.mivetix.tangodriver.activities.wrapper;

import android.app.Activity;

import com.mivetix.tangodriver.helper.Console;

public class ActivityWrapper extends Activity
{
	static final String TAG = "ActivityWrapper";
	@Override
	protected void onStart()
	{
		Console.wtf(TAG, "onStart()");
		super.onStart();
		ApplicationStateHandler.onStart(this);
	}

	@Override
	protected void onStop()
	{
		Console.wtf(TAG, "onStop()");
		super.onStop();
		ApplicationStateHandler.onStop(this);
	}
}
