// Stand-in for the host framework's payload writer: an XML stream writer on the response stream.
package oracle.adf.internal.model.rest.core.payload;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.jbo.JboException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes a response payload as XML to an output stream.
 */
public class PayloadGenerator {
    private final XMLStreamWriter writer;

    PayloadGenerator(OutputStream out) {
        try {
            writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
        } catch (XMLStreamException ex) {
            throw new JboException(ex);
        }
    }

    /**
     * Writes elem with its attributes, child elements and text.
     */
    public void write(Element elem) throws XMLStreamException {
        writer.writeStartElement(elem.getTagName());
        NamedNodeMap attrs = elem.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            writer.writeAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        for (Node node = elem.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                write((Element)node);
            } else {
                writer.writeCharacters(node.getNodeValue());
            }
        }
        writer.writeEndElement();
    }

    /**
     * Ends and flushes what was written, which may be nothing.
     */
    public void close() throws XMLStreamException {
        writer.writeEndDocument();
        writer.flush();
        writer.close();
    }
}
