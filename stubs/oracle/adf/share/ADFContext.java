// Stand-in for the host framework's context: one current context per thread, and one application
// scope shared by the whole JVM.
package oracle.adf.share;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The context of the running application.
 */
public class ADFContext {
    private static final Map<String, Object> APPLICATION_SCOPE = new ConcurrentHashMap<String, Object>();
    private static final ThreadLocal<ADFContext> CURRENT = new ThreadLocal<ADFContext>();

    /**
     * Makes a new context current on this thread and returns the one before it, or null. The
     * arguments are not used by the stand-in.
     */
    public static ADFContext initADFContext(Object session, Object sessionCookie, Object request, Object response) {
        ADFContext old = CURRENT.get();
        CURRENT.set(new ADFContext());
        return old;
    }

    /**
     * Makes ctx, which may be null, the current context on this thread.
     */
    public static void resetADFContext(ADFContext ctx) {
        CURRENT.set(ctx);
    }

    /**
     * Returns this thread's current context, or null.
     */
    public static ADFContext getCurrent() {
        return CURRENT.get();
    }

    /**
     * Returns the application scope, one map shared by the whole JVM.
     */
    public Map<String, Object> getApplicationScope() {
        return APPLICATION_SCOPE;
    }
}
