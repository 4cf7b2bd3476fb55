// Stand-in for the host framework's response handler: it hands the result to the payload writer.
package oracle.adf.internal.model.rest.core.common;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

import oracle.adf.internal.model.rest.core.payload.PayloadGenerator;

import org.w3c.dom.Element;

/**
 * What a ResourceLifecycleProcessor writes its result through.
 */
public class BasicResponseHandler {
    private final PayloadGenerator generator;

    /**
     * The generator writes to out.
     */
    public BasicResponseHandler(OutputStream out, PayloadGenerator generator) {
        this.generator = generator;
    }

    public void writePayload(Element payload) throws XMLStreamException {
        generator.write(payload);
    }
}
