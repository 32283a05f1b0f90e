/*
 * Component describing a wall barrier by an integer type and a length. The no-argument constructor
 * leaves both at zero, and the values are only read back through the getters.
 */
package espace.es;

import com.simsilica.es.EntityComponent;

/**
 *  Wall barrier component with a barrier type and
 *  a length.
 */
public class Barrier implements EntityComponent {

    private int type;
    private double length;
    
    public Barrier() {
    }

    public Barrier( int type, double length ) {
        this.type = type;
        this.length = length;
    }
    
    public int getType() {
        return type;
    }

    public double getLength() {
        return length;
    }
 
    @Override
    public String toString() {
        return "Barrier[type=" + type + ", length=" + length + "]";
    }
}
