/*
 * Turns the op elements of one parsed request chunk into response elements. execute runs every op
 * child inside one data control transaction on the current BindingContext, committing only when
 * all succeed and rolling back on the first failure; executeExport runs just the first op, with no
 * transaction. executeOperation reads an op into a DataTransportControl and, per item or key path,
 * calls transportData, which serializes the input element, runs DataTransportProcessor and parses
 * its XML output back into an element. Returned elements are detached from their documents so
 * callers can print or adopt them.
 */
package oracle.adf.model.dataservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.adf.internal.model.rest.core.domain.Link;
import oracle.adf.model.BindingContext;
import oracle.adf.model.dcframe.TransactionProperties;
import oracle.jbo.JboException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TransactionExecutor {
    public TransactionExecutor() {
        super();
    }
    
    public static Element execute(Element elem) {
        BindingContext bindingContext = BindingContext.getCurrent();
        // The transaction is begun before the loop so that all operations of the chunk are
        // committed or rolled back together.
        bindingContext.dataControlFrame().beginTransaction(new TransactionProperties());
        Document doc = null;
        
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element opRetElem = null;
            Element txnRetElem = doc.createElement(DSXMLTags.TXN_RESPONSE);
            doc.appendChild(txnRetElem);
            for (Node node = elem.getFirstChild(); node != null; node = node.getNextSibling()) {
                // Only direct children whose node name is exactly op are run, in document order;
                // text and other elements are skipped.
                if ((node instanceof Element) && (DSXMLTags.OPERATION.equals(node.getNodeName()))) {
                    opRetElem = executeOperation((Element)node, doc);
                    txnRetElem.appendChild(opRetElem);
                }
            }
        } catch (Exception ex) {
            // Any failure rolls back the changes of every earlier op in the chunk before the error
            // is rethrown as a JboException.
            bindingContext.dataControlFrame().rollback();
            throw new JboException(ex);
        }
        bindingContext.dataControlFrame().commit();
        Element retElem = doc.getDocumentElement();
        // The root is removed from its document so it can be printed or adopted elsewhere on its
        // own.
        retElem.getParentNode().removeChild(retElem);
        return retElem;
    }
    
    public static Element executeExport(Element elem) {
        Document doc =null;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // Only the first op child is run; further op elements in an export chunk are ignored.
            Element opElem = DSXMLUtils.findFirstChildElement(elem, DSXMLTags.OPERATION);
            Element opRetElem = executeOperation(opElem, doc);
            doc.appendChild(opRetElem);
        } catch (Exception ex) {
            throw new JboException(ex);
        }
        Element retElem = doc.getDocumentElement();
        retElem.getParentNode().removeChild(retElem);
        return retElem;
    }
    
    private static  Element executeOperation(Element elem, Document doc) throws Exception {
        String serviceName = elem.getAttribute(DSXMLTags.OP_ATTR_SERVICE);
        Operation op = Operation.fromString(elem.getAttribute(DSXMLTags.OP_ATTR_TYPE));
        if(op == null) {
            throw new JboException("Unknown operation type: " + elem.getAttribute(DSXMLTags.OP_ATTR_TYPE));
        }
        
        DataTransportControl control = new DataTransportControl(op, serviceName);
        control.loadXMLContents(elem);
        
        Element opRetElem = doc.createElement(DSXMLTags.OP_RESPONSE);
        // The response keeps the parsed type, so a request op without a type is answered with type
        // export.
        opRetElem.setAttribute(DSXMLTags.OP_ATTR_TYPE, op.toString());
        opRetElem.setAttribute(DSXMLTags.OP_ATTR_SERVICE, serviceName);
        
        if(control.getOperation() == Operation.EXPORT) {
            Element dataElem = transportData(null, control);
            // A collection's links element is removed, so the exported collection is written
            // without its links.
            if(dataElem.getTagName().equals("collection")) {
                // If a collection is exported, remove its 'links' element.
                Element links = DSXMLUtils.findFirstChildElement(dataElem, DSXMLTags.LINKS);
                if(links != null) {
                    dataElem.removeChild(links);
                }
            }
            // The element belongs to the document parsed in transportData, so it must be adopted
            // before it can be appended here.
            doc.adoptNode(dataElem);
            opRetElem.appendChild(dataElem);
        }
        else if(control.getOperation() == Operation.CREATE) {
            Element retItems = doc.createElement(DSXMLTags.ITEMS);
            DSXMLUtils.declareXSI(retItems);
            opRetElem.appendChild(retItems);
            
            Element items = DSXMLUtils.findFirstChildElement(elem, DSXMLTags.ITEMS);
            
            // Each item element under items is created by its own processor call, and its response
            // is appended in the same order.
            for (Node node = items.getFirstChild(); node != null; node = node.getNextSibling()) {
                if ((node instanceof Element) && (DSXMLTags.ITEM.equals(node.getNodeName()))) {
                    Element dataElem = transportData((Element)node, control);
                    doc.adoptNode(dataElem);
                    retItems.appendChild(dataElem);
                }
            }
        }
        else {
            // For other operations each target 'item' is addressed by a key path in the format of '/service-name/key'
            Element retItems = doc.createElement(DSXMLTags.ITEMS);
            DSXMLUtils.declareXSI(retItems);
            opRetElem.appendChild(retItems);
            
            // Only the first item element is used, and the same payload is sent for every matched
            // key path.
            Element itemElem = DSXMLUtils.findFirstChildElement(elem, DSXMLTags.ITEM);
            
            List<String> list = getFilteredList(control);
            for(String keyPath : list) {
                control.setKeyPath(keyPath);
                Element dataElem = transportData(itemElem, control);
                // Delete responses are empty item elements built in transportData, so the key path
                // is added back to show which row was removed.
                if(DSXMLTags.ITEM.equals(dataElem.getNodeName())) {
                    // If DELETE, the response is an empty 'item' element,
                    // key needs to be put back.
                    dataElem.setAttribute(DSXMLTags.FILTER_ROW_KEY, keyPath);
                }
                doc.adoptNode(dataElem);
                retItems.appendChild(dataElem);
            }
        }
        
        return opRetElem;
    }
    
    private static List<String> getFilteredList(DataTransportControl control) throws Exception {
        List<String> list = new ArrayList<String>();
        // If there is key path defined, just return.
        if(control.getKeyPath() != null) {
            list.add(control.getKeyPath());
            return list;
        }
        // If there is no key path defined, key path list must be got by doing a query.
        // Do it by calling the LC processor to run an 'export' operation, with the query-condition and finder info, 
        // so that the response holds an payload element with 'collection'.
        DataTransportControl exControl = new DataTransportControl(Operation.EXPORT, control.getServiceName());
        exControl.setQueryCondition(control.getQueryCondition());
        exControl.setFinder(control.getFinder());
        exControl.setForFilter(true);
        exControl.setVersion(control.getVersion());
        Element payload = transportData(null, exControl);
        Element items = DSXMLUtils.findFirstChildElement(payload, DSXMLTags.ITEMS);
        // For each item, find the 'links', and then find the self link, its value is the item url.
        for (Node node = items.getFirstChild(); node != null; node = node.getNextSibling()) {
            if ((node instanceof Element) && (DSXMLTags.ITEM.equals(node.getNodeName()))) {
                Element links = DSXMLUtils.findFirstChildElement((Element)node, DSXMLTags.LINKS);
                // Only the first link with the self relation is taken for each item; its href has
                // the version stripped before it is stored.
                for (Node ln = links.getFirstChild(); ln != null; ln = ln.getNextSibling()) {
                    if ((ln instanceof Element) && (DSXMLTags.LINK.equals(ln.getNodeName()))) {
                        if(Link.SELF_REL.equals(((Element)ln).getAttribute("rel"))) {
                            String path = ((Element)ln).getAttribute("href");
                            path = removeVersion(path);
                            list.add(path);
                            break;
                        }
                    }
                }
            }
        }
        return list;
    }
    
    private static String removeVersion(String url) {
        // url is in format of '/version/service-name/key'
        int index = url.indexOf(DataTransportProcessor.URL_SEPARATOR, 1);
        // Skips the first segment: for /latest/Emp/101 the second separator is at index 7, giving
        // /Emp/101.
        return url.substring(index);
    }
    
    private static Element transportData(Element elem, DataTransportControl control) throws Exception {
        ByteArrayInputStream is = null;
        ByteArrayOutputStream os = null;
        ByteArrayOutputStream out = null;
        ByteArrayInputStream in = null;
        Document doc =null;
        try {
            if(elem != null) {
                os = new ByteArrayOutputStream();
                // A non-null element is serialized to bytes to become the processor's input
                // stream; a null element, as for export and filter lookups, sends no input.
                DSXMLUtils.printNodeToStream(elem, os);
                is = new ByteArrayInputStream(os.toByteArray());
            }
            out = new ByteArrayOutputStream();
            DataTransportProcessor processor = new DataTransportProcessor();
            processor.execute(is, out, control);
            
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            
            // For delete the processor output is not parsed and an empty item element is returned
            // instead.
            if(control.getOperation() == Operation.DELETE) {
                doc = db.newDocument();
                doc.appendChild(doc.createElement(DSXMLTags.ITEM));
            }
            else {
                in = new ByteArrayInputStream(out.toByteArray());
                doc = db.parse(in);
            }
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
                // ignore close exception
            }
        }
        
        // The returned root is detached from the parsed document so callers can adopt it into
        // their own.
        Element retElem = doc.getDocumentElement();
        retElem.getParentNode().removeChild(retElem);
        return retElem;
    }    
}
