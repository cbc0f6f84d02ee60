package com.mivetix.tangodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import com.mivetix.tangodriver.activities.FirstActivity;
import com.mivetix.tangodriver.services.MyWidgetProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends DriverAppTest {
	@Test
	public void widgetShowsTheRidesAndATapOpensTheApp() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
		// placed before any ride is known
		assertEquals("No rides", ((TextView) widgets.getViewFor(id).findViewById(R.id.update)).getText().toString());

		logIn();
		// the driver's three rides, one after the other
		for (String ride : new String[] {"100231", "100232", "100233"}) {
			assertTrue(ride, host.runUntil(() -> ((TextView) widgets.getViewFor(id).findViewById(R.id.update)).getText().toString().endsWith(ride), 8000));
		}

		widgets.getViewFor(id).findViewById(R.id.update).performClick();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(FirstActivity.class.getName(), opened.getComponent().getClassName());
	}
}
