/*
 * An ActionBarActivity base that, after each super call, forwards onStart and onStop to
 * ApplicationStateHandler as show and hide events.
 */
package com.mivetix.tangodriver.activities.wrapper;

import android.support.v7.app.ActionBarActivity;

public class SlidingFragmentActivityWrapper extends ActionBarActivity
{
	@Override
	protected void onStart()
	{
		super.onStart();
		ApplicationStateHandler.onStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		ApplicationStateHandler.onStop(this);
	}
}
