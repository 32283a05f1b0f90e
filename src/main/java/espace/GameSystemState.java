/*
 * Runs the game simulation alongside rendering: the constructor registers systems into a
 * GameSystemManager through ESpaceLoader, initialize passes that manager's EntityData to
 * EntityDataState, and enable and disable start and stop a GameLoop that drives those systems.
 * Render states read the shared entity data, so update has nothing to do.
 */
package espace;

import com.jme3.app.Application;
import com.simsilica.es.EntityData;
import com.simsilica.lemur.event.BaseAppState;

import espace.sim.ESpaceLoader;
import espace.sim.GameLoop;
import espace.sim.GameSystemManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameSystemState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(GameSystemState.class);
    
    private GameSystemManager systems = new GameSystemManager();
    private GameLoop loop = new GameLoop(systems);
    
    public GameSystemState() {
        // Done at construction so that the systems, including the EntityData, exist before any
        // state's initialize asks for them.
        ESpaceLoader.initialize(systems);
    }

    @Override
    protected void initialize(Application app) {
    
        getState(EntityDataState.class).setup(systems.get(EntityData.class));
    }

    @Override
    protected void cleanup(Application app) {
    }
    
    @Override
    protected void enable() {
        loop.start();
    }

    @Override
    public void update( float tpf ) {
        // We don't do anything here; the game state is stored in the
        // entity data directly.
    }
    
    @Override
    protected void disable() {
        loop.stop();
    }

    
}
