/*
 * Builds an in-memory element tree for synchronization data, rooted at a "syncData" element tagged
 * with a version. Service elements are created on first request and indexed by name, so each name
 * maps to a single element under the root. Reference elements hang under their service element. An
 * "errors" element is added to the root on the first addError and collects every later error.
 */
package com.zaldarex.wm.pipeline;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains the synchronization data.
 */
class SyncData {
    private final SyncDataElementNode m_root = new SyncDataElementNode("syncData");
    private SyncDataElementNode m_errors;
    /**
     * Maps a service name to its element. serviceExists reads this map without creating anything,
     * unlike getServiceNode.
     */
    private final Map m_serviceElementByName;
    
    public SyncData() {
        m_root.setAttribute("version", "1.0.0");
        m_serviceElementByName = new HashMap();
    }
    
    public SyncDataElementNode getRoot() {
        return m_root;
    }
    
    /**
     * The errors container is appended at the root's end only when the first error arrives, so its
     * position among the service elements depends on call order.
     */
    public void addError(String src, String msg) {
        if (m_errors == null) {
            m_errors = new SyncDataElementNode("errors");
            m_root.addChild(m_errors);
        }
        SyncDataElementNode errorNode = new SyncDataElementNode("error");
        errorNode.setAttribute("msg", msg);
        errorNode.setAttribute("src", src);
        m_errors.addChild(errorNode);
    }
    
    /**
     * This lookup also creates the element when the name is new, so callers that only want to test
     * for a service use serviceExists.
     */
    public SyncDataElementNode getServiceNode(String serviceName) {
        return X_getServiceNode(serviceName);
    }

    /**
     * If the service is unknown, this first creates and attaches its service element, then adds
     * the reference under it.
     */
    public SyncDataElementNode createReferenceNode(String serviceName) {
        SyncDataElementNode refNode = new SyncDataElementNode("reference");
        getServiceNode(serviceName).addChild(refNode);
        return refNode;
    }
    
    public boolean serviceExists(String serviceName) {
        return m_serviceElementByName.containsKey(serviceName);
    }

    /**
     * For example, a first call with "a:svc" creates a "service" element named "a:svc", registers
     * it, and appends it to the root. A second call returns that same element with no new child.
     */
    private SyncDataElementNode X_getServiceNode(String serviceName) {
        SyncDataElementNode serviceElement = (SyncDataElementNode)m_serviceElementByName.get(serviceName);
        if (serviceElement == null) {
            serviceElement = new SyncDataElementNode("service");
            serviceElement.setAttribute("name",  serviceName);
            m_serviceElementByName.put(serviceName, serviceElement);
            m_root.addChild(serviceElement);
        }
        return serviceElement;
    }
}
