package espace.phys;

import espace.sim.StepTime;

/**
 *  Allows external systems to plug in a body controller
 *  that manipulates the forces on the body after the
 *  maintenance forces must be applied.
 *
 */
public interface ControlHandler {
    
    /**
     * Called when the handler is attached to a body.
     */
    public void initialize( PhysBody body );
    
    /**
     * Called each step after the body's required forces are applied.
     */
    public void applyForces( StepTime step );
     
    public void terminate( PhysBody body );    
}
