/*
 * Drives ship bodies from their ShipInput components. start builds the set of entities with
 * ShipInput and installs a ShipControl handler on each one's physics body, keyed by entity id in a
 * map. Each update applies set changes: removed ships lose their handler, new ones gain one, and
 * changed ones reread their input. The handler's applyForces then sets angular velocity from the
 * turn value and pushes a force along the body's rotated Y axis. initialize must run before start
 * so the entity data and physics system are available.
 */
package espace.phys;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;

import espace.es.ShipInput;
import espace.mathd.Vec3d;
import espace.sim.AbstractGameSystem;
import espace.sim.StepTime;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 *  Applies forces to ships for direct control
 *  by the users according to their ShipInput.
 *
 */
public class ShipControlSystem extends AbstractGameSystem {
 
    private EntityData ed;
    private PhysicsSystem phys;
    private EntitySet ships;
    
    /**
     * Holds the handler installed on each tracked ship's body; entries are added in addShips and
     * removed in removeShips.
     */
    private Map<EntityId, ShipControl> controls = new HashMap<EntityId, ShipControl>();

    private double turnSpeed = 2.0;
    private double thrustForce = 1000.0;
    private double maxThrust = 100.0;
    private double maxThrustSq = maxThrust * maxThrust;    

    @Override
    protected void initialize() {
        this.ed = getSystem(EntityData.class);
        this.phys = getSystem(PhysicsSystem.class);
    }

    protected void addShips( Set<Entity> set ) {
        for( Entity e : set ) {
            PhysBody body = phys.getBody(e.getId());
            // A ship entity without a physics body at this point cannot get a handler, so it
            // throws instead.
            if( body == null ) {
                throw new UnsupportedOperationException("Ships passed in the night, pun intended.");
            }
            ShipControl control = new ShipControl(e);
            controls.put(e.getId(), control);
            body.setControlHandler(control);
        }
    }

    protected void updateShips( Set<Entity> set ) {
        for( Entity e : set ) {
            controls.get(e.getId()).update();
        }
    }

    protected void removeShips( Set<Entity> set ) {
        for( Entity e : set ) {
            ShipControl control = controls.remove(e.getId());
            control.body.setControlHandler(null);
        }
    }

    @Override
    public void start() {
        ships = ed.getEntities(ShipInput.class);
        ships.applyChanges();
        addShips(ships);
    }
 
    @Override
    public void update( StepTime step ) {
        // Removals run before additions, so an id that left and returned in one batch ends up with
        // its new handler; changed ships must already be in the map.
        if( ships.applyChanges() ) {
            removeShips(ships.getRemovedEntities());
            addShips(ships.getAddedEntities());
            updateShips(ships.getChangedEntities());
        }
    }

    @Override
    public void stop() {
        ships.release();
    }

    @Override
    protected void terminate() {
    }

    private class ShipControl implements ControlHandler {
        private Entity entity;
        private PhysBody body;
        private ShipInput input;
        private double angularVelocity;
        /**
         * Reused for every force calculation instead of allocating a new vector each step.
         */
        private Vec3d dir = new Vec3d();
 
        public ShipControl( Entity e ) {
            this.entity = e;
            update();
        }

        protected final void update() {
            // Takes the current ShipInput from the entity; called at construction and whenever the
            // set reports the ship changed, so applyForces always has an input.
            this.input = entity.get(ShipInput.class);
        }
         
        @Override
        public void initialize( PhysBody body ) {
            this.body = body;
        }
 
        @Override
        public void applyForces( StepTime step ) {

            // Deal with turning first
            double turn = input.getTurn();
            if( turn != 0 ) {
                // Example: turn 0.5 with turnSpeed 2.0 gives an angular velocity of 1.0.
                angularVelocity = ShipControlSystem.this.turnSpeed * turn;
                body.setAngularVelocity(angularVelocity);
            } else if( angularVelocity != 0 ) {
                // There is no turn but we had one until now... stop immediately
                angularVelocity = 0;
                body.setAngularVelocity(angularVelocity);
            }

            // Negated so a positive input thrust gives a negative force along the body's Y axis;
            // input 1.0 gives -1000.
            double thrust = -ShipControlSystem.this.thrustForce * input.getThrust();
            if( thrust != 0 ) {
                if( angularVelocity == 0 ) {
                    // Thrusting without steering: hold the rotation still
                    body.setAngularVelocity(angularVelocity);
                }    
            }

            // Base the thrust scale on if it's forward or backward: forward (negative, toward the
            // nose) is full force, backward half
            double thrustScale = (thrust < 0 ? 1.0 : 0.5);
            
            // Apply thrust force
            body.getRotation().mult(Vec3d.UNIT_Y, dir);
            // Example: input thrust 1.0 gives -1000 at scale 1.0; input -1.0 gives +1000 at scale
            // 0.5, so 500 along the rotated Y axis. Zero thrust still adds a zero force.
            dir.multLocal(thrust * thrustScale);
            body.addForce(dir.x, dir.y, dir.z);
        }
 
        @Override
        public void terminate( PhysBody body ) {
        }       
    }
}
