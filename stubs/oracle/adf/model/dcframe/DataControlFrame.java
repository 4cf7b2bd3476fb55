// Stand-in for the host framework's data control frame: transactions over the in-memory store.
package oracle.adf.model.dcframe;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs transactions on the application's store. Outside a transaction, changes apply at once.
 */
public class DataControlFrame {
    private final Document store;
    private Element saved;

    public DataControlFrame(Document store) {
        this.store = store;
    }

    /**
     * Keeps a copy of the store for rollback.
     */
    public void beginTransaction(TransactionProperties properties) {
        saved = (Element)store.getDocumentElement().cloneNode(true);
    }

    /**
     * Keeps the changes and drops the copy.
     */
    public void commit() {
        saved = null;
    }

    /**
     * Puts back the copy kept when the open transaction began; does nothing when none is open.
     */
    public void rollback() {
        if (saved != null) {
            store.replaceChild(saved, store.getDocumentElement());
            saved = null;
        }
    }
}
