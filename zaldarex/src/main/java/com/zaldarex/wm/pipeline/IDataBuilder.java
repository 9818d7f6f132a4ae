/*
 * Turns a tree of SyncDataElementNode objects into nested IData documents: each node becomes one
 * IData with its name under "syncElementName", each attribute as a string entry, and its children,
 * built recursively by X_build, as an IData array under "syncElementChildren".
 */
package com.zaldarex.wm.pipeline;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Iterator;

class IDataBuilder {
    public static IData toIData(SyncDataElementNode root) {
        IData rootData = IDataFactory.create();
        IDataCursor rootCursor = rootData.getCursor();
        X_build(rootCursor, root);
        rootCursor.destroy();  
        return rootData;
    }


    private static void X_build(
        IDataCursor nodeCursor, SyncDataElementNode node) {
        IDataUtil.put(nodeCursor, "syncElementName", node.getName());
        
        Iterator i = node.getAttributeNames();
        while(i.hasNext()) {
            String attr = (String)i.next();
            String val = node.getAttributeValue(attr);
            IDataUtil.put(nodeCursor, attr, val);
        }
        
        // Get the children.
        // Collect the child IData objects.
        ArrayList children = new ArrayList();

        // Children are built in index order, so the array keeps the node's child order.
        for(int j = 0; j < node.getChildCount(); j++) {
                IData childNode = IDataFactory.create();
                IDataCursor childCursor = childNode.getCursor();
                X_build(childCursor, node.getChild(j));
                childCursor.destroy();
                children.add(childNode);
        }
        
        // A leaf still gets this key, holding an empty array, because the loop adds nothing when
        // getChildCount is 0.
        IDataUtil.put(nodeCursor, "syncElementChildren", 
            children.toArray(new IData[children.size()]));
        nodeCursor.destroy();
    }
}
