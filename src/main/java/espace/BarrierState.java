/*
 * Draws each entity that has both a Position and a Barrier component as a node under the world
 * root: a centered emitter sprite plus, when the barrier's length is nonzero, a beam quad
 * stretched upward along the node's local y. Emitter geometry is built once per barrier type and
 * then cloned for every barrier of that type. Every beam material is handed the same textureOffset
 * object, and update changes that object in place each frame. enable builds nodes for the current
 * members of the set, update adds nodes for new members, and disable releases the set and detaches
 * every cached node.
 */
package espace;

import com.jme3.app.Application;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.Vector2f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.event.BaseAppState;

import espace.es.Barrier;
import espace.es.Position;
import espace.mathd.Quatd;
import espace.mathd.Vec3d;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BarrierState extends BaseAppState {

    private EntityData ed;
    private EntitySet barriers;
    
    private Node root;
    /**
     * Changed in place by update, never replaced, because each beam material was given this exact
     * object.
     */
    private Vector2f textureOffset = new Vector2f(0, 0);
    /**
     * Template emitter geometry keyed by barrier type; these are only cloned and never attached
     * themselves.
     */
    private Map<Integer, Geometry> emitters = new HashMap<>();
    
    private Map<EntityId, Node> barrierCache = new HashMap<>();
    
    /**
     * Indexed by Barrier type, then 0 for the emitter texture and 1 for the beam texture; a type
     * outside 0..1 throws ArrayIndexOutOfBoundsException.
     */
    private String[][] typeTextures = new String[][] { 
        new String[] { "Textures/ufoBlue.png", "Textures/laserBlue16.png" },
        new String[] { "Textures/ufoGreen.png", "Textures/laserGreen10.png" }
    };
    
    public BarrierState() {
    }

    @Override
    protected void initialize(Application app) {
        this.ed = getState(EntityDataState.class).getEntityData();
        this.root = getState(WorldViewState.class).getWorldRoot();
    }

    @Override
    protected void cleanup(Application app) {
    }
    
    @Override
    protected void enable() {
        barriers = ed.getEntities(Position.class, Barrier.class);
        barriers.applyChanges();
        addBarriers(barriers);
    }

    @Override
    protected void disable() {
        barriers.release();
        for( Node n : barrierCache.values() ) {
            n.removeFromParent();
        }
        barrierCache.clear();
    }
    
    /**
     * Returns the cached template for the type, building it when absent and create is true; with
     * create false a missing type yields null. The quad's size equals the texture's pixel size,
     * and the PIXEL_TO_WORLD scale on the parent node shrinks it.
     */
    protected Geometry getEmitter( int type, boolean create ) {
        Geometry geom = emitters.get(type); 
        if( geom == null && create ) {
            String emitter = typeTextures[type][0];
            Texture tex = GuiGlobals.getInstance().loadTexture(emitter, true, false);
            int w = tex.getImage().getWidth();
            int h = tex.getImage().getHeight();
            Quad quad = new Quad(w, h);
            System.out.println( "Created emitter quad:" + w + ", " + h );
            geom = new Geometry( "emitter:" + emitter, quad );
            Material mat = GuiGlobals.getInstance().createMaterial(tex, false).getMaterial();
            mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
            geom.setMaterial(mat);
            emitters.put(type, geom);
        }
        return geom;
    } 
    
    protected Node createBarrier( Entity e ) {
        Barrier b = e.get(Barrier.class);        
        String beam = typeTextures[b.getType()][1]; 
       
        Node n = new Node("barrier");
        n.setLocalScale(ESpaceConstants.PIXEL_TO_WORLD);
        
        // The template is cloned so each barrier has its own emitter; center() puts the emitter's
        // middle on the node origin.
        Geometry geom = getEmitter(b.getType(), true).clone();
        geom.center();
        n.attachChild(geom);
        
        if( b.getLength() != 0 ) {
            Texture tex = GuiGlobals.getInstance().loadTexture(beam, true, false);
            int w = tex.getImage().getWidth();
            int h = tex.getImage().getHeight();
            // Length is multiplied by 10 to get pixels; for example, length 5 gives a 50-pixel
            // quad, and with a 16-pixel-high texture the v coordinates scale to 50/16 = 3.125 so
            // the texture repeats instead of stretching.
            float length = (float)(b.getLength() * 10);
            Quad quad = new Quad(w, length);
            quad.scaleTextureCoordinates(new Vector2f( 1, length/h ));
            geom = new Geometry( "beam:" + beam, quad );
            // Shifting by half the width centers the beam on the emitter in x, so it starts at the
            // node origin and runs toward +y; z of -1 puts it behind the emitter.
            geom.move(-w*0.5f, 0, -1);
            Material mat = new Material(getApplication().getAssetManager(), "MatDefs/Beam.j3md");
            mat.setTexture("ColorMap", tex);
            mat.setVector2("TextureOffset", textureOffset);
            mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
            geom.setMaterial(mat);
            n.attachChild(geom);
        }
        
        return n;
    }
    
    /**
     * Rotates the x axis by the orientation and returns atan2 of the result; for example, a
     * quarter turn about z maps x to (0, 1), giving pi/2.
     */
    protected double toAngle( Quatd rot ) {
        double result1 = rot.toQuaternion().toAngles(null)[2];
         
        // Rotate an x axis by the orientation and then get the angle
        // of that to the x axis.
        Vec3d temp = rot.mult(Vec3d.UNIT_X);
        double result2 = Math.atan2(temp.y, temp.x);
        System.out.println( "Result1:" + result1 );        
        System.out.println( "Result2:" + result2 );        
        return result2;
    }
    
    protected void updateBarrier( Entity e, Node n ) {
        Position pos = e.get(Position.class);        
        Vec3d loc = pos.getLocation();
        Quatd orient = pos.getFacing();
            
        // For now we have to get the angle around just z
        double angle = toAngle(orient);                
        // Rebuilds the orientation from the z angle alone, so the node turns only within the xy
        // plane.
        orient = new Quatd().fromAngles(0, 0, angle);
                  
        // z is forced to 0 so every barrier stays in one plane.
        n.setLocalTranslation((float)loc.x, (float)loc.y, 0);
        n.setLocalRotation(orient.toQuaternion());
    }
    
    protected void addBarriers( Set<Entity> set ) {
        for( Entity e : set ) {
            Node barrier = createBarrier(e);
            barrierCache.put(e.getId(), barrier);            
            root.attachChild(barrier);
            updateBarrier(e, barrier);
        }    
    }
    
    protected void updateBarriers( Set<Entity> set ) {
        for( Entity e : set ) {
            // Changed barriers are not updated; this is a no-op.
        }
    }
        
    protected void removeBarriers( Set<Entity> set ) {
        for( Entity e : set ) {
        }
    }    
    
    @Override
    public void update( float tpf ) {
        if( barriers.applyChanges() ) {
            removeBarriers(barriers.getRemovedEntities());
            addBarriers(barriers.getAddedEntities());  
            updateBarriers(barriers.getChangedEntities());
        }     
        // Scrolls the beam texture at 8 units per second toward negative v; Java's % keeps the
        // sign, so y stays between -1 and 0, for example -0.9 + 0.05 * -8 = -1.3 becomes -0.3.
        this.textureOffset.y = (textureOffset.y + tpf * -8) % 1;
    }
}
