/*
 * Holds one collision part read from a parsed JSON map: density, friction, restitution (taken from
 * the "bounce" key), a sensor flag, category bits from a nested "filter" map, and an outline
 * turned from a flat number list into 2D points with z set to 0.
 */
package espace.phys.dyn4j;

import espace.mathd.Vec3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  A parsed representation of a collision body shape.
 *
 */
public class CollisionShape {

    private double density;
    private double friction;
    private double restitution;
    private boolean sensor;
    private int bits;
    private List<Vec3d> shape;

    public CollisionShape() {
    }

    /**
     * Expects the keys density, friction, bounce, shape and isSensor, plus a filter map holding
     * categoryBits; a missing numeric key or filter map makes the unboxing throw
     * NullPointerException. Only a String value "true" sets the sensor flag; any other value,
     * including a Boolean, leaves it false.
     */
    public CollisionShape( Map<String, Object> values ){
        this.density = ((Number)values.get("density")).doubleValue();
        this.friction = ((Number)values.get("friction")).doubleValue();
        this.restitution = ((Number)values.get("bounce")).doubleValue();
        this.shape = toPairs((List<Number>)values.get("shape"));
        this.sensor = "true".equals(values.get("isSensor"));

        Map<String, Object> filter = (Map<String, Object>)values.get("filter");
        this.bits = ((Number)filter.get("categoryBits")).intValue();
    }

    public double getDensity() {
        return density;
    }

    public double getFriction() {
        return friction;
    }

    public double getRestitution() {
        return restitution;
    }

    public List<Vec3d> getShape() {
        return shape;
    }

    public boolean isSensor() {
        return sensor;
    }

    public int getCategoryFlags() {
        return bits;
    }

    /**
     * True when any bit overlaps; e.g. bits 0b0110 with catBits 0b0010 gives 0b0010, so true,
     * while catBits 0 gives false.
     */
    public boolean isCategory( int catBits ) {
        return (bits & catBits) != 0;
    }

    /**
     * Reads the list as x,y pairs, e.g. [1, 2, 3, 4] becomes (1,2,0) and (3,4,0); an odd count
     * throws, and an empty list gives an empty result.
     */
    protected static List<Vec3d> toPairs( List<Number> values ) {
        if( (values.size() % 2) != 0 ) {
            throw new IllegalArgumentException("List is not a pair list, uneven size.");
        }
        List<Vec3d> result = new ArrayList<Vec3d>();
        for( int i = 0; i < values.size(); i+=2 ) {
            Vec3d v = new Vec3d(values.get(i).doubleValue(), values.get(i+1).doubleValue(), 0);
            result.add(v);
        }
        return result;
    }

    @Override
    public String toString(){
        return getClass().getSimpleName() + "[density=" + density + ", friction=" + friction
                                          + ", restitution=" + restitution + ", shape=" + shape + "]";
    }
}
