/*
 * Starts a Tester, loads the package folder and a demo package into Host, then runs numbered
 * sections in code order, so section 7 runs second. Each section calls PipelineHandler,
 * GHTRecordingFilter, GHTRoutingStub, GHTUtil or Synchronise and prints what comes back. Every
 * service call goes through call(), which returns either the output or the thrown exception, so a
 * failing call is printed and the run goes on. Handlers live in PipelineHandler across sections: a
 * recording or routing stays until it is stopped or cleared, so later output depends on this
 * order. Recorded events are read back from the Tester by recording id and decoded in printEvents.
 */
package example;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataBinCoder;
import com.zaldarex.vie.comms.proxy.Proxy;
import com.zaldarex.wm.common.MetaDataDecoratedIDataCoder;
import com.zaldarex.wm.pipeline.GHTRecordingFilter;
import com.zaldarex.wm.pipeline.GHTRoutingStub;
import com.zaldarex.wm.pipeline.GHTUtil;
import com.zaldarex.wm.pipeline.PipelineHandler;
import com.zaldarex.wm.pipeline.SyncDataBuilder;
import com.zaldarex.wm.pipeline.Synchronise;
import standin.Host;
import standin.Tester;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The start: does the host's part (the host and tester stand-ins, the ZaldaRex package and a small
 * demo package) and runs each job of the package once on input it makes, printing what came back.
 */
public class Main {
    /**
     * Service names are in folder:name form; call() splits them at the first colon.
     */
    static final String CALCULATE = "demo.price:calculate";
    static final String PLACE_ORDER = "demo.order:placeOrder";

    /**
     * The Tester starts before run so its port is known; the finally block shuts Host down and
     * then stops the Tester even when run throws.
     */
    public static void main(String[] args) throws Exception {
        Tester tester = Tester.start();
        try {
            run(tester);
        } finally {
            Host.shutdown();
            tester.stop();
        }
    }

    static void run(Tester tester) throws Exception {
        Host.loadPackage(new File(Host.packagesDir(), "ZaldaRex"));
        registerDemoPackage();
        // Every recording and routing below points at this address, so the events and requests
        // they send reach the local Tester, where they can be read back by activity id.
        Proxy.Address testerAddress = Proxy.Address.newBuilder().setHost("localhost").setPort(tester.getPort()).build();

        section("1. Package start: calls pass through the package's handler");
        // The counter named "start" collects calls until stopStatCounter is called with the same
        // name. The second call has no quantity, so the service throws and call() prints the
        // ServiceException; both calls are counted.
        PipelineHandler.startStatCounter("start");
        // price multiplies with BigDecimal and keeps the scale of the unit price: 2.50 x 3 gives
        // "7.50".
        print("calculate(3 x 2.50)", call(CALCULATE, order(3, "2.50")));
        print("calculate()", call(CALCULATE, IDataFactory.create()));
        print("entries counted", PipelineHandler.stopStatCounter("start"));

        section("7. Status and settings");
        IData status = IDataFactory.create();
        GHTUtil.appendStatusToPipeline(status);
        print("status", status);
        IData settings = IDataFactory.create();
        GHTUtil.setAllParameters(GHTUtil.getProperties("ZaldaRex"), settings.getCursor());
        print("settings", settings);
        System.out.println("  listAllPipelines with debug on, then off:");
        // listAllPipelines runs once with debug on and once with it off, so the two runs can be
        // compared in what they log.
        GHTUtil.setDebug(true);
        PipelineHandler.listAllPipelines();
        GHTUtil.setDebug(false);
        PipelineHandler.listAllPipelines();

        // The heading is picked from GHTRecordingFilter.useBroker, which comes from the package
        // settings (OwnSettingsTest sets it with useBroker=false).
        section("2. Recording (" + (GHTRecordingFilter.useBroker ? "through the broker" : "direct") + ")");
        // Recording rec-1 covers input and output of calculate; the third call below has empty
        // input and fails, so its exception is recorded as well.
        GHTRecordingFilter.startRecording(Proxy.RecordingActivity.newBuilder().setId("rec-1").setAddress(testerAddress)
                .setService(CALCULATE).setPipeline(Proxy.RecordingActivity.Pipeline.BOTH).build());
        call(CALCULATE, order(2, "10"));
        call(CALCULATE, order(5, "0.20"));
        call(CALCULATE, IDataFactory.create());
        // Events are sent in the background, so awaitIdle lets them be posted before rec-1 is
        // stopped; RecordingTest shows events of a stopped recording are dropped.
        Host.awaitIdle();
        GHTRecordingFilter.stopRecording("rec-1");
        // This call comes after stopRecording, and awaitIdle lets anything it might send finish
        // before printEvents reads rec-1.
        call(CALCULATE, order(7, "1"));
        Host.awaitIdle();
        printEvents(tester, "rec-1");

        section("3. Stream capture");
        // Pipeline.IN with setStreams(true) records only the input and captures stream values with
        // metadata, which printEvents decodes to show the stream text.
        GHTRecordingFilter.startRecording(Proxy.RecordingActivity.newBuilder().setId("rec-2").setAddress(testerAddress)
                .setService("demo.files:countBytes").setPipeline(Proxy.RecordingActivity.Pipeline.IN).setStreams(true).build());
        // The stream holds 13 bytes; the service still reads it all after capture, so "length"
        // comes back as "13".
        print("countBytes(stream)", call("demo.files:countBytes",
                Host.data("file", new ByteArrayInputStream("an order file".getBytes(StandardCharsets.UTF_8)))));
        Host.awaitIdle();
        GHTRecordingFilter.stopRecording("rec-2");
        printEvents(tester, "rec-2");

        section("4. Routing to the simulator");
        // Each respond call for route-1 replaces the previous reply; this one prices the request
        // at 9.00, so 4 units give "36.00".
        tester.respond("route-1", request -> new Tester.Reply(200, Host.data("total", price(request, "9.00"))));
        GHTRoutingStub.startRouting(routing("route-1", CALCULATE, testerAddress));
        print("routed calculate(4 x 2.50)", call(CALCULATE, order(4, "2.50")));
        // A 202 reply carries an exception class name and message instead of an output; the next
        // 203 reply has no body at all.
        tester.respond("route-1", request -> new Tester.Reply(202,
                Host.data("Exception", ServiceException.class.getName(), "Message", "out of stock")));
        print("routed, simulator answers 202", call(CALCULATE, order(4, "2.50")));
        tester.respond("route-1", request -> new Tester.Reply(203, null));
        print("routed, simulator answers 203", call(CALCULATE, order(4, "2.50")));
        // With routing stopped, the real service runs again: 4 x 2.50 gives "10.00".
        GHTRoutingStub.stopRouting("route-1");
        print("routing stopped", call(CALCULATE, order(4, "2.50")));
        // This second Tester is started only to get a port and is stopped right after route-2 is
        // registered, so the routed call meets a closed port; the next print shows which handler
        // ids survive that failure.
        Tester gone = Tester.start();
        GHTRoutingStub.startRouting(routing("route-2", CALCULATE,
                Proxy.Address.newBuilder().setHost("localhost").setPort(gone.getPort()).build()));
        gone.stop();
        print("routed while the simulator is gone", call(CALCULATE, order(4, "2.50")));
        print("handler ids after the failure", PipelineHandler.listServiceHandlerIds());

        section("5. Handler management");
        // While calculate is forbidden, startRecording throws ServiceException; allowService lifts
        // that before the containment check and the recordings below.
        PipelineHandler.forbidService(CALCULATE);
        try {
            GHTRecordingFilter.startRecording(recording("rec-a", CALCULATE, testerAddress));
        } catch (ServiceException e) {
            print("recording a forbidden service", e);
        }
        PipelineHandler.allowService(CALCULATE);
        print("forbidden services hold calculate", PipelineHandler.listForbiddenServices().contains(CALCULATE));
        // rec-a and route-a sit on calculate and rec-b on placeOrder, so each clear call below can
        // be seen removing its own subset of the printed ids.
        GHTRecordingFilter.startRecording(recording("rec-a", CALCULATE, testerAddress));
        GHTRoutingStub.startRouting(routing("route-a", CALCULATE, testerAddress));
        GHTRecordingFilter.startRecording(recording("rec-b", PLACE_ORDER, testerAddress));
        print("all pipelines", PipelineHandler.listAllPipelines());
        print("pipeline of calculate", PipelineHandler.listServicePipeline(CALCULATE));
        print("handler ids", PipelineHandler.listServiceHandlerIds());
        PipelineHandler.clearStubs();
        print("after clearStubs", PipelineHandler.listServiceHandlerIds());
        PipelineHandler.clearFilters();
        print("after clearFilters", PipelineHandler.listServiceHandlerIds());
        // Both recordings are added again after clearFilters so that clearService(calculate) has
        // handlers on two services to pick between.
        GHTRecordingFilter.startRecording(recording("rec-a", CALCULATE, testerAddress));
        GHTRecordingFilter.startRecording(recording("rec-b", PLACE_ORDER, testerAddress));
        PipelineHandler.clearService(CALCULATE);
        print("after clearService(calculate)", PipelineHandler.listServiceHandlerIds());
        GHTRoutingStub.startRouting(routing("route-a", CALCULATE, testerAddress));
        PipelineHandler.clearAll();
        print("after clearAll", PipelineHandler.listServiceHandlerIds() + " " + PipelineHandler.listAllPipelines());

        section("6. Statistics");
        PipelineHandler.startStatCounter("stats");
        call(CALCULATE, order(1, "3"));
        call(PLACE_ORDER, order(2, "3"));
        call(CALCULATE, IDataFactory.create());
        // The result holds one record per counted call under "stats", so the three calls give
        // three records, including the failing one.
        for (IData record : IDataUtil.getIDataArray(PipelineHandler.stopStatCounter("stats").getCursor(), "stats")) {
            System.out.println("  " + record);
        }

        section("8. Sync data");
        // Synchronise reads packages, depth, startPos and maxServices from the pipeline and puts
        // its answer under "idataResult".
        IData sync = Host.data("packages", new String[] {"Demo"}, "depth", "-1");
        Synchronise.appendSyncDataToPipeline(sync);
        print("tree, depth -1", IDataUtil.getIData(sync.getCursor(), "idataResult"));
        IData page = Host.data("packages", new String[] {"Demo"}, "depth", "0", "startPos", "1", "maxServices", "1");
        Synchronise.appendSyncDataToPipeline(page);
        print("tree, depth 0, startPos 1, maxServices 1", IDataUtil.getIData(page.getCursor(), "idataResult"));
        // buildXML invokes services through this lambda; any exception from doInvoke becomes a
        // null result instead of being thrown out of buildXML.
        System.out.print(SyncDataBuilder.buildXML((folder, service, input) -> {
            try {
                return Service.doInvoke(folder, service, input);
            } catch (Exception e) {
                return null;
            }
        }, new String[] {"Demo", "NoSuchPackage"}, -1));

        section("9. Schema data");
        IData schema = Host.data("packages", new String[] {"Demo"});
        Synchronise.appendSchemaDataToPipeline(schema);
        IDataCursor schemaCursor = IDataUtil.getIData(schema.getCursor(), "idataResult").getCursor();
        // names() prints one name per node of each of the four arrays.
        for (String key : new String[] {"serviceNodes", "records", "referencedNodes", "errors"}) {
            print(key, names(IDataUtil.getIDataArray(schemaCursor, key)));
        }
        IData schemaPage = Host.data("packages", new String[] {"Demo"}, "startPos", "1", "maxServices", "1");
        Synchronise.appendSchemaDataToPipeline(schemaPage);
        schemaCursor = IDataUtil.getIData(schemaPage.getCursor(), "idataResult").getCursor();
        print("serviceNodes, startPos 1, maxServices 1", names(IDataUtil.getIDataArray(schemaCursor, "serviceNodes")));
        print("records, startPos 1, maxServices 1", names(IDataUtil.getIDataArray(schemaCursor, "records")));

        section("10. Activity messages");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Each activity is written to bytes and parsed back; reset() empties the buffer between
        // them so the routing message is not read after the recording's bytes.
        recording("rec-x", CALCULATE, testerAddress).writeTo(bytes);
        print("RecordingActivity from " + bytes.size() + " bytes", Proxy.RecordingActivity.parseFrom(bytes.toByteArray()));
        bytes.reset();
        routing("route-x", CALCULATE, testerAddress).writeTo(bytes);
        print("RoutingActivity from " + bytes.size() + " bytes", Proxy.RoutingActivity.parseFrom(bytes.toByteArray()));
    }

    /** Demo package: a Java service, a flow invoking it, a stream service and two records. */
    static void registerDemoPackage() {
        // calculate's input refers to record demo.docs:Order, which refers to demo.docs:Item, so
        // the schema section has a chain of record references to follow.
        IData orderRef = Host.data("field_type", "recref", "rec_ref", "demo.docs:Order");
        Host.register("Demo", CALCULATE, Host.data("svc_type", "java",
                "svc_sig", Host.data("sig_in", Host.data("field_type", "record", "rec_fields", new IData[] {orderRef}))),
                pipeline -> {
                    IDataCursor cursor = pipeline.getCursor();
                    // Only presence is checked; a quantity that is not a whole number fails later
                    // in Integer.parseInt inside price.
                    if (IDataUtil.get(cursor, "quantity") == null || IDataUtil.get(cursor, "unitPrice") == null) {
                        throw new ServiceException("quantity and unitPrice are required");
                    }
                    IDataUtil.put(cursor, "total", price(pipeline, IDataUtil.getString(cursor, "unitPrice")));
                });
        // The flow nodes only describe placeOrder for sync and schema data (including a disabled
        // invoke); the Java body is what actually runs: calculate, then debugLog.
        Host.register("Demo", PLACE_ORDER, Host.data("svc_type", "flow", "flow", Host.data("nodes", Arrays.asList(
                Host.data("type", "INVOKE", "service", CALCULATE),
                Host.data("type", "SEQUENCE", "nodes", Arrays.asList(Host.data("type", "INVOKE", "service", "pub.flow:debugLog"))),
                Host.data("type", "INVOKE", "service", "demo.price:retired", "disabled", "true")))),
                pipeline -> {
                    Service.doInvoke("demo.price", "calculate", pipeline);
                    // The logged total is the one calculate has just put into the same pipeline.
                    Service.doInvoke("pub.flow", "debugLog", Host.data("level", "Info", "function", PLACE_ORDER,
                            "message", "order placed, total " + IDataUtil.getString(pipeline.getCursor(), "total")));
                });
        Host.register("Demo", "demo.files:countBytes", Host.data("svc_type", "java"), pipeline -> {
            IDataCursor cursor = pipeline.getCursor();
            // The "file" value is cast to InputStream and read to the end, so a missing or
            // non-stream value makes the call fail.
            IDataUtil.put(cursor, "length", String.valueOf(((InputStream) IDataUtil.get(cursor, "file")).readAllBytes().length));
        });
        // Order and Item are registered with a null body, as records only.
        Host.register("Demo", "demo.docs:Order", Host.data("node_type", "record", "field_type", "record", "rec_fields",
                new IData[] {Host.data("field_type", "recref", "rec_ref", "demo.docs:Item")}), null);
        Host.register("Demo", "demo.docs:Item", Host.data("node_type", "record", "field_type", "record"), null);
    }

    static IData order(int quantity, String unitPrice) {
        return Host.data("quantity", String.valueOf(quantity), "unitPrice", unitPrice);
    }

    /**
     * Example: unitPrice "10" with quantity "2" gives "20"; "0.20" with "5" gives "1.00", since
     * the scale of the unit price is kept.
     */
    static String price(IData order, String unitPrice) {
        int quantity = Integer.parseInt(IDataUtil.getString(order.getCursor(), "quantity"));
        return new java.math.BigDecimal(unitPrice).multiply(java.math.BigDecimal.valueOf(quantity)).toPlainString();
    }

    static Proxy.RecordingActivity recording(String id, String service, Proxy.Address address) {
        return Proxy.RecordingActivity.newBuilder().setId(id).setAddress(address).setService(service)
                .setPipeline(Proxy.RecordingActivity.Pipeline.BOTH).build();
    }

    static Proxy.RoutingActivity routing(String id, String service, Proxy.Address address) {
        return Proxy.RoutingActivity.newBuilder().setId(id).setService(service).addElementDestinations(address).build();
    }

    /** The output of a call, or the exception it threw. */
    static Object call(String service, IData input) {
        try {
            // A name with no colon makes indexOf return -1 and substring throw; that exception is
            // caught and returned like any service failure.
            return Service.doInvoke(service.substring(0, service.indexOf(':')), service.substring(service.indexOf(':') + 1), input);
        } catch (Exception e) {
            return e;
        }
    }

    /**
     * Each posted event is parsed as a WMISRecordedEvent whose data field holds a binary-coded
     * IData.
     */
    static void printEvents(Tester tester, String id) throws Exception {
        for (byte[] bytes : tester.events(id)) {
            Proxy.WMISRecordedEvent event = Proxy.WMISRecordedEvent.parseFrom(bytes);
            IData data = new IDataBinCoder().decodeFromBytes(event.getData().toByteArray());
            String text = String.valueOf(data);
            // When metadata is included, decode puts the captured stream back, and the text shown
            // becomes the content of "file" read as UTF-8.
            if (event.getIncludesMetadata()) {
                IDataCursor cursor = MetaDataDecoratedIDataCoder.decode(data).getCursor();
                text = "stream file holds \"" + new String(((InputStream) IDataUtil.get(cursor, "file")).readAllBytes(),
                        StandardCharsets.UTF_8) + "\"";
            }
            System.out.println("  " + (event.getIsInput() ? "input " : "output") + " exception=" + event.getIsException()
                    + " metadata=" + event.getIncludesMetadata() + " from " + event.getSourceIS() + ": " + text);
        }
    }

    /**
     * For each node, names() uses node_nsName if present, otherwise the nested node's node_nsName,
     * otherwise the whole node; a space follows each entry.
     */
    static String names(IData[] nodes) {
        StringBuilder names = new StringBuilder();
        for (IData node : nodes) {
            IDataCursor cursor = node.getCursor();
            Object name = IDataUtil.get(cursor, "node_nsName");
            IData inner = IDataUtil.getIData(cursor, "node");
            names.append(name != null ? name : inner != null ? IDataUtil.get(inner.getCursor(), "node_nsName") : node).append(' ');
        }
        return names.toString();
    }

    static void section(String title) {
        System.out.println();
        System.out.println("== " + title);
    }

    static void print(String label, Object value) {
        System.out.println("  " + label + ": " + value);
    }
}
