/*
 * Builds a GameSystemManager by hand with entity data, simple collision and physics, and a
 * BodyPositionPublisher, then checks one impulse against a movable and an immovable body after two
 * updates.
 */
package espace.phys.simple;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.base.DefaultEntityData;

import espace.es.BodyPosition;
import espace.es.Impulse;
import espace.es.MassProperties;
import espace.es.Position;
import espace.es.SphereShape;
import espace.mathd.Vec3d;
import espace.phys.BodyPositionPublisher;
import espace.phys.PhysicsSystem;
import espace.sim.GameSystemManager;

import org.junit.Test;

import static org.junit.Assert.*;

public class SimplePhysicsSystemTest {

    @Test
    public void impulseMovesTheBodyAndFrameListenersHearOfIt() {
        GameSystemManager systems = new GameSystemManager();
        EntityData ed = new DefaultEntityData();
        systems.register(EntityData.class, ed);
        systems.register(CollisionSystem.class, new SimpleCollisionSystem());
        systems.register(PhysicsSystem.class, new SimplePhysicsSystem());
        // Added only as a system, not registered, so get cannot find it by type.
        systems.addSystem(new BodyPositionPublisher());

        EntityId e = ed.createEntity();
        ed.setComponents(e, new Position(0, 0), new MassProperties(2), new SphereShape(1, new Vec3d()));
        EntityId still = ed.createEntity();
        // Its radius-1 sphere at x 5 stays 3 apart from the moving one's, which moves only about
        // 0.017.
        ed.setComponents(still, new Position(5, 0), new MassProperties(0), new SphereShape(1, new Vec3d()));
        EntityId force = ed.createEntity();
        ed.setComponent(force, new Impulse(e, new Vec3d(60, 0, 0), 1));

        // initialize must come before start, and start sets the time the first update measures
        // from.
        systems.initialize();
        systems.start();
        systems.update();
        systems.update();

        // The impulse entity loses its Impulse once it has been applied.
        assertNull(ed.getComponent(force, Impulse.class));
        BodyPosition pos = ed.getComponent(e, BodyPosition.class);
        float x = pos.getFrame(Long.MAX_VALUE).getPosition(Long.MAX_VALUE, true).x;
        // One push of 60 on a mass of 2 for two steps of 1/60 s: v = 0.5, x = 0.5/60 + 0.5/60
        assertEquals(1.0 / 60, x, 0.0001);
        // Mass 0 is immovable
        pos = ed.getComponent(still, BodyPosition.class);
        assertEquals(5, pos.getFrame(Long.MAX_VALUE).getPosition(Long.MAX_VALUE, true).x, 0.0001);
        systems.stop();
    }
}
