// Stand-in for the host framework's REST request parameters.
package oracle.adf.internal.model.rest.core.common.parameter;

/**
 * The request parameters a ResourceLifecycleProcessor reads.
 */
public class ResourceParameter {
    /**
     * A parameter and its name in the parameter map.
     */
    public enum Type {
        ONLY_DATA("onlyData"),
        FIELDS("fields"),
        EXPAND("expand"),
        QUERY("q"),
        FINDER("finder");

        private final String name;

        private Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
