/*
 * Holds the element, attribute and value names shared by the request parser and the response
 * writers, so the XML format of requests and responses is defined in one place.
 */
package oracle.adf.model.dataservice;

import oracle.javatools.annotations.Concealed;

@Concealed
public class DSXMLTags {
    /**
     * Root elements of the chunks DataService cuts out of its input: an export chunk runs its
     * first op alone, and a Transaction chunk runs all of its op children in one transaction.
     */
    public static final String DATASERVICE_EXPORT = "ExportDataService";
    public static final String TXN_CHUNK = "Transaction";
    public static final String OPERATION = "op";
    public static final String PAYLOAD = "payload";
    public static final String ITEM = "item";
    public static final String ITEMS = "items";
    public static final String LINKS = "links";
    public static final String LINK = "link";

    public static final String TXN_RESPONSE = "TxnResponse";
    public static final String OP_RESPONSE = "OpResponse";
    public static final String DATASERVICE_RESPONSE = "DataServiceResponse";
    
    /**
     * Values of the op element's type attribute, parsed and printed by Operation; a missing or
     * empty type counts as export.
     */
    public static final String OP_EXPORT = "export";
    public static final String OP_CREATE = "create";
    public static final String OP_UPDATE = "update";
    public static final String OP_REPLACE = "replace";
    public static final String OP_DELETE = "delete";
    public static final String OP_MERGE = "merge";
    
    public static final String OPTION_EXPAND = "expand";
    public static final String OPTION_FIELDS = "fields";
    public static final String OPTION_FILTER = "filter";
    public static final String OPTION_FINDER = "finder";
    public static final String OPTION_QUERY_CONDITION = "query-condition";
    public static final String OPTION_FINDER_PARAMS = "params";
    public static final String OPTION_FINDER_PARAM = "param";
    
    public static final String OP_ATTR_SERVICE = "service";
    public static final String OP_ATTR_TYPE = "type";
    
    public static final String ATTR_NAME = "name";
    public static final String ATTR_VALUE = "value";
    public static final String FILTER_ROW_KEY = "key";
    public static final String DEFAULT_VERSION = "latest";
}
