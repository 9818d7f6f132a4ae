package com.zaldarex.wm.pipeline;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds synchronization data as XML or IData.
 */
public class SyncDataBuilder {

    public interface Invoker {
        public IData doInvoke(String service, String method, IData input);
    }

    private interface ServiceProcessor {
        public void processService(String serviceName, IData serviceNode, boolean ignore);

        public void processServiceReference(String serviceName, String referencedServiceName);

        public void processAdapaterReference(String serviceName, IData adapterProperties);

        public void processError(String src, String msg);
    }

    private static class SyncDataServiceProcessor implements ServiceProcessor {
        private final SyncData m_syncData;

        public SyncDataServiceProcessor() {
            m_syncData = new SyncData();
        }

        public SyncDataElementNode getRoot() {
            return m_syncData.getRoot();
        }

        public void processService(String serviceName, IData serviceNode, boolean ignore) {
            // An ignored service, outside the requested page, gets no element and so no references.
            if (ignore) return;
            SyncDataElementNode serviceElement = m_syncData.getServiceNode(serviceName);

            IDataCursor rCursor = serviceNode.getCursor();
            // A missing "node" key is reported as an error, but the service element has already
            // been created under its name.
            IData node = X_getIData(rCursor, "node");
            rCursor.destroy();
            if (node == null) {
                processError(serviceName, "No 'node' found.");
            } else {
                // Copy the values of important attributes
                IDataCursor cursor = node.getCursor();
                try {
                    serviceElement.setAttributeFromIData(cursor, "node_type");
                    serviceElement.setAttributeFromIData(cursor, "node_nsName");
                    serviceElement.setAttributeFromIData(cursor, "node_pkg");
                    serviceElement.setAttributeFromIData(cursor, "svc_type");
                    serviceElement.setAttributeFromIData(cursor, "svc_subtype");
                    serviceElement.setAttributeFromIData(cursor, "svc_spec");
                    // Only the presence of a signature is recorded, not its content.
                    if (IDataUtil.get(cursor, "svc_sig") != null) serviceElement.setAttribute("svc_sig", "non-null");
                } finally {
                    cursor.destroy();
                }
            }
        }

        public void processServiceReference(String serviceName, String reference) {
            if (!m_syncData.serviceExists(serviceName)) return;
            SyncDataElementNode refNode = m_syncData.createReferenceNode(serviceName);

            // Indicate the reference
            refNode.setAttribute("type", "service");
            refNode.setAttribute("service", reference);
        }

        public void processAdapaterReference(String serviceName, IData adapterProperties) {
            if (!m_syncData.serviceExists(serviceName)) return;
            SyncDataElementNode refNode = m_syncData.createReferenceNode(serviceName);

            // Indicate the reference
            refNode.setAttribute("type", "adapter");
            IDataCursor aCursor = adapterProperties.getCursor();
            refNode.setAttributeFromIData(aCursor, "adapterType");
            refNode.setAttributeFromIData(aCursor, "connectionName");
            aCursor.destroy();
        }

        public void processError(String src, String msg) {
            m_syncData.addError(src, msg);
        }
    }

    private static class SchemaDataServiceProcessor implements ServiceProcessor {
        private final List m_serviceNodes = new ArrayList();
        private final Set m_visitedPackages = new HashSet();
        private final List m_errors = new ArrayList();
        private final Map m_refToNode = new HashMap();

        private final Invoker m_invoker;
        private final boolean m_alwaysPublishRecords;

        public SchemaDataServiceProcessor(Invoker invoker, String[] packages, boolean alwaysPublishRecords) {
            m_invoker = invoker;
            m_visitedPackages.addAll(Arrays.asList(packages));
            m_alwaysPublishRecords = alwaysPublishRecords;
        }

        public void processService(String serviceName, IData serviceNode, boolean ignore) {
            // An ignored service still adds its package to the visited set, so records from that
            // package are gathered on every page.
            if (!ignore) m_serviceNodes.add(serviceNode);

            IDataCursor sCursor = serviceNode.getCursor();
            try {
                IData node = X_getIData(sCursor, "node");
                if (node != null) {
                    IDataCursor nCursor = node.getCursor();
                    try {
                        String packageName = IDataUtil.getString(nCursor, "node_pkg");
                        if (packageName != null) m_visitedPackages.add(packageName);
                        if (!ignore) X_addServiceReferences(nCursor);
                    } finally {
                        nCursor.destroy();
                    }
                }
            } finally {
                sCursor.destroy();
            }
        }

        public void processServiceReference(String serviceName, String referencedServiceName) {
            // Do nothing
        }

        public void processAdapaterReference(String serviceName, IData adapterProperties) {
            // Do nothing
        }

        public void processError(String src, String msg) {
            IData error = IDataFactory.create();
            IDataCursor errorCursor = error.getCursor();
            try {
                IDataUtil.put(errorCursor, "src", src);
                IDataUtil.put(errorCursor, "msg", msg);
            } finally {
                errorCursor.destroy();
            }
            m_errors.add(error);
        }

        public IData getRoot() {
            IData root = IDataFactory.create();

            IDataCursor cursor = root.getCursor();
            try {
                // Indicate a version
                IDataUtil.put(cursor, "version", "1.0.1");

                // Include each of the visited service nodes
                IDataUtil.put(cursor, "serviceNodes", m_serviceNodes.toArray(new IData[m_serviceNodes.size()]));

                // Collect the records found in visited packages
                List records = X_createRecordData();
                
                // Include records iff we do not have service nodes or we are always supposed to publish records. 
                if (!m_alwaysPublishRecords && m_serviceNodes.size() != 0) records = Collections.EMPTY_LIST;
                
                IDataUtil.put(cursor, "records", records.toArray(new IData[records.size()]));

                // Include referenced nodes
                IDataUtil.put(cursor, "referencedNodes", X_createReferencedNodeArray());

                // Include any errors encountered during build
                IDataUtil.put(cursor, "errors", m_errors.toArray(new IData[m_errors.size()]));
            } finally {
                cursor.destroy();
            }
            return root;
        }

        private IData[] X_createReferencedNodeArray() {
            ArrayList ret = new ArrayList(m_refToNode.size());
            Iterator entries = m_refToNode.values().iterator();
            while (entries.hasNext()) {
                IData ref = (IData)entries.next();
                // Null entries mark references that could not be fetched and are left out of the
                // result.
                if (ref != null) ret.add(ref);
            }
            return (IData[])ret.toArray(new IData[ret.size()]);
        }

        private void X_addServiceReferences(IDataCursor nodeCursor) {
            String svcSpec = IDataUtil.getString(nodeCursor, "svc_spec");
            if (svcSpec != null) X_addReferencedNode(svcSpec);

            IData sig = X_getIData(nodeCursor, "svc_sig");
            if (sig != null) {
                IDataCursor sigCursor = sig.getCursor();
                try {
                    X_addFieldReferences(X_getIData(sigCursor, "sig_in"));
                    X_addFieldReferences(X_getIData(sigCursor, "sig_out"));
                } finally {
                    sigCursor.destroy();
                }
            }
        }

        private void X_addFieldReferences(IData field) {
            if (field == null) return;

            IDataCursor fCursor = field.getCursor();
            try {
                String fieldType = IDataUtil.getString(fCursor, "field_type");
                if ("record".equalsIgnoreCase(fieldType)) {
                    // Add reference data for all the subfields
                    IData[] fields = IDataUtil.getIDataArray(fCursor, "rec_fields");
                    if (fields != null) {
                        for (int i = 0; i < fields.length; i++)
                            X_addFieldReferences(fields[i]);
                    }
                } else if ("recref".equalsIgnoreCase(fieldType)) {
                    // Add the reference
                    String rec_ref = IDataUtil.getString(fCursor, "rec_ref");
                    if (rec_ref != null) X_addReferencedNode(rec_ref);
                }
            } finally {
                fCursor.destroy();
            }
        }

        private void X_addReferencedNode(String rec_ref) {
            // The name is stored even when the fetch returns null, so a failed lookup is not
            // retried and recursive record references end.
            if (m_refToNode.containsKey(rec_ref)) return;

            IData node = X_getNode(m_invoker, rec_ref, this);
            m_refToNode.put(rec_ref, node);

            if (node != null) {
                // As in X_addRecords, the record's fields are those of the response's inner "node".
                IDataCursor rCursor = node.getCursor();
                X_addFieldReferences(X_getIData(rCursor, "node"));
                rCursor.destroy();
            }
        }

        private List X_createRecordData() {
            List records = new ArrayList();
            Iterator packageIt = m_visitedPackages.iterator();
            while (packageIt.hasNext()) {
                // The empty interface name asks for the package's top level.
                X_addRecords(records, (String)packageIt.next(), "");
            }
            return records;
        }

        private void X_addRecords(List records, String packageName, String interfaceName) {
            IData[] nodes = X_getNodeList(packageName, interfaceName);

            if (nodes != null) {
                // Process the actual node list for the tree
                for (int i = 0; i < nodes.length; i++) {
                    IDataCursor cursor = nodes[i].getCursor();
                    String nodeType = IDataUtil.getString(cursor, "node_type");
                    String nodeName = IDataUtil.getString(cursor, "node_nsName");
                    cursor.destroy();

                    if ("record".equals(nodeType)) {
                        IData record = X_getNode(m_invoker, nodeName, this);
                        if (record != null) {
                            IDataCursor rCursor = record.getCursor();
                            IData node = X_getIData(rCursor, "node");
                            rCursor.destroy();

                            if (node != null) {
                                records.add(node);
                                X_addFieldReferences(node);
                            }
                        }
                    } else if ("interface".equals(nodeType)) {
                        // Recurse down the interface
                        X_addRecords(records, packageName, nodeName);
                    }
                }
            }
        }

        private IData[] X_getNodeList(String packageName, String interfaceName) {
            IData getNodeListInput = IDataFactory.create();
            IDataCursor cursor = getNodeListInput.getCursor();
            IDataUtil.put(cursor, "package", packageName);
            IDataUtil.put(cursor, "interface", interfaceName);
            cursor.destroy();

            IData result = m_invoker.doInvoke("wm.server.ns", "getNodeList", getNodeListInput);
            // A null response from the invoker is reported as an error, as in X_getServices.
            if (result == null) {
                processError(packageName, "Failed to list nodes");
                return null;
            }
            IDataCursor rCursor = result.getCursor();
            IData[] ret = IDataUtil.getIDataArray(rCursor, "nodeList");
            rCursor.destroy();
            return ret;
        }
    }

    /**
     * Services that have been processed.
     */
    private final Set m_parsedServices = new HashSet();

    /**
     * Services that have been referenced using invoke. Not yet processed.
     */
    private final Set m_referencedServices = new HashSet();

    private final Invoker m_invoker;

    /**
     * Holds the number of services that have been processed.
     */
    private int m_processedServices = 0;

    /**
     * Index of first service to include in the document.
     */
    private final int m_startPos;

    /**
     * Maximum number of services that should be included in the document (after
     * the startPos)
     */
    private final int m_maxServices;

    private SyncDataBuilder(Invoker invoker, int startPos, int maxServices) {
        m_invoker = invoker;
        m_startPos = startPos;
        m_maxServices = maxServices;
    }

    public static String buildXML(Invoker invoker, String[] packages, int depth) {
        return XMLBuilder.toString(X_doSyncBuild(invoker, packages, depth, -1, -1));
    }

    public static IData buildIData(Invoker invoker, String[] packages, int depth, int startPos, int maxServices) {
        return IDataBuilder.toIData(X_doSyncBuild(invoker, packages, depth, startPos, maxServices));
    }

    public static IData buildSchemaData(Invoker invoker, String[] packages, int depth, int startPos, int maxServices) {
        SyncDataBuilder sdb = new SyncDataBuilder(invoker, startPos, maxServices);
        // Records are always published when no start position is given, which buildXML and other
        // unpaged callers signal with -1.
        SchemaDataServiceProcessor sdsp = new SchemaDataServiceProcessor(invoker, packages, (startPos < 0));
        sdb.X_build(packages, depth, sdsp);
        return sdsp.getRoot();
    }

    private static SyncDataElementNode X_doSyncBuild(Invoker invoker, String[] packages, int depth, int startPos,
            int maxServices) {
        SyncDataServiceProcessor processor = new SyncDataServiceProcessor();
        SyncDataBuilder builder = new SyncDataBuilder(invoker, startPos, maxServices);
        builder.X_build(packages, depth, processor);
        return processor.getRoot();
    }

    /**
     * Indicates whether we have processed the maximum number of services.
     */
    private boolean X_haveProcessedMaximum() {
        // Limits apply only when maxServices is positive, so zero or negative means no cap.
        // Example: startPos 10, maxServices 5 caps once 15 services have been counted.
        return (m_maxServices > 0) && ((m_processedServices - m_startPos) >= m_maxServices);
    }

    /**
     * Indicates whether we should ignore the current service being processed.
     * This is given that the start position has not yet been reached or we have
     * already reached the maximum number of services.
     */
    private boolean X_isIgnoring() {
        // Ignored services are still fetched and their references still followed, so the lineage
        // walk stays the same whatever page is requested.
        return (m_processedServices < m_startPos) || X_haveProcessedMaximum();
    }

    /**
     * Build a tree based on the services in the packages.
     * 
     * @param packages
     *            Packages to iterate.
     * @param depth
     *            Lineage depth to descend.
     */
    private void X_build(String[] packages, int depth, ServiceProcessor serviceProcessor) {
        // Visit all services in the package
        for (int i = 0; i < packages.length; i++) {
            String[] services = X_getServices(packages[i], serviceProcessor);

            for (int x = 0; x < services.length; x++) {
                X_processService(services[x], serviceProcessor);
            }
        }

        // Process for the specified lineage depth
        List toProcess = new ArrayList();
        int cDepth = 0;
        // A negative depth walks references until none are left. Depth 0 stops after the package
        // services themselves.
        while (cDepth < depth || depth < 0) {
            // Dropping names already parsed keeps cycles between flows from looping forever.
            m_referencedServices.removeAll(m_parsedServices);

            // Done when we have no services to visit
            if (m_referencedServices.isEmpty()) break;

            // Copy referenced nodes to toProcess
            toProcess.clear();
            // References are copied out and the set cleared first, because processing this level
            // adds the next level's references to the same set.
            toProcess.addAll(m_referencedServices);
            m_referencedServices.clear();

            // Process each service in the list
            Iterator it = toProcess.iterator();
            while (it.hasNext())
                X_processService((String)it.next(), serviceProcessor);

            // Increment the depth
            cDepth++;
        }
    }

    /**
     * Process a service.
     * 
     * @param serviceName
     *            Name of the service to be processed.
     * @param serviceProcessor
     *            ServiceProcessor.
     */
    private void X_processService(String serviceName, ServiceProcessor serviceProcessor) {
        m_parsedServices.add(serviceName);

        // Fetch the target node
        IData serviceNode = X_getNode(m_invoker, serviceName, serviceProcessor);
        if (serviceNode != null) {
            // Process the service node using the service processor
            serviceProcessor.processService(serviceName, serviceNode, X_isIgnoring());

            // Process any references from the service node
            X_processReferences(serviceName, serviceNode, serviceProcessor);
        }
        // The counter moves even when the node could not be fetched, so paging positions follow
        // the order of service names, not successful fetches.
        m_processedServices++;
    }

    private static IDataCursor X_getNodeCursor(IData serviceNode) {
        IDataCursor sCursor = serviceNode.getCursor();
        IData node = X_getIData(sCursor, "node");
        sCursor.destroy();
        return (node != null) ? node.getCursor() : null;
    }

    /**
     * Processes any references to other services present in the service node.
     * 
     * @param serviceName
     *            Name of the service being processed.
     * @param serviceNode
     *            The node of the service being processed.
     * @param serviceProcessor
     *            The ServiceProcessor that should be notified of any discovered
     *            service references.
     */
    private void X_processReferences(String serviceName, IData serviceNode, ServiceProcessor serviceProcessor) {
        IDataCursor nCursor = X_getNodeCursor(serviceNode);
        if (nCursor == null) return;

        try {
            // If we are processing a flow, add all the services that are
            // invoked by the flow for later processing
            String type = IDataUtil.getString(nCursor, "svc_type");
            if ("flow".equals(type)) {
                IData flow = X_getIData(nCursor, "flow");
                if (flow != null) {
                    IDataCursor fCursor = flow.getCursor();
                    // A missing "nodes" entry is handled by X_traverseFlowTree returning at once.
                    List flowNodes = (List)IDataUtil.get(fCursor, "nodes");
                    fCursor.destroy();

                    // Traverse the flow tree for any INVOKE references
                    List references = new ArrayList();
                    X_traverseFlowTree(references, flowNodes);

                    // Report the services we referenced with the processor
                    Iterator refIt = references.iterator();
                    while (refIt.hasNext()) {
                        serviceProcessor.processServiceReference(serviceName, (String)refIt.next());
                    }

                    // Mark any services that were referenced
                    m_referencedServices.addAll(references);
                }
            }

            // Report adapter properties as an adapter reference
            IData adapterProperties = X_getIData(nCursor, "IRTNODE_PROPERTIES");
            // Adapter properties are checked for every service type, not only flows.
            if (adapterProperties != null) serviceProcessor.processAdapaterReference(serviceName, adapterProperties);
        } finally {
            nCursor.destroy();
        }
    }

    private void X_addAttributeFromIData(SyncDataElementNode element, IDataCursor cursor, String name) {
        String value = IDataUtil.getString(cursor, name);
        if (value != null) element.setAttribute(name, value);
    }

    /**
     * Retrieve a list of services in the given package.
     * 
     * @param packageName
     *            Name of the package.
     * @return A list of service names for the package.
     */
    private String[] X_getServices(String packageName, ServiceProcessor serviceProcessor) {
        IData parameters = IDataFactory.create();
        IDataCursor pCursor = parameters.getCursor();
        IDataUtil.put(pCursor, "package", packageName);
        pCursor.destroy();

        IData response = m_invoker.doInvoke("wm.server.packages.adminui", "packageInfo", parameters);
        if (response == null) {
            serviceProcessor.processError(packageName, "Failed to list services");
            return new String[0];
        }

        IDataCursor rCursor = response.getCursor();
        String[] serviceList = IDataUtil.getStringArray(rCursor, "services");
        if (null == serviceList) {
            String code = IDataUtil.getString(rCursor, "code");

            // Code "1" with no service list is taken as a package with no services and reports no
            // error; any other code reports the message if there is one.
            if (!"1".equals(code)) {
                String msg = IDataUtil.getString(rCursor, "message");
                if (msg != null) serviceProcessor.processError(packageName, msg);
            }
            serviceList = new String[0];
        }
        rCursor.destroy();
        return serviceList;
    }

    /**
     * Retrieve the node with the given name.
     * 
     * @param nodeName
     *            Name of the node to retrieve.
     * @return An IData instance containing the data for the node, or null
     *         for nodes that could not be retrieved.
     */
    private static IData X_getNode(Invoker invoker, String nodeName, ServiceProcessor serviceProcessor) {
        IData parameters = IDataFactory.create();
        IDataCursor pCursor = parameters.getCursor();
        IDataUtil.put(pCursor, "name", nodeName);
        pCursor.destroy();

        IData response = invoker.doInvoke("wm.server.ns", "getNode", parameters);
        // The null response is still returned so the caller can skip the node after the error is
        // recorded.
        if (response == null) serviceProcessor.processError(nodeName, "Could not retrieve data.");

        return response;
    }

    private static IData X_getIData(Object o) {
        // Nodes may arrive as plain IData or as IDataPortable; anything else, including null,
        // yields null.
        if (o instanceof IData) {
            return (IData)o;
        } else if (o instanceof IDataPortable) {
            return ((IDataPortable)o).getAsData();
        }
        return null;
    }

    private static IData X_getIData(IDataCursor cursor, String key) {
        Object o = IDataUtil.get(cursor, key);
        return X_getIData(o);
    }

    private static Set s_flowSubNodeTypes = new HashSet();
    static {
        s_flowSubNodeTypes.add("BRANCH");
        s_flowSubNodeTypes.add("SEQUENCE");
        s_flowSubNodeTypes.add("MAP");
        s_flowSubNodeTypes.add("LOOP");
        s_flowSubNodeTypes.add("RETRY");
    }

    private static void X_traverseFlowTree(List references, List nodes) {
        if (nodes == null) return;
        Iterator it = nodes.iterator();
        while (it.hasNext()) {
            // Every flow node is expected to convert to IData; any other entry gives null here and
            // the getCursor call throws.
            IDataCursor nCursor = X_getIData(it.next()).getCursor();

            try {
                String type = IDataUtil.getString(nCursor, "type");
                String disabled = IDataUtil.getString(nCursor, "disabled");

                // Boolean.valueOf accepts "true" in any case; every other value counts as enabled.
                if (null != disabled && Boolean.valueOf(disabled)) {
                    // Skip disabled nodes
                } else if ("INVOKE".equals(type) || "MAPINVOKE".equals(type)) {
                    String service = IDataUtil.getString(nCursor, "service");
                    // The service may be null when the step names none; the null then goes through
                    // as a reference.
                    references.add(service);
                } else if (s_flowSubNodeTypes.contains(type)) {
                    // Recursive call for any compound node
                    X_traverseFlowTree(references, (List)IDataUtil.get(nCursor, "nodes"));
                } else if ("MAPCOPY".equals(type) || "MAPDELETE".equals(type) || "MAPSET".equals(type)) {
                    // Ignore, do nothing
                } else if ("EXIT".equals(type)) {
                    // Ignore, do nothing
                }
            } finally {
                nCursor.destroy();
            }
        }
    }
}
