/*
 * Starts the whole game once for the test class and checks it through its own state: scene
 * children counted by name prefix, asteroid positions read from entity data, and the ship's jet
 * scale under thrust. Every scene read and input call goes through onRenderThread, so it runs on
 * the render thread rather than the test thread. All tests share one running game, so a test sees
 * whatever earlier ones left behind.
 */
package espace;

import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntitySet;
import com.simsilica.lemur.event.BaseAppState;

import espace.es.BodyPosition;
import espace.es.SphereShape;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Starts the real game, as Main.main does; it needs a display (xvfb-run).
 */
public class MainTest {

    private static Main main;

    @BeforeClass
    public static void startGame() {
        main = new Main();
        main.start();
    }

    @AfterClass
    public static void stopGame() {
        // With true, stop waits until the game has shut down before the class finishes.
        main.stop(true);
    }

    private static <T> T onRenderThread( Callable<T> call ) throws Exception {
        // Runs call on the render thread and blocks up to 30 seconds for its result; a slower
        // result throws TimeoutException and fails the test.
        return main.enqueue(call).get(30, TimeUnit.SECONDS);
    }

    private static int count( String prefix ) throws Exception {
        return onRenderThread(() -> {
            WorldViewState view = main.getStateManager().getState(WorldViewState.class);
            int count = 0;
            // Only direct children of the world root are counted, so spatials nested under them
            // never match.
            for( Spatial s : view.getWorldRoot().getChildren() ) {
                count += s.getName().startsWith(prefix) ? 1 : 0;
            }
            return count;
        });
    }

    private static void waitFor( String prefix, int expected ) throws Exception {
        long end = System.nanoTime() + 30000000000L;
        // Polls every 100 ms until at least expected match or 30 s (30,000,000,000 ns) pass; the
        // final check then needs the exact count, so too many fails as well as too few.
        while( count(prefix) < expected && System.nanoTime() < end ) {
            Thread.sleep(100);
        }
        assertEquals(prefix, expected, count(prefix));
    }

    private static float jetLength() throws Exception {
        return onRenderThread(() -> {
            Node world = main.getStateManager().getState(WorldViewState.class).getWorldRoot();
            Node ship = (Node)world.getChild("playerShip1_blue");
            Spatial jets = ship.getChild("jets");
            return jets == null ? 0 : jets.getLocalScale().y;
        });
    }

    private static void thrust( double value ) throws Exception {
        // jME's AppTask takes a null result for a timeout, so this answers true
        onRenderThread(() -> {
            main.getStateManager().getState(MovementState.class).valueActive(MovementFunctions.F_THRUST, value, 0.016);
            return true;
        });
    }

    @Test
    public void worldViewHoldsBarriersAsteroidsAndShip() throws Exception {
        waitFor("barrier", 38);
        waitFor("meteorBrown_", 25);
        waitFor("playerShip1_blue", 1);
    }

    @Test
    public void viewsShownAgainHoldEachThingOnce() throws Exception {
        waitFor("barrier", 38);
        waitFor("meteorBrown_", 25);
        waitFor("playerShip1_blue", 1);
        // The toggles run as one render-thread task and the counts below are queued after it, so
        // they see the re-enabled views without any waiting.
        onRenderThread(() -> {
            for( Class<? extends BaseAppState> type : Arrays.asList(BarrierState.class, ModelState.class) ) {
                main.getStateManager().getState(type).setEnabled(false);
                main.getStateManager().getState(type).setEnabled(true);
            }
            return true;
        });
        assertEquals(38, count("barrier"));
        assertEquals(25, count("meteorBrown_"));
        assertEquals(1, count("playerShip1_blue"));
    }

    private static float[] asteroidsX( EntitySet asteroids ) {
        float[] result = new float[asteroids.size()];
        int i = 0;
        for( Entity e : asteroids ) {
            // Each x is read at the latest possible time with clamping, giving the newest known
            // position.
            result[i++] = e.get(BodyPosition.class).getFrame(Long.MAX_VALUE).getPosition(Long.MAX_VALUE, true).x;
        }
        return result;
    }

    @Test
    public void everyAsteroidDrifts() throws Exception {
        waitFor("meteorBrown_", 25);
        EntityData ed = main.getStateManager().getState(EntityDataState.class).getEntityData();
        EntitySet asteroids = ed.getEntities(BodyPosition.class, SphereShape.class);
        Thread.sleep(500);
        asteroids.applyChanges();
        assertEquals(25, asteroids.size());
        float[] before = asteroidsX(asteroids);
        Thread.sleep(1000);
        // No applyChanges runs between the two reads, so both walk the same entities in the same
        // order and index i matches.
        float[] after = asteroidsX(asteroids);
        for( int i = 0; i < before.length; i++ ) {
            assertNotEquals("asteroid " + i, before[i], after[i], 0.0001f);
        }
        asteroids.release();
    }

    @Test
    public void jetsFlameWhileThrustIsHeld() throws Exception {
        waitFor("playerShip1_blue", 1);
        thrust(1);
        Thread.sleep(600);
        // Thrust is held for 600 ms before the jets must be longer than 0.08; 600 ms after release
        // they must be gone or scaled to zero.
        assertTrue(jetLength() > 0.08f);
        thrust(0);
        Thread.sleep(600);
        assertEquals(0, jetLength(), 0.0001f);
    }
}
