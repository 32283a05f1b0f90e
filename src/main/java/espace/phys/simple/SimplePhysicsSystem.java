/*
 * Runs a fixed-step simulation over RigidBody objects for entities with Position and
 * MassProperties. Each one wraps the collision system's CollisionBody, so integration moves that
 * shared body in place. Every update syncs the body map with the entity set, turns Impulse
 * entities into forces on their targets and deletes them, and integrates every body one step. It
 * then reports each body's position and orientation to frame listeners between beginStep and
 * endStep. initialize fetches the CollisionSystem from the manager, and addBodies relies on it.
 */
package espace.phys.simple;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;

import espace.es.Impulse;
import espace.es.MassProperties;
import espace.es.Position;
import espace.phys.PhysBody;
import espace.phys.PhysicsFrameListener;
import espace.phys.PhysicsSystem;
import espace.sim.GameSystemManager;
import espace.sim.StepTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  Does a simple time-stepped physics simulation.
 *
 */
public class SimplePhysicsSystem implements PhysicsSystem {

    /**
     * At 60 updates per second simulated time keeps pace with wall time, while at 30 updates per
     * second it runs at half speed.
     */
    private double timeStep = 1.0 / 60; // fixed step, independent of the StepTime passed in
    private Map<EntityId,RigidBody> bodies = new HashMap<EntityId,RigidBody>();
    /**
     * Cached snapshot of bodies.values(). It is set to null whenever the map changes and rebuilt
     * by getArray on next use.
     */
    private RigidBody[] array;
    private EntityData ed;
    private EntitySet mobiles;
    private EntitySet impulses;

    private CollisionSystem collisions;

    private List<PhysicsFrameListener> frameListeners = new ArrayList<PhysicsFrameListener>();
    /**
     * Lazy snapshot like array. Each notification loop iterates the array it fetched, so adding or
     * removing a listener mid-loop only affects later loops.
     */
    private PhysicsFrameListener[] frameListenerArray;

    public SimplePhysicsSystem() {
    }

    public PhysBody getBody( EntityId id ) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void addFrameListener( PhysicsFrameListener l ) {
        frameListeners.add(l);
        frameListenerArray = null;
    }

    public void removeFrameListener( PhysicsFrameListener l ) {
        frameListeners.remove(l);
        frameListenerArray = null;
    }

    public void initialize( GameSystemManager parent ) {
        ed = parent.get(EntityData.class);
        collisions = parent.get(CollisionSystem.class);
    }

    public void terminate( GameSystemManager parent ) {
    }

    private RigidBody[] getArray() {
        if( array == null ) {
            array = bodies.values().toArray(new RigidBody[bodies.size()]);
        }
        return array;
    }

    private PhysicsFrameListener[] getFrameListenerArray() {
        if( frameListenerArray == null ) {
            frameListenerArray = frameListeners.toArray(new PhysicsFrameListener[frameListeners.size()]);
        }
        return frameListenerArray;
    }

    protected void integrate() {
        for( RigidBody body : getArray() ) {
            body.integrate(timeStep);
        }
    }

    protected void addBodies( Set<Entity> set ) {
        for( Entity e : set ) {
            // Entities that already have a RigidBody are skipped, so a repeated entity never gets
            // a second body.
            RigidBody rb = bodies.get(e.getId());
            if( rb == null ) {
                // The shared CollisionBody is where integrate writes position and orientation, and
                // fireUpdate reads them from there.
                CollisionBody cb = collisions.getCollisionBody(e.getId());
                if( cb == null ) {
                    System.err.println( "Problematic." );
                }
                MassProperties mass = e.get(MassProperties.class);
                // Mass 4 gives inverse mass 0.25. Mass 0 is immovable: inverse mass 0.
                rb = new RigidBody(cb, mass.getMass() == 0 ? 0 : 1.0 / mass.getMass());
                bodies.put(e.getId(), rb);
                // Invalidate the snapshot so the next integrate includes the new body.
                array = null;
            }
        }
    }

    protected void updateBodies( Set<Entity> set ) {
        // TODO: update the bodies if the mass changes
        for( Entity e : set ) {
        }
    }

    protected void removeBodies( Set<Entity> set ) {
        for( Entity e : set ) {
            bodies.remove(e.getId());
            array = null;
        }
    }

    public void start() {
        // applyChanges fills the set before addBodies seeds the map.
        mobiles = ed.getEntities(Position.class, MassProperties.class);
        mobiles.applyChanges();
        addBodies(mobiles);

        // This set is only filled by the applyChanges call in update.
        impulses = ed.getEntities(Impulse.class);
    }

    public void update( StepTime time ) {
        if( mobiles.applyChanges() ) {
            removeBodies(mobiles.getRemovedEntities());
            addBodies(mobiles.getAddedEntities());
            updateBodies(mobiles.getChangedEntities());
        }

        // Apply all of the impulses and remove them
        impulses.applyChanges();
        if( !impulses.isEmpty() ) {
            for( Entity e : impulses ) {
                Impulse imp = e.get(Impulse.class);
                // Impulses whose target has no RigidBody have no effect but are still deleted
                // below.
                RigidBody rb = bodies.get(imp.getTarget());
System.out.println( "Apply impulse:" + imp + "  to:" + rb );
                if( rb != null ) {
                    // Forces accumulate until integrate, which applies them for one step and then
                    // clears them.
                    rb.addForce(imp.getLinear(), imp.getRotational());
                }
                // Deleting the entity makes each impulse apply once; later applyChanges calls drop
                // it from the set.
                ed.removeEntity(e.getId());
            }
        }

        // Integration runs before notification so listeners receive this step's poses.
        integrate();

        fireBeginUpdate(time);
        // The finally block makes sure listeners get endStep even if an update callback throws.
        try {
            for( RigidBody body : getArray() ) {
                fireUpdate(body);
            }
        } finally {
            fireEndUpdate();
        }
    }

    private void fireBeginUpdate( StepTime time ) {
        for( PhysicsFrameListener l : getFrameListenerArray() ) {
            l.beginStep(time);
        }
    }

    /**
     * Each listener gets the id and the body's live position and orientation objects, not copies.
     */
    private void fireUpdate( RigidBody body ) {
        for( PhysicsFrameListener l : getFrameListenerArray() ) {
            CollisionBody cb = body.getCollisionBody();
            l.update(body.getId(), cb.position, cb.orientation);
        }
    }

    private void fireEndUpdate() {
        for( PhysicsFrameListener l : getFrameListenerArray() ) {
            l.endStep();
        }
    }

    public void stop() {
        mobiles.release();
        impulses.release();
    }
}
