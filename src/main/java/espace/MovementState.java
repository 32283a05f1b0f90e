/*
 * Turns movement input into steering state. valueActive stores the thrust value as given; for a
 * turn it stores the negated value, adds to yaw and rebuilds the facing quaternion. getRotation
 * always returns that same quaternion instance. enable registers this state as an analog listener
 * and activates the Movement group, and disable undoes both.
 */
package espace;

import com.jme3.app.Application;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.event.BaseAppState;
import com.simsilica.lemur.input.AnalogFunctionListener;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.lemur.input.StateFunctionListener;

/**
 *  A simple state that listens for movement functions and remembers
 *  the computed value.
 */
public class MovementState extends BaseAppState implements AnalogFunctionListener, StateFunctionListener {

    private InputMapper inputMapper;
    /**
     * Radians of yaw per second at full turn input.
     */
    private double turnSpeed = 1.5;
    /**
     * Starting at pi, the initial facing is a half turn about z.
     */
    private double yaw = FastMath.PI;
    private Quaternion facing = new Quaternion().fromAngles(0, 0, (float)yaw);
    
    private double forward;
    private double turn;
    
    public MovementState() {
        setEnabled(true);
    }
    
    public void toggleEnabled() {
        setEnabled(!isEnabled());
    }
    
    public void setYaw( double yaw ) {
        this.yaw = yaw;
        updateFacing();
    }
    
    public double getYaw() {
        return yaw;
    }
    
    public double getThrust() {
        return forward;
    }
    
    public double getTurn() {
        return turn;
    }
    
    public void setRotation( Quaternion rotation ) {
        float[] angle = rotation.toAngles(null);
        // Index 2 of toAngles is the rotation about z; any x or y rotation is dropped.
        this.yaw = angle[2];
        updateFacing();        
    }
    
    public Quaternion getRotation() {
        return facing;        
    }
    
    @Override
    protected void initialize(Application app) {
        if( inputMapper == null ) {
            // Uses Lemur's global mapper, which needs GuiGlobals to have been initialized before
            // this state initializes.
            inputMapper = GuiGlobals.getInstance().getInputMapper();
        }
    }
    
    @Override
    protected void cleanup(Application app) {
    }
    
    @Override
    protected void enable() {
        System.out.println( "MovementState enabled" );
        inputMapper.addAnalogListener(this, MovementFunctions.F_TURN, MovementFunctions.F_THRUST);
        inputMapper.activateGroup(MovementFunctions.GROUP_MOVEMENT);
    }

    @Override
    protected void disable() {
        System.out.println( "MovementState disabled" );
        inputMapper.deactivateGroup(MovementFunctions.GROUP_MOVEMENT);
        inputMapper.removeAnalogListener(this, MovementFunctions.F_TURN, MovementFunctions.F_THRUST);
    }
    
    @Override
    public void update( float tpf ) {
    }

    @Override
    public void valueChanged( FunctionId func, InputState value, double tpf ) {
    }

    
    @Override
    public void valueActive( FunctionId func, double value, double tpf ) {
        if( func == MovementFunctions.F_TURN ) {
            // Negated so that a positive input such as D decreases yaw; for example, value 1 with
            // tpf 0.1 gives a delta of -0.15.
            turn = -value;
            double yawDelta = -value * tpf * turnSpeed;
            yaw += yawDelta;
            // A single wrap is enough because one frame's delta is small; for example, a yaw of
            // 0.1 minus 0.15 becomes 2 pi - 0.05.
            if( yaw < 0 ) {
                yaw += Math.PI * 2;
            }           
            if( yaw > Math.PI * 2 ) {
                yaw -= Math.PI * 2;
            }            
            updateFacing();         
        } else if( func == MovementFunctions.F_THRUST ) {
            forward = value;       
        }            
    }
    
    /**
     * Changes facing in place, so anyone holding the quaternion from getRotation sees the new yaw.
     */
    protected void updateFacing() {
        facing.fromAngles(0, 0, (float)yaw);    
    }
}
