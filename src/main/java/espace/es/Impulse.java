/*
 * Component that names a target entity and carries a linear impulse vector plus one rotational
 * amount. The fields are set only in the constructors and read through getters.
 */
package espace.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

import espace.mathd.Vec3d;

/**
 *  Applies a sudden force/impulse to the given
 *  target.
 *
 */
public class Impulse implements EntityComponent {

    private EntityId target;
    private Vec3d linear;
    private double rotational;
    
    /**
     * Linear-only impulse: it delegates with a rotational amount of 0.
     */
    public Impulse( EntityId target, Vec3d linear ) {
        this(target, linear, 0);
    }

    public Impulse( EntityId target, Vec3d linear, double rotational ) {
        this.target = target;
        // Keeps the given vector reference itself, so later changes to that Vec3d show through
        // getLinear.
        this.linear = linear;
        this.rotational = rotational;
    }
    
    public EntityId getTarget() {
        return target;
    }
    
    public Vec3d getLinear() {
        return linear;
    }

    public double getRotational() {
        return rotational;
    }

    @Override
    public String toString() {
        return "Impulse[target=" + target + ", linear=" + linear 
                + ", rotational=" + rotational + "]";
    }    
}
