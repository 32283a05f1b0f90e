/*
 * Starts the application with all of its app states passed to the constructor. simpleInitApp then
 * sets up Lemur, maps the movement inputs, and builds a ship node out of a hull quad and two flame
 * jets, using pixel-sized quads with alpha-blended textures. Per-frame work is left to the
 * attached states, so simpleUpdate is empty.
 */
package espace;

import com.jme3.app.BasicProfilerState;
import com.jme3.app.DebugKeysAppState;
import com.jme3.app.SimpleApplication;
import com.jme3.app.StatsAppState;
import com.jme3.app.state.AppState;
import com.jme3.app.state.ScreenshotAppState;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.OptionPanelState;

public class Main extends SimpleApplication {
     
    private Node ship;
    private Node jets;
    private MovementState move;
    private Node[] starLayers;

    public static void main(String... args) {
        Main main = new Main();
        main.start();
    }
    
    public Main() {
        // EntityDataState is created without data here and gets its data from
        // GameSystemState.setup.
        super(new AppState[] { 
            new StatsAppState(), 
            new DebugKeysAppState(), 
            new BasicProfilerState(false),
            new OptionPanelState("glass"),
            new StarFieldState(),
            new WorldViewState(),
            new GameSystemState(),
            new EntityDataState(),
            new PlayerState(),
            new ModelState(), 
            new BarrierState(), 
            new ShipAnimationState(),
            new MovementState(), 
            new ScreenshotAppState("", System.currentTimeMillis()) });
    }
    
    @Override    
    public void simpleInitApp() {
    
        // Must come before every GuiGlobals.getInstance() call, both in this method and in the
        // attached states.
        GuiGlobals.initialize(this);
        
        MovementFunctions.initializeDefaultMappings(GuiGlobals.getInstance().getInputMapper());
        
        // The hull quad is 99 by 75 pixels; center() puts its middle on the node origin, and the
        // move lifts it 10 pixels.
        int w = 99;
        int h = 75;
        Quad test = new Quad(w,h);
        Geometry geom = new Geometry("test", test);
        
        Texture tex = GuiGlobals.getInstance().loadTexture("Textures/playerShip1_blue.png", false, false);
        Material mat = GuiGlobals.getInstance().createMaterial(tex, false).getMaterial();
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.setMaterial(mat);
        geom.center();
        geom.move(0, 10, 0);
        
        ship = new Node("ship");
        ship.attachChild(geom);
        ship.setLocalTranslation(500, 300, 0);
        
        Quad marker = new Quad(10, 10);
        geom = new Geometry("marker", marker);
        geom.center();
        geom.move(0, 0, 1);
        geom.setMaterial(GuiGlobals.getInstance().createMaterial(ColorRGBA.Red, false).getMaterial());
                
        jets = new Node("jets");
        // The jets sit 15 pixels below the ship origin and one unit behind the hull in z.
        jets.move(0, -15, -1);
        ship.attachChild(jets);
        
        Quad jet = new Quad(14, 31);
        geom = new Geometry("jet", jet);
        tex = GuiGlobals.getInstance().loadTexture("Textures/fire07.png", false, false);
        mat = GuiGlobals.getInstance().createMaterial(tex, false).getMaterial();
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.AlphaAdditive);
        geom.setMaterial(mat);
        // A Quad spans +x and +y from its corner, so a half turn about z makes it hang down over
        // -x and -y; moving by 7, half its width of 14, centers it in x, and the next move places
        // it 25 pixels to the left.
        geom.rotate(0, 0, FastMath.PI);
        geom.move(7, 0, 0);
        geom.move(-25, -2, 0);
        jets.attachChild(geom);
        
        jet = new Quad(14, 31);
        geom = new Geometry("jet", jet);
        tex = GuiGlobals.getInstance().loadTexture("Textures/fire07.png", false, false);
        mat = GuiGlobals.getInstance().createMaterial(tex, false).getMaterial();
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.AlphaAdditive);
        geom.setMaterial(mat);
        geom.rotate(0, 0, FastMath.PI);
        geom.move(7, 0, 0);
        // Same flame as above, placed 25 pixels to the right instead.
        geom.move(25, -2, 0);
        jets.attachChild(geom);
        
        move = stateManager.getState(MovementState.class);
    }
    
    @Override
    public void simpleUpdate( float tpf ) {
    }
 

}
