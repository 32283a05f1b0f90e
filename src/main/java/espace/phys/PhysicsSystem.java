package espace.phys;

import com.simsilica.es.EntityId;

import espace.sim.GameSystem;

/**
 *  A general API for communicating with a physics system
 *  that tracks a body for each entity and applies forces.
 *
 */
public interface PhysicsSystem extends GameSystem { 

    /**
     * Listeners receive begin, update and end calls for every physics step.
     */
    public void addFrameListener( PhysicsFrameListener l );

    public void removeFrameListener( PhysicsFrameListener l );

    /**
     * Gives the body tracked for the entity.
     */
    public PhysBody getBody( EntityId id );

}
