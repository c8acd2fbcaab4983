/*
 * Holds the app's custom JPush message permission name as a string.
 */
package com.telratra.medicalrecords;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.telratra.medicalrecords.permission.JPUSH_MESSAGE";
	}
}
