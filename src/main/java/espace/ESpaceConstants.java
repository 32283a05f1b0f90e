package espace;

import com.jme3.math.Vector3f;

/**
 * The z scale is 1, so z offsets used for layering keep their size.
 */
public class ESpaceConstants {

    // Simulation positions are in pixels; this converts them to world
    // units, giving each pixel a 0.1 unit size in x and y.
    public static final Vector3f PIXEL_TO_WORLD = new Vector3f(0.1f, 0.1f, 1);
}
