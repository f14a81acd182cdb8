package fi.solnotec.math;

/**
 * 3D vector with float values.
 */
public class Vec3f {
    /** Vector X component */
    public float x = 0;
    /** Vector Y component */
    public float y = 0;
    /** Vector Z component */
    public float z = 0;

    /**
     * Specific factory for 3-component vector from independent values.
     */
    public Vec3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Vector from a float array of at least 3 components (x, y and z).
     */
    public Vec3f(float V[]) {
        x = V[0]; y = V[1]; z = V[2];
    }
}
