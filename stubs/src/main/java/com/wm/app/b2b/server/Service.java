// Stand-in for the host's com.wm.app.b2b.server.Service: invokes a service of the host
// stand-in (standin.Host) through the invoke chain.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import standin.Host;

public class Service {
    public static IData doInvoke(String folder, String service, IData input) throws Exception {
        return Host.invoke(folder + ":" + service, input);
    }

    /** Runs the service on the host's worker thread and returns at once. */
    public static void doThreadInvoke(String folder, String service, IData input) {
        Host.invokeLater(folder + ":" + service, input);
    }
}
