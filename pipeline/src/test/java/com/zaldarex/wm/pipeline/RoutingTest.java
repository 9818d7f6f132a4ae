/*
 * Checks routing of the demo price service to an HTTP simulator. Each test tells a Tester how to
 * answer requests for a routing id, then starts a routing activity for TestHost.PRICE aimed at
 * Tester ports. It then calls the service and asserts on the output, the exception thrown, or the
 * pipeline handler ids still registered. The host and the shared tester are set up once per class,
 * and every handler is cleared after each test so one test's routing cannot affect the next.
 */
package com.zaldarex.wm.pipeline;

import com.wm.app.b2b.server.ServiceException;
import com.zaldarex.vie.comms.proxy.Proxy;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;
import standin.Tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Routing a service to the simulator. */
public class RoutingTest {
    @BeforeClass
    public static void start() throws Exception {
        // TestHost.start returns at once when the tester already exists, so several test classes
        // in one run share one host setup.
        TestHost.start();
    }

    @After
    public void clear() {
        // A routing left in place would keep PRICE routed in the next test;
        // newRoutingReplacesOnlyARoutingThatNoLongerVerifies, for one, needs PRICE to start
        // unrouted.
        PipelineHandler.clearAll();
    }

    private static void answer(int code, String... keysAndValues) {
        // Host.data takes alternating keys and values. The cast passes the String varargs as that
        // array itself rather than as one element, and every request for id "route" gets this same
        // reply.
        TestHost.tester.respond("route", request -> new Tester.Reply(code, Host.data((Object[]) keysAndValues)));
    }

    private static Exception callFailing() {
        // Quantity 2 would give "20" from the live service, so the callers expect the simulator's
        // reply to turn the call into an exception instead.
        return assertThrows(Exception.class, () -> TestHost.call(TestHost.PRICE, Host.data("quantity", "2")));
    }

    @Test
    public void routedCallReturnsTheSimulatorsOutput() throws Exception {
        // The reply echoes the request's quantity, so "simulated 2" shows both that the input
        // pipeline reached the simulator and that its output replaced the live result of "20".
        TestHost.tester.respond("route", request -> new Tester.Reply(200,
                Host.data("total", "simulated " + TestHost.get(request, "quantity"))));
        GHTRoutingStub.startRouting(TestHost.routing("route", TestHost.PRICE, TestHost.tester.getPort()));
        assertEquals("simulated 2", TestHost.get(TestHost.call(TestHost.PRICE, Host.data("quantity", "2")), "total"));
    }

    @Test
    public void simulatorCanSimulateAnExceptionOrPassThrough() throws Exception {
        GHTRoutingStub.startRouting(TestHost.routing("route", TestHost.PRICE, TestHost.tester.getPort()));
        // A 202 reply naming a loadable exception class is expected to be rethrown as that class,
        // with Message as its message.
        answer(202, "Exception", IllegalStateException.class.getName(), "Message", "out of stock");
        Exception simulated = callFailing();
        assertEquals(IllegalStateException.class, simulated.getClass());
        assertEquals("out of stock", simulated.getMessage());
        // A class name that cannot be loaded is expected to fall back to ServiceException.
        answer(202, "Exception", "no.such.Exception", "Message", "lost");
        assertEquals(ServiceException.class, callFailing().getClass());
        // With no Exception key, the Message text is expected to arrive in a ServiceException.
        answer(202, "Message", "sold out");
        Exception unnamed = callFailing();
        assertEquals(ServiceException.class, unnamed.getClass());
        assertEquals("sold out", unnamed.getMessage());
        // A 203 reply is expected to pass through to the live service (2 × 10 = "20") and to leave
        // the routing registered.
        answer(203);
        assertEquals("20", TestHost.get(TestHost.call(TestHost.PRICE, Host.data("quantity", "2")), "total"));
        assertTrue(PipelineHandler.listServiceHandlerIds().contains("route"));
    }

    @Test
    public void failedRoutingStopsTheRoutingAndRunsTheLiveService() throws Exception {
        // A 500 reply is expected to end the routing and let the live service answer, so the call
        // still gives "20".
        answer(500);
        GHTRoutingStub.startRouting(TestHost.routing("route", TestHost.PRICE, TestHost.tester.getPort()));
        assertEquals("20", TestHost.get(TestHost.call(TestHost.PRICE, Host.data("quantity", "2")), "total"));
        assertFalse(PipelineHandler.listServiceHandlerIds().contains("route"));

        // The destination is reachable when the routing starts and is stopped afterwards; test 92
        // shows an unreachable port is refused at start. The next call therefore finds nobody
        // listening, and the live service gives 3 × 10 = "30".
        Tester leaving = Tester.start();
        GHTRoutingStub.startRouting(TestHost.routing("gone", TestHost.PRICE, leaving.getPort()));
        leaving.stop();
        assertEquals("30", TestHost.get(TestHost.call(TestHost.PRICE, Host.data("quantity", "3")), "total"));
        assertFalse(PipelineHandler.listServiceHandlerIds().contains("gone"));
    }

    @Test
    public void routeStopsAtTheFirstDestinationThatAnswers() throws Exception {
        Tester second = Tester.start();
        try {
            answer(200, "total", "first");
            second.respond("route", request -> new Tester.Reply(500, null));
            // GHTUtil.route is given two destinations directly, which startRouting refuses. The
            // first destination answers 200, so the second one's 500 must never decide the result.
            GHTUtil.RoutingResponse response = GHTUtil.route(TestHost.routing("route", TestHost.PRICE,
                    TestHost.tester.getPort(), second.getPort()), Host.data("quantity", "2"));
            assertEquals(200, response.responseCode);
            assertEquals("first", TestHost.get(response.returnPipeline, "total"));
        } finally {
            second.stop();
        }
    }

    @Test
    public void startRoutingRefusesBadActivitiesAndStopRoutingUnknownIds() throws Exception {
        int port = TestHost.tester.getPort();
        // Each activity breaks one rule: an empty id, a service name ending in a colon, no
        // destination, two destinations, port -1, and a port where nothing listens.
        Proxy.RoutingActivity[] refused = {
            TestHost.routing("", TestHost.PRICE, port),
            TestHost.routing("bad-name", "demo.price:", port),
            TestHost.routing("none", TestHost.PRICE),
            TestHost.routing("two", TestHost.PRICE, port, port),
            TestHost.routing("bad-address", TestHost.PRICE, -1),
            TestHost.routing("unreachable", TestHost.PRICE, TestHost.closedPort()),
        };
        for (Proxy.RoutingActivity activity : refused) {
            assertThrows("should refuse " + activity, ServiceException.class, () -> GHTRoutingStub.startRouting(activity));
        }
        // A refused activity must not leave a handler behind.
        assertTrue(PipelineHandler.listServiceHandlerIds().isEmpty());
        assertThrows("should refuse an unknown id", ServiceException.class, () -> GHTRoutingStub.stopRouting("unknown"));
    }

    @Test
    public void newRoutingReplacesOnlyARoutingThatNoLongerVerifies() throws Exception {
        Tester first = Tester.start();
        GHTRoutingStub.startRouting(TestHost.routing("first", TestHost.PRICE, first.getPort()));
        // While the first destination still answers, a second routing for the same service is
        // refused.
        assertThrows("the first routing still verifies", ServiceException.class, () -> GHTRoutingStub.startRouting(TestHost.routing("second", TestHost.PRICE, TestHost.tester.getPort())));
        first.stop();
        // Once the first tester has stopped, the first routing no longer verifies, so the second
        // routing replaces it and its id disappears.
        GHTRoutingStub.startRouting(TestHost.routing("second", TestHost.PRICE, TestHost.tester.getPort()));
        assertFalse(PipelineHandler.listServiceHandlerIds().contains("first"));
        assertTrue(PipelineHandler.listServiceHandlerIds().contains("second"));
    }

    @Test
    public void makeUrlPutsIpv6HostsInBrackets() {
        // The expected URLs show that a bare IPv6 host gets brackets, a bracketed host is not
        // bracketed twice, and a name is kept as it is. ROUTE adds "stub?" and the id, while PING
        // with a null id gives "/ping".
        assertEquals("http://[::1]:80/stub?id", GHTUtil.makeURL("::1", 80, GHTUtil.ROUTE, "id"));
        assertEquals("http://[::1]:80/ping", GHTUtil.makeURL("[::1]", 80, GHTUtil.PING, null));
        assertEquals("http://localhost:80/ping", GHTUtil.makeURL("localhost", 80, GHTUtil.PING, null));
    }
}
