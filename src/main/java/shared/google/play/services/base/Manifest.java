/*
 * Declares one permission name as a string constant for code to reference.
 */
package shared.google.play.services.base;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.example.sampleapp.permission.C2D_MESSAGE";
    }
}
