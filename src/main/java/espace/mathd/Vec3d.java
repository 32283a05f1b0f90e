package espace.mathd;

import com.jme3.math.Vector3f;

/**
 *  A double precision 3D vector for the simulation side.  Methods
 *  ending in Local change this vector and return it.
 */
public class Vec3d {

    /**
     * These constants are shared by every user, so use only the non-Local methods on them. set or
     * a Local method would change the constant itself.
     */
    public static final Vec3d UNIT_X = new Vec3d(1, 0, 0);
    public static final Vec3d UNIT_Y = new Vec3d(0, 1, 0);

    public double x;
    public double y;
    public double z;

    public Vec3d() {
    }

    public Vec3d( double x, double y, double z ) {
        set(x, y, z);
    }

    /**
     * Final because the constructor calls it, and an override would run before a subclass's fields
     * are set.
     */
    public final Vec3d set( double x, double y, double z ) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vec3d set( Vec3d v ) {
        return set(v.x, v.y, v.z);
    }

    public Vec3d addLocal( Vec3d v ) {
        return set(x + v.x, y + v.y, z + v.z);
    }

    /**
     * Adds v times scale to this vector, e.g. (1,0,0) plus (0,2,0) scaled by 0.5 gives (1,1,0).
     */
    public Vec3d addScaledVectorLocal( Vec3d v, double scale ) {
        return set(x + v.x * scale, y + v.y * scale, z + v.z * scale);
    }

    public Vec3d mult( double scale ) {
        return new Vec3d(x * scale, y * scale, z * scale);
    }

    public Vec3d multLocal( double scale ) {
        return set(x * scale, y * scale, z * scale);
    }

    /**
     * A zero vector is left as it is.
     */
    public Vec3d normalizeLocal() {
        double length = Math.sqrt(x * x + y * y + z * z);
        if( length == 0 ) {
            return this;
        }
        // Multiplies by the reciprocal once. For example, (3,4,0) has length 5 and becomes
        // (0.6,0.8,0).
        return multLocal(1.0 / length);
    }

    @Override
    public Vec3d clone() {
        return new Vec3d(x, y, z);
    }

    public Vector3f toVector3f() {
        return new Vector3f((float)x, (float)y, (float)z);
    }

    @Override
    public String toString() {
        return "Vec3d[" + x + ", " + y + ", " + z + "]";
    }
}
