package espace.phys;

import com.simsilica.es.EntityId;

import espace.mathd.Quatd;
import espace.mathd.Vec3d;
import espace.sim.StepTime;

/**
 *  Plug-in for receiving position callbacks from the physics
 *  system after each physics frame.
 *
 */
public interface PhysicsFrameListener {

    /**
     * Called once per step before any update calls.
     */
    public void beginStep( StepTime time );

    /**
     *  Called as entity positions are updated during
     *  this step.
     */    
    public void update( EntityId id, Vec3d position, Quatd orientation );

    /**
     * Called after all updates for the step.
     */
    public void endStep();
}
