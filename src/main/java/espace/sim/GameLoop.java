package espace.sim;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Encapsulates a view of a target simulation hertz for the core primary update
 *  loops.
 *  Eventually, we probably need more than one loop for different frequencies.
 *  Likewise some parts of the loop may need to run at specific rates that
 *  will need to be managed.
 *  To start with, we'll just keep it simple.
 *
 *  60 Hertz sim.
 *
 *
 */
public class GameLoop {

    static Logger log = LoggerFactory.getLogger(GameLoop.class);
    
    private GameSystemManager systems;
    /**
     * Only one worker thread, so system updates never run concurrently.
     */
    private ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
    private RunLoop loop = new RunLoop();
    private ScheduledFuture task;

    public GameLoop( GameSystemManager systems ) {
        this.systems = systems;
    }

    public GameSystemManager getGameSystemManager() {
        return systems;
    }

    public void start() {
        if( !systems.isInitialized() ) {
            systems.initialize();
        }
        systems.start();        
        // A 16666667 ns period is about 1/60 s. At a fixed rate, a late run delays the next ones
        // but never overlaps them.
        task = exec.scheduleAtFixedRate(loop, 0, 16666667, TimeUnit.NANOSECONDS);
    }

    public void stop() {
        log.trace( "Shutting down executor..." );
        // Interrupts a running update and cancels future runs.
        exec.shutdownNow();
        log.trace( "Shut down" );
        
        // Wait for the loop to exit.
        try {
            // Waits for the worker thread so that stop and terminate never race with an update.
            loop.join();    
        } catch( InterruptedException e ) {
            log.warn( "Interrupted waiting for game loop to end", e );
        }
        
        log.trace( "Stopping services" );
        systems.stop();
        log.trace( "Terminating services" );
        systems.terminate();
    }

    protected class RunLoop implements Runnable {

        private volatile Thread thread;

        public RunLoop() {
        }

        public void join() throws InterruptedException {
            if( thread != null ) {
                thread.join();
            }
        }

        public void run() {
            thread = Thread.currentThread();
            try {
                systems.update();
            } catch( Throwable t ) {            
                log.error( "Error in systems update", t );
            }
        }
    }
}
