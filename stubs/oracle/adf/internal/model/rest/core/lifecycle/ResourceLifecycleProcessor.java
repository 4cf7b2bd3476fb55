// Stand-in for the host framework's REST resource lifecycle: it carries out each operation on the
// application's in-memory store.
package oracle.adf.internal.model.rest.core.lifecycle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.adf.internal.model.rest.core.common.BasicResponseHandler;
import oracle.adf.internal.model.rest.core.common.OperationType;
import oracle.adf.internal.model.rest.core.common.ResourceContext;
import oracle.adf.internal.model.rest.core.common.parameter.ResourceParameter;
import oracle.adf.internal.model.rest.core.domain.Link;
import oracle.adf.model.rest.core.common.ServiceConfiguration;
import oracle.adf.share.ADFContext;
import oracle.jbo.JboException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Carries out one request. The path "/S" names service S's collection of rows and "/S/k" its row
 * whose key, the text of its first attribute, is k. A row is an item element holding an element
 * for each attribute: text, nil (xsi:nil="true"), or a child collection of item elements.
 */
public class ResourceLifecycleProcessor {
    private static final String ITEM = "item";
    private static final String XSI_NIL = "xsi:nil";

    /**
     * Runs type on the resource that context names and writes the result through handler; a
     * deletion writes nothing.
     */
    public void execute(ResourceContext context, OperationType type, BasicResponseHandler handler) {
        try {
            Document store = (Document)ADFContext.getCurrent().getApplicationScope().get(ServiceConfiguration.STORE);
            String[] path = context.getPath().substring(1).split("/", 2);
            Element service = findService(store, path[0]);
            Element row = (path.length > 1) ? findRow(service, path[1]) : null;
            if (path.length > 1 && row == null) {
                throw new JboException("No row found for " + context.getPath());
            }
            Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element payload;
            switch (type) {
            case REPRESENTATION:
                payload = (row == null) ? writeCollection(out, service, context) : writeRow(out, row, "resource", context);
                break;
            case CREATION:
                row = toRow(store, parsePayload(context));
                String key = firstChild(row).getTextContent();
                if (findRow(service, key) != null) {
                    throw new JboException("Row already exists: " + context.getPath() + "/" + key);
                }
                service.appendChild(row);
                payload = writeRow(out, row, "resource", context);
                break;
            case UPDATE:
            case REPLACEMENT:
                List<String> named = new ArrayList<String>();
                for (Element attr : children(parsePayload(context))) {
                    setAttribute(row, toAttribute(store, attr));
                    named.add(attr.getTagName());
                }
                if (type == OperationType.REPLACEMENT) {
                    List<Element> attrs = children(row);
                    for (Element attr : attrs.subList(1, attrs.size())) {
                        if (!named.contains(attr.getTagName())) {
                            setAttribute(row, nil(store, attr.getTagName()));
                        }
                    }
                }
                payload = writeRow(out, row, "resource", context);
                break;
            default:
                service.removeChild(row);
                return;
            }
            payload.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            handler.writePayload(payload);
        } catch (JboException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new JboException(ex);
        }
    }

    private static Element findService(Document store, String name) {
        for (Element service : children(store.getDocumentElement())) {
            if (name.equals(service.getAttribute("name"))) {
                return service;
            }
        }
        Element service = store.createElement("service");
        service.setAttribute("name", name);
        store.getDocumentElement().appendChild(service);
        return service;
    }

    private static Element findRow(Element service, String key) {
        for (Element row : children(service)) {
            if (key.equals(firstChild(row).getTextContent())) {
                return row;
            }
        }
        return null;
    }

    private static Element parsePayload(ResourceContext context) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(context.getParserFactoryConfig().getInputStream()).getDocumentElement();
    }

    /**
     * Copies a payload item into the store as a row, keeping only element children.
     */
    private static Element toRow(Document store, Element item) {
        Element row = store.createElement(ITEM);
        for (Element attr : children(item)) {
            row.appendChild(toAttribute(store, attr));
        }
        return row;
    }

    private static Element toAttribute(Document store, Element attr) {
        List<Element> items = children(attr);
        if (!items.isEmpty()) {
            Element collection = store.createElement(attr.getTagName());
            for (Element item : items) {
                collection.appendChild(toRow(store, item));
            }
            return collection;
        }
        if ("true".equals(attr.getAttribute(XSI_NIL))) {
            return nil(store, attr.getTagName());
        }
        Element value = store.createElement(attr.getTagName());
        value.setTextContent(attr.getTextContent());
        return value;
    }

    private static Element nil(Document store, String name) {
        Element value = store.createElement(name);
        value.setAttribute(XSI_NIL, "true");
        return value;
    }

    /**
     * Puts attr in place of the row's attribute of the same name, or adds it at the end.
     */
    private static void setAttribute(Element row, Element attr) {
        Element old = child(row, attr.getTagName());
        if (old == null) {
            row.appendChild(attr);
        } else {
            row.replaceChild(attr, old);
        }
    }

    private static Element writeCollection(Document out, Element service, ResourceContext context) {
        Map<String, String> conditions = conditions(context.getParameter(ResourceParameter.Type.QUERY.getName()), ";");
        String finder = context.getParameter(ResourceParameter.Type.FINDER.getName());
        if (finder != null && finder.indexOf(';') >= 0) {
            conditions.putAll(conditions(finder.substring(finder.indexOf(';') + 1), ","));
        }
        Element collection = out.createElement("collection");
        Element items = out.createElement("items");
        collection.appendChild(items);
        for (Element row : children(service)) {
            if (matches(row, conditions)) {
                items.appendChild(writeRow(out, row, ITEM, context));
            }
        }
        collection.appendChild(links(out, context, "/" + service.getAttribute("name")));
        return collection;
    }

    /**
     * Parses "A=v" pairs separated by separator; null gives no conditions.
     */
    private static Map<String, String> conditions(String text, String separator) {
        Map<String, String> conditions = new HashMap<String, String>();
        if (text != null) {
            for (String condition : text.split(separator)) {
                String[] pair = condition.split("=", 2);
                conditions.put(pair[0], pair[1]);
            }
        }
        return conditions;
    }

    private static boolean matches(Element row, Map<String, String> conditions) {
        for (Map.Entry<String, String> condition : conditions.entrySet()) {
            Element attr = child(row, condition.getKey());
            if (attr == null || !condition.getValue().equals(attr.getTextContent())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes a row with the attributes that fields names (all when unset) and the child collections
     * that expand names, then its self link unless onlyData is true.
     */
    private static Element writeRow(Document out, Element row, String tag, ResourceContext context) {
        String fields = context.getParameter(ResourceParameter.Type.FIELDS.getName());
        String expand = context.getParameter(ResourceParameter.Type.EXPAND.getName());
        List<String> included = (fields == null) ? null : Arrays.asList(fields.split(","));
        List<String> expanded = (expand == null) ? new ArrayList<String>() : Arrays.asList(expand.split(","));
        Element elem = out.createElement(tag);
        for (Element attr : children(row)) {
            String name = attr.getTagName();
            boolean isCollection = !children(attr).isEmpty();
            if ((included == null || included.contains(name))
                && (!isCollection || expanded.contains(name) || "all".equals(expand))) {
                elem.appendChild(out.importNode(attr, true));
            }
        }
        if (!"true".equals(context.getParameter(ResourceParameter.Type.ONLY_DATA.getName()))) {
            String serviceName = ((Element)row.getParentNode()).getAttribute("name");
            elem.appendChild(links(out, context, "/" + serviceName + "/" + firstChild(row).getTextContent()));
        }
        return elem;
    }

    private static Element links(Document out, ResourceContext context, String path) {
        Element links = out.createElement("links");
        Element link = out.createElement("link");
        link.setAttribute("rel", Link.SELF_REL);
        link.setAttribute("href", context.getBase() + "/" + context.getVersion() + path);
        links.appendChild(link);
        return links;
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                list.add((Element)node);
            }
        }
        return list;
    }

    private static Element firstChild(Element parent) {
        return children(parent).get(0);
    }

    private static Element child(Element parent, String name) {
        for (Element elem : children(parent)) {
            if (name.equals(elem.getTagName())) {
                return elem;
            }
        }
        return null;
    }
}
