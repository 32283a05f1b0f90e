/*
 * Holds the EntityData that other states fetch through getEntityData; it comes either from the
 * constructor or from setup, which GameSystemState calls while it initializes.
 */
package espace;

import com.jme3.app.Application;
import com.simsilica.es.EntityData;
import com.simsilica.lemur.event.BaseAppState;

/**
 *  Makes sure that we have the entity data object easily accessible.
 */
public class EntityDataState extends BaseAppState {

    private EntityData ed;

    public EntityDataState() {
    }
 
    public EntityDataState(EntityData ed) {
        this.ed = ed;
    }
    
    public EntityData getEntityData() {
        return ed;
    }
 
    protected void setup(EntityData ed) {
        this.ed = ed;
    }

    @Override
    protected void initialize(Application app) {
        // Fails fast when neither the constructor nor setup has provided the data before this
        // state initializes.
        if( this.ed == null ) {
            throw new IllegalArgumentException("No entity data has been set.");
        }
    }

    @Override
    protected void cleanup(Application app) {
    }
    
    @Override
    protected void enable() {
    }

    @Override
    protected void disable() {
    }
}
