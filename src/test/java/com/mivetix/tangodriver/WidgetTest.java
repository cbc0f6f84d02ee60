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
	public void widgetShowsTheRidesAndATapOpensTheApp() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// two widgets, placed before any ride is known
		int[] ids = widgets.createWidgets(MyWidgetProvider.class, R.layout.widget_layout, 2);
		int id = ids[0];
		assertEquals("No rides", widgetText(widgets, id));
		assertEquals("No rides", widgetText(widgets, ids[1]));

		logIn();
		// the driver's three rides, one after the other, on both widgets alike
		for (String ride : new String[] {"100231", "100232", "100233"}) {
			assertTrue(ride, host.runUntil(() -> widgetText(widgets, id).endsWith(ride) && widgetText(widgets, ids[1]).endsWith(ride), 8000));
		}

		// the dispatcher takes the rides away, then gives one back: the old rotation must not come back
		try {
			for (String ride : new String[] {"100231", "100232", "100233"}) {
				server.ride(ride).put("status", "Cancelled");
			}
			server.refreshJobList();
			assertShows(widgets, id, "No rides");
			server.ride("100232").put("status", "CarAssign");
			server.refreshJobList();
			assertShows(widgets, id, "Ride in progress: 100232");
		} finally {
			server.ride("100231").put("status", "EnRoute");
			server.ride("100232").put("status", "CarAssign");
			server.ride("100233").put("status", "CarAssign");
		}

		widgets.getViewFor(id).findViewById(R.id.update).performClick();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(FirstActivity.class.getName(), opened.getComponent().getClassName());
	}

	/** The widget comes to show this text and keeps it over several rotation intervals. */
	private void assertShows(ShadowAppWidgetManager widgets, int id, String text) {
		host.runUntil(() -> text.equals(widgetText(widgets, id)), 8000);
		for (int interval = 0; interval < 4; interval++) {
			assertEquals(text, widgetText(widgets, id));
			host.run(3000);
		}
	}

	private static String widgetText(ShadowAppWidgetManager widgets, int id) {
		return ((TextView) widgets.getViewFor(id).findViewById(R.id.update)).getText().toString();
	}
}
