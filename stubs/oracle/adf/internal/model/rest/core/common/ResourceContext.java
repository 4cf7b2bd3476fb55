// Stand-in for the host framework's REST request: it holds the request for the lifecycle.
package oracle.adf.internal.model.rest.core.common;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import oracle.adf.internal.model.rest.core.payload.ParserFactoryConfig;

/**
 * One request: the resource path under base and version, its parameters and its payload.
 */
public class ResourceContext {
    private final String base;
    private final String path;
    private final String version;
    private Map<String, String[]> parameters;
    private ParserFactoryConfig parserFactoryConfig;

    /**
     * The request and response are not used by the stand-in.
     */
    public ResourceContext(String base, String path, Map<String, String[]> parameters, Object request,
                           Object response, String version) {
        this.base = base;
        this.path = path;
        this.parameters = (parameters == null) ? new HashMap<String, String[]>() : parameters;
        this.version = version;
    }

    public String getBase() {
        return base;
    }

    public String getPath() {
        return path;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns the first value of the named parameter, or null.
     */
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        return (values == null || values.length == 0) ? null : values[0];
    }

    public void setResourceParameterMap(Map<String, String[]> parameters) {
        this.parameters = parameters;
    }

    /**
     * Every request runs alike in the stand-in, so the mode is not kept.
     */
    public void setBatchMode(boolean batchMode) {
    }

    /**
     * The stand-in reads the payload through the parser factory config, so the stream is not kept.
     */
    public void setInputStream(InputStream inputStream) {
    }

    public ParserFactoryConfig getParserFactoryConfig() {
        return parserFactoryConfig;
    }

    public void setParserFactoryConfig(ParserFactoryConfig config) {
        this.parserFactoryConfig = config;
    }
}
