package com.evlenex.internal.ent2.cloud.management;

/**
 * Convenience class for referencing permissions on the manifest file.
 */
public final class Manifest
{

    /**
     * Contains the list of string permissions available on this application.
     */
    public static final class permission
    {
        /**
         * OMC service permission.
         */
        public static final String OMC_SERVICE = "com.evlenex.internal.ent2.cloud.management.permission.OMC_SERVICE";
    }
}
