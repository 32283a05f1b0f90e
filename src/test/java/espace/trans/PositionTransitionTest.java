/*
 * Checks that a TransitionBuffer chains frames end to start, interpolates within a frame, clamps
 * outside the held range, and drops frames past its history.
 */
package espace.trans;

import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

import org.junit.Test;

import static org.junit.Assert.*;

public class PositionTransitionTest {

    private PositionTransition frame( long end, float x, float angle ) {
        return new PositionTransition(end, new Vector3f(x, 0, 0), new Quaternion().fromAngles(0, 0, angle));
    }

    @Test
    public void framesInterpolateBetweenEachOtherAndClampAtBothEnds() {
        TransitionBuffer<PositionTransition> buffer = PositionTransition.createBuffer(3);
        buffer.addTransition(frame(100, 0, 0));
        buffer.addTransition(frame(200, 10, FastMath.HALF_PI));
        buffer.addTransition(frame(300, 20, FastMath.HALF_PI));

        // The second frame spans 100 to 200 and x 0 to 10, so 150 is fraction 0.5: x 5 and half of
        // HALF_PI.
        PositionTransition t = buffer.getTransition(150);
        assertEquals(5, t.getPosition(150, true).x, 0.001);
        float[] angles = t.getRotation(150, true).toAngles(null);
        assertEquals(FastMath.QUARTER_PI, angles[2], 0.001);
        assertEquals(15, buffer.getTransition(250).getPosition(250, true).x, 0.001);

        // 50 precedes every frame, so the oldest answers; it spans 100 to 100 and returns its end,
        // x 0.
        assertEquals(0, buffer.getTransition(50).getPosition(50, true).x, 0.001);
        assertEquals(20, buffer.getTransition(400).getPosition(400, true).x, 0.001);
        // Unclamped, 400 in the 200 to 300 frame is fraction 2: 10 + 2 × 10 = 30.
        assertEquals(30, buffer.getTransition(400).getPosition(400, false).x, 0.001);
    }

    @Test
    public void bufferKeepsOnlyItsHistory() {
        TransitionBuffer<PositionTransition> buffer = PositionTransition.createBuffer(2);
        buffer.addTransition(frame(100, 0, 0));
        PositionTransition second = frame(200, 10, 0);
        buffer.addTransition(second);
        buffer.addTransition(frame(300, 20, 0));
        // The first frame was dropped, leaving second as oldest; it still starts at 100 because it
        // followed the first when added.
        assertSame(second, buffer.getTransition(50));
    }
}
