package espace.mathd;

import com.jme3.math.Quaternion;

/**
 *  A double precision rotation quaternion for the simulation side.
 *  Methods ending in Local change this quaternion and return it.
 */
public class Quatd {

    private double x;
    private double y;
    private double z;
    private double w;

    /**
     * Starts as the identity rotation.
     */
    public Quatd() {
        this(0, 0, 0, 1);
    }

    private Quatd( double x, double y, double z, double w ) {
        set(x, y, z, w);
    }

    private Quatd set( double x, double y, double z, double w ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    public Quatd set( Quatd q ) {
        return set(q.x, q.y, q.z, q.w);
    }

    /**
     * Sets the rotation from angles in radians about x, y and z, in the same order as jME's
     * Quaternion.fromAngles: x first, then z, then y.  Returns this quaternion.
     */
    public Quatd fromAngles( double xAngle, double yAngle, double zAngle ) {
        // Each rotation uses half its angle. For example, a z angle of pi/2 alone gives sz = cz =
        // 0.707, so the result is (0, 0, 0.707, 0.707).
        double sx = Math.sin(xAngle * 0.5);
        double cx = Math.cos(xAngle * 0.5);
        double sy = Math.sin(yAngle * 0.5);
        double cy = Math.cos(yAngle * 0.5);
        double sz = Math.sin(zAngle * 0.5);
        double cz = Math.cos(zAngle * 0.5);
        // The product qy * qz * qx, written out
        return set(cy * cz * sx + sy * sz * cx,
                   sy * cz * cx + cy * sz * sx,
                   cy * sz * cx - sy * cz * sx,
                   cy * cz * cx - sy * sz * sx);
    }

    /**
     * Returns v rotated by this quaternion as a new vector.
     */
    public Vec3d mult( Vec3d v ) {
        return mult(v, new Vec3d());
    }

    /**
     * Rotates v by this quaternion into store, which may be v itself, and returns store.
     */
    public Vec3d mult( Vec3d v, Vec3d store ) {
        // t = 2 * (q.xyz cross v); result = v + w * t + q.xyz cross t
        double tx = 2 * (y * v.z - z * v.y);
        double ty = 2 * (z * v.x - x * v.z);
        double tz = 2 * (x * v.y - y * v.x);
        // All of v is read into the arguments before set writes, so store may be v. The result is
        // a true rotation only for a unit quaternion, since nothing divides by the norm.
        return store.set(v.x + w * tx + (y * tz - z * ty),
                         v.y + w * ty + (z * tx - x * tz),
                         v.z + w * tz + (x * ty - y * tx));
    }

    /**
     * A zero quaternion is left as it is.
     */
    public Quatd normalizeLocal() {
        double length = Math.sqrt(x * x + y * y + z * z + w * w);
        // A zero length would make every part 0/0, which is NaN.
        if( length == 0 ) {
            return this;
        }
        return set(x / length, y / length, z / length, w / length);
    }

    /**
     * Adds an angular velocity v times scale to this orientation: q += 0.5 * (v * scale, 0) * q.
     * The result needs normalizing afterwards.
     */
    public Quatd addScaledVectorLocal( Vec3d v, double scale ) {
        double vx = v.x * scale;
        double vy = v.y * scale;
        double vz = v.z * scale;
        // Each new part reads the old values of all four, because set takes its arguments before
        // writing. For example, identity with v (0,0,2) and scale 0.1 gives (0, 0, 0.1, 1), whose
        // length is over 1.
        return set(x + 0.5 * (vx * w + vy * z - vz * y),
                   y + 0.5 * (vy * w + vz * x - vx * z),
                   z + 0.5 * (vz * w + vx * y - vy * x),
                   w + 0.5 * (-vx * x - vy * y - vz * z));
    }

    public Quaternion toQuaternion() {
        // Narrowed to float for jME, so any precision finer than a float is lost.
        return new Quaternion((float)x, (float)y, (float)z, (float)w);
    }

    @Override
    public Quatd clone() {
        return new Quatd(x, y, z, w);
    }

    @Override
    public String toString() {
        return "Quatd[" + x + ", " + y + ", " + z + ", " + w + "]";
    }
}
