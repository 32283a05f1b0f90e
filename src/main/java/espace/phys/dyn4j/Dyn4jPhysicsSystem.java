/*
 * This game system copies entities into a zero-gravity dyn4j World and reports the simulated poses
 * back to listeners after each step. Entities with position, mass properties and shape type become
 * dynamic bodies whose fixtures come from CollisionShapeIndex data, cached per type id. Entities
 * with position and barrier become immovable bodies made of a pivot circle plus an optional beam.
 * Each update syncs the entity sets, applies and deletes impulse entities, runs control handlers
 * and steps the world. When the world reports a step, it sends each dynamic body's position and
 * rotation to the frame listeners between begin and end calls. initialize must run before start,
 * and start before update.
 */
package espace.phys.dyn4j;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;

import espace.es.Barrier;
import espace.es.Impulse;
import espace.es.MassProperties;
import espace.es.Position;
import espace.es.ShapeType;
import espace.mathd.Quatd;
import espace.mathd.Vec3d;
import espace.phys.ControlHandler;
import espace.phys.PhysBody;
import espace.phys.PhysicsFrameListener;
import espace.phys.PhysicsSystem;
import espace.sim.AbstractGameSystem;
import espace.sim.StepTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dyn4j.collision.manifold.Manifold;
import org.dyn4j.collision.narrowphase.Penetration;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.CollisionListener;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.contact.Contact;
import org.dyn4j.dynamics.contact.ContactConstraint;
import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Mass;
import org.dyn4j.geometry.Polygon;
import org.dyn4j.geometry.Rectangle;
import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Vector2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A game system that manages a dyn4j physics world.
 *
 */
public class Dyn4jPhysicsSystem extends AbstractGameSystem implements PhysicsSystem {

    static Logger log = LoggerFactory.getLogger(Dyn4jPhysicsSystem.class);

    private World world;
    /**
     * Dynamic bodies only; barriers live in barrierCache, so getBody and the per-frame listener
     * updates never see them.
     */
    private Map<EntityId, EntityBody> bodies = new HashMap<EntityId, EntityBody>();
    /**
     * Snapshot of bodies.values() used for iteration; set to null whenever bodies changes and
     * rebuilt lazily by getArray.
     */
    private EntityBody[] array;

    private EntityData ed;
    private EntitySet mobiles;
    private EntitySet impulses;
    private EntitySet barriers;
    private Map<EntityId, EntityBody> barrierCache = new HashMap<EntityId, EntityBody>();

    private List<PhysicsFrameListener> frameListeners = new ArrayList<PhysicsFrameListener>();
    /**
     * Lazily built copy of frameListeners, cleared on add or remove.
     */
    private PhysicsFrameListener[] frameListenerArray;

    private CollisionShapeIndex shapes;
    /**
     * Fixture lists keyed by ShapeType type id, built once per id and shared by every body of that
     * type.
     */
    private Map<Integer, List<BodyFixture>> fixtures = new HashMap<Integer, List<BodyFixture>>();

    /**
     * Bodies that currently have a control handler, kept in step by EntityBody.setControlHandler.
     */
    private List<EntityBody> controlled = new ArrayList<EntityBody>();
    private EntityBody[] controlledArray;

    /**
     * Scales shape outline coordinates when fixtures are built, e.g. a point (50, 20) becomes (5,
     * 2); entity positions passed to translate are not scaled.
     */
    private double worldScale = 0.1;

    public Dyn4jPhysicsSystem() {
        this.world = new World();
        world.setGravity(World.ZERO_GRAVITY);

        // Every callback returns true, so no contact is filtered out; only the constraint callback
        // does anything, printing debug output.
        world.addListener(new CollisionListener() {

            @Override
            public boolean collision( Body body1, Body body2 ) {
                return true;
            }

            @Override
            public boolean collision( Body body1, BodyFixture bf1, Body body2, BodyFixture bf2, Penetration penetration ) {
                return true;
            }

            @Override
            public boolean collision( Body body1, BodyFixture bf1, Body body2, BodyFixture bf2, Manifold manifold ) {
                return true;
            }

            @Override
            public boolean collision( ContactConstraint cc ) {

                Object type1 = null;
                Object type2 = null;
                if( cc.getBody1() instanceof EntityBody ) {
                    type1 = ((EntityBody)cc.getBody1()).getType();
                }
                if( cc.getBody2() instanceof EntityBody ) {
                    type2 = ((EntityBody)cc.getBody2()).getType();
                }

                System.out.println("Between:" + type1 + " and:" + type2);

                // Only body2's type is checked, so a barrier reported as body1 prints no impact
                // details.
                if( type2 instanceof Barrier ) {
                    // Then the impact component is velocity dot normal
                    Vector2 vel = cc.getBody1().getLinearVelocity();
                    Vector2 normal = cc.getNormal();
                    System.out.println("Velocity:" + vel + "  normal:" + normal);
                    System.out.println("Impact:" + vel.dot(normal));

                    System.out.println("Contacts:");
                    for( Contact c : cc.getContacts() ) {
                        System.out.println("depth:" + c.getDepth());
                    }
                }

                return true;
            }
        });
    }

    /**
     * Nulling the cached array makes the next frame rebuild it with the new listener.
     */
    @Override
    public void addFrameListener( PhysicsFrameListener l ) {
        this.frameListeners.add(l);
        this.frameListenerArray = null;
    }

    @Override
    public void removeFrameListener( PhysicsFrameListener l ) {
        this.frameListeners.remove(l);
        this.frameListenerArray = null;
    }

    /**
     * Only dynamic bodies are found; a barrier id or an unknown id returns null.
     */
    @Override
    public PhysBody getBody( EntityId id ) {
        return bodies.get(id);
    }

    /**
     * add and remove only drop the cached array instead of changing it, so a loop already running
     * over the old array is not disturbed.
     */
    private PhysicsFrameListener[] getFrameListenerArray(){
        if( frameListenerArray == null ) {
            this.frameListenerArray = this.frameListeners.toArray(new PhysicsFrameListener[frameListeners.size()]);
        }
        return frameListenerArray;
    }

    /**
     * Rebuilt on demand after setControlHandler clears it.
     */
    private EntityBody[] getControlledArray(){
        if( this.controlledArray == null ) {
            this.controlledArray = this.controlled.toArray(new EntityBody[controlled.size()]);
        }
        return this.controlledArray;
    }

    private EntityBody[] getArray(){
        if( this.array == null ) {
            this.array = this.bodies.values().toArray(new EntityBody[bodies.size()]);
        }
        return this.array;
    }

    /**
     * Scales each outline point by worldScale and builds a dyn4j Polygon from the points in list
     * order. Density, friction, restitution and the sensor flag are copied over, and the
     * CollisionShape is kept as the fixture's user data.
     */
    private BodyFixture toFixture( CollisionShape shape ) {
        if( log.isTraceEnabled() ) {
            log.trace("To fixture:" + shape);
        }
        List<org.dyn4j.geometry.Vector2> points = new ArrayList<org.dyn4j.geometry.Vector2>();
        for( Vec3d v : shape.getShape() ) {
            if( log.isTraceEnabled() ) {
                log.trace("adding fixture point for:" + v);
            }
            points.add( new org.dyn4j.geometry.Vector2(v.x * worldScale, v.y * worldScale) );
        }

        if( log.isTraceEnabled() ) {
            log.trace("Creating poly with points:" + points);
        }
        Polygon poly = new Polygon( points.toArray(new org.dyn4j.geometry.Vector2[points.size()]) );
        BodyFixture result = new BodyFixture(poly);
        result.setDensity(shape.getDensity());
        result.setFriction(shape.getFriction());
        result.setRestitution(shape.getRestitution());
        result.setSensor(shape.isSensor());
        result.setUserData(shape);

        return result;
    }

    /**
     * Looks up the cache by type id. On a miss with create true, it builds one fixture per
     * CollisionShape registered under the type's name, stores the list, and later bodies of that
     * type reuse it. With create false a miss returns null. A name with no shapes caches an empty
     * list, which addBodies treats as missing collision info.
     */
    private List<BodyFixture> getFixtures( ShapeType type, boolean create ) {
        List<BodyFixture> result = fixtures.get(type.getTypeId());
        if( result == null && create ) {
            result = new ArrayList<BodyFixture>();
            List<CollisionShape> list = shapes.getShapes(type.getType(ed));
            for( CollisionShape shape : list ) {
                result.add(toFixture(shape));
            }
            fixtures.put(type.getTypeId(), result);
        }
        return result;
    }

    /**
     * Creates a body only for entities not already in bodies, so passing the same entities again
     * does nothing.
     */
    protected void addBodies( Set<Entity> set ) {
        for( Entity e : set ) {
            EntityBody b = bodies.get(e.getId());
            if( b == null ) {
                b = new EntityBody(e.getId());

                ShapeType type = e.get(ShapeType.class);
                b.setType(type);

                List<BodyFixture> list = getFixtures(type, true);
                // The fallback is a circle of radius 30 with density 1, friction 0 and restitution
                // 1.
                if( list.isEmpty() ) {
                    log.error("No collision info found for type:" + type);
                    // Go ahead and code a default
                    b.addFixture(new Circle(30), 1, 0, 1);
                } else {
                    for( BodyFixture f : list ) {
                        if( log.isTraceEnabled() ) {
                            log.trace("Adding body fixture:" + f);
                        }
                         b.addFixture(f);
                    }
                }
                // Places the body at the entity's location, then turns it about its center by the
                // facing angle from toAngle.
                Position pos = e.get(Position.class);
                b.translate(pos.getLocation().x, pos.getLocation().y);
                b.rotateAboutCenter(toAngle(pos.getFacing()));

                // After all fixtures, set the mass
                b.setMass();

                // For now, ignore the mass component and just check the setting
                // so I'll know if I start relying on it
                MassProperties mass = e.get(MassProperties.class);

                log.trace("Body mass:" + b.getMass());
                log.trace("Body local center:" + b.getLocalCenter());

                // The body goes into the world and the map together, so stepping and reporting
                // cover the same set.
                world.addBody(b);
                bodies.put(e.getId(), b);

                // Invalidate the cached body array
                array = null;
            }
        }
    }

    protected void updateBodies( Set<Entity> set ) {
        for( Entity e : set ) {
            // Right now we only care about entities that represent
            // physics bodies and our set already validates
        }
    }

    /**
     * Clearing the control handler also terminates any handler the body had and drops the body
     * from the controlled list, so it is no longer driven after removal.
     */
    protected void removeBodies( Set<Entity> set ) {
        for( Entity e : set ) {
            EntityBody b = bodies.remove(e.getId());
            if( b != null ) {
                world.removeBody(b);
                b.setControlHandler(null);
            }

            // Invalidate the cached body array
            array = null;
        }
    }

    protected double toAngle( Quatd rot ) {
        // Computes the angle two ways for comparison; the one derived from
        // the rotated x axis is the one returned
        double result1 = rot.toQuaternion().toAngles(null)[2];
        // Rotates the unit x axis by the facing and takes atan2 of the result, giving the heading
        // about z in radians from -pi to pi; e.g. a facing that maps x to (0, 1) yields pi/2.
        Vec3d temp = rot.mult(Vec3d.UNIT_X);
        double result2 = Math.atan2(temp.y, temp.x);
        System.out.println("Result1:" + result1);
        System.out.println("Result2:" + result2);
        return result2;
    }

    /**
     * Resets the transform to identity, then rotates about the world origin and only then
     * translates, so the barrier turns in place before it moves; the other order would swing its
     * location around the origin.
     */
    protected void updateBarrier( EntityBody body, Entity barrier ) {
        Position pos = barrier.get(Position.class);
        body.setTransform(new Transform());
        body.rotate(toAngle(pos.getFacing()));
        body.translate(pos.getLocation().x, pos.getLocation().y);
    }

    /**
     * The shape is fixed: a pivot circle of radius 4.55 and, for a positive length, a 1.3-wide
     * rectangle shifted by half its length so it runs from the pivot out along local +y. For
     * example, length 20 centers the beam at (0, 10), spanning y 0 to 20. These bodies go into
     * barrierCache, not bodies.
     */
    protected void addBarriers( Set<Entity> set ) {
        for( Entity e : set ) {
            EntityBody b = barrierCache.get(e.getId());
            if( b == null ) {
                b = new EntityBody(e.getId());

                Barrier barrier = e.get(Barrier.class);
                b.setType(barrier);

                // Create a round pivot and a rectangular beam
                b.addFixture(new Circle(4.55), 1, 0, 1);
                if( barrier.getLength() > 0 ) {
                    double w = 1.3;
                    Rectangle beam = new Rectangle(w, barrier.getLength());
                    beam.translate(0, barrier.getLength() * 0.5);
                    b.addFixture(beam, 1, 0, 1);
                }

                // Barriers are immobile
                b.setMass(Mass.Type.INFINITE);

                updateBarrier(b, e);

                world.addBody(b);
                barrierCache.put(e.getId(), b);
            }
        }
    }

    /**
     * Reapplies position and facing from the entity; ids not in the cache are ignored.
     */
    protected void updateBarriers( Set<Entity> set ) {
        for( Entity e : set ) {
            EntityBody b = barrierCache.get(e.getId());
            if( b != null ) {
                updateBarrier(b, e);
            }
        }
    }

    /**
     * Takes each body out of both the cache and the world.
     */
    protected void removeBarriers( Set<Entity> set ) {
        for( Entity e : set ) {
            EntityBody b = barrierCache.remove(e.getId());
            world.removeBody(b);
        }
    }

    /**
     * Both systems must be present before start, because addBodies reads shape data through them.
     */
    @Override
    protected void initialize(){
        this.ed = getSystem(EntityData.class);
        this.shapes = getSystem(CollisionShapeIndex.class);
    }

    /**
     * The first applyChanges loads the entities that already match so they can be added directly;
     * later arrivals come in as change sets in update. The impulse set is not applied here; update
     * applies it first.
     */
    @Override
    public void start() {
        // Create all 'mobiles'
        this.mobiles = ed.getEntities(Position.class, MassProperties.class, ShapeType.class );
        mobiles.applyChanges();
        addBodies(mobiles);

        this.impulses = ed.getEntities(Impulse.class);

        this.barriers = ed.getEntities(Position.class, Barrier.class);
        barriers.applyChanges();
        addBarriers(barriers);
    }

    @Override
    public void update( StepTime time ) {
        // Impulses are transient so we can just remove the entity once
        // processed.  They are read before the mobiles, so a target made
        // before its impulse already has its body when the impulse is applied.
        impulses.applyChanges();

        // applyChanges returns true only when something changed. Removals go before additions, so
        // bodies is current before impulses look up their targets.
        if( mobiles.applyChanges() ) {
            removeBodies( mobiles.getRemovedEntities() );
            addBodies( mobiles.getAddedEntities() );
            updateBodies( mobiles.getChangedEntities() );
        }

        if( barriers.applyChanges() ) {
            removeBarriers( barriers.getRemovedEntities() );
            addBarriers( barriers.getAddedEntities() );
            updateBarriers( barriers.getChangedEntities() );
        }

        // Each impulse is scaled by 0.1 before use, e.g. linear (10, -5) becomes (1, -0.5) and
        // rotational 3 becomes 0.3. The impulse entity is removed whether or not its target body
        // exists, so an impulse for an unknown target is dropped.
        if( !impulses.isEmpty() ) {
            for( Entity e : impulses ) {
                Impulse imp = e.get(Impulse.class);
                EntityBody b = bodies.get(imp.getTarget());
                if( log.isDebugEnabled() ) {
                    log.debug("Apply impulse:" + imp + "  to:" + b);
                }
                if( b != null ) {
                    Vec3d linear = imp.getLinear();
                    double rot = imp.getRotational();
                    b.applyImpulse(rot * 0.1);
                    b.applyImpulse(new org.dyn4j.geometry.Vector2(linear.x * 0.1, linear.y * 0.1));
                }
                ed.removeEntity(e.getId());
            }
        }

        // Run any configured control handlers
        for( EntityBody body : getControlledArray() ) {
            // runControlHandler needs a handler to be set; only bodies in controlled reach here,
            // and setControlHandler keeps that list matched to non-null handlers.
            body.runControlHandler(time);
        }

        // Now update the physics step
        long start = System.nanoTime();
        // Only steps that world.update reports as taken are timed. Once the count passes 60, on
        // the 61st such step, the mean in milliseconds is printed and both totals reset.
        if( world.update(time.getTpf()) ) {
            long end = System.nanoTime();
            totalTime += (end - start);
            counter++;
            if( counter > 60 ) {
                double average = (double)totalTime / (double)counter;
                counter = 0;
                totalTime = 0;
                System.out.println("Average update time:" + (average / 1000000) + " ms");
            }

            // Update all of our positions in one bundle
            fireBeginUpdate(time);
            // The finally block makes endStep reach the listeners even if an update throws, so a
            // begun frame is closed.
            try {
                for( EntityBody body : getArray() ) {
                    fireUpdate(body);
                }
            } finally {
                fireEndUpdate();
            }
        }
    }
    /**
     * Step count and summed nanoseconds used for the timing average in update.
     */
    long counter = 0;
    long totalTime = 0;

    /**
     * Releases the three entity sets; bodies already in the world stay there.
     */
    @Override
    public void stop() {
        mobiles.release();
        impulses.release();
        barriers.release();
    }

    @Override
    protected void terminate() {
    }

    private void fireBeginUpdate( StepTime time ) {
        for( PhysicsFrameListener l : getFrameListenerArray() ) {
            l.beginStep(time);
        }
    }

    /**
     * Recomputes the body's cached pose before reading it. Every listener gets the same Vec3d and
     * Quatd instances, which the next calculateLocalData overwrites, so a listener that keeps them
     * will see them change on the next step.
     */
    private void fireUpdate( EntityBody body ) {
        body.calculateLocalData();
        Vec3d pos = body.getPosition();
        Quatd orient = body.getRotation();        
        for( PhysicsFrameListener l : getFrameListenerArray() ) {
            l.update(body.entityId, pos, orient);
        }
    }

    private void fireEndUpdate() {
        for( PhysicsFrameListener l : getFrameListenerArray() ) {
            l.endStep();
        }
    }

    /**
     * A dyn4j Body tied to one entity, offering its pose in entity space and force input through
     * PhysBody. As an inner class it edits the system's controlled list when its handler changes.
     */
    protected class EntityBody extends Body implements PhysBody {

        private EntityId entityId;
        private ControlHandler handler;

        // For now, let's keep the location in es coordinate space
        // and weight the conversion to the physics calculations.
        private Vec3d pos = new Vec3d();
        private Quatd orient = new Quatd();

        /**
         * Holds the ShapeType or Barrier component the body was built from; the collision listener
         * reads it.
         */
        private Object type;

        public EntityBody(EntityId entityId) {
            this.entityId = entityId;
        }

        // for debug
        public void setType( Object type ) {
            this.type = type;
        }

        public Object getType(){
            return type;
        }

        /**
         * Finds the body origin by taking the world center of mass and subtracting the local
         * center rotated into world space. For example, world center (10, 5), local center (1, 0)
         * and rotation pi/2 give offset (0, 1) and position (10, 4). The rotation angle becomes a
         * quaternion about z.
         */
        protected void calculateLocalData() {

            double rot = getTransform().getRotation();
            Vector2 loc = getWorldCenter();
            Vector2 center = getLocalCenter();
            Vector2 offset = getTransform().getTransformedR(center);

            pos.set(loc.x - offset.x, loc.y - offset.y, 0);
            orient.fromAngles(0, 0, rot);
        }

        @Override
        public EntityId getEntityId(){
            return entityId;
        }

        /**
         * Throws if no handler is set; the system calls it only for bodies in controlled.
         */
        protected void runControlHandler( StepTime step ) {
            this.handler.applyForces(step);
        }

        /**
         * Terminates and unregisters the old handler before installing the new one, so the two
         * never overlap, and passing null just clears it. Both branches reset controlledArray so
         * the next update sees the change. Setting the same handler again terminates it and then
         * initializes it again.
         */
        @Override
        public void setControlHandler( ControlHandler handler ){
            if( this.handler != null ) {
                controlled.remove(this);
                controlledArray = null;
                this.handler.terminate(this);
            }

            this.handler = handler;
            if( this.handler != null ) {
                controlled.add(this);
                controlledArray = null;
                handler.initialize(this);
            }
        }

        @Override
        public ControlHandler getControlHandler() {
            return handler;
        }

        @Override
        public Vec3d getPosition() {
            return pos;
        }

        @Override
        public Quatd getRotation() {
            return orient;
        }

        /**
         * z is dropped; only x and y reach the 2D body.
         */
        @Override
        public void addForce( double x, double y, double z ) {
            applyForce(new Vector2(x, y));
        }

        @Override
        public void addTorque( double a ) {
            applyTorque(a);
        }

        /**
         * Debug dump of the dyn4j body state alongside the entity type.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(getClass().getSimpleName());
            sb.append("type=" + type);
            sb.append(", id=" + getId());
            sb.append(", fixtures=" + getFixtures());
            sb.append(", transform=" + getTransform());
            sb.append(", rotationDiscRadius=" + getRotationDiscRadius());
            sb.append(", mass=" + getMass());
            sb.append(", velocity=" + getVelocity());
            sb.append(", angularVelocity=" + getAngularVelocity());
            sb.append(", force=" + getForce());
            sb.append(", torque=" + getTorque());
            sb.append(", accumulatedForce=" + getAccumulatedForce());
            sb.append(", accumulatedTorque=" + getAccumulatedTorque());
            sb.append(", isAutoSleepingEnabled=" + isAutoSleepingEnabled());
            sb.append(", isAsleep=" + isAsleep());
            sb.append(", isActive=" + isActive());
            sb.append(", isOnIsland=" + isOnIsland());
            sb.append(", isBullet=" + isBullet());
            sb.append(", sleepTime=" + getSleepTime());
            sb.append(", linearDamping=" + getLinearDamping());
            sb.append(", angularDamping=" + getAngularDamping());
            sb.append(", gravityScale=" + getGravityScale());
            sb.append("]");
            return sb.toString();
        }
    }
}
