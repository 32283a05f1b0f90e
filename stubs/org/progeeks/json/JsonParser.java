/*
 * Stand-in for the progeeks JSON parser, which no package registry serves.  It holds only what
 * CollisionShapeIndex calls and hands the parsing on to Gson.
 */
package org.progeeks.json;

import com.google.gson.Gson;

public class JsonParser {

    private Gson gson = new Gson();

    /**
     * Gives a Map for a JSON object, a List for an array, and a Number, String or Boolean for a
     * plain value.
     */
    public Object parse( String json ) {
        return gson.fromJson(json, Object.class);
    }
}
