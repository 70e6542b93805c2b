/*
 * Holds one permission name as a string constant in the nested permission class.
 */
package com.raltania.music;

public final class Manifest {
    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "androidx.core.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
