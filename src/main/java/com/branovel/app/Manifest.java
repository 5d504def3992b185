/*
 * Holds the package's custom push-message permission name as a string constant.
 */
package com.branovel.app;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.branovel.app.permission.JPUSH_MESSAGE";
    }
}
