/*
 * Operation types, each mapped to and from its op type value.
 */
package oracle.adf.model.dataservice;

public enum Operation {
    EXPORT(DSXMLTags.OP_EXPORT), 
    CREATE(DSXMLTags.OP_CREATE), 
    UPDATE(DSXMLTags.OP_UPDATE), 
    REPLACE(DSXMLTags.OP_REPLACE), 
    DELETE(DSXMLTags.OP_DELETE), 
    MERGE(DSXMLTags.OP_MERGE); 
    
    private String opString;
    
    private Operation(String opString) {
        this.opString = opString;
    }
    
    @Override
    public String toString() {
        return this.opString;
    }
    
    public static Operation fromString(String str) {
        // A missing type attribute reads as an empty string, so an op without a type is an export;
        // an unknown value gives null, which the executor rejects.
        if(str == null || str.isEmpty()) {
            return EXPORT;
        }
        for(Operation op : values()) {
            if(str.equals(op.toString())) {
                return op;
            }
        }
        return null;
    }
}
