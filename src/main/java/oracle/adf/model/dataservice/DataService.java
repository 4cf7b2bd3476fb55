package oracle.adf.model.dataservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

import oracle.adf.model.BindingContext;
import oracle.adf.model.rest.core.common.ServiceConfiguration;
import oracle.adf.share.ADFContext;
import oracle.javatools.annotations.Concealed;
import oracle.jbo.JboException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Entry point for XML data transport: reads a request document holding Transaction and
 * ExportDataService chunks, runs each chunk and writes one DataServiceResponse document.
 */
public class DataService {
    // Application scope key flagging that the service configuration has been set up
    public static String INITED_TAG = DataService.class.getName() + ".isInitialized";

    public DataService() {
        super();
    }

    /**
     * The API to import or export data files containing of set of operations represented in xml, such as create, update, delete or merge, or
     * export. An xml document may contain multiple operations for bulk data migration. The input and output parameters are file paths.
     * @param input - the input file path, which must exist and be readable.
     * @param output - the output file path, which is created if it does not exist.
     * @exception oracle.jbo.JboException - wrap the root cause of failure
     */
    public static void execute(String input, String output) {
        // Convert the parameters from String to File
        File in = new File(input);
        File out = new File(output);
        execute(in, out);
    }
    /**
     * The API to import or export data files containing of set of operations represented in xml, such as create, update, delete or merge, or
     * export. An xml document may contain multiple operations for bulk data migration. The input and output parameters are in File type.
     * @param input - the input file in File type, which must exist and be readable.
     * @param output - the output file in File type, which is created if it does not exist. If it is set to null, JBOException is thrown.
     * @exception oracle.jbo.JboException - wrap the root cause of failure
     */
    public static void execute(File input, File output) {
        // Checked before the output is touched, so a missing input leaves no new empty output file
        // behind.
        if (!input.exists()) {
            throw new JboException("Input file does not exist: " + input.getPath());
        }
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            // The result of mkdirs is not checked; if the directory cannot be made, the failure
            // shows up when the file is created or opened.
            if (!output.exists()) {
                File parent = output.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                output.createNewFile();
            }
            in = new FileInputStream(input);
            // Not appending: any earlier contents of the output file are replaced.
            out = new FileOutputStream(output, false);
            execute(in, out);
        } catch (Exception ex) {
            // Every failure, including I/O while creating the output, reaches the caller as a
            // JboException.
            throw new JboException(ex);
        } finally {
            // Close failures are swallowed so they cannot replace an exception already on its way
            // out.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                // ignore close exception
            }
        }
    }

    /**
     * An API to execute a data transport request and return the data altered by the operation in an OutputStream. An input stream can contain a 
     * bulk of operations, such as multiple CRUD, in an xml document. A normal programming model such as the WS stack usually produces the data 
     * transport request in an input stream and expects an output stream as response.
     * @param input - The input stream in the data transport request format, which must not be null. A chunk of operations (e.g. bulk) for one or more
     *                                 services is supplied as a transaction in which the service wraps multiple operations corresponding to access to
     *                                 accessors and properties of each individual item such as a single row.

     * @param output - The output stream where the operation results are returned. It must not be null.
     * @exception oracle.jbo.JboException - wrap the root cause of failure
     */
    public static void execute(InputStream input, final OutputStream output) {

        // Save the current ADF application context (ADFContext) and create a new one.
        ADFContext oldAdfCtx = ADFContext.initADFContext(null, null, null, null);
        // initADFContext returns the previous context for the finally block to restore; the newly
        // created context is the current one from here on.
        ADFContext adfctx = ADFContext.getCurrent();

        BindingContext bctx = null;
        try {             
            // Set up the service configuration once per application scope
            synchronized (DataService.class) {
                // The class lock plus the application scope flag make the service configuration
                // set up only once, even with concurrent callers; later calls skip it.
                if (adfctx.getApplicationScope().get(INITED_TAG) == null) {
                    ServiceConfiguration serviceConfig = new ServiceConfiguration();
                    serviceConfig.setup();
                    adfctx.getApplicationScope().put(INITED_TAG,true);
                }
                
            }

            // Prepare and initialize BC4j lifecycle context for DataControl
            bctx = new BindingContext();
            // Must be current before executeInternal, because TransactionExecutor takes its
            // transaction from BindingContext.getCurrent().
            BindingContext.setCurrent(bctx);
            // Setup BC4j ServiceCoordinator and DC lifecycle context and providers.
            bctx.initialize(null);
            
            executeInternal(input, output);

        } finally {
            // Runs on failure too, so the binding context is released and the caller's ADF context
            // comes back even when a chunk throws.
            if (bctx != null) {
                bctx.release();
            }
            // Restore the old ADF application context
            ADFContext.resetADFContext(oldAdfCtx);
        }
        return;
    }
    
    /**
     * Streams the request. Each Transaction or ExportDataService element is copied into a memory
     * buffer, then parsed and run as a DOM. Elements outside such chunks are read but produce no
     * output. Results go straight to output, inside the DataServiceResponse element.
     */
    @Concealed
    public static void executeInternal(InputStream input, final OutputStream output) {

        XMLEventReader reader = null;
        XMLEventWriter writer = null;
        ByteArrayOutputStream txnOS = null;
        ByteArrayInputStream txnIS = null;
        boolean bInTxn = false;
        XMLStreamWriter xmlWriter = null;
        String lnSep = System.getProperty("line.separator");

        try {
            xmlWriter = XMLOutputFactory.newFactory().createXMLStreamWriter(output);
            xmlWriter.writeStartElement(DSXMLTags.DATASERVICE_RESPONSE);
            xmlWriter.writeCharacters(lnSep);
            // Flush required: chunk results are written to the raw output stream, not through
            // xmlWriter, so the start tag must reach the stream before them.
            xmlWriter.flush();

            XMLInputFactory xmlif = XMLInputFactory.newInstance();
            // The request is read with DTD processing and external entities turned off.
            xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            reader = xmlif.createXMLEventReader(input);

            while (reader.hasNext()) {
                XMLEvent event = reader.nextEvent();

                if (event.isStartElement()) {
                    String tagName = event.asStartElement().getName().getLocalPart();
                    if ((DSXMLTags.TXN_CHUNK.equals(tagName)) || (DSXMLTags.DATASERVICE_EXPORT.equals(tagName))) {
                        bInTxn = true;
                        txnOS = new ByteArrayOutputStream();
                        XMLOutputFactory xmlof = XMLOutputFactory.newInstance();
                        // Repairing namespaces gives the buffered chunk declarations for every
                        // prefix its copied events use, so it parses as a document of its own.
                        xmlof.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, true);
                        writer = xmlof.createXMLEventWriter(txnOS);
                        writer.setPrefix("xsi", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);
                    }
                }
                
                // The chunk's own start tag is copied because the buffer is created above, in the
                // same pass. Its end tag is copied before the check below, so the buffer holds a
                // complete element when it is parsed.
                if(bInTxn) {
                    writer.add(event);
                }
                
                if (event.isEndElement()) {
                    String tagName = event.asEndElement().getName().getLocalPart();
                    if ((DSXMLTags.TXN_CHUNK.equals(tagName)) || (DSXMLTags.DATASERVICE_EXPORT.equals(tagName))) {
                        // The writer is closed before toByteArray so that every buffered event is
                        // in the bytes.
                        writer.close();
                        txnOS.close();
                        txnIS = new ByteArrayInputStream(txnOS.toByteArray());
                        if (DSXMLTags.DATASERVICE_EXPORT.equals(tagName)) {
                            executeExport(txnIS, output);
                        } else {
                            executeTransaction(txnIS, output);
                        }
                        // A line separator follows each chunk result, and the flush keeps
                        // xmlWriter's state in step with what the chunk wrote directly.
                        xmlWriter.writeCharacters(lnSep);
                        xmlWriter.flush();
                        txnIS.close();
                        bInTxn = false;
                    }
                }
            }

        } catch (Exception ex) {
            throw new JboException(ex);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (writer != null) {
                    writer.close();
                }
                if (txnOS != null) {
                    txnOS.close();
                }
                // The closing DataServiceResponse tag is written even when a chunk failed. The
                // output then holds the results written so far, and the JboException still
                // propagates.
                if (xmlWriter != null) {
                    xmlWriter.writeEndElement();
                    xmlWriter.close();
                }
            } catch (Exception ex) {
                // ignore while closing the resources
            }
        }
    }
    
    /**
     * Runs a buffered Transaction chunk and prints its TxnResponse element to resultOut.
     */
    private static void executeTransaction(ByteArrayInputStream txnIS, OutputStream resultOut) throws Exception {
        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = db.parse(txnIS);
        Element e = doc.getDocumentElement();
        e.getParentNode().removeChild(e);
        Element elem = TransactionExecutor.execute(e);
        DSXMLUtils.printNodeToStream(elem, resultOut);
    }
    
    /**
     * Runs a buffered ExportDataService chunk and prints its OpResponse element to resultOut.
     */
    private static void executeExport(ByteArrayInputStream txnIS, OutputStream resultOut) throws Exception {
        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = db.parse(txnIS);
        Element e = doc.getDocumentElement();
        e.getParentNode().removeChild(e);
        Element elem = TransactionExecutor.executeExport(e);
        DSXMLUtils.printNodeToStream(elem, resultOut);
    }
}
