/*
 * Checks the float and double quaternions, the 3x3 matrix and the 2D vector against each other and
 * against known rotations. Rotations come from an axis-angle helper. Quaternions are compared up
 * to sign, because q and -q give the same rotation. A quaternion turned into a matrix and back
 * must be the same rotation, and matrix products must match quaternion products. Each in-place set
 * method must equal its allocating counterpart, even when an operand is the target itself. String
 * forms are checked by round trips and by input that must be refused.
 */
package fi.solnotec.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * L17: vectors, the column-major 3x3 matrix and the float and double quaternions.
 */
@RunWith(RobolectricTestRunner.class)
public class MathTest {

    /**
     * The same tolerance serves the double checks too, since assertSameQuat compares in doubles.
     */
    private static final float EPS = 1e-4f;

    private static Quatf rotation(double degrees, double ax, double ay, double az) {
        // Dividing by the axis length normalises the axis, so the quaternion (cos(θ/2),
        // sin(θ/2)·axis) is a unit one for any non-zero axis; 180 degrees about (0,0,1) gives
        // about (0,0,0,1).
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        double s = Math.sin(Math.toRadians(degrees) / 2) / len;
        return new Quatf(Math.cos(Math.toRadians(degrees) / 2), ax * s, ay * s, az * s);
    }

    /** q and -q are the same rotation; compares after turning actual to expected's side. */
    private static void assertSameQuat(double[] expected, double[] actual) {
        // For two quaternions of the same rotation the dot product is near +1 or -1, and its sign
        // says whether actual must be flipped.
        double dot = 0;
        for (int i = 0; i < 4; i++) {
            dot += expected[i] * actual[i];
        }
        for (int i = 0; i < 4; i++) {
            assertEquals("component " + i, expected[i], Math.signum(dot) * actual[i], EPS);
        }
    }

    private static double[] of(Quatf q) {
        return new double[] {q.w, q.x, q.y, q.z};
    }

    private static double[] of(Quatd q) {
        return new double[] {q.w, q.x, q.y, q.z};
    }

    private static void assertVec(float x, float y, float z, Vec3f v) {
        assertArrayEquals(new float[] {x, y, z}, new float[] {v.x, v.y, v.z}, EPS);
    }

    @Test
    public void quaternionFromItsMatrixIsTheSameRotationNotItsInverse() {
        // A small turn has a positive trace; the half turns make x, y or z the largest diagonal element.
        Quatf[] rotations = {rotation(60, 1, 2, 3), rotation(170, 0.9, 0.3, 0.2),
                rotation(170, 0.2, 0.9, 0.3), rotation(170, 0.3, 0.2, 0.9)};
        // Each rotation goes to a matrix and back through both quaternion types; returning the
        // inverse would flip x, y and z but not w, which fails even at 170 degrees, where w is
        // only about 0.087.
        for (Quatf q : rotations) {
            Matrix33f m = Matrix33f.fromQuaternion(q);
            assertSameQuat(of(q), of(new Quatf(m)));
            assertSameQuat(of(q), of(new Quatd(m)));
        }
    }

    @Test
    public void matrixRotatesMultipliesAndInverts() {
        // A quarter turn about z takes the x axis to the y axis.
        assertVec(0, 1, 0, Matrix33f.fromQuaternion(Quatf.ROTATE_Z_90).multiply(new Vec3f(1, 0, 0)));
        assertVec(0, 1, 0, Quatf.ROTATE_Z_90.getAxisV1F());
        assertVec(0, -1, 0, Quatf.ROTATE_Z_90.getAxisH1F());

        Quatf a = rotation(40, 1, 0, 1);
        Quatf b = rotation(75, 0, 2, 1);
        // Scaling a rotation by 2 doubles each of its three rows, so the determinant is 2³ = 8.
        Matrix33f ma = Matrix33f.fromQuaternion(a).multiply(2f);
        Matrix33f mb = Matrix33f.fromQuaternion(b);
        Matrix33f product = ma.multiply(mb);
        // The matrix product of two rotations equals the matrix of the quaternion product a·b,
        // with the factor 2 carried along.
        assertArrayEquals(Matrix33f.fromQuaternion(a.multiply(b)).multiply(2f).array, product.array, EPS);
        assertEquals(8f, ma.determinant(), EPS);
        // ma is not orthogonal, so this checks the general inverse rather than the transpose used
        // for pure rotations.
        assertArrayEquals(Matrix33f.IDENTITY.array, ma.multiply(ma.inverse()).array, EPS);
        assertArrayEquals("a rotation's inverse is its transpose", mb.inverse().array, mb.transpose().array, EPS);
        assertArrayEquals(ma.transpose().array, new Matrix33f(ma).setTranspose().array, 0f);
        Vec3f row = ma.getRow(1);
        assertVec(row.x, row.y, row.z, ma.transpose().getColumn(1));

        // The in-place products may be given their own array as an operand.
        Matrix33f left = new Matrix33f(ma);
        // The target is also the left operand, so the product must not overwrite entries it still
        // needs; the following cases alias the right operand, then both operands, then neither.
        assertArrayEquals(product.array, left.setMultiply(left.array, mb.array).array, EPS);
        Matrix33f right = new Matrix33f(mb);
        assertArrayEquals(product.array, right.setMultiply(ma.array, right.array).array, EPS);
        Matrix33f squared = new Matrix33f(ma);
        assertArrayEquals(ma.multiply(ma).array, squared.setMultiply(squared.array, squared.array).array, EPS);
        Matrix33f neither = new Matrix33f();
        assertArrayEquals(product.array, neither.setMultiply(ma.array, mb.array).array, EPS);
    }

    @Test
    public void floatQuaternionAlgebra() {
        Quatf a = rotation(40, 1, 0, 1);
        Quatf b = rotation(75, 0, 2, 1);
        // diff gives the rotation from a to b, so multiplying a by it gives b again.
        assertSameQuat(of(b), of(a.multiply(a.diff(b))));
        // setMultiplyR multiplies in place on the right (a·b) and setMultiplyL on the left (b·a).
        assertSameQuat(of(a.multiply(b)), of(new Quatf(a).setMultiplyR(b)));
        assertSameQuat(of(b.multiply(a)), of(new Quatf(a).setMultiplyL(b)));
        Quatf same = new Quatf(a);
        assertSameQuat(of(a.multiply(a)), of(same.setMultiply(same, same)));
        assertSameQuat(of(a.multiply(b)), of(a.multiply(b, new Quatf())));
        assertSameQuat(of(a.conjugate()), of(new Quatf(a).setInverse()));

        // Halfway from the identity to a half turn about z is a quarter turn.
        assertSameQuat(of(Quatf.ROTATE_Z_90), of(Quatf.IDENTITY.slerp(Quatf.ROTATE_Z_180, 0.5f)));
        // Weights -1 and 0 negate ROTATE_Z_90; halfway to it must still be the eighth turn π/4
        // about z, so slerp has to take the shorter arc.
        Quatf minusZ90 = Quatf.ROTATE_Z_90.combineLinear(Quatf.IDENTITY, -1, 0);
        assertSameQuat(of(Quatf.fromRotationAxisZ(Math.PI / 4)), of(Quatf.IDENTITY.slerp(minusZ90, 0.5f)));
        // Slerp between equal quaternions returns the same value for any t, the zero-angle case.
        assertSameQuat(of(a), of(a.slerp(new Quatf(a), 0.3f)));

        Vec3f v = new Vec3f(0.1f, -0.2f, 0.3f);
        Quatf pure = new Quatf(0f, v.x, v.y, v.z);
        // setAddProduct(a, v) adds a·(0,v) to the target, and setAddProduct(v, a) adds (0,v)·a.
        assertSameQuat(of(a.combineLinear(a.multiply(pure), 1, 1)), of(new Quatf(a).setAddProduct(a, v)));
        assertSameQuat(of(a.combineLinear(pure.multiply(a), 1, 1)), of(new Quatf(a).setAddProduct(v, a)));

        assertSameQuat(of(a), of(Quatf.create(a.toString(), null)));
        Quatf kept = new Quatf(a);
        // Three numbers do not make a quaternion, so kept stays equal to a.
        kept.parseString("1 2 3");
        assertSameQuat(of(a), of(kept));
    }

    @Test
    public void doubleQuaternionAlgebra() {
        Quatd a = new Quatd(rotation(40, 1, 0, 1));
        Quatd b = new Quatd(rotation(75, 0, 2, 1));
        assertSameQuat(of(b), of(a.multiply(a.diff(b))));
        assertSameQuat(of(a.multiply(b)), of(new Quatd(a).setMultiplyR(b)));
        assertSameQuat(of(b.multiply(a)), of(new Quatd(a).setMultiplyL(b)));
        Quatd same = new Quatd(a);
        assertSameQuat(of(a.multiply(a)), of(same.setMultiply(same, same)));
        // A null destination still yields the product.
        assertSameQuat(of(a.multiply(b)), of(a.multiply(b, null)));
        assertSameQuat(of(a.conjugate()), of(new Quatd(a).setInverse()));
        // The float product converted to double agrees with the double product.
        assertSameQuat(of(a.multiply(b)), of(new Quatd(rotation(40, 1, 0, 1).multiply(rotation(75, 0, 2, 1)))));

        Quatd z180 = new Quatd(Quatf.ROTATE_Z_180);
        assertSameQuat(of(Quatf.ROTATE_Z_90), of(new Quatd().slerp(z180, 0.5f)));
        // The default quaternion is the identity, and slerp between two identities stays there.
        assertSameQuat(of(Quatf.IDENTITY), of(new Quatd().slerp(new Quatd(), 0.3f)));
        Vec3d v = new Vec3d(0.1, -0.2, 0.3);
        Quatd pure = new Quatd(0, v.x, v.y, v.z);
        assertSameQuat(of(a.combineLinear(pure.multiply(a), 1, 1)), of(new Quatd(a).setAddProduct(v, a)));
        assertSameQuat(of(a.combineLinear(a.multiply(pure), 1, 1)), of(new Quatd(a).setAddProduct(a, v)));

        assertSameQuat(of(a), of(Quatd.create(a.toString(9), null)));
        // (0,0,3,4) has length 5, so each component is divided by 5.
        assertSameQuat(new double[] {0, 0, 0.6, 0.8}, of(new Quatd(0, 0, 3, 4).normalize()));
    }

    private static void assertVec2(float x, float y, Vec2f v) {
        assertArrayEquals(new float[] {x, y}, new float[] {v.x, v.y}, EPS);
    }

    @Test
    public void vec2fLengthsDirectionsAndSerialForm() {
        // The 3-4-5 triangle keeps the expected lengths and scalings exact.
        Vec2f v = new Vec2f(3, 4);
        assertEquals(5, v.length(), EPS);
        assertVec2(6, 8, new Vec2f(v).setLength(10));
        assertVec2(1, 0, new Vec2f(5, 0).setUnit());
        // A vector of length 10 is cut to the limit 5, while one already shorter than the limit is
        // left as it is.
        assertVec2(3, 4, new Vec2f(6, 8).setMaxLength(5));
        assertVec2(3, 4, new Vec2f(v).setMaxLength(50));
        assertVec2(3, 0, v.proj(new Vec2f(2, 0)));
        // A quarter turn about z maps (x,y) to (-y,x), so (3,4) becomes (-4,3).
        assertVec2(-4, 3, v.rotateZ(Math.PI / 2));
        assertEquals(Math.PI / 2, v.angle(v.rotateZ(Math.PI / 2)), EPS);
        assertEquals(5, v.dist(new Vec2f(0, 0)), EPS);
        // 2·(2, 2.5) = (4, 5) is added to (3, 4).
        assertVec2(7, 9, new Vec2f(v).setAddProduct(2, new Vec2f(2, 2.5f)));

        // The serial form must round-trip exactly, with zero tolerance, even for a value as small
        // as 1e-7.
        Vec2f parsed = Vec2f.parseString(new Vec2f(-1.25f, 1e-7f).serializeString(), null);
        assertEquals(-1.25f, parsed.x, 0f);
        assertEquals(1e-7f, parsed.y, 0f);
        // Three numbers are refused for a 2D vector, leaving parsed unchanged.
        parsed.parseString("1 2 3");
        assertEquals(-1.25f, parsed.x, 0f);
    }
}
