/*
 * Draws five additively blended star textures in a separate main viewport on the GUI camera. Each
 * layer's texture scrolls by its own fraction of WorldViewState's offset to fake parallax.
 * initialize builds the viewport and layers, which stay disabled until enable. update reads the
 * world view offset and writes the per-layer texture offsets, and render refreshes the scene's
 * logical and geometric state with the tpf saved by update.
 */
package espace;

import com.jme3.app.Application;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.event.BaseAppState;

/**
 *  Renders a star field...
 */
public class StarFieldState extends BaseAppState {

    private ViewPort viewPort;
    /**
     * The constructor puts it in the Gui bucket, as WorldViewState does for its own root.
     */
    private Node root = new Node("starfieldRoot");
    private Node[] starLayers;
    /**
     * One vector per layer, handed to that layer's material; update writes x and y into these same
     * objects instead of setting the material parameter again.
     */
    private Vector2f[] textureOffsets;
    private WorldViewState worldView;
    
    float lastTpf;
    
    public StarFieldState() {
        root.setQueueBucket(RenderQueue.Bucket.Gui);
    }

    public Node getRoot() {
        return root;
    }

    @Override
    protected void initialize( Application app ) {
        Camera cam = app.getGuiViewPort().getCamera();
        // Created disabled, so nothing draws until enable; the layers are attached during the rest
        // of initialize.
        this.viewPort = app.getRenderManager().createMainView("World2D", cam);
        viewPort.setEnabled(false);
        viewPort.attachScene(root);
        
        String[] starMaps = new String[] {
            "Textures/Skies0258_1_M.jpg",
            "Textures/Skies0258_2_M.jpg",
            "Textures/Skies0258_3_M.jpg",
            "Textures/Skies0258_4_M.jpg",
            "Textures/Skies0258_5_M.jpg"
        };
 
        // One quad mesh is shared by all five geometries.
        Quad layer = new Quad(1600, 1200);           
        
        starLayers = new Node[starMaps.length];
        textureOffsets = new Vector2f[starMaps.length];
        for( int i = 0; i < starLayers.length; i++ ) {
            textureOffsets[i] = new Vector2f();
            // The texture loading here is based on how Lemur does 
            // it so it just uses the JME asset loading system.
            Texture tex = GuiGlobals.getInstance().loadTexture(starMaps[i], true, false); 
            // The material... but for performance reasons we really
            // should load it just once and clone it.
            Material mat = new Material(getApplication().getAssetManager(), "MatDefs/Beam.j3md");
            mat.setTexture("ColorMap", tex);
            mat.setVector2("TextureOffset", textureOffsets[i]);
            mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Additive);
            Geometry geom = new Geometry("layer[" + i + "]", layer);
            geom.setMaterial(mat);
            Node n = new Node("layer[" + i + "]");
            n.attachChild(geom);
            // Layer i sits at depth i, so layer 0 is lowest and the last layer is highest.
            n.setLocalTranslation(0, 0, i);
            root.attachChild(n);
            starLayers[i] = n;
        }        
    }
     
    @Override
    protected void cleanup( Application app ) {
        app.getRenderManager().removeMainView(viewPort);
    }
    
    @Override
    protected void enable() {
        viewPort.setEnabled(true);
    }
 
    @Override    
    public void update( float tpf ) {
        lastTpf = tpf;

        // Looked up again every frame until found; until then update leaves the texture offsets
        // unchanged.
        if( worldView == null ) {
            worldView = getState(WorldViewState.class);
        }
        if( worldView == null ) {
            return;
        }

        Vector3f offset = worldView.getOffset();                
        for( int i = 0; i < starLayers.length; i++ ) {

            // Compute a parallax by using scales
            int index = starLayers.length - 1 - i;
            
            // Cubing the 0..1 ratio spreads the layers apart: for five layers the scales are
            // 0.001, 0.000421875, 0.000125, about 0.0000156, and 0. For example, an offset.x of
            // 1000 shifts layer 0's texture by 1.0 and layer 2's by 0.125.
            float scale = (float)index / (starLayers.length - 1);
            scale = scale * scale * scale;
            scale *= 0.001f;
            
            textureOffsets[i].x = offset.x * scale;
            textureOffsets[i].y = offset.y * scale;            
        }
    }
      
    @Override
    public void render( RenderManager rm ) {
        // The viewport draws before GUI state and the GUI state
        // usually updates the logical and geometric states of
        // its children.
        root.updateLogicalState(lastTpf);
        root.updateGeometricState();
    }

    @Override
    protected void disable() {
        viewPort.setEnabled(false);
    }
}
