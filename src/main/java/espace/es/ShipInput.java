/*
 * Component carrying a ship's thrust and turn amounts plus a fire count. Thrust and turn are read
 * by the ship controls; fireCount is only readable and printed here.
 */
package espace.es;

import com.simsilica.es.EntityComponent;

/**
 *  Stores the input translated from some other controller
 *  for a player ship.
 *
 */
public class ShipInput implements EntityComponent {

    private double thrust;
    private double turn;
    private int fireCount;
    
    public ShipInput() {
    }

    public ShipInput( double thrust, double turn ) {
        this.thrust = thrust;
        this.turn = turn;
    }
    
    public ShipInput changeMovement( double thrust, double turn ) {
        // Exact double comparison: when both values match, this same instance is returned
        // unchanged.
        if( this.thrust == thrust && this.turn == turn ) {
            return this;
        }
        // Otherwise a new instance is built and this one stays unmodified; the new one's fireCount
        // starts at 0.
        return new ShipInput(thrust, turn);
    }

    public double getThrust() {
        return thrust;
    }

    public double getTurn() {
        return turn;
    }

    public int getFireCount() {
        return fireCount;
    }
 
    @Override
    public String toString() {
        return "ShipInput[thrust=" + thrust + ", turn=" + turn 
                + ", fire=" + fireCount + "]";
    }
}
