/*
 * Builds a fixed test world of barriers and drifting asteroids, plus the player ship, in the
 * entity data. Each frame it then turns movement input into a ShipInput component and steers the
 * world view after the ship. initialize must do its state lookups before createTestWorld and
 * createShipEntity, because both write through ed. update only polls until a BodyPosition appears
 * on the ship. From then on it writes input and samples the ship's interpolated pose each frame,
 * passing a rotated point on the ship to WorldViewState.setOffset.
 */
package espace;

import com.jme3.app.Application;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.event.BaseAppState;

import espace.es.Barrier;
import espace.es.BodyPosition;
import espace.es.Impulse;
import espace.es.MassProperties;
import espace.es.ModelType;
import espace.es.Position;
import espace.es.ShapeType;
import espace.es.ShipInput;
import espace.es.SphereShape;
import espace.mathd.Quatd;
import espace.mathd.Vec3d;
import espace.trans.PositionTransition;
import espace.trans.TransitionBuffer;

import java.util.Random;

/**
 *  Creates the test world and the player ship, feeds the player's
 *  movement input to the ship and keeps the world view following it.
 */
public class PlayerState extends BaseAppState {

    private EntityData ed;
    private EntityId shipEntity;
    private WorldViewState worldView;
    private MovementState move;

    private ShipInput lastInput = new ShipInput();
    /**
     * Null until the ship's BodyPosition is first seen; once set it is never cleared, so update
     * stops looking it up.
     */
    private TransitionBuffer<PositionTransition> shipPos;
    
    public PlayerState() {
    }

    protected void createTestWorld() {
    
        // Make a boundary around the edge of the world
        double barrierSize = 64;
        // With barrierSize 64 the world spans -256 to 256 on each axis. Each of the four loops
        // below places 8 barriers one size apart, 32 in all, and walks its edge in its own
        // direction with its own rotation.
        double halfWidth = 4 * barrierSize;
        double halfHeight = 4 * barrierSize;
        double width = halfWidth * 2;
        double height = halfHeight * 2; 
        for( double x = -halfWidth; x < halfWidth; x += barrierSize ) {
            EntityId e = ed.createEntity();
            ed.setComponents(e, new Position(new Vec3d(x, halfHeight, 0), new Quatd().fromAngles(0, 0, -FastMath.HALF_PI)), new Barrier(1, barrierSize));
        }
        for( double x = halfWidth; x > -halfWidth; x -= barrierSize ) {
            EntityId e = ed.createEntity();
            ed.setComponents(e, new Position(new Vec3d(x, -halfHeight, 0), new Quatd().fromAngles(0, 0, +FastMath.HALF_PI)), new Barrier(1, barrierSize));
        }
        for( double y = -halfHeight; y < halfHeight; y += barrierSize ) {
            EntityId e = ed.createEntity();
            ed.setComponents(e, new Position(new Vec3d(-halfWidth, y, 0), new Quatd().fromAngles(0, 0, 0)), new Barrier(1, barrierSize));
        }
        for( double y = halfHeight; y > -halfHeight; y -= barrierSize ) {
            EntityId e = ed.createEntity();
            ed.setComponents(e, new Position(new Vec3d(halfWidth, y, 0), new Quatd().fromAngles(0, 0, +FastMath.PI)), new Barrier(1, barrierSize));
        }
 
        // Scatter some asteriods in the world
        double margin = 80;
        // Fixed seed 1 gives the same asteroid layout, masses, types and pushes on every run, as
        // long as the number and order of rand calls below stays the same.
        Random rand = new Random(1);
        for( int i = 0; i < 25; i++ ) {
            // Keeps centers at least margin from each edge: with width 512 and margin 80, x falls
            // in [-176, 176), and y likewise.
            double x = rand.nextDouble() * (width - margin*2) + margin - halfWidth;
            double y = rand.nextDouble() * (height - margin*2) + margin - halfHeight;
            EntityId e = ed.createEntity();
            ed.setComponent(e, new Position(x, y));
            
            ed.setComponent(e, new SphereShape(20, new Vec3d()));
            // Mass falls in [500, 2500).
            double m = rand.nextDouble() * 2000 + 500;            
            ed.setComponent(e, new MassProperties(m));
            
            // index is 1 to 4. The first 10 asteroids use it directly for big meteors; the later
            // bands fold it down to two variants.
            int index = rand.nextInt(4)+1;
            String type;
            double impulseScale = 0.1;
            if( i < 10 ) {
                type = "meteorBrown_big" + index;
            } else if( i < 15 ) {
                // Maps 1..4 to 1 or 3: index 4 gives 3 % 2 = 1, then 1*2+1 = 3; index 2 gives
                // 0*2+1 = 1.
                index = (index-1) % 2;
                index = index * 2 + 1;
                type = "meteorBrown_med" + index;
                impulseScale = 0.4;
            } else if( i < 20 ) {
                // Maps 1..4 to 1 or 2, e.g. 3 gives 1 + 0 = 1 and 4 gives 1 + 1 = 2.
                index = 1 + (index-1) % 2;
                type = "meteorBrown_small" + index;
                impulseScale = 0.2;
            } else {
                index = 1 + (index-1) % 2;
                type = "meteorBrown_tiny" + index;
                impulseScale = 0.01;
            }
            System.out.println("Meteor type:" + type);
            ed.setComponent(e, ModelType.create(type, this.ed));
            ed.setComponent(e, ShapeType.create(type, this.ed));
            
            // Give it a random push
            EntityId force = ed.createEntity();
            // The push lives on its own entity, whose Impulse names the asteroid as its target;
            // both direction components are drawn from [-1, 1).
            x = rand.nextDouble() * 2 - 1;
            y = rand.nextDouble() * 2 - 1;
            // Guards the all-zero draw, which could not be normalized.
            if( x == 0 && y == 0 ) {
                x = 1;
            }
            Vec3d dir = new Vec3d(x, y, 0).normalizeLocal();
            System.out.println("Dir before:" + dir);
            // Push magnitude is 60000 times the band scale: 6000 for big, 24000 for medium, 12000
            // for small and 600 for tiny.
            dir.multLocal(60000 * impulseScale); 
            System.out.println("Dir after:" + dir);
            // Third Impulse argument, drawn from [-π/2, π/2).
            double a = rand.nextDouble() * Math.PI - Math.PI/2;
            
            ed.setComponent(force, new Impulse(e, dir, a));                           
        }
 
        // Make a dog-leg   
        EntityId e = ed.createEntity();
        // The first three barriers sit at the corners of an equilateral triangle of side 32:
        // (20,20) to (52,20) is 32 across, and (36,47.71) is 16 over and 32·sin 60° ≈ 27.71 up.
        // The last three negate those positions and add π to each angle, a 180° turn of the same
        // shape about the origin.
        ed.setComponents(e, new Position(new Vec3d(20, 20, 0), new Quatd().fromAngles(0, 0, -FastMath.PI/6)), new Barrier(0, 32));
        e = ed.createEntity();
        ed.setComponents(e, new Position(new Vec3d(52, 20, 0), new Quatd().fromAngles(0, 0, +FastMath.HALF_PI)), new Barrier(0, 32));
        e = ed.createEntity();
        ed.setComponents(e, new Position(new Vec3d(36, 47.71, 0), new Quatd().fromAngles(0, 0, -FastMath.PI/6*5)), new Barrier(0, 32));
        e = ed.createEntity();
        ed.setComponents(e, new Position(new Vec3d(-20, -20, 0), new Quatd().fromAngles(0, 0, +FastMath.PI/6*5)), new Barrier(0, 32));
        e = ed.createEntity();
        ed.setComponents(e, new Position(new Vec3d(-52, -20, 0), new Quatd().fromAngles(0, 0, -FastMath.HALF_PI)), new Barrier(0, 32));
        e = ed.createEntity();
        ed.setComponents(e, new Position(new Vec3d(-36, -47.71, 0), new Quatd().fromAngles(0, 0, FastMath.PI/6)), new Barrier(0, 32));
    }

    protected void createShipEntity() {

        // For now, simulate meters based on pixel scale
        double worldScale = 0.1;
           
        this.shipEntity = ed.createEntity();
        // worldScale only multiplies zero here, so the ship starts at the origin.
        ed.setComponent(shipEntity, new Position(0 * worldScale, 0 * worldScale));

        ed.setComponent(shipEntity, new MassProperties(1));

        String type = "playerShip1_blue";
        ed.setComponent(shipEntity, ModelType.create(type, this.ed));
        ed.setComponent(shipEntity, ShapeType.create(type, this.ed));
    }

    @Override
    protected void initialize( Application app ) {
        // These lookups must come before createTestWorld and createShipEntity, which write through
        // ed; update later relies on move and worldView.
        this.ed = getState(EntityDataState.class).getEntityData();
        this.move = getState(MovementState.class);
        this.worldView = getState(WorldViewState.class);
        createTestWorld();
    
        createShipEntity();
    }
 
    @Override
    protected void cleanup( Application app ) {
    }
    
    @Override
    protected void enable() {
    }

    /**
     * Fixed point in ship space, rotated by the ship's orientation in update. lastOffset is reused
     * as the result vector, so no new Vector3f is made each frame.
     */
    Vector3f centerOffset = new Vector3f(4.95f, 3.75f, 0);
    Vector3f lastOffset = new Vector3f();

    @Override    
    public void update( float tpf ) {
        // BodyPosition appears only after physics has made the ship's body, so the buffer is
        // fetched lazily and the view stays put until then.
        if( this.shipPos == null ) {
            BodyPosition pos = ed.getComponent(shipEntity, BodyPosition.class);
            if( pos != null ) {
                this.shipPos = pos.getBuffer();
            }
        }
        
        if( this.shipPos != null ) {
            // The ShipInput is written only once the body exists, as ShipControlSystem requires.
            // changeMovement's result is kept and written back every frame, so the component
            // always carries the latest thrust and turn.
            this.lastInput = lastInput.changeMovement(move.getThrust(), move.getTurn());
            ed.setComponent(shipEntity, this.lastInput);

            // Get a slightly old time since we're after interpolated location, not extrapolated
            long time = System.nanoTime() - 100000000; // 1/10th of a second behind
            PositionTransition pt = this.shipPos.getTransition(time);
            Vector3f pos = pt.getPosition(time, true);
            Quaternion rot = pt.getRotation(time, true);
            // Rotates centerOffset into world space; e.g. a +90° turn about z maps (4.95, 3.75) to
            // (-3.75, 4.95) before it is added to the ship position.
            Vector3f offset = rot.mult(centerOffset, lastOffset);
            // Only sets the target; WorldViewState eases its own offset toward it.
            this.worldView.setOffset(pos.x + offset.x, pos.y + offset.y);
        }
    }
      
    @Override
    protected void disable() {
    }
}
