/*
 * Runs the systems ESpaceLoader registers inside a real GameLoop and checks ship flight, barrier
 * collision, impulses, shape loading and position publishing. Each test gets fresh fields, since
 * JUnit makes a new instance per test, so setUp registers into a new manager every time and ed
 * comes from it. Flight tests start the loop, sleep for real time, stop it, then read PhysBody
 * state from the PhysicsSystem, so their bounds are loose to absorb timing.
 */
package espace.sim;

import com.jme3.math.FastMath;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;

import espace.es.Barrier;
import espace.es.Impulse;
import espace.es.MassProperties;
import espace.es.ModelType;
import espace.es.Position;
import espace.es.ShapeType;
import espace.es.ShipInput;
import espace.es.SphereShape;
import espace.mathd.Quatd;
import espace.mathd.Vec3d;
import espace.phys.PhysBody;
import espace.phys.PhysicsSystem;
import espace.phys.dyn4j.CollisionShapeIndex;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Runs the systems that ESpaceLoader registers in a GameLoop, as GameSystemState does, with
 * entities made as PlayerState makes them.
 */
public class ESpaceLoaderTest {

    private GameSystemManager systems = new GameSystemManager();
    private GameLoop loop = new GameLoop(systems);
    private EntityData ed;

    @Before
    public void setUp() {
        ESpaceLoader.initialize(systems);
        // Available only because ESpaceLoader.initialize registers an EntityData; every helper
        // below relies on it.
        ed = systems.get(EntityData.class);
    }

    private EntityId createShip() {
        EntityId ship = ed.createEntity();
        ed.setComponent(ship, new Position(0, 0));
        ed.setComponent(ship, new MassProperties(1));
        ed.setComponent(ship, ModelType.create("playerShip1_blue", ed));
        ed.setComponent(ship, ShapeType.create("playerShip1_blue", ed));
        return ship;
    }

    private EntityId createAsteroid() {
        EntityId e = ed.createEntity();
        ed.setComponent(e, new Position(100, 100));
        ed.setComponent(e, new SphereShape(20, new Vec3d()));
        ed.setComponent(e, new MassProperties(1000));
        ed.setComponent(e, ModelType.create("meteorBrown_big1", ed));
        ed.setComponent(e, ShapeType.create("meteorBrown_big1", ed));
        return e;
    }

    /**
     * Starts the loop, then gives the ship its input as PlayerState does once the game runs.
     */
    private PhysBody fly( EntityId ship, ShipInput input, long millis ) throws InterruptedException {
        // The body is looked up only after stop, so the loop is no longer stepping it.
        loop.start();
        ed.setComponent(ship, input);
        Thread.sleep(millis);
        loop.stop();
        return systems.get(PhysicsSystem.class).getBody(ship);
    }

    @Test
    public void thrustMovesTheShipTowardItsNose() throws Exception {
        PhysBody body = fly(createShip(), new ShipInput(1, 0), 700);
        // At rotation zero the nose points along -y, so forward thrust must carry the ship below y
        // -3 while x stays within 0.01 of 0.
        assertTrue(body.getPosition().y < -3);
        assertEquals(0, body.getPosition().x, 0.01);
    }

    @Test
    public void reverseThrustIsHalfOfForward() throws Exception {
        EntityId ahead = createShip();
        EntityId back = createShip();
        // Moved to x 100 so the two ships start apart.
        ed.setComponent(back, new Position(100, 0));
        loop.start();
        ed.setComponent(ahead, new ShipInput(1, 0));
        ed.setComponent(back, new ShipInput(-1, 0));
        Thread.sleep(700);
        loop.stop();
        PhysicsSystem phys = systems.get(PhysicsSystem.class);
        // Forward thrust makes y negative and reverse makes it positive, hence the minus; a ratio
        // of 2 within 0.3 means reverse went about half as far.
        assertEquals(2, -phys.getBody(ahead).getPosition().y / phys.getBody(back).getPosition().y, 0.3);
    }

    @Test
    public void turnRotatesTheShip() throws Exception {
        PhysBody body = fly(createShip(), new ShipInput(0, 1), 700);
        // The nose is -y turned by the body's rotation; |x| above 0.5 means it swung more than 30
        // degrees, since sin 30° = 0.5.
        Vec3d nose = body.getRotation().mult(Vec3d.UNIT_Y.mult(-1));
        assertTrue(Math.abs(nose.x) > 0.5);
    }

    @Test
    public void barrierStopsTheShip() throws Exception {
        // A wall barrier whose beam runs from x -32 to 32 along y -20, below the ship's nose
        EntityId wall = ed.createEntity();
        ed.setComponents(wall, new Position(new Vec3d(-32, -20, 0), new Quatd().fromAngles(0, 0, -FastMath.HALF_PI)),
                         new Barrier(1, 64));
        PhysBody body = fly(createShip(), new ShipInput(1, 0), 2500);
        // Unhindered, the ship would be some 80 below its start by now
        assertTrue(body.getPosition().y > -20);
    }

    @Test
    public void shipThatLosesItsBodyLosesItsControl() throws Exception {
        EntityId ship = createShip();
        loop.start();
        ed.setComponent(ship, new ShipInput(1, 0));
        Thread.sleep(300);
        // Fetched while the ship still has its mass, so the same body object can be checked after
        // the component goes.
        PhysBody body = systems.get(PhysicsSystem.class).getBody(ship);
        ed.removeComponent(ship, MassProperties.class);
        Thread.sleep(300);
        loop.stop();
        assertNull(body.getControlHandler());
    }

    @Test
    public void impulsePushesAndSpinsTheAsteroidOnce() throws Exception {
        EntityId rock = createAsteroid();
        EntityId force = ed.createEntity();
        // A push of 6000 along x on the asteroid of mass 1000 at x 100.
        ed.setComponent(force, new Impulse(rock, new Vec3d(6000, 0, 0), 1000));
        loop.start();
        Thread.sleep(500);
        loop.stop();
        PhysBody body = systems.get(PhysicsSystem.class).getBody(rock);
        assertTrue(body.getPosition().x > 100.5);
        // Rotating UNIT_X must give a y part above 0.01, showing the impulse also turned the
        // asteroid about z.
        assertTrue(Math.abs(body.getRotation().mult(Vec3d.UNIT_X).y) > 0.01);
        assertNull(ed.getComponent(force, Impulse.class));
    }

    @Test
    public void everyShapeTypeTheGameCreatesHasShapes() {
        CollisionShapeIndex index = systems.get(CollisionShapeIndex.class);
        // The index is started directly; the loop is never run in this test.
        index.start();
        String[] types = { "playerShip1_blue", "meteorBrown_big1", "meteorBrown_big2", "meteorBrown_big3",
                           "meteorBrown_big4", "meteorBrown_med1", "meteorBrown_med3", "meteorBrown_small1",
                           "meteorBrown_small2", "meteorBrown_tiny1", "meteorBrown_tiny2" };
        for( String type : types ) {
            assertFalse(type, index.getShapes(type).isEmpty());
        }
    }

    @Test
    public void missingShapesResourceIsSkipped() {
        // The first resource does not exist, yet shapes from the second are still found.
        CollisionShapeIndex index = new CollisionShapeIndex("Models/missing.json", "Models/main.json");
        index.start();
        assertFalse(index.getShapes("playerShip1_blue").isEmpty());
    }

    @Test
    public void positionIsPublishedOncePerSecondNotEveryStep() throws Exception {
        EntityId rock = createAsteroid();
        ed.setComponent(ed.createEntity(), new Impulse(rock, new Vec3d(6000, 0, 0)));
        // Identity set: it counts distinct Position objects, so each publish shows up as a new
        // entry even if its values repeat.
        Set<Position> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        loop.start();
        long end = System.nanoTime() + 2500000000L;
        // Samples the component every 2 ms for 2.5 s (2,500,000,000 ns), often enough to catch
        // each object that replaces it.
        while( System.nanoTime() < end ) {
            seen.add(ed.getComponent(rock, Position.class));
            Thread.sleep(2);
        }
        loop.stop();
        // The first, then one at the first step and one for each second after it
        assertTrue("seen " + seen.size(), seen.size() >= 3 && seen.size() <= 4);
        // The last published position has moved past the starting x of 100.
        assertTrue(ed.getComponent(rock, Position.class).getLocation().x > 100);
    }
}
