/*
 * Exposes the app's custom permission name as a string constant.
 */
package com.ixnovik.Ixnovik;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String ENCODE_STATUS="com.ixnovik.ENCODE_STATUS";
    }
}
