package com.mivetix.tangodriver;

/**
 * This class is used to store all project specific settings.
 */
public final class ProjectConfig {
	public static final boolean DEBUG = false;
}
