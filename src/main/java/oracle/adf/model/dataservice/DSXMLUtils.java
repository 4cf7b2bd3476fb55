package oracle.adf.model.dataservice;

import java.io.OutputStream;

import javax.xml.XMLConstants;

import oracle.javatools.annotations.Concealed;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * DOM helpers shared by DataService, DataTransportControl and TransactionExecutor.
 */
@Concealed
public class DSXMLUtils {
    private DSXMLUtils() {
    }

    /**
     * Returns the first direct child element of parent whose node name equals name, or null if
     * there is none.
     */
    public static Element findFirstChildElement(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if ((node instanceof Element) && name.equals(node.getNodeName())) {
                return (Element)node;
            }
        }
        return null;
    }

    /**
     * Writes node as XML in UTF-8, with no XML declaration, to out. The DOM serializer is used
     * because it also prints a request item whose xsi prefix is declared only on its chunk's root.
     */
    public static void printNodeToStream(Node node, OutputStream out) {
        DOMImplementationLS impl = (DOMImplementationLS)node.getOwnerDocument().getImplementation();
        LSSerializer serializer = impl.createLSSerializer();
        serializer.getDomConfig().setParameter("xml-declaration", false);
        LSOutput output = impl.createLSOutput();
        output.setEncoding("UTF-8");
        output.setByteStream(out);
        serializer.write(node, output);
    }

    /**
     * Declares the prefix xsi for the XML Schema instance namespace on e.
     */
    public static void declareXSI(Element e) {
        e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsi", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);
    }
}
