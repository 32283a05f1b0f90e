/*
 * Draws the world scene in its own main viewport on the GUI camera, scaled by viewScale, and moves
 * it so the current offset sits at the screen center. setOffset only records a target. update
 * eases offset toward that target, first pulling it to within maxOffset in one step. resetOffsets
 * rebuilds the root translation from center and offset, and render updates the scene's state with
 * the tpf stored in update.
 */
package espace;

import com.jme3.app.Application;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Node;
import com.simsilica.lemur.event.BaseAppState;

public class WorldViewState extends BaseAppState {

    private ViewPort viewPort;
    private Node worldRoot = new Node("worldRoot");
    
    private Vector3f center = new Vector3f();
    private Vector3f offset = new Vector3f();
    /**
     * World units to pixels: the root is scaled by 10 in x and y, and offsets are multiplied by
     * the same factor when translating.
     */
    private float viewScale = 10f;
    private Vector3f targetOffset = new Vector3f();
    /**
     * Largest gap allowed between offset and targetOffset after an update.
     */
    private float maxOffset = 10;
    
    float lastTpf;
    
    public WorldViewState() {
        worldRoot.setQueueBucket(RenderQueue.Bucket.Gui);
        worldRoot.setLocalScale(viewScale, viewScale, 1);
    }
 
    public Node getWorldRoot() {
        return worldRoot;
    }
    
    public void setOffset( float x, float y ) {
        this.targetOffset.set(x, y, 0);
        // Reapplies only the current offset; the target is reached over later update calls.
        resetOffsets();
    }
    
    public Vector3f getOffset() {
        // Returns the live vector itself, so readers such as StarFieldState see later eased
        // values.
        return offset;
    }

    @Override
    protected void initialize( Application app ) {
        Camera cam = app.getGuiViewPort().getCamera();
        this.viewPort = app.getRenderManager().createMainView("World2D", cam);
        viewPort.setEnabled(false);
        viewPort.attachScene(worldRoot);
        
        int w = cam.getWidth();
        int h = cam.getHeight();
        // Screen center in pixels, taken from the GUI camera size; the root is anchored here.
        center.set(w * 0.5f, h * 0.5f, 0);
        resetOffsets();
    }
    
    protected void resetOffsets() {
        worldRoot.setLocalTranslation(center);
        // Example: offset (3, 2) with center (640, 360) puts the root at (610, 340), so world
        // point (3, 2), scaled by 10 to (30, 20), lands on the center.
        worldRoot.move(-offset.x * viewScale, -offset.y * viewScale, -offset.z);        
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
        
        // We aim to always be at target... but we'll ease 
        // toward that position.  Distance will determine how fast
        // but we'll always have a max distance.
        float dist = targetOffset.distanceSquared(offset);
        if( dist != 0 ) {
            // Dampen that!
            dist = FastMath.sqrt(dist);
            
            Vector3f dir = targetOffset.subtract(offset);
            dir.multLocal(1.0f / dist); // normalize
            
            // The step grows with distance: at dist 4 and tpf 0.016 it is 10·0.016·4·0.5 = 0.32.
            // Past maxOffset the step is dist − 10 instead, so a gap of 25 drops to 10 in one
            // frame.
            float project = viewScale * tpf * dist * 0.5f;
            if( dist > maxOffset ) {
                project = dist - maxOffset;
            } 
            dir.multLocal(project);            
            offset.addLocal(dir);
            
            // Reset the offsets... erk
            resetOffsets();
        }
    }
      
    @Override
    public void render( RenderManager rm ) {
        // The viewport draws before GUI state and the GUI state
        // usually updates the logical and geometric states of
        // its children.
        worldRoot.updateLogicalState(lastTpf);
        worldRoot.updateGeometricState();
    }

    @Override
    protected void disable() {
        viewPort.setEnabled(false);
    }
}
