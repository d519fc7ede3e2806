/*
 * Holds a single permission name constant inside a nested permission class.
 */
package xyz.quaverex.picturejam;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "xyz.quaverex.picturejam.free.permission.C2D_MESSAGE";
    }
}
