/*
 * Entity component carrying a body's mass as a double, fixed at construction since it has no
 * setter.
 */
package espace.es;

import com.simsilica.es.EntityComponent;

/**
 *  The mass of a physical entity.
 *
 */
public class MassProperties implements EntityComponent {

    private double mass;

    public MassProperties( double mass ) {
        this.mass = mass;
    }

    public double getMass() {
        return mass;
    }

    @Override
    public String toString() {
        return "MassProperties[mass=" + mass + "]";
    }
}
