/*
 * Drives GHTRecordingFilter against the Tester of TestHost, with events going through the broker.
 * events() waits for Host.awaitIdle, then parses what the Tester received for a recording id in
 * posting order. The tests cover input and output events, failures under IN and OUT, events
 * dropped for stopped recordings, recordings removed after a failed send, refused activities, and
 * stream capture through MetaDataDecoratedIDataCoder. After each test, every handler is cleared so
 * the next test starts without recordings.
 */
package com.zaldarex.wm.pipeline;

import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataBinCoder;
import com.zaldarex.vie.comms.proxy.Proxy;
import com.zaldarex.wm.common.MetaDataDecoratedIDataCoder;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;
import standin.Tester;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Recording a service, with stream capture; events go through the broker here. */
public class RecordingTest {
    private static final int IN = Proxy.RecordingActivity.Pipeline.IN;
    private static final int OUT = Proxy.RecordingActivity.Pipeline.OUT;
    /**
     * Pipeline values are plain ints, which lets a test pass 4 as a value outside these three.
     */
    private static final int BOTH = Proxy.RecordingActivity.Pipeline.BOTH;

    @BeforeClass
    public static void start() throws Exception {
        TestHost.start();
    }

    @After
    public void clear() {
        PipelineHandler.clearAll();
    }

    static Proxy.WMISRecordedEvent[] events(String id) throws Exception {
        // Events are posted in the background, so waiting first makes the list complete.
        Host.awaitIdle();
        List<byte[]> posted = TestHost.tester.events(id);
        Proxy.WMISRecordedEvent[] events = new Proxy.WMISRecordedEvent[posted.size()];
        for (int i = 0; i < events.length; i++) {
            events[i] = Proxy.WMISRecordedEvent.parseFrom(posted.get(i));
        }
        return events;
    }

    static IData data(Proxy.WMISRecordedEvent event) throws Exception {
        return new IDataBinCoder().decodeFromBytes(event.getData().toByteArray());
    }

    @Test
    public void recordedInputAndOutputReachTheTester() throws Exception {
        GHTRecordingFilter.startRecording(TestHost.recording("job", TestHost.PRICE, BOTH, TestHost.tester.getPort()));
        TestHost.call(TestHost.PRICE, Host.data("quantity", "3"));
        Proxy.WMISRecordedEvent[] events = events("job");
        assertEquals(2, events.length);
        assertTrue(events[0].getIsInput());
        assertEquals("3", TestHost.get(data(events[0]), "quantity"));
        assertFalse(events[1].getIsInput());
        assertEquals("30", TestHost.get(data(events[1]), "total"));
        // The source is the address the host reports for itself, the same for every event.
        assertEquals("localhost:5555", events[1].getSourceIS());
    }

    @Test
    public void failureIsRecordedAsExceptionAndReachesTheCallerWhateverThePipeline() throws Exception {
        int port = TestHost.tester.getPort();
        // The IN recording and the stat counter see the same failing call: the recording keeps the
        // input (item "pen"), and the counter keeps the error text.
        GHTRecordingFilter.startRecording(TestHost.recording("in", TestHost.PRICE, IN, port));
        PipelineHandler.startStatCounter("in");
        callFailing();
        IData counted = IDataUtil.getIDataArray(PipelineHandler.stopStatCounter("in").getCursor(), "stats")[0];
        assertTrue(TestHost.get(counted, "x").contains("quantity is required"));
        GHTRecordingFilter.stopRecording("in");
        // The OUT recording starts after IN is stopped, so each id gets exactly one event from its
        // own call: IN the input, OUT the exception with Exception and Message keys.
        GHTRecordingFilter.startRecording(TestHost.recording("out", TestHost.PRICE, OUT, port));
        callFailing();
        Proxy.WMISRecordedEvent[] in = events("in");
        assertEquals(1, in.length);
        assertTrue(in[0].getIsInput());
        assertEquals("pen", TestHost.get(data(in[0]), "item"));
        Proxy.WMISRecordedEvent[] out = events("out");
        assertEquals(1, out.length);
        assertFalse(out[0].getIsInput());
        assertTrue(out[0].getIsException());
        assertEquals(ServiceException.class.getName(), TestHost.get(data(out[0]), "Exception"));
        assertEquals("quantity is required", TestHost.get(data(out[0]), "Message"));
    }

    private static void callFailing() throws Exception {
        assertEquals("quantity is required",
                assertThrows(ServiceException.class, () -> TestHost.call(TestHost.PRICE, Host.data("item", "pen"))).getMessage());
        // Waiting here lets the event be posted before the caller stops the recording.
        Host.awaitIdle();
    }

    @Test
    public void eventsOfStoppedRecordingsAreDroppedAndFailedSendsStopTheRecording() throws Exception {
        // No recording named "stopped" is active, so sendEventRecord drops the event and the
        // Tester receives nothing.
        IData document = Host.data("recordedEventDocument", RecordedEventDocument.build(
                TestHost.recording("stopped", TestHost.PRICE, BOTH, TestHost.tester.getPort()), new byte[1], true, 1L, "h", false, false));
        GHTRecordingFilter.sendEventRecord(Host.data(GHTRecordingFilter.EVENT_RECORD_DOCUMENT_TYPE, document));
        assertEquals(0, events("stopped").length);

        // This server answers 200 only on /ping and 500 on every other path, so startRecording
        // accepts it but each event post fails.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        refusing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ping") ? 200 : 500, -1);
            exchange.close();
        });
        refusing.start();
        Tester leaving = Tester.start();
        try {
            GHTRecordingFilter.startRecording(TestHost.recording("refused", TestHost.PRICE, OUT, refusing.getAddress().getPort()));
            // The second Tester is stopped after startRecording accepts it, so its send fails on
            // the connection; after the call, both recordings are gone.
            GHTRecordingFilter.startRecording(TestHost.recording("lost", TestHost.PRICE, OUT, leaving.getPort()));
            leaving.stop();
            TestHost.call(TestHost.PRICE, Host.data("quantity", "1"));
            Host.awaitIdle();
            assertFalse(PipelineHandler.isFilter("refused"));
            assertFalse(PipelineHandler.isFilter("lost"));
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    public void startRecordingRefusesBadActivitiesAndStopRecordingUnknownIds() throws Exception {
        int port = TestHost.tester.getPort();
        PipelineHandler.forbidService("demo.price:forbidden");
        // Six activities, each wrong in one way: blank id, a space in the service name, port 0,
        // pipeline 4, a closed port, and a forbidden service. None may leave a handler behind.
        Proxy.RecordingActivity[] refused = {
            TestHost.recording(" ", TestHost.PRICE, BOTH, port),
            TestHost.recording("bad-name", "demo price:calculate", BOTH, port),
            TestHost.recording("bad-address", TestHost.PRICE, BOTH, 0),
            TestHost.recording("bad-pipeline", TestHost.PRICE, 4, port),
            TestHost.recording("unreachable", TestHost.PRICE, BOTH, TestHost.closedPort()),
            TestHost.recording("forbidden", "demo.price:forbidden", BOTH, port),
        };
        for (Proxy.RecordingActivity activity : refused) {
            assertThrows("should refuse " + activity, ServiceException.class, () -> GHTRecordingFilter.startRecording(activity));
        }
        assertTrue(PipelineHandler.listServiceHandlerIds().isEmpty());
        assertThrows("should refuse an unknown id", ServiceException.class, () -> GHTRecordingFilter.stopRecording("unknown"));
    }

    @Test
    public void streamsAreRecordedWithMetadataAndStillReadByTheService() throws Exception {
        Host.register("Demo", "demo.files:count", null, pipeline -> IDataUtil.put(pipeline.getCursor(), "length",
                String.valueOf(((InputStream) IDataUtil.get(pipeline.getCursor(), "file")).readAllBytes().length)));
        GHTRecordingFilter.startRecording(Proxy.RecordingActivity.newBuilder().setId("streams")
                .setAddress(TestHost.address(TestHost.tester.getPort())).setService("demo.files:count")
                .setPipeline(IN).setStreams(true).build());
        // "twelve bytes" is 12 bytes, and the service still reads all of them after capture; the
        // null value and the array holding null go through capture too.
        IData output = TestHost.call("demo.files:count",
                Host.data("file", stream("twelve bytes"), "note", null, "tags", new String[] {null}));
        assertEquals("12", TestHost.get(output, "length"));
        Proxy.WMISRecordedEvent[] events = events("streams");
        assertTrue(events[0].getIncludesMetadata());
        IData payload = MetaDataDecoratedIDataCoder.decode(data(events[0]));
        assertEquals("twelve bytes", text(IDataUtil.get(payload.getCursor(), "file")));

        // This stream gives "partial" and then throws, so the call fails with IOException and the
        // count stays at the one earlier event.
        InputStream breaking = new SequenceInputStream(stream("partial"), new InputStream() {
            public int read() throws IOException {
                throw new IOException("connection lost");
            }
        });
        assertThrows(IOException.class, () -> TestHost.call("demo.files:count", Host.data("file", breaking)));
        assertEquals("a stream read in part is not recorded", 1, events("streams").length);
    }

    @Test
    public void streamCaptureKeepsStreamPositionsInNestedRecordsAndArrays() throws Exception {
        // Four streams sit at different depths: top level, inside a record, inside a record in an
        // array, and after the record; the string array checks that plain values keep their
        // places.
        IData inner = Host.data("c", stream("three"));
        IData pipeline = Host.data("a", stream("one"), "rec", Host.data("b", stream("two"), "list",
                new IData[] {inner}, "names", new String[] {"x", "y"}), "d", stream("four"));
        byte[] encoded = new IDataBinCoder().encodeToBytes(pipeline);

        // Capture returns four streams yet leaves "a" readable in the live pipeline. The copy
        // decoded from bytes encoded before capture gets the captured content put back by
        // replaceStreams, and the encode and binary round trip stands in for sending it.
        Map streams = MetaDataDecoratedIDataCoder.readAndReplaceStreams(pipeline);
        assertEquals(4, streams.size());
        assertEquals("one", text(IDataUtil.get(pipeline.getCursor(), "a")));
        IData copy = new IDataBinCoder().decodeFromBytes(encoded);
        Map metadata = MetaDataDecoratedIDataCoder.replaceStreams(copy, streams);
        IData sent = new IDataBinCoder().decodeFromBytes(
                new IDataBinCoder().encodeToBytes(MetaDataDecoratedIDataCoder.encode(copy, metadata)));

        // Decoding restores each stream at its own place, at every depth.
        IDataCursor decoded = MetaDataDecoratedIDataCoder.decode(sent).getCursor();
        IDataCursor rec = IDataUtil.getIData(decoded, "rec").getCursor();
        assertEquals("one", text(IDataUtil.get(decoded, "a")));
        assertEquals("two", text(IDataUtil.get(rec, "b")));
        assertEquals("three", text(IDataUtil.get(IDataUtil.getIDataArray(rec, "list")[0].getCursor(), "c")));
        assertEquals("y", IDataUtil.getStringArray(rec, "names")[1]);
        assertEquals("four", text(IDataUtil.get(decoded, "d")));
    }

    static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    static String text(Object stream) throws Exception {
        return new String(((InputStream) stream).readAllBytes(), StandardCharsets.UTF_8);
    }
}
