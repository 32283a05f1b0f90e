package espace;

import com.jme3.app.Application;
import com.jme3.audio.AudioNode;
import com.jme3.audio.AudioSource;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.FastMath;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntitySet;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.event.BaseAppState;

import espace.es.ShipInput;

import java.util.Set;

/**
 *  Watches for ship movement and updates the cosmetics, primarily
 *  the jet animation... maybe in the future the trail emmitters.
 */
public class ShipAnimationState extends BaseAppState {

    private EntityData ed;
    private EntitySet ships;
    private ModelState models;
    private Node jetsTemplate;
    private AudioNode thrustSoundTemplate;
    
    public ShipAnimationState() {
    }

    @Override
    protected void initialize( Application app ) {
        this.ed = getState(EntityDataState.class).getEntityData();
        this.models = getState(ModelState.class);

        // Create the template thrust sound.  We'll just clone it
        // from now on.
        this.thrustSoundTemplate = new AudioNode(app.getAssetManager(), "Sounds/thrust2.ogg", true, true);
        thrustSoundTemplate.setPositional(false);
        thrustSoundTemplate.setLooping(true);
        thrustSoundTemplate.setReverbEnabled(false);
        
        // Jets is always duplicated as a template... it's easier because the
        // scene graph form seems to need to be kept (even though I wish it didn't).
        Node jets = this.jetsTemplate = new Node("jets");
        // z of -1 puts the jets behind the ship model.
        jets.move(0, 66, -1);
        Quad jet = new Quad(14, 31);
        Geometry geom = new Geometry("jet", jet);
        Texture tex = GuiGlobals.getInstance().loadTexture("Textures/fire07.png", false, false); 
        Material mat = GuiGlobals.getInstance().createMaterial(tex, false).getMaterial(); 
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.AlphaAdditive);
        geom.setMaterial(mat);
        // -14/2 is integer division, -7, which centers the 14-wide quad; with the next move the
        // first jet's left edge ends up at x 17, and the second jet's at x 67.
        geom.move(-14/2, 0, 0);
        geom.move(14 + 10, -2, 0);
        jets.attachChild(geom);
    
        jet = new Quad(14, 31);
        geom = new Geometry("jet", jet);
        geom.setMaterial(mat);
        geom.move(-14/2, 0, 0);
        geom.move(14 + 60, -2, 0);
        jets.attachChild(geom);
        // controlUpdate replaces this scale every frame once a ship has a control.
        jets.setLocalScale(0.1f, 0.1f, 1);
    }
    
    @Override
    protected void cleanup( Application app ) {
    }
    
    @Override
    protected void enable() {
       // Ships already present when enabled are handled here; update handles only later additions
       // and changes.
       this.ships = ed.getEntities(ShipInput.class); 
       ships.applyChanges();
       updateShips(ships);
    } 

    protected void updateShips( Set<Entity> set ) {
        for( Entity e : set ) { 
            Node ship = models.getModel(e.getId());
            // A ship with no model yet is skipped and is revisited only when it shows up again as
            // added or changed.
            if( ship == null ) {
                continue;
            }
            // At most one control per ship; later input changes reuse it.
            ShipControl sc = ship.getControl(ShipControl.class);
            if( sc == null ) {
                sc = new ShipControl();
                ship.addControl(sc);
            }
            sc.setInput(e.get(ShipInput.class));      
        } 
    }
     
    @Override    
    public void update( float tpf ) {
        // Look for changed input
        if( ships.applyChanges() ) {
            updateShips(ships.getAddedEntities());
            updateShips(ships.getChangedEntities());
            
            // We would remove expired controls but we can just
            // count on the entity model not being there.  Removed
            // controls are slightly expensive since we're re-rendering
            // control lists in a scene graph.
        }           
    }
      
    @Override
    protected void disable() {
        // enable builds a new set, so the released one is never used again.
        ships.release();
    }

    private class ShipControl extends AbstractControl {
        
        private ShipInput input;
        private Node jets;
        /**
         * Each ship gets its own sound clone so play, stop and volume don't affect other ships.
         */
        private AudioNode thrustSound = thrustSoundTemplate.clone();
        private float engineThrust = 0;
        private float engineCycle = 0;
        private float engineDir = 0;
        private float jetScale = 0.1f;   
                
        public ShipControl() {
        }
        
        @Override
        public void setSpatial( Spatial s ) {
            super.setSpatial(s);
            if( s == null ) {
                return;
            }
            Node n = (Node)s;
            // Each ship gets its own jets copy because controlUpdate scales and moves the jets
            // node per ship.
            this.jets = (Node)jetsTemplate.clone();
            n.attachChild(this.jets);
        }

        public void setInput( ShipInput input ) {
            this.input = input;
        }

        @Override
        protected void controlUpdate( float tpf ) {
        
            double thrust = input.getThrust();        
            // -1 or 1, kept from the last thrust once it is released so the jets fade out the same
            // way. A negative value mirrors the jets through a negative scale and moves them to the
            // reverse position.
            this.engineDir = thrust != 0 ? (float)Math.signum(thrust) : engineDir;
            if( thrust != 0 ) {
                // Thrust ramps from 0 to 1 in 0.2 s, and in the else branch falls back to 0 at the
                // same rate.
                this.engineThrust += tpf * 5;
                if( engineThrust > 1 ) {
                    engineThrust = 1;
                }
                                
                // Figure out where we are in engine thrust cycle
                // After some number of seconds the cos function repeats
                this.engineCycle += tpf * FastMath.TWO_PI * 6;  // 6 times per second
                // Wrapping keeps the angle in 0 to 2PI so the float keeps its precision while
                // thrust is held.
                if( engineCycle > FastMath.TWO_PI ) {
                    engineCycle -= FastMath.TWO_PI;
                }
                // Now only 0 to 2PI 
                float cos = FastMath.cos(engineCycle);
                float rand = (float)Math.random() * 0.1f - 0.05f;
                // Flame length is thrust plus up to ±0.05 of cosine flicker and ±0.05 of noise, at
                // least 0.1. For example 1 + 0.05 + 0.05 gives 1.1, and with the jetScale multiply
                // below, 0.11.
                jets.setLocalScale(engineDir * 1, engineDir * Math.max(0.1f, engineThrust + cos * 0.05f + rand), 1);
                jets.scale(jetScale, jetScale, 1);
                if( engineDir < 0 ) {
                    jets.setLocalTranslation(99 * jetScale, 46 * jetScale, -1);
                } else {
                    jets.setLocalTranslation(0, 66 * jetScale, -1);
                }                
                            
                // Calling play only when it is not already playing keeps the looping sound from
                // restarting every frame.
                if( thrustSound.getStatus() != AudioSource.Status.Playing) {
                    thrustSound.play();
                }
                thrustSound.setVolume(engineThrust);             
            } else {
                thrustSound.stop();
                if( engineDir < 0 ) {            
                    jets.setLocalTranslation(99 * jetScale, 46 * jetScale, -1);
                } else {
                    jets.setLocalTranslation(0, 66 * jetScale, -1);
                }
                this.engineThrust -= tpf * 5;
                if( engineThrust < 0 ) {
                    engineThrust = 0;
                }
                jets.setLocalScale(engineDir * 1, engineDir * engineThrust, 1);
                jets.scale(jetScale, jetScale, 1);
            }            
        }

        @Override
        protected void controlRender( RenderManager rm, ViewPort vp ) {
        }
    }
}
