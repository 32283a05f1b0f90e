/*
 * Records each body position reported by the physics system into a BodyPosition history on that
 * body's entity. It registers as a frame listener on initialize and unregisters on terminate.
 * beginStep stores the step time that every following update stamps onto its frame, so beginStep
 * must run before update.
 */
package espace.phys;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;

import espace.es.BodyPosition;
import espace.mathd.Quatd;
import espace.mathd.Vec3d;
import espace.sim.AbstractGameSystem;
import espace.sim.StepTime;

/**
 *  An automatic plug-in for matching bodies with 
 *  a BodyPosition component.
 *
 */
public class BodyPositionPublisher extends AbstractGameSystem 
                                   implements PhysicsFrameListener {

    private EntityData ed;
    private StepTime time;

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
        this.time = time;
    }
 
    @Override
    public void update( EntityId id, Vec3d position, Quatd orientation ) {
        BodyPosition pos = ed.getComponent(id, BodyPosition.class);
        // The first report for an entity creates a 12-frame history and sets it as the component;
        // later reports add frames to that same object without calling setComponent again.
        if( pos == null ) {
            pos = new BodyPosition(12);
            ed.setComponent(id, pos);
        }
        pos.addFrame(time.getTime(), position.toVector3f(), orientation.toQuaternion());
    }

    @Override
    public void endStep() {
    }

}
