package espace.sim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Holds the game systems and any other objects they look up by type,
 *  and runs the systems' lifecycle in the order they were added.
 *
 */
public class GameSystemManager {

    /**
     * Keyed by the exact class given to register, so get finds nothing when asked for a supertype.
     */
    private Map<Class, Object> index = new HashMap<>();
    private List<GameSystem> systems = new ArrayList<>();
    private boolean initialized;
    private long lastTime;

    public GameSystemManager() {
    }

    /**
     * Makes the object findable by get(type); a GameSystem is also added to the systems.
     */
    public <T> void register( Class<T> type, T object ) {
        // A second object under the same type replaces the first in the index. A GameSystem added
        // earlier still stays in systems and keeps running.
        index.put(type, object);
        if( object instanceof GameSystem ) {
            addSystem((GameSystem)object);
        }
    }

    public void addSystem( GameSystem system ) {
        systems.add(system);
    }

    public <T> T get( Class<T> type ) {
        // Gives null when nothing is registered under type.
        return type.cast(index.get(type));
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void initialize() {
        for( GameSystem s : systems ) {
            s.initialize(this);
        }
        initialized = true;
    }

    public void start() {
        for( GameSystem s : systems ) {
            s.start();
        }
        // Taken after every system has started, so the first tpf leaves out start-up time. start
        // must run before update, since lastTime is 0 until then.
        lastTime = System.nanoTime();
    }

    /**
     * Updates every system with the current System.nanoTime() and the seconds since the last
     * update or start.
     */
    public void update() {
        long time = System.nanoTime();
        // For example, 16,666,667 ns since the last update gives a tpf of about 0.0167 s.
        StepTime step = new StepTime(time, (time - lastTime) / 1000000000.0);
        lastTime = time;
        for( GameSystem s : systems ) {
            s.update(step);
        }
    }

    public void stop() {
        for( GameSystem s : systems ) {
            s.stop();
        }
    }

    public void terminate() {
        for( GameSystem s : systems ) {
            s.terminate(this);
        }
        initialized = false;
    }
}
