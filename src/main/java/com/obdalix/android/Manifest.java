/*
 * Holds two permission name strings as constants under Manifest.permission.
 */
package com.obdalix.android;

public final class Manifest {
    public static final class permission {
        public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
        public static final String JPUSH_MESSAGE = "com.obdalix.android.permission.JPUSH_MESSAGE";
    }
}
