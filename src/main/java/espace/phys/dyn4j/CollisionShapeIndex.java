/*
 * On start, this game system reads each listed classpath resource as UTF-8 JSON. It expects a
 * top-level object that maps a type name to a list of part maps, and it turns each part into a
 * CollisionShape filed under that name. The multimap keeps every part in load order, so a name
 * found in two resources gathers parts from both. getShapes returns the list for a name, and a
 * name never loaded gives an empty list rather than null. A resource that can't be found or read
 * is logged, and the next resource is still loaded.
 */
package espace.phys.dyn4j;

import com.google.common.base.Charsets;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.io.Resources;

import espace.sim.AbstractGameSystem;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.progeeks.json.JsonParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Loads collision shape lists from JSON resources and indexes
 *  the resulting CollisionShapes by type name.
 *
 */
public class CollisionShapeIndex extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(CollisionShapeIndex.class);

    /**
     * Classpath resource paths, read in this order by loadResources.
     */
    private List<String> resources = new ArrayList<String>();

    /**
     * Type name to its shape parts; repeated names add more parts instead of replacing earlier
     * ones.
     */
    private ListMultimap<String,CollisionShape> shapes = ArrayListMultimap.create();

    public CollisionShapeIndex() {
    }

    public CollisionShapeIndex(String... resources) {
        this.resources.addAll(Arrays.asList(resources));
    }

    public List<CollisionShape> getShapes(String type) {
        return shapes.get(type);
    }

    @Override
    protected void initialize(){
    }

    @Override
    protected void terminate() {
    }

    /**
     * Loading happens here, not in initialize, so shapes can be looked up only after start has
     * run.
     */
    @Override
    public void start() {
        loadResources();
    }

    @Override
    public void stop() {
    }

    /**
     * Each entry value is cast to a list of maps without checking. A value that is not a list
     * throws ClassCastException, and a part missing a key throws from the CollisionShape
     * constructor; loadResources does not catch either, so both leave start.
     */
    protected void addShapes(Map<String, Object> map) {
        System.out.println("Need to add:" + map);
        for( Map.Entry<String, Object> e : map.entrySet() ) {
            String name = e.getKey();
            List<Map<String, Object>> parts = (List<Map<String, Object>>)e.getValue();
            for( Map<String, Object> part : parts ) {
                CollisionShape shape = new CollisionShape(part);
                shapes.put(name, shape);
            }
        }
    }

    protected void loadResources() {
        JsonParser parser = new JsonParser();
        for( String s : resources ) {
            log.info("Loading collision shapes resource:" + s);
            try {
                // The path is resolved on the classpath; a missing resource throws an
                // IllegalArgumentException here instead of an IOException.
                URL u = Resources.getResource(s);
                String json = Resources.toString(u, Charsets.UTF_8);
                Object o = parser.parse(json);
                // Only a top-level JSON object is accepted; an array or scalar is logged and
                // skipped.
                if( o instanceof Map ) {
                    addShapes((Map)o);
                } else {
                    log.error("Resource:" + s+ " contains invalid value:" + o);
                }
            } catch( IOException | IllegalArgumentException e ) {
                log.error("Error reading resource:" + s, e);
            }
        }
        System.out.println("Shapes:" + shapes);
    }
}
