/*
 * Holds the permission name string under the app's package.
 */
package mc.apps.mobiletracker;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="mc.apps.mobiletracker.permission.MAPS_RECEIVE";
    }
}
