/*
 * Exposes the flashlight permission name as a compile-time string constant.
 */
package fr.solvolin.morse;

public final class Manifest {
    public static final class permission {
        /**
         * Holds the full Android permission name string.
         */
        public static final String FLASHLIGHT="android.permission.FLASHLIGHT";
    }
}
