/*
 * Adds, orders, removes and clears filters and stubs through PipelineHandler, and checks forbidden
 * services and the stat counter. OrderFilter and OrderStub add their id to RAN when they run. The
 * filter passes control on and rethrows any error; the stub ends the chain by returning the
 * pipeline. After each test, every handler and RAN is cleared, so each test starts with no ids.
 */
package com.zaldarex.wm.pipeline;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServerException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.zaldarex.vie.comms.proxy.Proxy;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Handler management and statistics. */
public class HandlerManagementTest {
    /**
     * RAN is static and filled from service calls, so it is a concurrent list and is cleared after
     * each test.
     */
    private static final List<String> RAN = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        TestHost.start();
        // The body only adds "service" to RAN, which shows whether the service itself ran or a
        // stub stopped it.
        Host.register("Demo", "demo.other:service", null, pipeline -> RAN.add("service"));
    }

    @After
    public void clear() {
        PipelineHandler.clearAll();
        RAN.clear();
    }

    static class OrderFilter extends PipelineHandler.Filter {
        private final String id;

        OrderFilter(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public void process(Iterator chain, BaseService service, IData pipeline, ServiceStatus status) throws ServerException {
            RAN.add(id);
            // continueProcessing returns an error or null; rethrowing it lets a failure further
            // down the chain reach the caller.
            GHTUtil.throwErrorIfNonNull(continueProcessing(chain, service, pipeline, status));
        }
    }

    static class OrderStub extends PipelineHandler.Stub {
        private final String id;

        OrderStub(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public boolean verify() {
            return true;
        }

        public void process(Iterator chain, BaseService service, IData pipeline, ServiceStatus status) {
            RAN.add(id);
            // Returning the input pipeline without calling continueProcessing ends the call here,
            // so neither later handlers nor the service body run.
            status.setReturnValue(pipeline);
        }
    }

    private static void assertIds(String... ids) {
        // Ids are compared as sets, so neither order nor repeats matter.
        assertEquals(new HashSet<>(Arrays.asList(ids)), new HashSet<>(PipelineHandler.listServiceHandlerIds()));
    }

    @Test
    public void listsShowRecordingsAndRoutingsUntilCleared() throws Exception {
        int port = TestHost.tester.getPort();
        GHTRecordingFilter.startRecording(TestHost.recording("rec", TestHost.PRICE, Proxy.RecordingActivity.Pipeline.BOTH, port));
        GHTRoutingStub.startRouting(TestHost.routing("route", TestHost.PRICE, port));
        // The recording is listed before the routing, and each entry's text carries its id as "id
        // = ...".
        List pipeline = PipelineHandler.listServicePipeline(TestHost.PRICE);
        assertEquals(2, pipeline.size());
        assertTrue(pipeline.get(0).toString().contains("id = rec"));
        assertTrue(pipeline.get(1).toString().contains("id = route"));
        // Only PRICE has handlers, so the list of all pipelines equals PRICE's own pipeline.
        assertEquals(pipeline, PipelineHandler.listAllPipelines());
        assertIds("rec", "route");
        PipelineHandler.clearAll();
        assertIds();
        assertTrue(PipelineHandler.listAllPipelines().isEmpty());
        // Once cleared, the service's pipeline is null, not an empty list.
        assertNull(PipelineHandler.listServicePipeline(TestHost.PRICE));
    }

    @Test
    public void forbiddenServicesAndDuplicateIdsAreRefused() throws Exception {
        PipelineHandler.forbidService("demo.other:service");
        assertThrows("a forbidden service can't be filtered", ServiceException.class, () -> PipelineHandler.addFilter("demo.other:service", new OrderFilter("f")));
        assertThrows("a forbidden service can't be stubbed", ServiceException.class, () -> PipelineHandler.addStub("demo.other:service", new OrderStub("s")));
        PipelineHandler.allowService("demo.other:service");
        PipelineHandler.addFilter("demo.other:service", new OrderFilter("f"));
        // Ids are unique across services: "f" is already a filter on another service, so a stub
        // with that id on PRICE is refused and only "f" remains.
        assertThrows("the id is taken", ServiceException.class, () -> PipelineHandler.addStub(TestHost.PRICE, new OrderStub("f")));
        assertIds("f");
    }

    @Test
    public void newestFilterRunsFirstAndTheStubAfterAllFilters() throws Exception {
        // The stub is added first but runs last; filters run newest first, giving newer, older,
        // stub, and "service" never appears because the stub ends the call.
        PipelineHandler.addStub("demo.other:service", new OrderStub("stub"));
        PipelineHandler.addFilter("demo.other:service", new OrderFilter("older"));
        PipelineHandler.addFilter("demo.other:service", new OrderFilter("newer"));
        TestHost.call("demo.other:service", IDataFactory.create());
        assertEquals(Arrays.asList("newer", "older", "stub"), RAN);
    }

    @Test
    public void handlersCanOnlyBeRemovedAsWhatTheyAre() throws Exception {
        PipelineHandler.addFilter("demo.other:service", new OrderFilter("filter"));
        PipelineHandler.addStub("demo.other:service", new OrderStub("stub"));
        // Removing an id as the wrong kind throws, and the handler stays until removed as what it
        // is.
        assertThrows("a filter is not a stub", ServiceException.class, () -> PipelineHandler.removeStub("filter"));
        assertThrows("a stub is not a filter", ServiceException.class, () -> PipelineHandler.removeFilter("stub"));
        PipelineHandler.removeFilter("filter");
        PipelineHandler.removeStub("stub");
        assertIds();
    }

    @Test
    public void eachClearDropsTheIdsItCleared() throws Exception {
        PipelineHandler.addFilter(TestHost.PRICE, new OrderFilter("f1"));
        PipelineHandler.addFilter("demo.other:service", new OrderFilter("f2"));
        PipelineHandler.addStub(TestHost.PRICE, new OrderStub("s1"));
        // Trace: f1, f2 and s1 go to s1 after clearFilters; f1 is added back, and clearStubs
        // leaves f1; f2 and s1 are added, and clearService(PRICE) drops f1 and s1, leaving f2.
        PipelineHandler.clearFilters();
        assertIds("s1");
        assertFalse(PipelineHandler.isFilter("f1"));
        PipelineHandler.addFilter(TestHost.PRICE, new OrderFilter("f1"));
        PipelineHandler.clearStubs();
        assertIds("f1");
        PipelineHandler.addFilter("demo.other:service", new OrderFilter("f2"));
        PipelineHandler.addStub(TestHost.PRICE, new OrderStub("s1"));
        PipelineHandler.clearService(TestHost.PRICE);
        assertIds("f2");
        PipelineHandler.removeFilter("f2");
        assertIds();
    }

    @Test
    public void statisticsGiveOneRecordPerCallWithTheError() throws Exception {
        // Each record holds the service name under n, the error text under x (null on success),
        // and start and end times under s and e, with 0 < s <= e.
        PipelineHandler.startStatCounter("stats");
        TestHost.call("demo.other:service", IDataFactory.create());
        // PRICE with empty input fails with "quantity is required", and that failure is still
        // counted.
        assertThrows("the service should fail", ServiceException.class, () -> TestHost.call(TestHost.PRICE, IDataFactory.create()));
        IData[] stats = IDataUtil.getIDataArray(PipelineHandler.stopStatCounter("stats").getCursor(), "stats");
        assertEquals(2, stats.length);
        assertEquals("demo.other:service", TestHost.get(stats[0], "n"));
        assertNull(TestHost.get(stats[0], "x"));
        assertEquals(TestHost.PRICE, TestHost.get(stats[1], "n"));
        assertTrue(TestHost.get(stats[1], "x").contains("quantity is required"));
        long start = (Long) IDataUtil.get(stats[1].getCursor(), "s");
        assertTrue(start > 0 && start <= (Long) IDataUtil.get(stats[1].getCursor(), "e"));
    }
}
