package espace.trans;

import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

/**
 *  One frame of a body's movement: it spans from the end of the frame
 *  before it to its own end time, and interpolates the position and
 *  rotation over that span.
 */
public class PositionTransition {

    private long startTime;
    private Vector3f startPos;
    private Quaternion startRot;
    private long endTime;
    private Vector3f endPos;
    private Quaternion endRot;

    /**
     * Until it follows another frame in a buffer, the frame starts where it ends.
     */
    public PositionTransition( long endTime, Vector3f pos, Quaternion rot ) {
        this.endTime = endTime;
        this.endPos = pos;
        this.endRot = rot;
        // With start equal to end, fraction gives 1, so both getters return the end values.
        follow(this);
    }

    public static TransitionBuffer<PositionTransition> createBuffer( int history ) {
        return new TransitionBuffer<>(history);
    }

    /**
     * Starts this frame where the previous one ends.
     */
    void follow( PositionTransition previous ) {
        this.startTime = previous.endTime;
        // The previous frame's vector and quaternion are shared with this one, not copied.
        this.startPos = previous.endPos;
        this.startRot = previous.endRot;
    }

    long getStartTime() {
        return startTime;
    }

    /**
     * Where time falls in the span, 0 at its start and 1 at its end; held to that range when
     * clamp is true.
     */
    private float fraction( long time, boolean clamp ) {
        // A zero-length span would divide by zero, so the frame counts as finished.
        if( endTime == startTime ) {
            return 1;
        }
        // The difference stays a long until it is divided as a double. For example, time 150 in
        // the span 100 to 200 gives 0.5.
        float f = (float)((double)(time - startTime) / (endTime - startTime));
        // An unclamped value above 1 extrapolates past the end. In span 200 to 300 from x 10 to
        // 20, time 400 gives x 30.
        return clamp ? FastMath.clamp(f, 0, 1) : f;
    }

    public Vector3f getPosition( long time, boolean clamp ) {
        return new Vector3f().interpolateLocal(startPos, endPos, fraction(time, clamp));
    }

    public Quaternion getRotation( long time, boolean clamp ) {
        return new Quaternion().slerp(startRot, endRot, fraction(time, clamp));
    }

    @Override
    public String toString() {
        return "PositionTransition[" + startTime + " -> " + endTime + ", " + endPos + ", " + endRot + "]";
    }
}
