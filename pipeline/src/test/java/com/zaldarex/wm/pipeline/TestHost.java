/*
 * Sets up the shared test environment once: it loads a package folder, registers
 * demo.price:calculate, and starts the single Tester that the routing tests answer from. The price
 * service writes quantity × 10 as the string total, so "2" gives "20"; a missing quantity throws
 * ServiceException. The helpers build Proxy activities with localhost addresses, invoke services
 * by "folder:service" name, and read string values.
 */
package com.zaldarex.wm.pipeline;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.zaldarex.vie.comms.proxy.Proxy;
import standin.Host;
import standin.Tester;

import java.io.File;

/** The host stand-in with the ZaldaRex package loaded, a tester, and a demo price service. */
class TestHost {
    static final String PRICE = "demo.price:calculate";
    static Tester tester;

    static void start() throws Exception {
        start(new File(Host.packagesDir(), "ZaldaRex"));
    }

    /**
     * The lock and the null check make setup run once. tester is assigned last, so if loading or
     * registering throws, a later start tries again.
     */
    static synchronized void start(File packageFolder) throws Exception {
        if (tester != null) {
            return;
        }
        Host.loadPackage(packageFolder);
        Host.register("Demo", PRICE, Host.data("svc_type", "java"), pipeline -> {
            IDataCursor cursor = pipeline.getCursor();
            String quantity = IDataUtil.getString(cursor, "quantity");
            if (quantity == null) {
                throw new ServiceException("quantity is required");
            }
            // A quantity that is not a number makes parseInt throw NumberFormatException instead
            // of producing a total.
            IDataUtil.put(cursor, "total", String.valueOf(Integer.parseInt(quantity) * 10));
        });
        tester = Tester.start();
    }

    static Proxy.Address address(int port) {
        return Proxy.Address.newBuilder().setHost("localhost").setPort(port).build();
    }

    static Proxy.RecordingActivity recording(String id, String service, int pipeline, int port) {
        return Proxy.RecordingActivity.newBuilder().setId(id).setAddress(address(port)).setService(service)
                .setPipeline(pipeline).build();
    }

    /**
     * Each port adds one destination, in order, so passing no ports builds the activity with no
     * destination.
     */
    static Proxy.RoutingActivity routing(String id, String service, int... ports) {
        Proxy.RoutingActivity.Builder builder = Proxy.RoutingActivity.newBuilder().setId(id).setService(service);
        for (int port : ports) {
            builder.addElementDestinations(address(port));
        }
        return builder.build();
    }

    static IData call(String service, IData input) throws Exception {
        // The name is split at the first colon: "demo.price:calculate" gives folder "demo.price"
        // and service "calculate". A name without a colon makes substring(0, -1) throw.
        int colon = service.indexOf(':');
        return Service.doInvoke(service.substring(0, colon), service.substring(colon + 1), input);
    }

    static String get(IData data, String key) {
        return IDataUtil.getString(data.getCursor(), key);
    }

    /** A port that nothing listens on any more. */
    static int closedPort() throws Exception {
        Tester gone = Tester.start();
        gone.stop();
        return gone.getPort();
    }
}
