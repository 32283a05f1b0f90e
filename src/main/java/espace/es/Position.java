package espace.es;

import com.simsilica.es.EntityComponent;

import espace.mathd.Quatd;
import espace.mathd.Vec3d;

/**
 *  The location and facing of an entity in the world.
 *
 */
public class Position implements EntityComponent {

    private Vec3d location;
    private Quatd facing;

    /**
     * Both arguments are kept by reference, not copied, and the getters hand back those same
     * objects. A caller that changes them changes this component.
     */
    public Position( Vec3d location, Quatd facing ) {
        this.location = location;
        this.facing = facing;
    }

    /**
     * A location on the z = 0 plane with no rotation.
     */
    public Position( double x, double y ) {
        this(new Vec3d(x, y, 0), new Quatd());
    }

    public Vec3d getLocation() {
        return location;
    }

    public Quatd getFacing() {
        return facing;
    }

    @Override
    public String toString() {
        return "Position[location=" + location + ", facing=" + facing + "]";
    }
}
