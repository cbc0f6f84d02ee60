/*
 * Static event registry. Listeners are bound per ActionName, and the activity wrappers call
 * onStart and onStop, which run every listener bound to ON_SHOW or ON_HIDE, passing the starting
 * or stopping activity as its Context.
 */
package com.mivetix.tangodriver.activities.wrapper;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class ApplicationStateHandler
{
	public enum ActionName
	{
		ON_SHOW,
		ON_HIDE
	}

	public interface ActionEvent
	{
		void onAction(Context context);
	}

	/**
	 * This map is static and nothing removes its entries, so every bound listener stays active for
	 * the life of the process.
	 */
	private static HashMap<ActionName, ArrayList<ActionEvent>> events = new HashMap<ActionName, ArrayList<ActionEvent>>();

	private ApplicationStateHandler() {}

	public static void onStart(Activity activity)
	{
		on(ActionName.ON_SHOW, activity);
	}

	public static void onStop(Activity activity)
	{
		on(ActionName.ON_HIDE, activity);
	}

	/**
	 * Listeners are appended in call order, so binding the same listener twice makes it run twice
	 * on each event.
	 */
	public static void bind(ActionName actionName, ActionEvent actionEvent)
	{
		ArrayList<ActionEvent> actionEvents = events.get(actionName);
		if(actionEvents == null)
		{
			actionEvents = new ArrayList<ActionEvent>();
			events.put(actionName, actionEvents);
		}
		actionEvents.add(actionEvent);
	}

	private static void on(ActionName actionName, Activity activity)
	{
		ArrayList<ActionEvent> actionEvents = events.get(actionName);
		if(actionEvents != null)
		{
			for(ActionEvent actionEvent : actionEvents)
			{
				actionEvent.onAction(activity);
			}
		}
	}
}
