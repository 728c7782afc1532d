/*
 * Holds the cloud-to-device message permission name as a string constant.
 */
package inseq.adopterandroid;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "inseq.adopterandroid.dancecoach.permission.C2D_MESSAGE";
    }
}
