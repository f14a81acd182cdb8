package fi.solnotec.math;

/**
 * 3D vector with double values.
 */
public class Vec3d {
    /** Vector X component */
    public double x = 0;
    /** Vector Y component */
    public double y = 0;
    /** Vector Z component */
    public double z = 0;

    /**
     * Specific factory for 3-component vector from independent values.
     */
    public Vec3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
