/*
 * Component that refers to a model type string by an integer id from the EntityData string index;
 * the name is resolved through that index when it is read. Equality and hash code depend only on
 * that id.
 */
package espace.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;

/**
 *  Component that stores a modelName so that a model view can present
 *  it.
 *
 */
public class ModelType implements EntityComponent {

    private int typeId;
    
    public ModelType() {
    }

    public ModelType( int typeId ) {
        this.typeId = typeId;
    }

    public static ModelType create( String type, EntityData ed ) {
        // Passing true lets the string index add the name when it has no id yet, so an unknown
        // name still yields an id.
        int id = ed.getStrings().getStringId(type, true);
        return new ModelType(id);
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
        // Exact class comparison means a subclass instance never equals a ModelType.
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        return typeId == ((ModelType)o).typeId;
    }
    
    @Override
    public int hashCode() {
        return typeId;
    }

    @Override
    public String toString() {
        return "ModelType[" + typeId + "]";
    }
}
