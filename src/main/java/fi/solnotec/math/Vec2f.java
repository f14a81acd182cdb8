package fi.solnotec.math;

import android.util.Log;

import java.util.Locale;

/**
 * 2D vector with float values.
 */
public class Vec2f {
    private static final String TAG = "Vec3f";

    /** Zero Vector - please add to it, don't modify! */
    public final static Vec2f ZERO = new Vec2f(0, 0);

    /** Default vector format (e.g. "(% .4f, % .4f)")*/
    public static final String DEFAULT_FORMAT = "(% .4f, % .4f)";

    /** Vector X component */
    public float x = 0;
    /** Vector Y component */
    public float y = 0;

    /** Construct empty vector */
    public Vec2f() {
        // nothing to do
    }

    /**
     * Construct 2D vector from serial form
     * @param serialform space separated components "x y"
     */
    public Vec2f(String serialform) {
        parseString(serialform);
    }

    /**
     * Construct 2D vector from another 2D vector
     * @param other another 2D vector whose values are copied
     */
    public Vec2f(Vec2f other) {
        x = other.x;
        y = other.y;
    }

    /**
     * Specific factory for creating 2D vector from a floating point array
     * For speed, this expects array length is at least 2 (the x and y components)
     * @param V a float array with at least 2 components, the x and y respectively.
     */
    public Vec2f(float V[]) {
        // Needs at least two elements, or an ArrayIndexOutOfBoundsException is thrown; extra
        // elements are ignored.
        x = V[0]; y = V[1];
    }

    /**
     * Specific factory for 2-component vector from independent values.
     * @param x the X component
     * @param y the Y component
     */
    public Vec2f(float x, float y) {
        this.x = x; this.y = y;
    }

    /**
     * Set components of this vector from another vector
     * @param other another 2D vector whose values are set into this vector, and returns self reference
     */
    public Vec2f set(Vec2f other) {
        this.x = other.x;
        this.y = other.y;
        return this;
    }

    /**
     * Specific setter method for setting the components of this vector from an array, and returns self reference
     * For speed, this method expects that the array is long enough.
     * @param V float array containing at least two components, the x and y respectively.
     */
    public Vec2f set(float V[]) {
        this.x = V[0];
        this.y = V[1];
        return this;
    }

    /**
     * Specific setter for setting all vector components at once.
     * @param x the value set into x component of this vector
     * @param y the value set into y component of this vector
     */
    public Vec2f set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    /**
     * Normalize and scale the vector to match the desired newlength
     * @param newlength desired new length of this vector
     * @return self reference (this)
     */
    public Vec2f setLength(double newlength) {
        // Zero length gives an infinite factor and NaN components. (3, 4) with newlength 10 has
        // factor 2 and becomes (6, 8). A negative newlength also reverses the direction.
        double factor = newlength / this.length();
        x *= factor;
        y *= factor;
        return this;
    }

    /**
     * Normalize the vector
     * @return self reference
     */
    public Vec2f setUnit() {
        double len = this.length();
        x /= len;
        y /= len;
        // Rounding can leave a component slightly past 1, and clamping to its sign keeps each one
        // in [-1, 1]; (5, 0) becomes (1, 0). A zero vector gives NaN, which these tests leave in
        // place.
        if (Math.abs(x) > 1.0f )
            x = Math.signum(x);
        if (Math.abs(y) > 1.0f )
            y = Math.signum(y);
        return this;
    }

    /**
     * Set the maximum length of this vector
     * @param maxlen the maximum length of this vector, if longer than this, it is truncated
     * @return self reference
     */
    public Vec2f setMaxLength(float maxlen) {
        // This only shrinks: (6, 8) with maxlen 5 has divider 2 and becomes (3, 4), while a
        // shorter vector is untouched. Zero maxlen zeroes the vector, and a negative one leaves it
        // as is.
        if (maxlen > 0) {
            double dist = this.length();
            float divider = (float) (dist / maxlen);
            if (divider > 1) {
                x /= divider;
                y /= divider;
            }
        } else {
            if (maxlen == 0) {
                x = 0;
                y = 0;
            }
        }
        return this;
    }

    /**
     * Add a vector to this vector
     * @param other other vector whose all components are added to all components of this vector
     * @return self reference
     */
    public Vec2f setAdd(Vec2f other) {
        x += other.x;
        y += other.y;
        return this;
    }

    /**
     * Sets additive of two vectors into this one
     * @param v1 first vector
     * @param v2 second vector
     * @return self reference
     */
    public Vec2f setSum(Vec2f v1, Vec2f v2) {
        x = v1.x + v2.x;
        y = v1.y + v2.y;
        return this;
    }

    /**
     * Sets other vector subtracted from another as a new vector
     * @param v1 first vector
     * @param v2 other vector that is subtracted
     * @return self reference (this)
     */
    public Vec2f setDifference(Vec2f v1, Vec2f v2) {
        x = v1.x - v2.x;
        y = v1.y - v2.y;
        return this;
    }

    /**
     * set increased amount of the vector other (multiplied by the fact) to this vector
     * @param fact the factor that the other vector components are multiplied
     * @param other the other vector whose components are scaled with fact and then added to this vector
     * @return self reference (this)
     */
    public Vec2f setAddProduct(double fact, Vec2f other) {
        // Computes fact * other in double and narrows once per component before adding.
        x += (float) (other.x * fact);
        y += (float) (other.y * fact);
        return this;
    }

    /**
     * Subtract something from this vector
     * @param other other vector that all components is subtracted from all components of this vector
     * @return self reference
     */
    public Vec2f setSubtract(Vec2f other) {
        x -= other.x;
        y -= other.y;
        return this;
    }

    /**
     * Multiply with a constant
     * @param fact the factor multiplied with all components of this vector
     * @return self reference (this)
     */
    public Vec2f setMultiply(double fact) {
        x *= fact;
        y *= fact;
        return this;
    }

    /**
     * Divide with a constant
     * @param fact the factor that all components of this vector are divided by
     * @return self reference
     */
    public Vec2f setDivide(double fact) {
        // Dividing by 0 gives infinities, or NaN for a zero component, under IEEE float rules.
        x /= fact;
        y /= fact;
        return this;
    }

    /**
     * Test if vector is null, i.e. all components are zero
     * @return true if all components of this vector are zero
     */
    public boolean isNull() {
        // Exact comparison with no tolerance; -0.0 also counts as zero.
        return (x == 0 && y == 0);
    }

    /**
     * Get values of the vector as the float array
     * @return float array containing all components of this vector, x first, then y
     */
    public float[] asFloatArray() {
        float[] val = {x,y};
        return val;
    }

    /**
     * Get values of the vector as the double array
     * @return double array containing all components of this vector, x first, then y
     */
    public double[] asDoubleArray() {
        // Values are widened from float, so they carry only float precision.
        double[] val = {x,y};
        return val;
    }

    /* Constructive Access Functions: Access functions that return a new vector constructively
     * Typical method removes the set from the name */

    /**
     * Adds another vector to this one (assuming floating point numbers)
     * @param other another 2D vector
     * @return A new 2D vector containing the values after additive operation
     */
    public Vec2f add(Vec2f other) {
        return new Vec2f(x + other.x, y + other.y);
    }

    /**
     * Subtract another vector from this one (assuming floating point numbers)
     * @param other another 2D vector
     * @return A new 2D vector containing the value of subtraction of this and the other
     */
    public Vec2f subtract(Vec2f other) {
        return new Vec2f(x - other.x, y - other.y);
    }


    public Vec2f multiply(double fact) {
        return new Vec2f((float)(x * fact), (float)(y * fact));
    }

    public Vec2f divide(double fact) {
        return new Vec2f((float)(x / fact), (float)(y / fact));
    }

    /**
     * Get length of the vector
     * @return floating point value that represents the length of this vector
     */
    public double length() {
        return Math.sqrt(x*x + y*y);
    }

    /**
     * Get new vector with given length same direction as this vector has
     * @param len length
     * @return new vector with same orientation but with different length
     */
    public Vec2f length(float len) {
        // Like setLength but returns a new vector; a zero-length vector gives NaN.
        double factor = len / length();
        return new Vec2f((float) (x * factor), (float) (y * factor));
    }

    /**
     * Get the squared length of this vector
     * @return floating point value that represents the square of the length of this vector
     */
    public double lengthSqr() {
        return x*x + y*y;
    }

    public double dot(Vec2f other) {
        return x * other.x + y * other.y;
    }

    /**
     * Angle between this vector and another (whose vector direction is towards other vector)
     * @param other other vector
     * @return angle in radians
     */
    public double angle(Vec2f other) {
        // acos of the normalized dot product, in the range 0 to PI with no sign. A zero-length
        // vector yields NaN.
        return Math.acos( this.dot(other) / (this.length() * other.length()) );
    }

    /**
     * Distance between this vector and another
     * @param other other vector
     * @return length of the difference of the two vectors
     */
    public double dist(Vec2f other) {
        return other.subtract(this).length();
    }

    /**
     * Normalize this vector, result is new vector
     * @return new vector with same normalized direction, i.e. whose length is one unit
     */
    public Vec2f unit() {
        // Unlike setUnit, no clamping is applied; zero length gives NaN.
        double len = this.length();
        return new Vec2f((float)(x/len), (float)(y/len));
    }

    /**
     * Project this vector onto another vector
     * @return A new vector with the orientation of the other vector
     */
    public Vec2f proj(Vec2f other) {
        // Scales other by (this . other) / |other|^2: (3, 4) onto (2, 0) gives factor 6/4 and
        // result (3, 0). A zero other gives NaN.
        return other.multiply( this.dot(other) / other.lengthSqr() );
    }

    /**
     * Rotate vector around the Z axis
     * This is same as changing the angle of this vector by the angle given
     * @param rz Angle (in radians) to rotate about z-axis
     * @return New vector that is this vector rotated
     */
    public Vec2f rotateZ(double rz) {
        // Positive rz turns counterclockwise with x right and y up: (1, 0) rotated by PI/2 gives
        // about (0, 1).
        double t0 = Math.sin(rz);
        double t1 = Math.cos(rz);
        return new Vec2f((float) (x * t1 - y * t0), (float) (x * t0 + y * t1));
    }

    @Override
    public Object clone() {
        // Builds a new Vec2f instead of calling super.clone(), so Cloneable is not needed.
        return new Vec2f(x,y);
    }

    /**
     * Convert this vector to readable string
     * @see #DEFAULT_FORMAT
     */
    @Override
    public String toString() {
        return String.format(Locale.US, DEFAULT_FORMAT, x, y);
    }

    /**
     * Convert this vector to readable string
     * @param precision Desired floating point precision (number of digits)
     * @return readable string representing this vector
     * @see #DEFAULT_FORMAT
     */
    public String toString(int precision) {
        // The space flag pads non-negative values with a leading space so signs line up; precision
        // 2 builds "(% .2f, % .2f)".
        return String.format(
                "(% ." + precision + "f" +
                ", % ." + precision + "f" +
                ")", x, y);
    }

    /**
     * Convert this vector to readable string
     * Uses String.format() internally, so you can pass recognized format arguments
     * @param format String format (e.g. "(% .4f, % .4f)")
     * @return readable string representing this vector
     * @see String#format(String, Object...) for details
     */
    public String toString(String format) {
        return String.format(format,x,y);
    }

    /**
     * Serialize this vector into a parseable string
     */
    public String serializeString() {
        // Float.toString is locale independent and keeps full float precision, so the result reads
        // back through parseString.
        return Float.toString(x) + " " + Float.toString(y);
    }

    /**
     * Parse vector from serial source
     * @param source space separated components "x y"
     */
    public void parseString(String source) {
        // A null source throws NullPointerException; an empty one is ignored without logging.
        if (source.length() == 0)
            return;
        // Exactly two fields separated by single spaces are required; anything else is logged and
        // leaves the vector unchanged.
        String[] ss = source.split(" ");
        if (ss.length == 2) {
            // do the reading and parsing
            try {
                // If y fails to parse, x has already been updated.
                x = Float.parseFloat(ss[0]);
                y = Float.parseFloat(ss[1]);
            } catch (NumberFormatException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            if (ss.length < 2) {
                Log.w(TAG, "Vec3f serial form contains too few data fields: " + ss.length);
            } else if (ss.length > 2) {
                Log.w(TAG, "Vec3f serial form contains too many data fields: " + ss.length);
            }
        }
    }

    /**
     * Parse vector from serial form
     * @param source space separated components "x y"
     * @param dest previous version of vector (this will be returned and values set into it)
     * @return created vector, i.e. dest if such was passed, otherwise new vector
     */
    public static Vec2f parseString(String source, Vec2f dest) {
        // With a null dest the new vector starts at (0, 0), which remains if source cannot be
        // parsed. A null source throws in either branch.
        if (dest != null) {
            dest.parseString(source);
        } else {
            dest = new Vec2f(source);
        }
        return dest;
    }

}
