/*
 * Works like ActivityWrapper, but on ActionBarActivity and without logging: after super, onStart
 * and onStop report show and hide to ApplicationStateHandler.
 */
package com.mivetix.tangodriver.activities.wrapper;

import android.support.v7.app.ActionBarActivity;

public class SherlockActivityWrapper extends ActionBarActivity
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
