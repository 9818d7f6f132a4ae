// Stand-in for the host's com.wm.app.b2b.server.invoke.InvokeChainProcessor: one link of the
// chain that every service call passes through; it hands on by calling chain.next().
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServerException;
import com.wm.data.IData;

import java.util.Iterator;

public interface InvokeChainProcessor {
    void process(Iterator chain, BaseService service, IData pipeline, ServiceStatus status) throws ServerException;
}
