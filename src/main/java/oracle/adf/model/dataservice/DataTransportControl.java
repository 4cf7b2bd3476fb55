/*
 * Carries the settings of one operation from its XML op element to the processor that runs it. The
 * executor sets the type and service, then calls loadXMLContents, which fills the optional expand,
 * fields, key path, query condition and finder values from the op element's children; any value
 * whose element is absent stays null. The executor may later overwrite the key path once per
 * target row, and a key lookup builds a second control by hand with the filter flag set.
 */
package oracle.adf.model.dataservice;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DataTransportControl {

    private Operation op;
    private String serviceName;
    /**
     * Null means no row was named by key, so the rows to change are found by a query instead.
     */
    private String keyPath = null;
    private String version = DSXMLTags.DEFAULT_VERSION;
    private String includeAttrs = null;
    private String expandAccessors = null;
    private String queryCondition = null;
    private String finder = null;
    /**
     * When set, the export is asked for more than data only, and the lookup that sets it reads
     * each row's self link from that response.
     */
    private boolean isForFilter = false;

    DataTransportControl() {
    }

    DataTransportControl(Operation op, String name) {
        this.op = op;
        this.serviceName = name;
    }

    public Operation getOperation() {
        return op;
    }

    void setOperation(Operation op) {
        this.op = op;
    }

    public String getServiceName() {
        return serviceName;
    }

    void setServiceName(String name) {
        this.serviceName = name;
    }

    public String getKeyPath() {
        return keyPath;
    }

    void setKeyPath(String keyPath) {
        this.keyPath = keyPath;
    }

    public String getIncludeAttrs() {
        return includeAttrs;
    }

    void setIncludeAttrs(String attrs) {
        this.includeAttrs = attrs;
    }

    public String getExpandAccessors() {
        return expandAccessors;
    }

    void setExpandAccessors(String accessors) {
        this.expandAccessors = accessors;
    }
    
    public String getQueryCondition() {
        return queryCondition;
    }
    
    void setQueryCondition(String queryCondition) {
        this.queryCondition = queryCondition;
    }
    
    public String getFinder() {
        return finder;
    }
    
    void setFinder(String finder) {
        this.finder = finder;
    }
    
    boolean isForFilter() {
        return isForFilter;
    }
    
    void setForFilter(boolean flag) {
        this.isForFilter = flag;
    }
    
    String getVersion() {
        return version;
    }
    
    void setVersion(String version) {
        this.version = version;
    }
    
    void loadXMLContents(Element opElem) {
        loadExpandAccessors(opElem);
        loadFields(opElem);
        loadFilter(opElem);
    }
    
    private void loadExpandAccessors(Element elem) {
        Element e = DSXMLUtils.findFirstChildElement(elem, DSXMLTags.OPTION_EXPAND);
        // Only the first child node's value is kept, so the option text is expected to be the
        // element's only child.
        if(e != null && e.hasChildNodes()) {
            this.expandAccessors = e.getFirstChild().getNodeValue();
        }
    }
    
    private void loadFields(Element elem) {
        Element e = DSXMLUtils.findFirstChildElement(elem, DSXMLTags.OPTION_FIELDS);
        if(e != null && e.hasChildNodes()) {
            this.includeAttrs = e.getFirstChild().getNodeValue();
        }
    }
    
    private void loadFilter(Element elem) {
        Element e = DSXMLUtils.findFirstChildElement(elem, DSXMLTags.OPTION_FILTER);
        if(e != null) {
            // getAttribute gives an empty string when the key attribute is absent, so a missing or
            // blank key is stored as null.
            String key = e.getAttribute(DSXMLTags.FILTER_ROW_KEY).trim();
            this.keyPath = key.isEmpty() ? null : key;
            // Query condition and finder are read only inside the filter element, not directly
            // under the op.
            loadQueryCondition(e);
            loadFinder(e);
        }        
    }
    
    private void loadQueryCondition(Element elem) {
        Element e = DSXMLUtils.findFirstChildElement(elem, DSXMLTags.OPTION_QUERY_CONDITION);
        if(e != null && e.hasChildNodes()) {
            this.queryCondition = e.getFirstChild().getNodeValue();
        }
    }
    
    private void loadFinder(Element elem) {
        Element e = DSXMLUtils.findFirstChildElement(elem, DSXMLTags.OPTION_FINDER);
        if(e != null) {
            // Builds the finder string: with name ByName and params a=1 and b=2 the loop gives
            // ByName;a=1,b=2, and with no params just ByName.
            StringBuilder sb = new StringBuilder(e.getAttribute(DSXMLTags.ATTR_NAME));
            
            Element params = DSXMLUtils.findFirstChildElement(e, DSXMLTags.OPTION_FINDER_PARAMS);
            if(params != null) {
                boolean firstParam = true;
                for (Node node = params.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if ((node instanceof Element) && (DSXMLTags.OPTION_FINDER_PARAM.equals(node.getNodeName()))) {
                        sb.append((firstParam ? ";" : ","));
                        if(firstParam) {
                            firstParam = false;
                        }
                        Element param = (Element)node;
                        String name = param.getAttribute(DSXMLTags.ATTR_NAME);
                        String value = param.getAttribute(DSXMLTags.ATTR_VALUE);
                        sb.append(name + "=" + value);                        
                    }
                }
            }
            this.finder = sb.toString();
        }
    }
}
