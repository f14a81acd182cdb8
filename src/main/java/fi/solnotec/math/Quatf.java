package fi.solnotec.math;

import android.util.Log;

import java.util.Locale;

/**
 * Quaternion, represents the orientation of an object
 */
public class Quatf {
    private static final String TAG = "Quaternion";

    /** 1 radian = 57.2957795 degrees */
    public final static double RAD = 57.29577951308232;

    /** Identity quaternion */
    public final static Quatf IDENTITY = new Quatf(1,0,0,0);
    /** Rotate around the Z-axis by 90 degrees */
    public final static Quatf ROTATE_Z_90 = new Quatf(0.5 * Math.sqrt(2), 0, 0, 0.5 * Math.sqrt(2));
    /** Rotate around the Z-axis by 180 degrees */
    public final static Quatf ROTATE_Z_180 = new Quatf(0,  0, 0, 1);
    /** Rotate around the Z-axis by 270 degrees */
    public final static Quatf ROTATE_Z_270 = new Quatf(-0.5 * Math.sqrt(2), 0, 0, 0.5 * Math.sqrt(2));

    /** W component */
    public float w;
    /** X component */
    public float x;
    /** Y component */
    public float y;
    /** Z component */
    public float z;

    public static Quatf create(String source, Quatf dest) {
        // Null or empty source returns dest untouched, which may itself be null.
        if (source == null || source.length()<=0)
            return dest;
        if (dest != null)
            dest.parseString(source);
        else
            dest = new Quatf(source);
        return dest;
    }

    public Quatf() {
        w=1;
        x=0;
        y=0;
        z=0;
    }

    public Quatf(Quatf q) {
        w = q.w;
        x = q.x;
        y = q.y;
        z = q.z;
    }

    public Quatf(Quatd q) {
        w = (float) q.w;
        x = (float) q.x;
        y = (float) q.y;
        z = (float) q.z;
    }

    /**
     * set() normalizes, so the result is unit length within normalize()'s tolerance.
     */
    public Quatf(Matrix33f mat3) {
        set(mat3);
    }

    public Quatf(float w, float x, float y, float z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Quatf(double w, double x, double y, double z) {
        this.w = (float) w;
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
    }

    /**
     * Order is w, x, y, z. The array needs at least four elements or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public Quatf(float[] val) {
        this.w = val[0];
        this.x = val[1];
        this.y = val[2];
        this.z = val[3];
    }

    public Quatf(double[] val) {
        this.w = (float) val[0];
        this.x = (float) val[1];
        this.y = (float) val[2];
        this.z = (float) val[3];
    }

    /**
     * Construct quaternion from serial form
     * @param serialform space separated components "w x y z"
     */
    public Quatf(String serialform) {
        // Fields start at 0 here, not at identity as in Quatf(), so empty or malformed input
        // leaves (0, 0, 0, 0).
        parseString(serialform);
    }

    /**
     * Creates a rotation on the X axis.
     * @param xrot Angle some angle in radians
     */
    public static Quatf fromRotationAxisX(double xrot) {
        // Quaternions use the half angle: xrot = PI gives about (0, 1, 0, 0), a half turn about X.
        double phi = xrot / 2.0;
        return new Quatf((float)Math.cos(phi), (float)Math.sin(phi), 0, 0);
    }

    /**
     * Creates a rotation on the Y axis.
     * @param yrot Angle some angle in radians
     */
    public static Quatf fromRotationAxisY(double yrot) {
        double phi = yrot / 2.0;
        return new Quatf((float) Math.cos(phi), 0, (float) Math.sin(phi), 0);
    }

    /**
     * Creates a rotation on the Z axis.
     * @param zrot Angle some angle in radians
     */
    public static Quatf fromRotationAxisZ(double zrot) {
        // zrot = PI/2 gives about (0.7071, 0, 0, 0.7071), matching ROTATE_Z_90.
        double phi = zrot / 2.0;
        return new Quatf((float) Math.cos(phi), 0, 0, (float) Math.sin(phi));
    }

    /**
     * Creates rotation around local axis X, Z and Y in that order
     * @param zrot Initial rotation around Z axis
     * @param xrot Secondary rotation around local X axis
     * @param yrot Last rotation around local Y axis
     */
    @Deprecated
    public static Quatf fromEulerAnglesZXY(double zrot, double xrot, double yrot) {
        Quatf qx = fromRotationAxisX(xrot);
        Quatf qy = fromRotationAxisY(yrot);
        Quatf qz = fromRotationAxisZ(zrot);
        // Builds qy * (qx * qz), the same product as fromEulerRotationZXY; only the parameter
        // order differs, with z first here.
        return qy.multiply(qx.multiply(qz));
    }

    /**
     * Creates rotation around local axis X, Z and Y in that order
     * @param zrotdeg Initial rotation around Z axis
     * @param xrotdeg Secondary rotation around local X axis
     * @param yrotdeg Last rotation around local Y axis
     */
    @Deprecated
    public static Quatf fromEulerAnglesZXYDeg(double zrotdeg, double xrotdeg, double yrotdeg) {
        // Degrees are divided by RAD, so 90 becomes about 1.5708 radians.
        Quatf qx = fromRotationAxisX(xrotdeg / RAD);
        Quatf qy = fromRotationAxisY(yrotdeg / RAD);
        Quatf qz = fromRotationAxisZ(zrotdeg / RAD);
        return qy.multiply(qx.multiply(qz));
    }

    /**
     * Creates rotation with quaternions around local axis Y, X and Z in that order
     * @param yrot Initial rotation around Y axis
     * @param xrot Secondary rotation around local X axis
     * @param zrot Last rotation around local Z axis
     */
    public static Quatf fromEulerRotationZXY(double yrot, double xrot, double zrot) {
        Quatf qy = fromRotationAxisY(yrot);
        Quatf qx = fromRotationAxisX(xrot);
        Quatf qz = fromRotationAxisZ(zrot);
        // Multiplication is associative, so grouping qx * qz first still gives qy * qx * qz; only
        // the left-to-right order matters.
        return qy.multiply(qx.multiply(qz));
    }

    /**
     * Creates rotation with quaternions around local axis Y, X and Z in that order
     * @param yrotdeg Initial rotation around Y axis in degrees
     * @param xrotdeg Secondary rotation around local X axis in degrees
     * @param zrotdeg Last rotation around local Z axis in degrees
     */
    public static Quatf fromEulerRotationZXYDeg(double yrotdeg, double xrotdeg, double zrotdeg) {
        Quatf qy = fromRotationAxisY(yrotdeg / RAD);
        Quatf qx = fromRotationAxisX(xrotdeg / RAD);
        Quatf qz = fromRotationAxisZ(zrotdeg / RAD);
        return qy.multiply(qx.multiply(qz));
    }

    /**
     * Set this quaternion to value of another
     * @param q another quaternion
     */
    public void set(Quatf q) {
        w = q.w;
        x = q.x;
        y = q.y;
        z = q.z;
    }

    /**
     * Specific set method to set the value by components
     * @param w W component
     * @param x X component
     * @param y Y component
     * @param z Z component
     */
    public void set(float w, float x, float y, float z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Set this to representation of an rotation matrix
     * @param m rotation matrix
     */
    public void set(Matrix33f m) {
        double t;
        // The matrix is column-major: array[3*col + row], so array[5] is row 2, column 1 and
        // array[7] is row 1, column 2.
        float[] array = m.array;

        t = array[0] + array[4] + array[8]; // trace of matrix
        // With the trace above zero, s = sqrt(t + 1) exceeds 1, so factor stays bounded. Identity:
        // trace 3 and s = 2, giving (1, 0, 0, 0).
        if (t > 1e-8) {
            double s = Math.sqrt(t + 1.0); // 2*qw
            double factor = 0.5 / s;
            w = (float) (s*0.5);
            x = (float) ((array[5] - array[7]) * factor);
            y = (float) ((array[6] - array[2]) * factor);
            z = (float) ((array[1] - array[3]) * factor);
        } else if ((array[0] > array[4]) && (array[0] > array[8])) {
            // s = 2*qx
            double s = Math.sqrt(array[0] + 1.0f - array[4] - array[8]);
            // Taken when element 0 is the largest diagonal element, so this radicand is the
            // largest of the three and factor stays bounded; ties fall through to the later
            // branches.
            double factor = 0.5 / s;

            w = (float) ((array[5] - array[7]) * factor);
            x = (float) (s * 0.5);
            y = (float) ((array[1] + array[3]) * factor);
            z = (float) ((array[6] + array[2]) * factor);

        } else if (array[4] > array[8]) {
            // s = 2*qy
            double s = Math.sqrt(1.0f - array[0] + array[4] - array[8]);
            double factor = 0.5 / s;

            w = (float) ((array[6] - array[2]) * factor);
            x = (float) ((array[1] + array[3]) * factor);
            y = (float) (s * 0.5);
            z = (float) ((array[5] + array[7]) * factor);

        } else {
            // s = 2*qz
            double s = Math.sqrt(1.0f - array[0] - array[4] + array[8]);
            double factor = 0.5 / s;

            w = (float) ((array[1] - array[3]) * factor);
            x = (float) ((array[2] + array[6]) * factor);
            y = (float) ((array[5] + array[7]) * factor);
            z = (float) (s * 0.5);
        }

        // Float rounding in the matrix leaves the norm slightly off; normalize() rescales only
        // when the squared norm is off by more than 0.005.
        normalize();
    }

    /**
     * Invert this quaternion
     * @return this quaternion inverted
     */
    public Quatf setInverse() {
        // cache components
        float w = this.w, x = this.x, y = this.y, z = this.z;
        // compute conjugate divided by norm
        double factor = 1.0 / Math.sqrt(w * w + x * x + y * y + z * z);
        // For a unit quaternion this is the conjugate, e.g. (0.6, 0.8, 0, 0) becomes (0.6, -0.8,
        // 0, 0). An all-zero quaternion gives an infinite factor and NaN components.
        this.w = (float) (this.w * factor);
        this.x = (float) (-this.x * factor);
        this.y = (float) (-this.y * factor);
        this.z = (float) (-this.z * factor);
        return this;
    }

    /**
     * Set this quaternion to the product q1 * q2
     * @param q1 left quaternion
     * @param q2 right quaternion
     * @return self reference
     */
    public Quatf setMultiply(Quatf q1, Quatf q2) {
        // cache components for calculation and equation readability
        final float r1 = q1.w, r2 = q2.w;
        // All eight inputs are copied before any field is written, so this may be passed as q1 or
        // q2. Reading q1.x directly after z or w had been assigned would mix old and new values.
        final float x1 = q1.x, x2 = q2.x;
        final float y1 = q1.y, y2 = q2.y;
        final float z1 = q1.z, z2 = q2.z;
        // compute product
        z = r1 * z2 + x1 * y2 - y1 * x2 + z1 * r2;
        w = r1 * r2 - x1 * x2 - y1 * y2 - z1 * z2;
        x = r1 * x2 + x1 * r2 + y1 * z2 - z1 * y2;
        y = r1 * y2 - x1 * z2 + y1 * r2 + z1 * x2;
        return this;
    }

    /**
     * Product of our quaternion and another, set return a product into this quaternion
     * @param other other quaternion
     */
    public Quatf setMultiplyR(Quatf other) {
        // cache components for calculation and equation readability
        final float w = this.w, x = this.x, y = this.y, z = this.z;
        // compute product
        this.w = other.w * w - x * other.x - y * other.y - z * other.z;
        // Computes this * other into this; the cached copies let the fields be overwritten in any
        // order.
        this.x = other.x * w + x * other.w + y * other.z - z * other.y;
        this.y = other.y * w - x * other.z + y * other.w + z * other.x;
        this.z = w * other.z + x * other.y - y * other.x + z * other.w;
        return this;
    }

    /**
     * Left product of our quaternion and another, set return a product into this quaternion
     * @param other other quaternion
     */
    public Quatf setMultiplyL(Quatf other) {
        // cache components for calculation and equation readability
        final float w = this.w, x = this.x, y = this.y, z = this.z;
        // compute product
        this.w = other.w * w - other.x * x - other.y * y - other.z * z;
        // Computes other * this, the reverse of setMultiplyR. The order matters because the
        // product does not commute.
        this.x = other.w * x + other.x * w + other.y * z - other.z * y;
        this.y = other.w * y - other.x * z + other.y * w + other.z * x;
        this.z = other.w * z + other.x * y - other.y * x + other.z * w;
        return this;
    }

    /**
     * Accumulate the result of product of Quaternion and local axis unit Vec3f
     * @param q quaternion
     * @param v vector
     * @return self reference
     */
    public Quatf setAddProduct(Quatf q, Vec3f v) {
        // cache components for calculation and equation readability
        final double qw = q.w;
        // Adds q * (0, v) to this, treating v as a pure quaternion; the old value is accumulated,
        // not replaced. q.z is read directly rather than cached, so passing this as q still works
        // only because z is the last field written, after every read of q.z.
        final double qx = q.x;
        final double qy = q.y;
        // compute factor
        w += -qx * v.x - qy * v.y - q.z * v.z;
        x += qw * v.x + qy * v.z - q.z * v.y;
        y += qw * v.y - qx * v.z + q.z * v.x;
        z += qw * v.z + qx * v.y - qy * v.x;
        return this;
    }

    /**
     * Accumulate the result of product of local axis unit Vec3f and Quaternion
     * @param v vector
     * @param q quaternion
     * @return self reference
     */
    public Quatf setAddProduct(Vec3f v, Quatf q) {
        // cache components for calculation and equation readability
        final double qw = q.w;
        // Adds (0, v) * q, which differs from the q, v form only in the sign of the cross-product
        // terms. As there, q.z is read live and z is written last, so this may be passed as q.
        final double qx = q.x;
        final double qy = q.y;
        // compute factor
        w += -v.x * qx - v.y * qy - v.z * q.z;
        x += v.x * qw + v.y * q.z - v.z * qy;
        y += -v.x * q.z + v.y * qw + v.z * qx;
        z += v.x * qy - v.y * qx + v.z * qw;
        return this;
    }

    /**
     * Accumulate the result of product of Quaternion and local axis unit Vec3d
     * @param q quaternion
     * @param v vector
     * @return self reference
     */
    public Quatf setAddProduct(Quatf q, Vec3d v) {
        // cache components for calculation and equation readability
        final double qw = q.w;
        // Same as the Vec3f form. The compound assignment narrows each double result back to
        // float, and z is written last so this may be passed as q.
        final double qx = q.x;
        final double qy = q.y;
        // compute factor
        w += -qx * v.x - qy * v.y - q.z * v.z;
        x += qw * v.x + qy * v.z - q.z * v.y;
        y += qw * v.y - qx * v.z + q.z * v.x;
        z += qw * v.z + qx * v.y - qy * v.x;
        return this;
    }

    /**
     * Accumulate the result of product of Vec3d and Quaternion
     * @param v vector
     * @param q quaternion
     * @return self reference
     */
    public Quatf setAddProduct(Vec3d v, Quatf q) {
        // cache components for calculation and equation readability
        final double qw = q.w;
        // (0, v) * q for a Vec3d; the float fields take the double result through compound
        // assignment, and z stays the last write.
        final double qx = q.x;
        final double qy = q.y;
        // compute factor
        w += -v.x * qx - v.y * qy - v.z * q.z;
        x += v.x * qw + v.y * q.z - v.z * qy;
        y += -v.x * q.z + v.y * qw + v.z * qx;
        z += v.x * qy - v.y * qx + v.z * qw;
        return this;
    }

    /**
     * Get vector aligned to the X axis, which represent normal based on the Z component of the quarternion
     */
    public Vec3f getAxisV1F() {
        // First column of the rotation matrix, i.e. the X axis carried by this rotation. Identity
        // gives (1, 0, 0) and ROTATE_Z_90 about (0, 1, 0). The result is unit length only if this
        // quaternion is.
        return new Vec3f(
                (1.0f - 2.0f * (y * y + z * z)),
                (2.0f * (x * y + w * z)),
                (2.0f * (x * z - w * y))
        );
    }

    /**
     * Get vector aligned to the X axis, which represent normal based on the Z component of the quarternion
     */
    public Vec3d getAxisV1D() {
        // Same values as getAxisV1F; the arithmetic is float and only the result is widened to
        // double.
        return new Vec3d(
                (1.0f - 2.0f * (this.y * this.y + this.z * this.z)),
                (2.0f * (this.x * this.y + this.w * this.z)),
                (2.0f * (this.x * this.z - this.w * this.y))
        );
    }

    /**
     * Get Vec3f aligned on the Y axis, usually representing horizontal normal (as deduced by the zrot of the object)
     * @return Normalized 3 component vector3
     */
    public Vec3f getAxisV2F() {
        // Second column, the rotated Y axis. ROTATE_Z_90 gives about (-1, 0, 0).
        return new Vec3f(
                2.0f * (x * y - w * z),
                1.0f - 2.0f * (x * x + z * z),
                2.0f * (y * z + w * x)
        );
    }

    /**
     * Get Vec3d aligned on the Y axis, usually representing horizontal normal (as deduced by the zrot of the object)
     * @return Normalized 3 component vector3
     */
    public Vec3d getAxisV2D() {
        return new Vec3d(
                2.0f * (x * y - w * z),
                1.0f - 2.0f * (x * x + z * z),
                2.0f * (y * z + w * x)
        );
    }

    /**
     * Get Vec3f aligned on the Z axis that usually represent the forward vector of the object (assuming it is rotated)
     * @return Normalized 3 component vector
     */
    public Vec3f getAxisV3F() {
        // Third column, the rotated Z axis; any rotation about Z alone leaves it at (0, 0, 1).
        return new Vec3f(
                2.0f * (x * z + w * y),
                2.0f * (y * z - w * x),
                1.0f - 2.0f * (x * x + y * y)
        );
    }

    /**
     * Get Vec3d aligned on the Z axis that usually represent the forward vector of the object (assuming it is rotated)
     * @return Normalized 3 component vector
     */
    public Vec3d getAxisV3D() {
        return new Vec3d(
                2.0f * (x * z + w * y),
                2.0f * (y * z - w * x),
                1.0f - 2.0f * (x * x + y * y)
        );
    }

    /**
     * Vector aligned to X axis. This is based on the Z component of the quaternion, orientation in left handed coordinate system
     * Use this to get up, left, right and down normals, and their negative.
     * This is opposite responsivity to the getAxisV1().
     * @return unit vector (normalized)
     */
    public Vec3f getAxisH1F()
    {
        // First row of the rotation matrix, the X axis under the inverse rotation. ROTATE_Z_90
        // gives about (0, -1, 0), mirroring getAxisV1F.
        return new Vec3f(
                (1.0f - 2.0f * (y * y + z * z)),
                (2.0f * (x * y - w * z)),
                (2.0f * (x * z + w * y))
        );
    }

    /**
     * Vector aligned to X axis. This is based on the Z component of the quaternion, orientation in left handed coordinate system
     * Use this to get up, left, right and down normals, and their negative.
     * This is opposite responsivity to the getAxisV1().
     * @return unit vector (normalized)
     */
    public Vec3d getAxisH1D()
    {
        return new Vec3d(
                (1.0f - 2.0f * (this.y * this.y + this.z * this.z)),
                (2.0f * (this.x * this.y - this.w * this.z)),
                (2.0f * (this.x * this.z + this.w * this.y))
        );
    }

    /**
     * Get vector aligned to Y axis. Usually represent normal, up,down,left or right based on the Z-rotation of the object.
     * Left handed coordinate system.
     * @return normalized Vec3f with 3 components (x,y,z)
     */
    public Vec3f getAxisH2F()
    {
        // Second row. ROTATE_Z_90 gives about (1, 0, 0).
        return new Vec3f(
                2.0f * (x * y + w * z),
                1.0f - 2.0f * (x * x + z * z),
                2.0f * (y * z - w * x)
        );
    }

    /**
     * Get vector aligned to Y axis. Usually represent normal, up,down,left or right based on the Z-rotation of the object.
     * Left handed coordinate system.
     * @return normalized Vec3d with 3 components (x,y,z)
     */
    public Vec3d getAxisH2D()
    {
        return new Vec3d(
                2.0f * (x * y + w * z),
                1.0f - 2.0f * (x * x + z * z),
                2.0f * (y * z - w * x)
        );
    }

    /**
     * Get vector aligned to Z axis. Returns normalized vector between approx. -1 .. +1 for each component.
     * Usually represent forward vector for the object, if it has been rotated from the start position.
     * Left handed coordinate system.
     * @return normalized Vector3 with 3 components (x,y,z)
     */
    public Vec3f getAxisH3F()
    {
        // Third row; it differs from getAxisV3F only in the sign of the w terms.
        return new Vec3f(
                2.0f * (x * z - w * y),
                2.0f * (y * z + w * x),
                1.0f - 2.0f * (x * x + y * y)
        );
    }

    /**
     * Get vector aligned to Z axis. Returns normalized vector between approx. -1 .. +1 for each component.
     * Usually represent forward vector for the object, if it has been rotated from the start position.
     * Left handed coordinate system.
     * @return normalized Vector3 with 3 components (x,y,z)
     */
    public Vec3d getAxisH3D()
    {
        return new Vec3d(
                2.0f * (x * z - w * y),
                2.0f * (y * z + w * x),
                1.0f - 2.0f * (x * x + y * y)
        );
    }

    /////// OPERATIONS THAT RETURN NEW QUATERNION /////////////////////////

    /**
     * Create inverse quaternion as result of this quaternion
     * @return this quaternion inverted
     */
    public Quatf inverse() {
        // cache components
        float w = this.w, x = this.x, y = this.y, z = this.z;
        // compute conjugate divided by norm
        double factor = 1.0 / Math.sqrt(w * w + x * x + y * y + z * z);
        return new Quatf(
            (float)(this.w * factor),
            (float)(-this.x * factor),
            (float)(-this.y * factor),
            (float)(-this.z * factor));
    }

    /**
     * Dot product of this quaternion and another
     * @param q another quaternion
     * @return dot product of this quaternion and another
     */
    public float dot(Quatf q) {
        return w * q.w + x * q.x + y * q.y + z * q.z;
    }

    /**
     * Get the differential quaternion. This is so that other will equal this quaternion
     *     this * result = other
     * @param other
     * @return null if other is null, otherwise dq so that this * dq = other
     */
    public Quatf diff(Quatf other) {
        if (other == null) {
            return null;
        }
        // dq = this^-1 * other. The in-place setMultiplyR keeps the inverse on the left, so this *
        // dq = other for unit quaternions.
        Quatf dq = inverse();
        dq.setMultiplyR(other);
        return dq;
    }

    /**
     * Spherical linear interpolation between two orientations, assumes that you only use unit vectors as input
     * @param other Second orientation
     * @param percent 0-1 range of interpolation
     * @return new quaternion representing the interpolated value between the two
     */
    public Quatf slerp(Quatf other, float percent) {
        // For unit inputs the dot product is the cosine of the angle between them as 4D vectors.
        double cosTheta = dot(other);

        // use the absolute cosine, the sign is handled by the interpolation. Rounding may take it
        // just above 1 for equal orientations, where acos would give NaN.
        double theta = Math.acos( Math.min(1.0, Math.abs(cosTheta)) );

        // Passing theta and its sine lets the five-argument form be reused for many percent values
        // without recomputing acos.
        return slerp(other,percent,theta,cosTheta, Math.sin(theta) );
    }

    /**
     * Spherical linear interpolation with precalculated angle
     * @param other Second orientation
     * @param percent 0-1 range of interpolation
     * @param theta angle that was already calculated by Acos
     * @param cosTheta cosine of the angle, if negative the weight of this quaternion is negated
     * @param sinTheta sine of theta
     * @return new quaternion representing the interpolated value between the two
     */
    public Quatf slerp(Quatf other, float percent, double theta, double cosTheta, double sinTheta) {
        // Equal or nearly equal orientations give a zero sine, where the weights tend to
        // 1 - percent and percent, so those are used.
        if( sinTheta < 1e-6 ) {
            return combineLinear(other, cosTheta < 0 ? percent - 1 : 1 - percent, percent);
        }
        // if cosTheta negative, interpolate along complement
        if( cosTheta < 0 ) {
            // set scaling based on rad
            double scalefrom = Math.sin((1.0f - percent) * theta) / sinTheta;
            // q and -q are the same rotation, so negating this quaternion's weight takes the
            // shorter arc. At percent 0 the result is -this, at percent 1 it is other.
            double scaleto = Math.sin((percent * theta)) / sinTheta;
            return combineLinear(other, -scalefrom, scaleto);
        } else {
            // set scaling based on rad
            double scalefrom = Math.sin((1.0f - percent) * theta) / sinTheta;
            // Percent 0 gives this and 1 gives other. At 0.5 with theta = PI/2, both weights are
            // sin(PI/4) / 1, about 0.7071.
            double scaleto = Math.sin((percent * theta)) / sinTheta;
            return combineLinear(other, scalefrom, scaleto);
        }
    }

    /**
     * Produce a componentwise linear combination
     * @param other the other quaternion
     * @param s0 weight of this quaternion
     * @param s1 weight of the other quaternion
     * @return the linear combination of this and another quaternions
     */
    public Quatf combineLinear(Quatf other, double s0, double s1) {
        // Weights are applied as given and the result is not normalized.
        return new Quatf(
                (float) (w * s0 + other.w * s1),
                (float) (x * s0 + other.x * s1),
                (float) (y * s0 + other.y * s1),
                (float) (z * s0 + s1 * other.z)
        );
    }

    /**
     * Conjugate of this quaternion
     * @return new quaternion with the vector part negated
     */
    public Quatf conjugate() {
        // Equals the inverse only for unit quaternions; unlike inverse() it never divides.
        return new Quatf(w, -x, -y, -z);
    }

    /**
     * Product of this quaternion and another
     * @param other other quaternion
     * @return new quaternion this * other
     */
    public Quatf multiply(Quatf other) {
        // cache components for calculation and equation readability
        final float r1 = w, r2 = other.w;
        // Hamilton product, not commutative: a.multiply(b) generally differs from b.multiply(a).
        // ROTATE_Z_90 times itself gives about (0, 0, 0, 1), matching ROTATE_Z_180.
        final float x1 = x, x2 = other.x;
        final float y1 = y, y2 = other.y;
        final float z1 = z, z2 = other.z;
        return new Quatf(
                r1 * r2 - x1 * x2 - y1 * y2 - z1 * z2,
                r1 * x2 + x1 * r2 + y1 * z2 - z1 * y2,
                r1 * y2 - x1 * z2 + y1 * r2 + z1 * x2,
                r1 * z2 + x1 * y2 - y1 * x2 + z1 * r2);
    }

    /**
     * Product of this quaternion and another, stored into result
     * @param other other quaternion
     * @param result quaternion receiving the product, a new one is created if null
     * @return result
     */
    public Quatf multiply(Quatf other, Quatf result) {
        if (result == null) {
            result = new Quatf();
        }
        // cache components for calculation and equation readability
        final float r1 = w, r2 = other.w;
        // Inputs are cached before result is written, so result may be this or other. A null
        // result gets a new instance that is fully overwritten.
        final float x1 = x, x2 = other.x;
        final float y1 = y, y2 = other.y;
        final float z1 = z, z2 = other.z;
        // compute product
        result.z = r1 * z2 + x1 * y2 - y1 * x2 + z1 * r2;
        result.w = r1 * r2 - x1 * x2 - y1 * y2 - z1 * z2;
        result.x = r1 * x2 + x1 * r2 + y1 * z2 - z1 * y2;
        result.y = r1 * y2 - x1 * z2 + y1 * r2 + z1 * x2;
        return result;
    }

    /////// IN PLACE OPERATIONS /////////////////////////

    /**
     * Normalize the quaternion, only when its squared norm differs from one by more than 0.005.
     * Usually only needed in specific occasions where it has been scaled outside normal.
     */
    public Quatf normalize() {
        // cache components
        float w = this.w, x = this.x, y = this.y, z = this.z;

        // compute norm^2
        double norm2 = w * w + x * x + y * y + z * z;
        // The tolerance is on the squared norm, so 1.004 is left alone and 1.006 is rescaled. (2,
        // 0, 0, 0) has norm squared 4 and becomes (1, 0, 0, 0). An all-zero quaternion gets an
        // infinite factor and NaN components.
        if ( Math.abs(norm2 - 1.0) > 0.005 ) {
            // compute factor = 1/norm
            double factor = 1.0 / Math.sqrt(norm2);
            this.w *= factor;
            this.x *= factor;
            this.y *= factor;
            this.z *= factor;
        }
        return this;
    }

    /**
     * Represent as readable string
     * @return e.g. "1.000000 0.000000 0.000000 0.000000"
     */
    @Override
    public String toString() {
        // %2f means width 2 with the default six decimals, so 1 prints as 1.000000. Locale.US
        // keeps the decimal point that parseString reads back.
        return String.format(Locale.US, "%2f %2f %2f %2f", w, x, y, z);
    }

    /**
     * Represent as readable string
     * @param precision Desired floating point precision (number of digits)
     * @return    e.g. "0.00 0.00 0.00 1.00"
     */
    public String toString(int precision) {
        // The inner format turns each %% into a literal %, so precision 2 yields "%2.2f %2.2f
        // %2.2f %2.2f".
        return String.format(Locale.US,
                String.format(Locale.US, "%%2.%df %%2.%df %%2.%df %%2.%df",precision,precision,precision,precision),
                w, x, y, z);
    }

    /**
     * Parse quaternion from serialform
     * @param source space separated components "w x y z"
     */
    public void parseString(String source) {
        // A null source throws NullPointerException here; create() screens out null and empty
        // input first.
        if (source.length() <= 0)
            return;
        // Splits on single spaces, so consecutive spaces give empty parts that fail to parse.
        // Fewer than four parts leaves this unchanged, and parts after the fourth are ignored.
        String[] parts = source.split(" ");
        if (parts.length < 4)
            return;
        try {
            // All parts are parsed before any is assigned, so a parse error leaves this unchanged;
            // the error is only logged.
            float pw = Float.parseFloat(parts[0]);
            float px = Float.parseFloat(parts[1]);
            float py = Float.parseFloat(parts[2]);
            float pz = Float.parseFloat(parts[3]);
            w = pw;
            x = px;
            y = py;
            z = pz;
        } catch (Exception e) {
            Log.w(TAG, Log.getStackTraceString(e));
        }
    }

}
