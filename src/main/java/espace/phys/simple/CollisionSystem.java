/*
 * Game-system contract for looking up an entity's collision body.
 */
package espace.phys.simple;

import com.simsilica.es.EntityId;

import espace.sim.GameSystem;

public interface CollisionSystem extends GameSystem {

    public CollisionBody getCollisionBody( EntityId entity );

}
