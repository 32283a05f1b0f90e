/*
 * Component that refers to a shape type string by an integer id from the EntityData string index,
 * and looks the name back up on demand. Two ShapeTypes are equal, and hash alike, exactly when
 * their ids match.
 */
package espace.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;

/**
 *  Component that stores a shapeName so that a shape view can present
 *  it.
 *
 */
public class ShapeType implements EntityComponent {

    private int typeId;
    
    public ShapeType() {
    }

    public ShapeType( int typeId ) {
        this.typeId = typeId;
    }

    public static ShapeType create( String type, EntityData ed ) {
        // The true argument lets the index assign an id to a name it has not seen, so creation
        // does not fail on new names.
        int id = ed.getStrings().getStringId(type, true);
        return new ShapeType(id);
    }

    public int getTypeId() {
        return typeId;
    }
    
    public String getType( EntityData ed ) {
        return ed.getStrings().getString(typeId);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        // Comparing exact classes keeps subclass instances from ever being equal to a ShapeType.
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        return typeId == ((ShapeType)o).typeId;
    }
    
    @Override
    public int hashCode() {
        return typeId;
    }

    @Override
    public String toString() {
        return "ShapeType[" + typeId + "]";
    }
}
