/*
 * Holds the sphere collision shape of one entity: a radius, a center-of-gravity offset and a world
 * position and orientation. Other code changes those public vectors in place, and setCog writes
 * into the existing cog vector through set rather than swapping the reference. A body starts out
 * static.
 */
package espace.phys.simple;

import com.simsilica.es.EntityId;

import espace.mathd.Quatd;
import espace.mathd.Vec3d;

public final class CollisionBody {

    public Vec3d cog = new Vec3d();
    private double radius;
    
    public Vec3d position = new Vec3d();
    public Quatd orientation = new Quatd();
    
    private EntityId id;
    
    /**
     * Defaults to true. SimpleCollisionSystem.updateBody copies Position into position and
     * orientation only for bodies where this is false.
     */
    private boolean isStatic = true;

    public CollisionBody( EntityId id, double radius ) {
        this.id = id;
        setRadius(radius);
    }
    
    public CollisionBody( EntityId id, double radius, Vec3d cog ) {
        this.id = id;
        setRadius(radius);
        setCog(cog);
    }
    
    public EntityId getId() {
        return id;
    }
    
    public void setIsStatic( boolean b ) {
        this.isStatic = b;
    }
    
    public boolean isStatic() {
        return isStatic;
    }

    public final void setCog( Vec3d cog ) {
        this.cog.set(cog);
    }

    public final void setRadius( double r ) {
        this.radius = r;
    }
    
    public final double getRadius() {
        return radius;
    }
    
    @Override
    public String toString() {
        return "CollisionMesh[" + id + ", " + position + ", " + orientation + "]";
    }
}
