package fi.solnotec.math;

import android.util.Log;

import java.util.Locale;

/**
 * Quat – Quaternion. Quat is used to treat quaternions as concrete objects.
 * This allows conjugation, normalization etc. operations without writing
 * the source quaternion elements every time.
 *
 * Quat is rather straight-forward semi-mutable quaternion implementation.
 * Quat uses real part w as the first element. Quadrant representation is w, x,
 * y, z  ZERO is the identity rotation.
 *
 * Although the elements of the Quat are near to the elements of 3D vector and
 * they can be manipulated with the same methods, Quat is not a Vector
 * implementation.
 *
 * Quat offers slerp functions for interpolation.
 */
public class Quatd
{
    private static final String TAG = "Quaternion";

    /** Real part of quaternion */
    public double w;

    /** Vector X part of quaternion */
    public double x;

    /** Vector Y part of quaternion */
    public double y;

    /** Vector Z part of quaternion */
    public double z;

    /** Identity quaternion. */
    public static final Quatd ZERO = new Quatd(1.0f, 0.0f, 0.0f, 0.0f);

    /**
     * Re-create Quat from the serialized form.
     *
     * @param serialForm Serialized Quat as String
     * @param currentObject Old object to reach. Can be null if no previous Quat
     * @return Current object if not null, new object if currentObject was null
     */
    public static Quatd create(String serialForm, Quatd currentObject)
    {
        Quatd quat = currentObject;
        // A null or empty serialForm returns currentObject as given, which may itself be null.
        if (serialForm != null && serialForm.length() > 0)
        {
            if (currentObject != null)
            {
                currentObject.parseString(serialForm);
                quat = currentObject;
            }
            else
                quat = new Quatd(serialForm);
        }
        return quat;
    }

    /**
     * Creates new quaternion with unity rotation i.e. no rotation at all in x,
     * y, z.
     */
    public Quatd()
    {
        // (1, 0, 0, 0) is the identity rotation, the same values as ZERO.
        w = 1.0f;
        z = 0.0f;
        y = 0.0f;
        x = 0.0f;
    }

    /**
     * Creates new quaternion as a copy.
     * @param ot Input object
     */
    public Quatd(Quatf ot)
    {
        this.w = ot.w;
        this.x = ot.x;
        this.y = ot.y;
        this.z = ot.z;
    }

    /**
     * Creates new Quatd class as a copy.
     * @param ot Input object
     */
    public Quatd(Quatd ot)
    {
        this.w = ot.w;
        this.x = ot.x;
        this.y = ot.y;
        this.z = ot.z;
    }

    /**
     * Creates quaternion from rotation matrix. Method makes use of
     * #set(Matrix33f) method.
     *
     * @param matrix Rotation matrix.
     */
    public Quatd(Matrix33f matrix)
    {
        set(matrix);
    }

    /**
     * Creates new quaternion from the given elements.
     *
     * @param w Real component
     * @param x Vector x component [qx]
     * @param y Vector y component [qy]
     * @param z Vector z component [qz]
     */
    public Quatd(double w, double x, double y, double z)
    {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Creates quaternion from the given array. Real component is taken from the
     * first element, vector x component is taken from the position [1],
     * vector y component is taken from position [2] and vector z component
     * is taken from the position [3].
     *
     * @param q Float array with length 4
     */
    public Quatd(float[] q)
    {
        // Needs at least four elements. Extra elements are ignored; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        this.w = q[0];
        this.x = q[1];
        this.y = q[2];
        this.z = q[3];
    }

    /**
     * Creates quaternion from the given array. Real component is taken from the
     * first element, vector x component is taken from the position [1],
     * vector y component is taken from position [2] and vector z component
     * is taken from the position [3].
     *
     * @param q Double array with length 4
     */
    public Quatd(double[] q)
    {
        this.w = q[0];
        this.x = q[1];
        this.y = q[2];
        this.z = q[3];
    }

    /**
     * Create new quaternion from the serialized text form
     *
     * @param serialform Serialized quaternion
     */
    public Quatd(String serialform)
    {
        // Fields start at the Java default 0.0, not at identity. An unparseable string therefore
        // leaves an all-zero or partially set quaternion.
        parseString(serialform);
    }

    /**
     * Set the fields of this quaternion with the values from the given
     * quaternion.
     *
     * @param ot Input quaternion.
     */
    public void set(Quatd ot)
    {
        w = ot.w;
        x = ot.x;
        y = ot.y;
        z = ot.z;
    }

    /**
     * Set the fields of this quaternion with given w, x, y and z elements, in
     * that order.
     * @param w Real component
     * @param x X component of vector part of quaternion
     * @param y Y component of vector part of quaternion
     * @param z Z component of vector part of quaternion
     */
    public void set(double w, double x, double y, double z)
    {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Set this quaternion to represent given rotation matrix. The result is
     * normalized.
     * @param m Rotation matrix
     */
    public void set(Matrix33f m)
    {
        double s;

        float[] matrix = m.array;

        double trace = matrix[0] + matrix[4] + matrix[8]; // Matrix trace
        // A positive trace gives w = sqrt(trace + 1) / 2 > 0.5, so dividing by it stays well
        // conditioned. Near zero or below, w would be tiny, so the largest diagonal element is
        // used instead. Example: the identity has trace 3, giving s = 2, w = 1, s = 0.25 and x = y
        // = z = 0.
        if (trace > 0.00000001)
        {
            s = Math.sqrt(trace + 1.0f); // Extract real part
            w = s * 0.5f;
            s = 0.5f / s;

            x = (matrix[5] - matrix[7]) * s;
            y = (matrix[6] - matrix[2]) * s;
            z = (matrix[1] - matrix[3]) * s;
        }
        else
        {   double root;
            int i;

            // Finding largest diagonal element. Might be zero
            if (matrix[0] > matrix[4] && matrix[0] > matrix[8])
            {
                i = 0;
            }
            else if (matrix[4] > matrix[8])
            {
                i = 1;
            }
            else
            {
                i = 2;
            }

            switch (i)
            {
                case 0:
                    // Example: a half turn about x has diagonal (1, -1, -1) and trace -1. Then
                    // root = sqrt(4) = 2, x = 1, s = 0.25, and the zero off-diagonal terms give
                    // y = z = w = 0.
                    root = Math.sqrt(1.0f + matrix[0] - matrix[4] - matrix[8]);
                    s = 0.5f / root;

                    x = 0.5f * root;

                    y = (matrix[1] + matrix[3]) * s;
                    z = (matrix[6] + matrix[2]) * s;

                    w = (matrix[5] - matrix[7]) * s;
                    break;
                case 1:
                    root = Math.sqrt(1.0f - matrix[0] + matrix[4] - matrix[8]);
                    s = 0.5f / root;

                    y = 0.5f * root;

                    x = (matrix[1] + matrix[3]) * s;
                    z = (matrix[5] + matrix[7]) * s;

                    w = (matrix[6] - matrix[2]) * s;
                    break;
                default:
                    root = Math.sqrt(1.0f - matrix[0] - matrix[4] + matrix[8]);
                    s = 0.5f / root;

                    z = 0.5f * root;

                    x = (matrix[2] + matrix[6]) * s;
                    y = (matrix[5] + matrix[7]) * s;

                    w = (matrix[1] - matrix[3]) * s;
                    break;
            }
        }

        // Float matrix input can give slightly non-unit values; normalize() rescales them only
        // when outside its tolerance.
        normalize();
    }

    /**
     * Set this quaternion to be the normalized 4D inverse of itself.
     *
     * @return This quaternion with new values
     */
    public Quatd setInverse()
    {
        // This divides by the length, not the squared length, so the result is the conjugate
        // scaled to unit length. It equals the true inverse only for unit input. Example: (2, 0,
        // 0, 0) becomes (1, 0, 0, 0), not (0.5, 0, 0, 0).
        double norm = w*w + x*x + y*y + z*z;

        norm = 1.0f / Math.sqrt(norm);
        w = w * norm;
        x = (-x) * norm;
        y = (-y) * norm;
        z = (-z) * norm;

        return this;
    }

    /**
     * Set this quaternion to be the product of quaternion left and right.
     *
     * @param left Left side of product
     * @param right Right side of product
     * @return This quaternion with new values.
     */
    public Quatd setMultiply(Quatd left, Quatd right)
    {
        // Both operands are copied to locals before any field is written, so left or right may be
        // this itself. That is also why z can be written first without changing the other results.
        double aw, ax, ay, az;
        double bw, bx, by, bz;

        aw = left.w;
        bw = right.w;
        ax = left.x;
        bx = right.x;
        ay = left.y;
        by = right.y;
        az = left.z;
        bz = right.z;

        z = aw * bz + ax * by - ay * bx + az * bw;
        w = aw * bw - ax * bx - ay * by - az * bz;
        x = aw * bx + ax * bw + ay * bz - az * by;
        y = aw * by - ax * bz + ay * bw + az * bx;

        return this;
    }

    /**
     * Set this quaternion to be the product of this and given quaternion q.
     *
     * @param q Right side quaternion of product
     * @return This quaternion with new values.
     */
    public Quatd setMultiplyR(Quatd q)
    {
        double thisW, thisX, thisY, thisZ;

        thisW = this.w;
        thisX = this.x;
        thisY = this.y;
        thisZ = this.z;

        w = (q.w * thisW) - (thisX * q.x) - (thisY * q.y) - (thisZ * q.z);
        x = (q.x * thisW) + (thisX * q.w) + (thisY * q.z) - (thisZ * q.y);
        y = (q.y * thisW) - (thisX * q.z) + (thisY * q.w) + (thisZ * q.x);
        z = (q.z * thisW) + (thisX * q.y) - (thisY * q.x) + (thisZ * q.w);

        return this;
    }

    /**
     * Set this quaternion to be the product of quaternion q and this
     * quaternion.
     *
     * @param q Left side quaternion of product
     * @return This quaternion with new values.
     */
    public Quatd setMultiplyL(Quatd q)
    {
        double thisW, thisX, thisY, qw, qx;

        thisW = this.w;
        thisX = this.x;
        thisY = this.y;
        qw = q.w;
        qx = q.x;

        this.w = qw * thisW - qx * thisX - q.y * thisY - q.z * (this.z);
        this.x = qw * thisX + qx * thisW + q.y * (this.z) - q.z * thisY;
        this.y = qw * thisY - qx * (this.z) + q.y * thisW + q.z * thisX;
        this.z = qw * (this.z) + qx * thisY - q.y * thisX + q.z * thisW;

        return this;
    }

    /**
     * Set this Quat to be The sum of this vector and the vector product of the
     * normalized vector and the quaternion qRotation . This method is mainly
     * made for interpolation purposes.
     *
     * @param qRotation Rotation quaternion
     * @param normalizedVector The vector for rotation
     * @return This Quat with new values
     */
    public Quatd setAddProduct(Quatd qRotation, Vec3f normalizedVector)
    {
        double rw;

        rw = qRotation.w;
        // Float components are widened to double before the products.
        float vx = normalizedVector.x;
        float vy = normalizedVector.y;
        float vz = normalizedVector.z;

        // Adds qRotation * (0, vx, vy, vz), treating the vector as a pure quaternion. rw is read
        // once up front, and the sum is not normalized.
        w += -(qRotation.x * vx) - (qRotation.y * vy) - (qRotation.z * vz);
        x += rw * vx + (qRotation.y * vz) - (qRotation.z * vy);
        y += rw * vy - (qRotation.x * vz) + (qRotation.z * vx);
        z += rw * vz + (qRotation.x * vy) - (qRotation.y * vx);

        return this;
    }

    /**
     * Set this Quat to be The sum of this vector and the vector product of the
     * vector vRotation and the quaternion q . This method is mainly
     * made for interpolation purposes.
     *
     * @param vRotation Rotation vector
     * @param q The quaternion for rotation
     * @return This Quat with new values
     */
    public Quatd setAddProduct(Vec3f vRotation, Quatd q)
    {
        double rw;

        rw = q.w;
        float vx = vRotation.x;
        float vy = vRotation.y;
        float vz = vRotation.z;

        // Adds (0, vx, vy, vz) * q, the reverse order of the overloads taking the quaternion
        // first, so the cross-product terms change sign.
        w += -(vx * q.x) - (vy * q.y) - (vz * q.z);
        x += vx * rw + (vy * q.z) - (vz * q.y);
        y += -(vx * q.z) + (vy * rw) + (vz * q.x);
        z += vx * q.y - (vy * q.x) + (vz * rw);

        return this;
    }

    /**
     * Set this Quad to be The sum of this vector and the vector product of the
     * vector vRotation and the quaternion q . This method is mainly
     * made for interpolation purposes.
     *
     * @param vRotation Rotation vector
     * @param q The quaternion for rotation
     * @return This Quat with new values
     */
    public Quatd setAddProduct(Vec3d vRotation, Quatd q)
    {
        double rw;

        rw = q.w;
        double vx = vRotation.x;
        double vy = vRotation.y;
        double vz = vRotation.z;

        w += -(vx * q.x) - (vy * q.y) - (vz * q.z);
        x += vx * rw + (vy * q.z) - (vz * q.y);
        y += -(vx * q.z) + (vy * rw) + (vz * q.x);
        z += vx * q.y - (vy * q.x) + (vz * rw);

        return this;
    }

    /**
     * Set this Quat to be The sum of this vector and the vector product of the
     * normalized quaternion qRotation and the vector v. This method is mainly
     * made for interpolation purposes.
     *
     * @param qRotation Rotation quaternion
     * @param v The vector for rotation
     * @return This Quat with new values
     */
    public Quatd setAddProduct(Quatd qRotation, Vec3d v)
    {
        double rw;

        rw = qRotation.w;
        double vx = v.x;
        double vy = v.y;
        double vz = v.z;

        w += -(qRotation.x * vx) - (qRotation.y * vy) - (qRotation.z * vz);
        x += rw * vx + (qRotation.y * vz) - (qRotation.z * vy);
        y += rw * vy - (qRotation.x * vz) + (qRotation.z * vx);
        z += rw * vz + (qRotation.x * vy) - (qRotation.y * vx);

        return this;
    }

    /**
     * Gets the first axis of the vector for rotation quaternion.
     * @return V1 vector
     */
    public Vec3f getAxisV1F()
    {
        // For a unit quaternion these are the columns of its rotation matrix. V1 is where the x
        // axis is rotated to; the identity gives (1, 0, 0).
        return new Vec3f(
                (float) (1.0d - 2.0d * ((y * y) + (z * z))),
                (float) (2.0d * ((x * y) + (w * z))),
                (float) (2.0d * ((x * z) - (w * y))));
    }

    /**
     * Gets the first axis of the vector for rotation quaternion.
     * @return V1 vector
     */
    public Vec3d getAxisV1D()
    {
        return new Vec3d(
                1.0d - 2.0d * ((y * y) + (z * z)),
                2.0d * ((x * y) + (w * z)),
                2.0d * ((x * z) - (w * y)));
    }

    /**
     * Gets the second axis of the vector for rotation quaternion.
     * @return V2 vector
     */
    public Vec3f getAxisV2F()
    {
        return new Vec3f(
                (float) (2.0d * ((x * y) - (w * z))),
                (float) (1.0d - 2.0d * ((x * x) + (z * z))),
                (float) (2.0d * ((y * z) + (w * x))));
    }

    /**
     * Gets the second axis of the vector for rotation quaternion.
     * @return V2 vector
     */
    public Vec3d getAxisV2D()
    {
        return new Vec3d(
                2.0d * ((x * y) - (w * z)),
                1.0d - 2.0d * ((x * x) + (z * z)),
                2.0d * ((y * z) + (w * x)));
    }

    /**
     * Gets the third axis of the vector for rotation quaternion.
     * @return V3 vector
     */
    public Vec3f getAxisV3F()
    {
        return new Vec3f(
                (float) (2.0d * ((x * z) + (w * y))),
                (float) (2.0d * ((y * z) - (w * x))),
                (float) (1.0d - ((x * x) + (y * y)) * 2.0d));
    }

    /**
     * Gets the third axis of the vector for rotation quaternion.
     * @return V3 vector
     */
    public Vec3d getAxisV3D()
    {
        return new Vec3d(
                2.0d * ((x * z) + (w * y)),
                2.0d * ((y * z) - (w * x)),
                1.0d - ((x * x) + (y * y)) * 2.0d);
    }

    /**
     * Gets the first axis of the handed vector for rotation quaternion.
     * @return V1 vector
     */
    public Vec3f getAxisH1F()
    {
        // The H axes are the rows of the same matrix, that is, the axes of the inverse rotation.
        // Only the signs of the w terms differ from the V getters.
        return new Vec3f(
                (float) (1.0d - 2.0d * ((y * y) + (z * z))),
                (float) (2.0d * ((x * y) - (w * z))),
                (float) (2.0d * ((x * z) + (w * y))));
    }

    /**
     * Gets the first axis of the handed vector for rotation quaternion.
     * @return V1 vector
     */
    public Vec3d getAxisH1D()
    {
        return new Vec3d(
                1.0d - 2.0d * ((y * y) + (z * z)),
                2.0d * ((x * y) - (w * z)),
                2.0d * ((x * z) + (w * y)));
    }

    /**
     * Gets the second axis of the handed vector for rotation quaternion.
     * @return V2 vector
     */
    public Vec3f getAxisH2F()
    {
        return new Vec3f(
                (float) (2.0d * ((x * y) + (w * z))),
                (float) (1.0d - 2.0d * ((x * x) + (z * z))),
                (float) (2.0d * ((y * z) - (w * x))));
    }

    /**
     * Gets the second axis of the handed vector for rotation quaternion.
     * @return V2 vector
     */
    public Vec3d getAxisH2D()
    {
        return new Vec3d(
                2.0d * ((x * y) + (w * z)),
                1.0d - 2.0d * ((x * x) + (z * z)),
                2.0d * ((y * z) - (w * x)));
    }

    /**
     * Gets the third axis of the handed vector for rotation quaternion.
     * @return V3 vector
     */
    public Vec3f getAxisH3F()
    {
        return new Vec3f(
                (float) (2.0d * ((x * z) - (w * y))),
                (float) (2.0d * ((y * z) + (w * x))),
                (float) (1.0d - ((x * x) + (y * y)) * 2.0d));
    }

    /**
     * Gets the third axis of the handed vector for rotation quaternion.
     * @return V3 vector
     */
    public Vec3d getAxisH3D()
    {
        return new Vec3d(
                2.0d * ((x * z) - (w * y)),
                2.0d * ((y * z) + (w * x)),
                1.0d - ((x * x) + (y * y)) * 2.0d);
    }

    /**
     * Get the normalized inverse of this quaternion as a new object. This
     * quaternion is not changed.
     *
     * @return New inverse quaternion.
     */
    public Quatd inverse()
    {
        double recipRoot;
        // As in setInverse, the conjugate is scaled by 1 / length, so the result always has unit
        // length unless this is all zero, which yields NaN.
        double anorm2 = w*w + x*x + y*y + z*z;
        recipRoot = 1.0 / Math.sqrt(anorm2);
        return new Quatd(w*recipRoot, -x*recipRoot, -y*recipRoot,
                -z*recipRoot);
    }

    /**
     * Calculate dot product with ot.
     *
     * @param ot Right side vector of dot product
     * @return Product
     */
    public double dot(Quatd ot)
    {
        // For unit quaternions, |dot| = 1 means the same rotation, since q and -q rotate alike.
        return w * ot.w + x * ot.x + y * ot.y + z * ot.z;
    }

    /**
     * Calculate the difference or 'diff' of two quaternions. Diff quaternion
     * rotates this quaternion to ot quaternion. this * diff = ot.
     *
     * @param ot Quaternion rotated from this quaternion
     * @return Difference as a new quaternion, or null if ot is null
     */
    public Quatd diff(Quatd ot)
    {
        if (ot == null)
            return null;

        // The inverse has unit length, so the diff keeps the length of ot.
        Quatd diff = this.inverse();
        diff.setMultiplyR(ot);
        return diff;
    }

    /**
     * Do spherical linear interpolation between this quaternion and quaternion
     * dest.
     *
     * @param dest Destination quaternion
     * @param t Parameter t, 0 <= t <= 1
     * @return New interpolated quaternion
     */
    public Quatd slerp(Quatd dest, float t)
    {
        double cosom, sinom;

        cosom = dot(dest);
        // Using |dot| keeps omega in [0, pi/2]. A |dot| rounded slightly above 1 is capped, as acos
        // would give NaN.
        double omega = Math.acos(Math.min(1.0, Math.abs(cosom)));
        sinom = Math.sin(omega);

        return slerp(dest, t, omega, cosom, sinom);
    }

    /**
     * Do spherical linear interpolation between this quaternion and quaternion
     * dest.
     *
     * @param dest Destination quaternion
     * @param t Parameter t, 0 <= t <= 1.
     * @param omega Angle in radians between quaternions, omega = acos(|dot(dest)|)
     * @param dot Dot product between quaternions
     * @param sinom sin(angle)
     * @return New interpolated quaternion.
     */
    public Quatd slerp(Quatd dest, float t, double omega, double dot, double sinom)
    {
        double scale1, scale2;

        // For the same rotation sinom is 0, where the scales tend to 1 - t and t, so those are used.
        if (sinom < 1e-6)
            return combineLinear(dest, dot < 0.0 ? t - 1 : 1 - t, t);

        // At t = 0, scale1 = sin(omega) / sinom = 1 and scale2 = 0, returning this. At t = 1 they
        // are 0 and 1, returning dest. Callers of this overload must pass omega, dot and sinom
        // that belong together.
        scale1 = Math.sin((1.0f - t) * omega) / sinom;
        scale2 = Math.sin(t * omega) / sinom;

        // Negative dot product: interpolate along the shorter arc
        return combineLinear(dest, dot < 0.0 ? -scale1 : scale1, scale2);
    }

    /**
     * Make linear combination of two quaternions.
     *
     * @param dest Destination quaternion
     * @param c1 Coefficient of this quaternion.
     * @param c2 Coefficient of quaternion dest
     * @return New quaternion with the combined values
     */
    public Quatd combineLinear(Quatd dest, double c1, double c2)
    {
        // The result is not normalized. With slerp scales it has unit length only when both inputs
        // do.
        return new Quatd((this.w * c1) + (dest.w * c2),
                        (this.x * c1) + (dest.x * c2),
                        (this.y * c1) + (dest.y * c2),
                        (this.z * c1) + (dest.z * c2));
    }

    /**
     * Get the conjugate of this quaternion as a new object.
     *
     * @return Conjugated quaternion
     */
    public Quatd conjugate()
    {
        return new Quatd(w, -x, -y, -z);
    }

    /**
     * Multiply this quaternion with quaternion ot and return the result as a
     * new quaternion.
     *
     * @param ot Right side quaternion
     * @return Product as a new quaternion
     */
    public Quatd multiply(Quatd ot)
    {
        // This is the Hamilton product this * ot. Order matters: a.multiply(b) generally differs
        // from b.multiply(a).
        return new Quatd(this.w * ot.w - this.x * ot.x - this.y * ot.y - this.z*ot.z,
                         this.w * ot.x + this.x * ot.w + this.y * ot.z - this.z*ot.y,
                         this.w * ot.y - this.x * ot.z + this.y * ot.w + this.z*ot.x,
                         this.w * ot.z + this.x * ot.y - this.y * ot.x + this.z*ot.w);
    }

    /**
     * Set quaternion result to be the product of this and given quaternion ot.
     * If result is not given, this method creates a new object.
     *
     * @param ot Right side quaternion of product
     * @param result Where result is calculated into
     * @return Result
     */
    public Quatd multiply(Quatd ot, Quatd result)
    {
        if (result == null)
            result = new Quatd();

        // All inputs are copied first, so result may be this or ot without corrupting the product.
        double aw, az, bx, by, ax, ay, bw, bz;

        aw = this.w;
        ax = this.x;
        bx = ot.x;
        ay = this.y;
        by = ot.y;
        az = this.z;
        bz = ot.z;
        bw = ot.w;

        result.z = aw * bz + ax * by - ay * bx + az * bw;
        result.w = aw * bw - ax * bx - ay * by - az * bz;
        result.x = aw * bx + ax * bw + ay * bz - az * by;
        result.y = aw * by - ax * bz + ay * bw + az * bx;

        return result;
    }

    /**
     * Calculate normalized values for this quaternion.
     *
     * @return This quaternion with new values
     */
    public Quatd normalize()
    {
        double n = w * w + x * x + y * y + z * z;

        // Check that length is about 1
        if (Math.abs(n - 1.0) > 0.005)
        {
            n = 1.0 / Math.sqrt(n);
            w = w * n;
            x = x * n;
            y = y * n;
            z = z * n;
        }

        return this;
    }

    /**
     * Get the serialized form with default decimal precision. Serial form is of
     * type {@code "w x y z"}, where values are separated with a space.
     *
     * @return Serialized Quaternion
     */
    @Override
    public String toString()
    {
        // "%2f" is width 2 with the default six decimals, so the identity prints as "1.000000
        // 0.000000 0.000000 0.000000". Locale.US keeps the period as decimal separator, which
        // Double.parseDouble expects.
        return String.format(Locale.US, "%2f %2f %2f %2f", w, x, y, z);
    }

    /**
     * Get Quaternion in readable format with given decimal precision.
     *
     * @param decimal Number of decimals used displayed from W, X, Y, and Z
     * elements.
     * @return Quaternion string in readable format, field separator in " ".
     */
    public String toString(int decimal)
    {
        String format;
        // "%%" yields a literal percent sign, so decimal = 3 builds "%2.3f %2.3f %2.3f %2.3f".
        format = String.format(Locale.US, "%%2.%df %%2.%df %%2.%df %%2.%df",
                decimal, decimal, decimal, decimal);

        return String.format(Locale.US, format, w, x, y, z);
    }

    /**
     * Set the quaternion from a string produced with #toString() or
     * #toString(int) methods.
     *
     * @param data Quaternion data
     */
    public void parseString(String data)
    {
        // A null data throws NullPointerException here; create() checks for null and empty before
        // calling.
        if (data.length() > 0)
        {
            // Splitting on a single space means a doubled space produces an empty token, which
            // fails to parse.
            String[] parts = data.split(" ");
            // Fewer than four tokens leaves the quaternion unchanged; tokens after the fourth are
            // ignored.
            if (parts.length >= 4)
            {
                try
                {
                    // All tokens are parsed before any field is assigned, so a bad token leaves
                    // the quaternion unchanged. The exception is only logged, never thrown.
                    double pw = Double.parseDouble(parts[0]);
                    double px = Double.parseDouble(parts[1]);
                    double py = Double.parseDouble(parts[2]);
                    double pz = Double.parseDouble(parts[3]);
                    w = pw;
                    x = px;
                    y = py;
                    z = pz;
                }
                catch (NumberFormatException nfe)
                {
                    Log.w(TAG, Log.getStackTraceString(nfe));
                }
            }
        }
    }
}
