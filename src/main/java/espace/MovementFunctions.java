/*
 * Declares the thrust and turn input functions in one Movement group and binds their defaults.
 * Thrust uses the negated left stick Y, with W giving a positive value and S a negative one; turn
 * uses left stick X, with D giving a positive value and A a negative one. MovementState activates
 * the group.
 */
package espace;

import com.jme3.input.KeyInput;
import com.simsilica.lemur.input.Axis;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;

public class MovementFunctions {
    
    public static final String GROUP_MOVEMENT = "Movement";
    
    public static final FunctionId F_TURN = new FunctionId(GROUP_MOVEMENT, "Turn");
    public static final FunctionId F_THRUST = new FunctionId(GROUP_MOVEMENT, "Thrust");
    
    public static void initializeDefaultMappings( InputMapper inputMapper ) {
        
        inputMapper.map(F_THRUST, InputState.Negative, Axis.JOYSTICK_LEFT_Y);
        inputMapper.map(F_THRUST, KeyInput.KEY_W);
        inputMapper.map(F_THRUST, InputState.Negative, KeyInput.KEY_S);
        
        inputMapper.map(F_TURN, Axis.JOYSTICK_LEFT_X);
        inputMapper.map(F_TURN, KeyInput.KEY_D);
        inputMapper.map(F_TURN, InputState.Negative, KeyInput.KEY_A);
    }
    
}
