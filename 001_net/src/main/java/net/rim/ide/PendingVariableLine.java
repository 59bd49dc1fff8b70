package net.rim.ide;

import net.rim.ide.core.IDEError;

import net.rim.dwarf.Type;

/**
 * This class is a placeholder that holds all of the parameters
 * used to call VarContents.addVariableLine.  It is used to update
 * vars in a background thread.
 */
class PendingVariableLine
{
    int lineType;
    boolean addExtras;
    int index;
    int offset;
    int endOffset;
    int ref;
    VarContentsLine parent;
    int indent;
    String displayName;
    String parseableExpr;
    Type type;
    Object value;

    String valueText;
    String typeText;
    /**
     * Cached results for the lazy methods below.
     */
    int size;

    PendingVariableLine(int lineType, boolean addExtras, 
                        int index, int offset, int endOffset, int ref,
                        VarContentsLine parent, int indent, 
                        String displayName, String parseableExpr, Type type, Object value)
    {
        this.lineType = lineType;
        this.addExtras = addExtras;        
        this.index = index;        
        this.offset = offset;             
        this.endOffset = endOffset;       
        this.ref = ref;            
        this.parent = parent;      
        this.indent = indent;      
        this.displayName = displayName;    
        this.parseableExpr = parseableExpr;      
        this.type = type;   
        this.value = value;   

        // -1 marks the size as not yet computed. If computeSize returns -1, it is computed again
        // on every call.
        this.size = -1;
    }

    void applyTo(VarContents vc) throws IDEError
        /* Run the required command that sets our line (a VarContentsLine) to contain
           our passed in info (type, value).
        */
    {
        // The third argument is always true here; the line does not store it.
        vc.addVariableLine(
            lineType, 
            addExtras, 
            true,
            index, 
            offset,
            endOffset,
            ref,
            parent,
            indent,  
            displayName,
            parseableExpr,
            type,
            value);
    }

    /** 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return displayName;
    }

    /**
     * This is the same as valueString in VarContentsLine, but
     * can be run lazily on a background thread.
     */
    public String valueString() {
        // Computed once and cached. value must be non-null unless it is a DebugValue.
        if (valueText == null)
            valueText = value instanceof DebugValue ? ((DebugValue)value).toString(false) : value.toString();            

        return valueText;
    }

    /**
     * This is the same as typeString in VarContentsLine, but
     * can be run lazily on a background thread.
     */
    public String typeString() {
        // A null type gives an empty string.
        if (typeText == null)
            typeText = type == null ? "" : type.toString();

        return typeText;
    }        

    public int getSize(VarContents vc) {
        if (size == -1)
            size = vc.computeSize(type, value);

        return size;
    }
}
