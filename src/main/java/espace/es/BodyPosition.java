package espace.es;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.simsilica.es.EntityComponent;

import espace.trans.PositionTransition;
import espace.trans.TransitionBuffer;

/**
 *  Stores a history of body positions for a particular
 *  physics body.  New positions are added as they are
 *  updated from the PhysicsSystem
 *
 */
public class BodyPosition implements EntityComponent {

    /**
     * Transient, so the history is not serialized with the component.
     */
    private transient TransitionBuffer<PositionTransition> position;
    
    /**
     * Defaults to a history of ten positions.
     */
    public BodyPosition() {
        this(10);
    }

    public BodyPosition( int history ) {
        this.position = PositionTransition.createBuffer(history);
    }
    
    public TransitionBuffer<PositionTransition> getBuffer() {
        return position;
    }

    /**
     * The frame is appended to the history buffer, stamped with the end time of the step that
     * produced it.
     */
    public void addFrame( long endTime, Vector3f pos, Quaternion quat ) {
        PositionTransition  trans = new PositionTransition(endTime, pos, quat);
        position.addTransition(trans);
    }

    public PositionTransition getFrame( long time ) {
        return position.getTransition(time);
    }
    
    @Override
    public String toString() {
        return "BodyPosition[" + position + "]";
    }
}
