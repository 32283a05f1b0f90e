package espace;

import com.jme3.app.Application;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.Vector2f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.jme3.util.SafeArrayList;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.event.BaseAppState;

import espace.es.BodyPosition;
import espace.es.ModelType;
import espace.es.Position;
import espace.trans.PositionTransition;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 *  Takes entities with Position and ModelType components and displays them
 *  in the scene graph.
 */
public class ModelState extends BaseAppState {

    private EntityData ed;
    private EntitySet models;
    private EntitySet mobs;
    
    private Node root;
    /**
     * One template per model type; every entity gets a clone of it.
     */
    private Map<ModelType, Spatial> templates = new HashMap<>();
    private Map<EntityId, Spatial> modelCache = new HashMap<>();
    
    /**
     * update() iterates getArray(), so mobs added or removed during the loop do not disturb it.
     */
    private SafeArrayList<Mob> mobCache = new SafeArrayList<>(Mob.class);
    /**
     * Entities driven by a movement curve; updateModels skips these so Position changes do not
     * override the interpolated pose.
     */
    private Map<EntityId, Mob> mobIndex = new HashMap<>();
    
    public ModelState() {
    }

    /**
     * Templates are Nodes, so their clones are too; an unknown id gives null.
     */
    public Node getModel( EntityId id ) {
        return (Node)modelCache.get(id);    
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
        // Mobs are added before models. Because createModel returns the cached spatial, an entity
        // in both sets shares one spatial.
        mobs = ed.getEntities(BodyPosition.class, ModelType.class);
        mobs.applyChanges();
        addMobs(mobs);
        
        models = ed.getEntities(Position.class, ModelType.class);
        models.applyChanges();
        addModels(models);
    }

    @Override
    protected void disable() {
        models.release();
        mobs.release();
        for( Spatial s : modelCache.values() ) {
            s.removeFromParent();
        }
        modelCache.clear();
        mobCache.clear();
        mobIndex.clear();
    }
    
    protected Spatial createTemplate( ModelType type ) {
    
        GuiGlobals globals = GuiGlobals.getInstance();
        
        // Texture path is "Textures/<type name>.png".
        String s = type.getType(ed);
        Texture tex = globals.loadTexture("Textures/" + s + ".png", false, false);
        // Needed because the v coordinates below run from 0 to -1; with repeat wrapping that
        // samples the image flipped vertically.
        tex.setWrap(Texture.WrapAxis.T, Texture.WrapMode.Repeat);
        Material mat = globals.createMaterial(tex, false).getMaterial();
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);

        Quad quad = new Quad(tex.getImage().getWidth(), tex.getImage().getHeight());
        quad.scaleTextureCoordinates(new Vector2f(1, -1));
        
        Geometry geom = new Geometry(s, quad);
        geom.setMaterial(mat);
 
        // Make the geom conform to the world size 
        geom.setLocalScale(ESpaceConstants.PIXEL_TO_WORLD);
        
        // Should the geometry be its own node or should the
        // model just have the geometry
        Node result = new Node(s);
        result.attachChild(geom);
        
        return result;
    }
    
    /**
     * Returns the cached template, building it on first use when create is true; otherwise null
     * for an unseen type.
     */
    protected Spatial getTemplate( ModelType type, boolean create ) {
        Spatial result = templates.get(type);
        if( result == null && create ) {
            result = createTemplate(type);
            templates.put(type, result);
        }
        return result;       
    }
    
    protected Spatial createModel( Entity e, ModelType type ) {
        // Reuse the existing spatial so an entity seen by both sets is not created twice.
        Spatial result = modelCache.get(e.getId()); 
        if( result != null ) {
            return result;
        }
        
        result = getTemplate(type, true).clone();
        
        // Might as well go ahead and set it up
        updateModel(e, result);
        
        modelCache.put(e.getId(), result);        
        return result;
    }
    
    protected void updateModel( Entity e, Spatial model ) {
        Position pos = e.get(Position.class);
        if( pos == null ) {
            // A mob's entity holds only BodyPosition and ModelType; Mob.update places it.
            return;
        }
        model.setLocalTranslation(pos.getLocation().toVector3f());
        model.setLocalRotation(pos.getFacing().toQuaternion());            
    }    
    
    protected void addModels( Set<Entity> set ) {
        for( Entity e : set ) {
            
            // Create the model
            ModelType type = e.get(ModelType.class);
            Spatial s = createModel(e, type);
            
            root.attachChild(s);
        }
    }
    
    /**
     * Repositions plain models from Position. Mobs are left to their per-frame curve update.
     */
    protected void updateModels( Set<Entity> set ) {
        for( Entity e : set ) {
            // Only do this if the entity has no Mob
            if( mobIndex.containsKey(e.getId()) ) {
                continue;
            }
            
            // Find the model if it exists
            Spatial model = modelCache.get(e.getId());
            if( model != null ) {
                updateModel(e, model);
            }
        }
    }    
        
    protected void removeModels( Set<Entity> set ) {
        for( Entity e : set ) {
            Spatial model = modelCache.remove(e.getId());
            if( model != null ) {
                model.removeFromParent();
            }
        }
    }
    
    protected void addMobs( Set<Entity> set ) {
        for( Entity e : set ) {
            
            // Create the model.  A mob is something that has a movement curve.
            // A model is just a thing that is positioned.  This chunk of code
            // is nearly identical to addModels but I'm not sure how to refactor
            // it so that it does the same.  I'm not sure how to make it work
            // both for Position/ModelType entities and BodyPosition/ModelType
            // entities.  The common thing would probably be the model node itself
            // but we need to keep track of that for later anyway.
            ModelType type = e.get(ModelType.class);
            Spatial s = createModel(e, type);
            
            root.attachChild(s);
            
            // Registered in the index for lookup by id and in the list for per-frame updates; both
            // must stay in step.
            Mob mob = new Mob(e, s);
            mobIndex.put(e.getId(), mob);
            mobCache.add(mob);
        }
    }
    
    protected void updateMobs( Set<Entity> set ) {
    }    
            
    protected void removeMobs( Set<Entity> set ) {
        for( Entity e : set ) {
            Mob mob = mobIndex.remove(e.getId());
            mobCache.remove(mob);
            
            // Remove the mob's model from the cache and the scene as well
            Spatial model = modelCache.remove(e.getId());
            if( model != null ) {
                model.removeFromParent();
            }
        }
    }    
        
    /**
     * Pairs an entity with its spatial and the BodyPosition captured at creation. update() samples
     * that curve at a System.nanoTime() time.
     */
    private class Mob {
        Entity entity;
        Spatial model;
        BodyPosition pos;
    
        public Mob( Entity entity, Spatial model ) {
            this.entity = entity;
            this.model = model;
            this.pos = entity.get(BodyPosition.class);
        }
        
        public void update( long time ) {
            PositionTransition trans = pos.getFrame(time);
            model.setLocalTranslation(trans.getPosition(time, true));
            model.setLocalRotation(trans.getRotation(time, true));
        }
    };
    
    @Override
    public void update( float tpf ) {
        // Mobs are synced before models, matching the order in enable().
        if( mobs.applyChanges() ) {
            removeMobs(mobs.getRemovedEntities());
            addMobs(mobs.getAddedEntities());  
            updateMobs(mobs.getChangedEntities());
        }            
        if( models.applyChanges() ) {
            removeModels(models.getRemovedEntities());
            addModels(models.getAddedEntities());  
            updateModels(models.getChangedEntities());
        }
        
        // Update any mobs, rendering 100 ms in the past
        long time = System.nanoTime() - 100000000L; 
        // 100 ms is 100,000,000 ns, since time is in System.nanoTime() units.
        for( Mob mob : mobCache.getArray() ) {
            mob.update(time);
        }
    }
}
