package espace.phys.simple;

import com.simsilica.es.EntityId;

import espace.mathd.Vec3d;

/**
 *  A very simple representation of physics objects based on a spinning particle
 *  approximation of real physics.
 *
 *  Only a simple Euler integration step is done, with rotation
 *  treated as a single angle about the z axis.
 */
public final class RigidBody {

    private CollisionBody cb;
    /**
     * Stored as 1/mass, so mass 2 gives 0.5.
     */
    private double inverseMass;

    private Vec3d acceleration = new Vec3d();
    private double rotAccel;
    private Vec3d velocity = new Vec3d();
    private double rotation;

    private Vec3d forces = new Vec3d();
    private double torques;

    public Vec3d lastFrameAcceleration = new Vec3d();

    private Vec3d rotHolder = new Vec3d();

    public RigidBody( CollisionBody cb, double inverseMass ) {
        this.cb = cb;
        this.inverseMass = inverseMass;
    }

    public CollisionBody getCollisionBody() {
        return cb;
    }

    public EntityId getId() {
        return cb.getId();
    }

    public double getInverseMass() {
        return inverseMass;
    }

    protected void calculateDerivedData() {
        cb.orientation.normalizeLocal();
    }

    protected void clearAccumulators() {
        forces.set(0,0,0);
        torques = 0;
    }

    /**
     * Forces and torques add up across calls until the next integrate, which clears them.
     */
    public void addForce( Vec3d force, double torque ) {
        System.out.println( "addForce(" + force + ", " + torque + ")" );
        forces.addLocal(force);
        torques += torque;
    }

    // Euler integration
    public void integrate( double t ) {

        // Calculate acceleration from the force accumulator
        lastFrameAcceleration.set(acceleration);
        // Base acceleration plus force times inverse mass: force (10,0,0) at inverse mass 0.5 adds
        // (5,0,0).
        lastFrameAcceleration.addScaledVectorLocal(forces, inverseMass);

        // Angular acceleration from torque
        double angAccel = rotAccel + torques;

        // Adjust velocities ( update in terms of acceleration )
        velocity.addScaledVectorLocal(lastFrameAcceleration, t); // v=at

        // adjust angular velocity
        rotation += angAccel * t;

        // Adjust positions
        rotHolder.set(0,0,rotation);
        // Moves the CollisionBody's own position, so the collision system sees the update with no
        // copy.
        cb.position.addScaledVectorLocal(velocity, t); // p=vt
        // rotation acts as angular velocity about z and is added straight into the quaternion,
        // which then needs renormalizing.
        cb.orientation.addScaledVectorLocal(rotHolder, t);

        // renormalize the orientation
        calculateDerivedData();

        // reset the force accumulators
        clearAccumulators();
    }
}
