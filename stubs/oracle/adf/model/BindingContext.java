// Stand-in for the host framework's binding context: current per thread, with one data control
// frame on the application's store.
package oracle.adf.model;

import java.util.Map;

import oracle.adf.model.dcframe.DataControlFrame;
import oracle.adf.model.rest.core.common.ServiceConfiguration;
import oracle.adf.share.ADFContext;

import org.w3c.dom.Document;

/**
 * The data controls a request runs with.
 */
public class BindingContext {
    private static final ThreadLocal<BindingContext> CURRENT = new ThreadLocal<BindingContext>();

    private DataControlFrame frame;

    public static BindingContext getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(BindingContext ctx) {
        CURRENT.set(ctx);
    }

    /**
     * Opens a data control frame on the application's store. The parameters are not used by the
     * stand-in.
     */
    public void initialize(Map<String, Object> parameters) {
        frame = new DataControlFrame((Document)ADFContext.getCurrent().getApplicationScope().get(ServiceConfiguration.STORE));
    }

    public DataControlFrame dataControlFrame() {
        return frame;
    }

    /**
     * Rolls back a transaction left open and clears the current binding context.
     */
    public void release() {
        if (frame != null) {
            frame.rollback();
        }
        CURRENT.remove();
    }
}
