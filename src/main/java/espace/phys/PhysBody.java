package espace.phys;

import com.simsilica.es.EntityId;

import espace.mathd.Quatd;
import espace.mathd.Vec3d;

/**
 *  A single physics body in the physics system.  A body can have a 
 *  ControlHandler plugged into it that allows external systems to
 *  manipulate forces on the body after required forces are applied.
 *
 */
public interface PhysBody {

    public EntityId getEntityId();
    
    public void setControlHandler( ControlHandler h );
    
    public ControlHandler getControlHandler();
    
    /**
     * Position and rotation use the double precision math types.
     */
    public Vec3d getPosition();

    public Quatd getRotation();

    public void addForce( double x, double y, double z );

    /**
     * Torque and angular velocity act on the y axis only.
     */
    public void addTorque( double y );
    
    public void setAngularVelocity( double y );
}
