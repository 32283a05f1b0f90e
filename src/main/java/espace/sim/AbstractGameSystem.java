package espace.sim;

/**
 * AbstractGameSystem is a convenience base class for GameSystem
 * implementations that handles setting the parent field and provides
 * empty default implementations for start, update and stop.
 *  
 */
public abstract class AbstractGameSystem implements GameSystem {

    /**
     * Null until initialize(GameSystemManager) is called.
     */
    private GameSystemManager parent;
    
    /**
     * Creates this AbstractGameSystem.
     */
    protected AbstractGameSystem() {
    }
    
    /**
     * Return the GameSystemManager.
     */
    protected GameSystemManager getManager() {
        return parent;
    }
    
    protected <T> T getSystem( Class<T> type ) {
        return parent.get( type );
    }
    
    /**
     * Sets the GameSystemManager and then calls initialize().
     */
    public final void initialize( GameSystemManager parent ) {
        // The parent is stored first so a subclass's initialize() can already use getSystem and
        // getManager.
        this.parent = parent;
        initialize();
    }
    
    public final void terminate( GameSystemManager parent ) {
        // For now we'll just call the non-parameterized version
        terminate();
    }
    
    protected abstract void initialize();
    
    protected abstract void terminate();
    
    public void start() {}
    
    public void update( StepTime time ) {}
    
    public void stop() {}

}
