package fi.solnotec.math;

/**
 * 3x3 column-major float matrix.
 */
public class Matrix33f {

    //-----------------------------------------------------------------------------------------------------------------
    // MEMBERS
    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Identity matrix
     */
    public static final Matrix33f IDENTITY = new Matrix33f();

    /**
     * Array containing matrix data
     */
    public float[] array = null;

    //-----------------------------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Create identity matrix.
     */
    public Matrix33f() {
        // Storage is column-major: element (row r, column c) sits at array[c * 3 + r], so the
        // diagonal is at 0, 4 and 8. A new float array is zero-filled, so only the diagonal needs
        // setting.
        array = new float[9];
        array[8] = 1;
        array[4] = 1;
        array[0] = 1;
    }

    /**
     * Arguments are taken column by column: l11, l21 and l31 form the first column. They are
     * stored in argument order.
     */
    public Matrix33f(float l11, float l21, float l31,
            float l12, float l22, float l32,
            float l13, float l23, float l33) {
        array = new float[9];
        array[0] = l11;
        array[1] = l21;
        array[2] = l31;
        array[3] = l12;
        array[4] = l22;
        array[5] = l32;
        array[6] = l13;
        array[7] = l23;
        array[8] = l33;
    }

    /**
     * Create copy matrix.
     *
     * @param src The matrix to copy
     */
    public Matrix33f(Matrix33f src) {
        array = new float[9];
        // Exactly 9 elements are copied. A shorter source array throws IndexOutOfBoundsException.
        System.arraycopy(src.array, 0, array, 0, 9);
    }

    /**
     * Create a matrix from the given float array. The first 9 elements are
     * copied in column-major order.
     */
    public Matrix33f(float[] array) {
        this.array = new float[9];
        // Only the first 9 elements are used. A shorter array throws IndexOutOfBoundsException.
        System.arraycopy(array, 0, this.array, 0, 9);
    }

    //-----------------------------------------------------------------------------------------------------------------
    // PUBLIC STATIC METHODS
    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Form a matrix from quaternion.
     *
     * @param rot The rotation.
     * @return Matrix33f representing the quaternion, or identity if rot is null.
     */
    public static Matrix33f fromQuaternion(Quatf rot) {
        Matrix33f ret = new Matrix33f();

        if (rot != null) {
            // The formula gives a rotation matrix only for a unit quaternion (x² + y² + z² + w² =
            // 1). Example: 90 degrees about z, with w = z = 0.7071, gives dzz = dwz = 0.5. So
            // array[0] = 0, array[1] = 1, array[3] = -1, array[4] = 0 and array[8] = 1, meaning
            // the x axis maps to y.
            final double dxx = rot.x * rot.x;
            final double dyy = rot.y * rot.y;
            final double dzz = rot.z * rot.z;
            final double dxy = rot.x * rot.y;
            final double dxz = rot.x * rot.z;
            final double dyz = rot.y * rot.z;
            final double dwx = rot.w * rot.x;
            final double dwy = rot.w * rot.y;
            final double dwz = rot.w * rot.z;

            // Products are formed in double and narrowed to float per element. The identity array
            // from the constructor is replaced.
            ret.array = new float[9];
            ret.array[0] = (float) (1.0 - 2.0 * (dyy + dzz));
            ret.array[1] = (float) (2.0 * (dxy + dwz));
            ret.array[2] = (float) (2.0 * (dxz - dwy));
            ret.array[3] = (float) (2.0 * (dxy - dwz));
            ret.array[4] = (float) (1.0 - 2.0 * (dxx + dzz));
            ret.array[5] = (float) (2.0 * (dyz + dwx));
            ret.array[6] = (float) (2.0 * (dxz + dwy));
            ret.array[7] = (float) (2.0 * (dyz - dwx));
            ret.array[8] = (float) (1.0 - 2.0 * (dxx + dyy));
        } else {
            ret.array[8] = 1;
            ret.array[4] = 1;
            ret.array[0] = 1;
        }

        return ret;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // PUBLIC METHODS
    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Set the matrix to contain the values of the provided array
     *
     * @param array Float array to be set into the matrix
     */
    public void set(float[] array) {
        // array is a public field and may have been set to null, so it is reallocated before
        // copying. Exactly 9 values are read from the argument.
        if (null == this.array) {
            this.array = new float[9];
        }

        System.arraycopy(array, 0, this.array, 0, 9);
    }

    /**
     * Get column of the matrix.
     *
     * @param c Column number.
     * @return Column of the matrix.
     */
    public Vec3f getColumn(int c) {
        // A column is contiguous in storage, e.g. column 1 is array[3] to array[5]. An index
        // outside 0 to 2 returns null instead of throwing.
        if (c >= 0 && c <= 2) {
            return new Vec3f(
                    array[c * 3],
                    array[c * 3 + 1],
                    array[c * 3 + 2]);
        } else {
            return null;
        }
    }

    /**
     * Get row of the matrix.
     *
     * @param r Row number.
     * @return Row of the matrix.
     */
    public Vec3f getRow(int r) {
        // A row is strided by 3, e.g. row 1 is array[1], array[4] and array[7].
        if (r >= 0 && r <= 2) {
            return new Vec3f(
                    array[r],
                    array[r + 3],
                    array[r + 6]);
        } else {
            return null;
        }
    }

    /**
     * Transpose the matrix.
     *
     * @return New transposed matrix.
     */
    public Matrix33f transpose() {
        Matrix33f mat = new Matrix33f();
        float arr1[] = new float[9];
        arr1[0] = array[0];
        arr1[1] = array[3];
        arr1[2] = array[6];
        arr1[3] = array[1];
        arr1[4] = array[4];
        arr1[5] = array[7];
        arr1[6] = array[2];
        arr1[7] = array[5];
        arr1[8] = array[8];
        mat.array = arr1;

        return mat;
    }

    /**
     * Calculates the determinant of this matrix
     *
     * @return The determinant of this matrix
     */
    public float determinant() {
        float m00 = array[0];
        float m01 = array[3];
        float m02 = array[6];
        float m10 = array[1];
        float m11 = array[4];
        float m12 = array[7];
        float m20 = array[2];
        float m21 = array[5];
        float m22 = array[8];

        final float cofactor00 = m11 * m22 - m12 * m21;
        final float cofactor10 = m12 * m20 - m10 * m22;
        final float cofactor20 = m10 * m21 - m11 * m20;

        // This is expansion along the first row. Example: diag(2, 3, 4) gives 2 * 12 + 0 + 0 = 24.
        return m00 * cofactor00 + m01 * cofactor10 + m02 * cofactor20;
    }

    /**
     * Form a new matrix by inverting this
     *
     * @return A new matrix which is the inverse of this one
     */
    public Matrix33f inverse() {

        final float cofactor00 = array[4] * array[8] - array[7] * array[5];
        final float cofactor01 = -(array[1] * array[8] - array[7] * array[2]);
        final float cofactor02 = array[1] * array[5] - array[4] * array[2];

        final float cofactor10 = -(array[3] * array[8] - array[6] * array[5]);
        final float cofactor11 = array[0] * array[8] - array[6] * array[2];
        final float cofactor12 = -(array[0] * array[5] - array[3] * array[2]);

        final float cofactor20 = array[3] * array[7] - array[6] * array[4];
        final float cofactor21 = -(array[0] * array[7] - array[6] * array[1]);
        final float cofactor22 = array[0] * array[4] - array[3] * array[1];

        // cofactorRC is the cofactor of row R, column C. Passing it into the constructor's row C,
        // column R slot transposes the cofactor matrix into the adjugate, and dividing by the
        // determinant gives the inverse. Example: diag(2, 3, 4) inverts to diag(0.5, 0.333, 0.25).
        // A zero determinant yields Infinity or NaN entries, not an exception.
        return new Matrix33f(cofactor00, cofactor01, cofactor02,
                cofactor10, cofactor11, cofactor12,
                cofactor20, cofactor21, cofactor22)
                .divide(determinant());
    }

    /**
     * Transpose the matrix. Modifies the current matrix.
     *
     * @return The modified old matrix.
     */
    public Matrix33f setTranspose() {
        // The diagonal (0, 4, 8) stays put. The three off-diagonal pairs (1, 3), (2, 6) and (5, 7)
        // are swapped in place.
        float t = array[1];
        array[1] = array[3];
        array[3] = t;
        t = array[2];
        array[2] = array[6];
        array[6] = t;
        t = array[5];
        array[5] = array[7];
        array[7] = t;

        return this;
    }

    /**
     * Sets the values of this matrix to identity matrix.
     *
     * @return The modified matrix.
     */
    public Matrix33f setIdentity() {
        // This copies from the shared IDENTITY, whose array is public, and relies on that array
        // never being modified.
        System.arraycopy(IDENTITY.array, 0, this.array, 0, 9);
        return this;
    }

    /**
     * Multiply matrix with given value.
     *
     * @param f Value to multiply with.
     * @return New multiplied matrix.
     */
    public Matrix33f multiply(float f) {
        return new Matrix33f(array[0] * f, array[1] * f, array[2] * f,
                array[3] * f, array[4] * f, array[5] * f,
                array[6] * f, array[7] * f, array[8] * f);
    }

    /**
     * Divide matrix with given value.
     *
     * @param f Value to divide with.
     * @return New divided matrix.
     */
    public Matrix33f divide(float f) {
        // Float division by zero gives Infinity or NaN, not an exception.
        return new Matrix33f(array[0] / f, array[1] / f, array[2] / f,
                array[3] / f, array[4] / f, array[5] / f,
                array[6] / f, array[7] / f, array[8] / f);
    }

    /**
     * Multiplies this matrix with another.
     * C = this * other
     *
     * @param other The matrix to multiply this one with
     * @return A matrix multiplied by the given one.
     */
    public Matrix33f multiply(Matrix33f other) {
        float[] a1 = array;
        float[] a2 = other.array;

        // Result element (r, c) is the dot product of row r of this (a1[r], a1[3 + r], a1[6 + r])
        // with column c of other (a2[3c] to a2[3c + 2]).
        return new Matrix33f(
                // COLUMN 1
                a1[0] * a2[0] + a1[3] * a2[1] + a1[6] * a2[2],
                a1[1] * a2[0] + a1[4] * a2[1] + a1[7] * a2[2],
                a1[2] * a2[0] + a1[5] * a2[1] + a1[8] * a2[2],
                // COLUMN 2
                a1[0] * a2[3] + a1[3] * a2[4] + a1[6] * a2[5],
                a1[1] * a2[3] + a1[4] * a2[4] + a1[7] * a2[5],
                a1[2] * a2[3] + a1[5] * a2[4] + a1[8] * a2[5],
                // COLUMN 3
                a1[0] * a2[6] + a1[3] * a2[7] + a1[6] * a2[8],
                a1[1] * a2[6] + a1[4] * a2[7] + a1[7] * a2[8],
                a1[2] * a2[6] + a1[5] * a2[7] + a1[8] * a2[8]);
    }

    /**
     * Multiply the matrix with a vector and return the result
     *
     * @param vec The vector contained in a column matrix
     * @return A new vector containing the multiplied vector
     */
    public Vec3f multiply(Vec3f vec) {
        float[] a1 = this.array;

        return new Vec3f(new float[] {
                a1[0] * vec.x + a1[3] * vec.y + a1[6] * vec.z,
                a1[1] * vec.x + a1[4] * vec.y + a1[7] * vec.z,
                a1[2] * vec.x + a1[5] * vec.y + a1[8] * vec.z});
    }

    /**
     * Multiply this matrix with another one. The result is set into this matrix.
     * 
     * <p>
     * this = other * this
     * </p>
     * 
     * <p>
     * Increases performance by not reserving a new block of memory for the
     * result
     * </p>
     *
     * @param other The matrix to multiply this one with
     * @return Modified matrix
     */
    public Matrix33f setMultiplyLeft(float[] other) {
        // Computed column by column in place
        final float res0 = other[0] * array[0] + other[3] * array[1] +
                other[6] * array[2];
        // other is still read after array[2] is written, so it must be a different array from
        // this.array.
        final float res1 = other[1] * array[0] + other[4] * array[1] +
                other[7] * array[2];
        // A result column depends only on the same column of this. array[2] may therefore be
        // overwritten once res0 and res1 hold the other two values, and its right-hand side is
        // evaluated from the old values before the store.
        array[2] = other[2] * array[0] + other[5] * array[1] +
                other[8] * array[2];
        array[0] = res0;
        array[1] = res1;

        final float res3 = other[0] * array[3] + other[3] * array[4] +
                other[6] * array[5];
        final float res4 = other[1] * array[3] + other[4] * array[4] +
                other[7] * array[5];
        array[5] = other[2] * array[3] + other[5] * array[4] +
                other[8] * array[5];
        array[3] = res3;
        array[4] = res4;

        final float res6 = other[0] * array[6] + other[3] * array[7] +
                other[6] * array[8];
        final float res7 = other[1] * array[6] + other[4] * array[7] +
                other[7] * array[8];
        array[8] = other[2] * array[6] + other[5] * array[7] +
                other[8] * array[8];
        array[6] = res6;
        array[7] = res7;

        return this;
    }

    /**
     * Multiply this matrix with another one. The result is set into this matrix.
     * 
     * <p>
     * this = this * other
     * </p>
     * 
     * <p>
     * Increases performance by not reserving a new block of memory for the
     * result
     * </p>
     *
     * @param other The matrix to multiply this one with
     * @return Modified matrix
     */
    public Matrix33f setMultiplyRight(float[] other) {
        final float res0 = array[0] * other[0] + array[3] * other[1] +
                array[6] * other[2];
        final float res1 = array[1] * other[0] + array[4] * other[1] +
                array[7] * other[2];
        final float res2 = array[2] * other[0] + array[5] * other[1] +
                array[8] * other[2];
        final float res3 = array[0] * other[3] + array[3] * other[4] +
                array[6] * other[5];
        final float res4 = array[1] * other[3] + array[4] * other[4] +
                array[7] * other[5];
        final float res5 = array[2] * other[3] + array[5] * other[4] +
                array[8] * other[5];

        // The last column reads other's last column, which is this.array when squaring in place,
        // so array[6] and array[7] are stored only after array[8] has read them.
        final float res6 = array[0] * other[6] + array[3] * other[7] +
                array[6] * other[8];
        final float res7 = array[1] * other[6] + array[4] * other[7] +
                array[7] * other[8];
        array[8] = array[2] * other[6] + array[5] * other[7] +
                array[8] * other[8];
        array[6] = res6;
        array[7] = res7;

        // Columns 0 and 1 are stored only now because every result column, including the last,
        // reads the old values of columns 0 and 1.
        array[0] = res0;
        array[1] = res1;
        array[2] = res2;
        array[3] = res3;
        array[4] = res4;
        array[5] = res5;

        return this;
    }

    /**
     * Set the matrix to be product of the given matrices. Increases performance
     * by not reserving a new block of memory for the result
     * 
     * <p>
     * this = a1 * a2
     * </p>
     *
     * @param a1 The first matrix array of multiplication
     * @param a2 The second matrix array of multiplication
     * @return The modifier matrix
     */
    public Matrix33f setMultiply(float[] a1, float[] a2) {
        // When the target is also an operand, the in-place variants are used so that an operand is
        // not overwritten while it is still being read.
        if (a1 == array) {
            return setMultiplyRight(a2);
        }
        if (a2 == array) {
            return setMultiplyLeft(a1);
        }

        // Neither operand is this.array here, so results are written straight into it.
        array[0] = a1[0] * a2[0] + a1[3] * a2[1] + a1[6] * a2[2];
        array[1] = a1[1] * a2[0] + a1[4] * a2[1] + a1[7] * a2[2];
        array[2] = a1[2] * a2[0] + a1[5] * a2[1] + a1[8] * a2[2];

        array[3] = a1[0] * a2[3] + a1[3] * a2[4] + a1[6] * a2[5];
        array[4] = a1[1] * a2[3] + a1[4] * a2[4] + a1[7] * a2[5];
        array[5] = a1[2] * a2[3] + a1[5] * a2[4] + a1[8] * a2[5];

        array[6] = a1[0] * a2[6] + a1[3] * a2[7] + a1[6] * a2[8];
        array[7] = a1[1] * a2[6] + a1[4] * a2[7] + a1[7] * a2[8];
        array[8] = a1[2] * a2[6] + a1[5] * a2[7] + a1[8] * a2[8];

        return this;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // OVERRIDDEN METHODS
    //-----------------------------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        return toString(1, 3);
    }

    /**
     * Get string representation of the object.
     * @param fullprec Parameter to String.format.
     * @param fracprec Parameter to String.format.
     * @return String representation of the object.
     */
    public String toString(int fullprec, int fracprec) {
        // With the defaults the format is "% 1.3f". The space flag pads positive values, e.g. 1
        // gives " 1.000" and -0.5 gives "-0.500".
        String str_format = "% " + fullprec + "." + fracprec + "f";
        str_format = str_format + ", " + str_format + ", " + str_format;

        // Each braced group holds one column, not one row. String.format uses the default locale,
        // so the decimal separator may be a comma.
        String s1 = "{ { " + String.format(str_format, array[0], array[1], array[2]) + "} ";
        String s2 = "{ " + String.format(str_format, array[3], array[4], array[5]) + "} ";
        String s3 = "{ " + String.format(str_format, array[6], array[7], array[8]) + "} }";

        return s1 + s2 + s3;
    }
}
