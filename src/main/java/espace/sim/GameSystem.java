/*
 * Lifecycle of a simulation system: initialize, start, update once per step, stop, then terminate.
 */
package espace.sim;

public interface GameSystem {

    public void initialize( GameSystemManager parent );

    public void start();

    public void update( StepTime time );    

    public void stop();

    public void terminate( GameSystemManager parent );
}
