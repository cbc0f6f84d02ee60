package com.mivetix.tangodriver;

/* Wrapper class for Manifest permission values */
public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "com.mivetix.tangodriver.permission.MAPS_RECEIVE";
	}
}
