/*
 * Runs one operation described by a DataTransportControl against the REST resource lifecycle and
 * writes its XML response to the given stream. execute picks a method by operation type; each
 * builds a ResourceContext from a resource path, the service version and request parameters,
 * attaches the input payload when there is one, and hands it to executeLCProcessor with the
 * matching lifecycle operation type. Update, replace and delete share doURD and differ only in
 * that type and in whether a payload is passed.
 */
package oracle.adf.model.dataservice;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import oracle.adf.internal.model.rest.core.common.BasicResponseHandler;
import oracle.adf.internal.model.rest.core.common.OperationType;
import oracle.adf.internal.model.rest.core.common.ResourceContext;
import oracle.adf.internal.model.rest.core.common.parameter.ResourceParameter;
import oracle.adf.internal.model.rest.core.lifecycle.ResourceLifecycleProcessor;
import oracle.adf.internal.model.rest.core.payload.PayloadFactory;
import oracle.adf.internal.model.rest.core.payload.PayloadGenerator;
import oracle.adf.internal.model.rest.core.payload.PayloadType;
import oracle.jbo.JboException;

/**
 * A data transport processor class with a couple of APIs to create, update, replace, or delete data in collections,
 * or export data.
 */
public class DataTransportProcessor {

    /**
     * Joins resource path segments; the service path is this separator followed by the service
     * name.
     */
    static final String URL_SEPARATOR = "/";
    
    public void execute(InputStream in, OutputStream out, DataTransportControl control) {
        Operation op = control.getOperation();
        switch (op) {
        case EXPORT: {
            doExport(out, control);
            break;
        }
        case CREATE: {
            doCreate(in, out, control);
            break;
        }
        case UPDATE: {
            doUpdate(in, out, control);
            break;
        }
        case REPLACE: {
            doReplace(in, out, control);
            break;
        }
        case DELETE: {
            doDelete(out, control);
            break;
        }
        case MERGE:
        default:
            break;
        }
    }
    
    private void executeLCProcessor(ResourceContext context, OperationType type, OutputStream out) {
        // Process the request in batch mode
        context.setBatchMode(true);
        // Responses are generated as XML straight into out; the generator is closed only after the
        // processor has run, and a failure to close is rethrown wrapped in a JboException.
        PayloadGenerator generator = PayloadFactory.createPayloadGenerator(PayloadType.XML, out);
        BasicResponseHandler responseHandler = new BasicResponseHandler(out, generator);
        ResourceLifecycleProcessor processor = new ResourceLifecycleProcessor();
        processor.execute(context, type, responseHandler);
        try {
            generator.close();
        } catch (Exception ex) {
            throw new JboException(ex);
        }
    }
    
    private void doCreate(InputStream in, OutputStream out, DataTransportControl control) {
        // Creation targets the collection itself, so the path is the separator plus the service
        // name, e.g. service Emp gives /Emp; ONLY_DATA=true asks for data alone in the response.
        ResourceContext context = new ResourceContext("", DataTransportProcessor.URL_SEPARATOR + control.getServiceName(), null, null, null, control.getVersion());
        HashMap<String, String[]> parameters = new HashMap<String, String[]>(1);
        parameters.put(ResourceParameter.Type.ONLY_DATA.getName(), new String[] { String.valueOf(true) });
        context.setResourceParameterMap(parameters);
        
        // The payload and its XML parser config are attached only when there is input to create
        // from.
        if (in != null) {
            context.setInputStream(in);
            context.setParserFactoryConfig(PayloadFactory.createParserFactoryConfig(PayloadType.XML, in));
        }
        
        executeLCProcessor(context, OperationType.CREATION, out);
    }
    
    private void doUpdate(InputStream in, OutputStream out, DataTransportControl control) {
        doURD(in, out, control, OperationType.UPDATE);
    }
    
    private void doReplace(InputStream in, OutputStream out, DataTransportControl control) {
        doURD(in, out, control, OperationType.REPLACEMENT);
    }
    
    private void doDelete(OutputStream out, DataTransportControl control) {
        // Delete sends no payload, only the key path.
        doURD(null, out, control, OperationType.DELETION);
    }
    
    private void doURD(InputStream in, OutputStream out, DataTransportControl control, OperationType type) {
        // Unlike create, the resource path is the row's key path, such as /Emp/101, which the
        // executor sets before each call.
        ResourceContext context = new ResourceContext("", control.getKeyPath(), null, null, null, control.getVersion());
        HashMap<String, String[]> parameters = new HashMap<String, String[]>(1);
        parameters.put(ResourceParameter.Type.ONLY_DATA.getName(), new String[] { String.valueOf(true) });
        context.setResourceParameterMap(parameters);
        
        if (in != null) {
            context.setInputStream(in);
            context.setParserFactoryConfig(PayloadFactory.createParserFactoryConfig(PayloadType.XML, in));
        }
        
        executeLCProcessor(context, type, out);
    }
    
    private void doExport(OutputStream out, DataTransportControl control) {
        // An explicit key path exports that one resource; otherwise the whole service collection
        // is exported.
        String url = 
            (control.getKeyPath() == null) ?
                (DataTransportProcessor.URL_SEPARATOR + control.getServiceName()) : control.getKeyPath();
                
        HashMap<String, String[]> parameters = new HashMap<String, String[]>(5);
        // Data only is switched off for filter lookups, whose caller reads the self link of each
        // returned row.
        parameters.put(ResourceParameter.Type.ONLY_DATA.getName(), 
                       new String[] { String.valueOf(!control.isForFilter()) });
        // Fields, expand, query and finder parameters are added only when set, so an absent option
        // sends no parameter at all.
        if(control.getIncludeAttrs() != null) {
            parameters.put(ResourceParameter.Type.FIELDS.getName(), 
                       new String[] { control.getIncludeAttrs() });
        }
        if(control.getExpandAccessors() != null) {
            parameters.put(ResourceParameter.Type.EXPAND.getName(), 
                       new String[] { control.getExpandAccessors() });
        }
        if(control.getQueryCondition() != null) {
            parameters.put(ResourceParameter.Type.QUERY.getName(), new String[] { control.getQueryCondition() });
        }
        if(control.getFinder() != null) {
            parameters.put(ResourceParameter.Type.FINDER.getName(), new String[] { control.getFinder() });
        }
            
        ResourceContext context = new ResourceContext("", url, parameters, null, null, control.getVersion());
        executeLCProcessor(context, OperationType.REPRESENTATION, out);
    }
}
