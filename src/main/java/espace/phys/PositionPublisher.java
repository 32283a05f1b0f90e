/*
 * Writes a new Position component for each reported body at most once per publish interval of
 * simulated time. beginStep counts the interval down by the step's tpf and raises a publish flag,
 * update writes position and orientation only while that flag is set, and endStep clears it, so
 * all bodies in one step publish together or not at all.
 */
package espace.phys;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;

import espace.es.Position;
import espace.mathd.Quatd;
import espace.mathd.Vec3d;
import espace.sim.AbstractGameSystem;
import espace.sim.StepTime;

/**
 *  An automatic plug-in for matching bodies with 
 *  a position component, published once per publish interval.
 *
 */
public class PositionPublisher extends AbstractGameSystem 
                               implements PhysicsFrameListener {

    private EntityData ed;
    private double publishInterval = 1.0;
    private double nextPublish;
    private boolean publish = false;
    
    @Override
    protected void initialize() {
        this.ed = getSystem(EntityData.class);
        getSystem(PhysicsSystem.class).addFrameListener(this);
    }

    @Override
    protected void terminate() {
        getSystem(PhysicsSystem.class).removeFrameListener(this);
    }

    @Override
    public void beginStep( StepTime time ) {
        // nextPublish starts at 0, so the first step with a positive tpf publishes. After that,
        // with tpf 0.3 and interval 1.0, it falls to 0.7, 0.4, 0.1, then -0.2, publishing on every
        // fourth step.
        nextPublish -= time.getTpf();
        if( nextPublish < 0 ) {
            nextPublish = publishInterval;
            publish = true;
        }
    }
 
    @Override
    public void update( EntityId id, Vec3d position, Quatd orientation ) {
        if( !publish ) {
            return;
        }
        Position pos = new Position(position.clone(), orientation.clone());
        ed.setComponent(id, pos);
    }

    @Override
    public void endStep() {
        publish = false;
    }

}
