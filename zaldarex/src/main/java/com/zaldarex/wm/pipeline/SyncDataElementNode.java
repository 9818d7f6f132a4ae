/*
 * Represents one mutable tree element: a name, a string attribute map, and an ordered child list.
 * There is no parent link. Trees are built top-down by addChild and read back by name, attribute
 * and index.
 */
package com.zaldarex.wm.pipeline;

import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class SyncDataElementNode {
    private final String m_name;
    private final Map m_attributes;
    private final List m_children;

    SyncDataElementNode(String name) {
        m_name = name;
        // Properties is a Hashtable, so setAttribute with a null name or value throws
        // NullPointerException. Attribute names also come back in no fixed order.
        m_attributes = new Properties();
        m_children = new ArrayList();
    }

    public void addChild(SyncDataElementNode child) {
        m_children.add(child);
    }

    public void setAttribute(String name, String value) {
        m_attributes.put(name, value);
    }

    /**
     * Skips absent or null values, which keeps setAttribute's null rejection from being reached.
     */
    public void setAttributeFromIData(IDataCursor cursor, String attribute) {
        String value = IDataUtil.getString(cursor, attribute);
        if (value != null) this.setAttribute(attribute, value);
    }

    public Iterator getAttributeNames() {
        return m_attributes.keySet().iterator();
    }

    public String getAttributeValue(String key) {
        return (String)m_attributes.get(key);
    }

    public int getChildCount() {
        return m_children.size();
    }

    /**
     * Children keep insertion order. An index outside 0 to getChildCount()-1 throws
     * IndexOutOfBoundsException.
     */
    public SyncDataElementNode getChild(int index) {
        return (SyncDataElementNode)m_children.get(index);
    }

    public String getName() {
        return m_name;
    }
}
