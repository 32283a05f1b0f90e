package espace.sim;

import com.simsilica.es.EntityData;
import com.simsilica.es.base.DefaultEntityData;

import espace.phys.BodyPositionPublisher;
import espace.phys.PhysicsSystem;
import espace.phys.PositionPublisher;
import espace.phys.ShipControlSystem;
import espace.phys.dyn4j.CollisionShapeIndex;
import espace.phys.dyn4j.Dyn4jPhysicsSystem;

/**
 *  Handles loading the proper definitions for the game thing.
 *
 *
 */
public class ESpaceLoader {

    public static void initialize( GameSystemManager systems ) {
        // Registered before any system, so EntityData can be looked up through the manager.
        systems.register(EntityData.class, new DefaultEntityData());
        // Collision shapes and mesh collision shape data need to be set up
        systems.register(CollisionShapeIndex.class, new CollisionShapeIndex("Models/main.json"));

        // We'll make the ship control system a general purpose system for now.
        systems.addSystem(new ShipControlSystem());

        // Physics is a fundamental element of the sim so we register and store it initially
        systems.register(PhysicsSystem.class, new Dyn4jPhysicsSystem());

        // dyn4j physics doesn't auto-update transforms so we do it here
        systems.addSystem(new BodyPositionPublisher());
        // This is a coherent position loader for the current physics system.
        systems.addSystem(new PositionPublisher());
    }

}
