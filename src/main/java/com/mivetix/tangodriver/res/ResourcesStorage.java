/*
 * Caches Android resource values in static memory so each is read from Resources once. The typed
 * getters call getValue, which looks in a map keyed by resource kind and then by ID, and on a miss
 * calls loadValue with the given Context and stores the result. The cache is never cleared, so a
 * value keeps whatever the first Context resolved, even if a later Context would resolve it
 * differently.
 */
package com.mivetix.tangodriver.res;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.HashMap;

public class ResourcesStorage {
	
	private static enum ResourceClass {
		BOOLEAN, COLOR, INTEGER, INTEGER_ARRAY, STRING, STRING_ARRAY, DIMENSION, DRAWABLE, ANIMATION
	}
	
	/**
	 * Inner maps are created on first use of each kind; the same ID asked for as two kinds is
	 * loaded and cached twice.
	 */
	private static HashMap<ResourceClass, HashMap<Integer, Object>> mValues = new HashMap<ResourceClass, HashMap<Integer, Object>>();
	
	/**
	 * Resources getters throw rather than return null for an ID they do not know, so such a
	 * failure reaches the caller uncached.
	 */
	private static Object loadValue(Context context, int resourceID, ResourceClass resourceClass) {
		Resources res = context.getResources();
		Object obj = null;
		switch (resourceClass) {
		case BOOLEAN:
			obj = res.getBoolean(resourceID);
			break;
		case COLOR:
			obj = res.getColor(resourceID);
			break;
		case INTEGER:
			obj = res.getInteger(resourceID);
			break;
		case INTEGER_ARRAY:
			obj = res.getIntArray(resourceID);
			break;
		case STRING:
			obj = res.getString(resourceID);
			break;
		case STRING_ARRAY:
			obj = res.getStringArray(resourceID);
			break;
		case DIMENSION:
			obj = res.getDimension(resourceID);
			break;
		case DRAWABLE:
			obj =  res.getDrawable(resourceID);
			break;
		case ANIMATION:
			obj = AnimationUtils.loadAnimation(context, resourceID);
			break;
		default:
			break;
		}
		return obj;
	}

	private static Object getValue(Context context,
			int resourceID, ResourceClass resourceClass) {
		HashMap<Integer, Object> map = mValues.get(resourceClass);
		if (map == null) {
			map = new HashMap<Integer, Object>();
			mValues.put(resourceClass, map);
		}

		Object obj = map.get(resourceID);
		// A null result is not stored, so it is looked up again on every call.
		if (obj == null) {
			obj = loadValue(context, resourceID, resourceClass);
			if (obj != null) {
				map.put(resourceID, obj);
			}
			else {
				return null;
			}
		}
		return obj;
	}

	/**
	 * The primitive getters unbox the result, so a null from getValue would throw
	 * NullPointerException.
	 */
	public static boolean getBoolean(Context context, int resourceID) {
		return (Boolean) getValue(context, resourceID, ResourceClass.BOOLEAN);
	}

	public static int getInteger(Context context, int resourceID) {
		return (Integer) getValue(context, resourceID, ResourceClass.INTEGER);
	}

	public static int[] getIntegerArray(Context context, int resourceID) {
		return (int[]) getValue(context, resourceID, ResourceClass.INTEGER_ARRAY);
	}

	public static int getColor(Context context, int resourceID) {
		return  (Integer) getValue(context, resourceID, ResourceClass.COLOR);
	}

	public static String getString(Context context, int resourceID) {
		return (String) getValue(context, resourceID, ResourceClass.STRING);
	}
	
	/**
	 * Formats the cached pattern with the arguments; for example "%d rides" with 3 gives "3
	 * rides".
	 */
	public static String getString(Context context, int resourceID, Object ...args) {
		String str = getString(context, resourceID);
		return String.format(str, args);
	}

	public static String[] getStringArray(Context context, int resourceID) {
		return (String[]) getValue(context, resourceID, ResourceClass.STRING_ARRAY);
	}

	public static float getDimension(Context context, int resourceID) {
		return (Float) getValue(context, resourceID, ResourceClass.DIMENSION);
	}
	
	/**
	 * Drawables and Animations come back as the same cached instance each time, so a change one
	 * caller makes is seen by the next.
	 */
	public static Drawable getDrawable(Context context, int resourceID) {
		return (Drawable) getValue(context, resourceID, ResourceClass.DRAWABLE);
	}
	
	public static Animation getAnimation(Context context, int resourceID) {
		return (Animation) getValue(context, resourceID, ResourceClass.ANIMATION);
	}
	
}
