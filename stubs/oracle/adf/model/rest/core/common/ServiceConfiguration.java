// Stand-in for the host framework's service set-up: it makes the application's in-memory store.
package oracle.adf.model.rest.core.common;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.adf.share.ADFContext;
import oracle.jbo.JboException;

import org.w3c.dom.Document;

/**
 * Sets up the application's data services.
 */
public class ServiceConfiguration {
    /**
     * Application scope key of the store: a document whose root holds a service element, named
     * by its name attribute, for each service, and in it an item element for each row.
     */
    public static final String STORE = ServiceConfiguration.class.getName() + ".store";

    /**
     * Puts a new, empty store into the application scope.
     */
    public void setup() {
        try {
            Document store = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            store.appendChild(store.createElement("store"));
            ADFContext.getCurrent().getApplicationScope().put(STORE, store);
        } catch (ParserConfigurationException ex) {
            throw new JboException(ex);
        }
    }
}
