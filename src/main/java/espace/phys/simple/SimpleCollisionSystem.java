/*
 * Keeps one CollisionBody per entity that has both Position and SphereShape, held in a map keyed
 * by entity id. getCollisionBody builds a body from the entity's components, caches it, and
 * returns the cached one on later calls. start seeds the map from the entity set. Each update then
 * drops removed entities, creates or refreshes added ones and refreshes changed ones. initialize
 * must run before any lookup, and start must run before update or stop.
 */
package espace.phys.simple;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;

import espace.es.Position;
import espace.es.SphereShape;
import espace.sim.GameSystemManager;
import espace.sim.StepTime;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SimpleCollisionSystem implements CollisionSystem {

    private EntityData ed;
    private EntitySet entities;

    /**
     * Callers get these same instances, so later in-place updates here show through to anything
     * that holds one, such as a RigidBody.
     */
    private Map<EntityId,CollisionBody> bodies = new HashMap<EntityId,CollisionBody>();

    @Override
    public CollisionBody getCollisionBody( EntityId entity ) {
        // On a cache miss the body is built from the entity's current components, so the first
        // caller for an id decides which instance everyone shares.
        CollisionBody cb = bodies.get(entity);
        if( cb != null ) {
            return cb;
        }

        SphereShape shape = ed.getComponent(entity, SphereShape.class);
        Position pos = ed.getComponent(entity, Position.class);
        // The cog is the negated sphere center offset: an offset of (1,0,0) gives a cog of
        // (-1,0,0).
        cb = new CollisionBody(entity, shape.getRadius(), shape.getCenterOffset().mult(-1));
        cb.position.set(pos.getLocation());
        cb.orientation.set(pos.getFacing());
        bodies.put(entity, cb);
        return cb;
    }

    public void initialize( GameSystemManager parent ) {
        ed = parent.get(EntityData.class);
    }

    public void start() {
        // applyChanges runs before addBodies so the set already holds the current matching
        // entities.
        entities = ed.getEntities(Position.class, SphereShape.class);
        entities.applyChanges();
        addBodies(entities);
    }

    public void terminate( GameSystemManager parent ) {
    }

    protected void updateBody( Entity e, CollisionBody cb ) {
        SphereShape shape = e.get(SphereShape.class);
        cb.setRadius( shape.getRadius() );
        cb.setCog( shape.getCenterOffset().mult(-1) );
        // Radius and cog always follow the components. Static bodies keep the pose they got when
        // created.
        if( !cb.isStatic() )  {
            Position pos = e.get(Position.class);
            cb.position.set(pos.getLocation());
            cb.orientation.set(pos.getFacing());
        }
    }

    /**
     * An entity that already has a body, for example one the physics system created earlier
     * through getCollisionBody, is refreshed instead of rebuilt.
     */
    protected void addBodies( Set<Entity> set ) {
        for( Entity e : set ) {
            CollisionBody cb = bodies.get(e.getId());
            if( cb != null ) {
                updateBody(e, cb);
                continue;
            }
            cb = getCollisionBody(e.getId());
        }
    }

    protected void updateBodies( Set<Entity> set ) {
        for( Entity e : set ) {
            CollisionBody cb = bodies.get(e.getId());
            if( cb != null ) {
                updateBody(e, cb);
                continue;
            }
System.err.println( "This shouldn't happen." );
        }
    }

    protected void removeBodies( Set<Entity> set ) {
        for( Entity e : set ) {
            bodies.remove(e.getId());
        }
    }

    public void update( StepTime time ) {
        // applyChanges returns true only when the set changed. Removals are handled first, then
        // additions, then changes.
        if( entities.applyChanges() ) {
            removeBodies(entities.getRemovedEntities());
            addBodies(entities.getAddedEntities());
            updateBodies(entities.getChangedEntities());
        }
    }

    public void stop() {
        entities.release();
    }
}
