// Stand-in for the host framework's payload parser settings: it holds the payload stream.
package oracle.adf.internal.model.rest.core.payload;

import java.io.InputStream;

/**
 * The request payload that a ResourceLifecycleProcessor parses.
 */
public class ParserFactoryConfig {
    private final InputStream inputStream;

    ParserFactoryConfig(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
