// Stand-in for the host framework's payload factory.
package oracle.adf.internal.model.rest.core.payload;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes the writer of a response payload and the holder of a request payload.
 */
public class PayloadFactory {
    public static PayloadGenerator createPayloadGenerator(PayloadType type, OutputStream out) {
        return new PayloadGenerator(out);
    }

    public static ParserFactoryConfig createParserFactoryConfig(PayloadType type, InputStream in) {
        return new ParserFactoryConfig(in);
    }
}
