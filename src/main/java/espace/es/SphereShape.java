package espace.es;

import com.simsilica.es.EntityComponent;

import espace.mathd.Vec3d;

/**
 *  A sphere collision shape with a radius and the offset of
 *  its center from the entity's position.
 *
 */
public class SphereShape implements EntityComponent {

    private double radius;
    private Vec3d centerOffset;

    /**
     * The offset is kept by reference, not copied. The radius is not checked, so zero or negative
     * values are stored as given.
     */
    public SphereShape( double radius, Vec3d centerOffset ) {
        this.radius = radius;
        this.centerOffset = centerOffset;
    }

    public double getRadius() {
        return radius;
    }

    public Vec3d getCenterOffset() {
        return centerOffset;
    }

    @Override
    public String toString() {
        return "SphereShape[radius=" + radius + ", centerOffset=" + centerOffset + "]";
    }
}
