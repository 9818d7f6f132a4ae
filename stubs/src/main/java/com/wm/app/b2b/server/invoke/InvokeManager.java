// Stand-in for the host's com.wm.app.b2b.server.invoke.InvokeManager: the registered invoke
// chain processors, in the order they run.
package com.wm.app.b2b.server.invoke;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InvokeManager {
    private static final InvokeManager DEFAULT = new InvokeManager();
    private final List<InvokeChainProcessor> processors = new CopyOnWriteArrayList<>();

    public static InvokeManager getDefault() {
        return DEFAULT;
    }

    public void registerProcessor(InvokeChainProcessor processor) {
        processors.add(processor);
    }

    public List<InvokeChainProcessor> getProcessors() {
        return processors;
    }
}
