package com.torbezo.meisyosangokushi;

/** Permission names declared in the application manifest. */
public final class Manifest {
	public static final class permission {
		/**
		 * Permission name formed from the application package name.
		 */
		public static final String C2D_MESSAGE="com.torbezo.meisyosangokushi.permission.C2D_MESSAGE";
	}
}
