/*
 * Writes its own settings file into a temporary packages folder, points Host at it through the
 * standin.packages property, and starts TestHost with the real package folder. One test records a
 * call with direct publishing; the other routes two calls and checks that the one over the size
 * limit reaches the Tester without its pipeline.
 */
package com.zaldarex.wm.pipeline;

import com.wm.data.IData;
import com.zaldarex.vie.comms.proxy.Proxy;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;
import standin.Tester;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** Settings of the test's own (direct publishing, 1 KB limit), read once in this JVM. */
public class OwnSettingsTest {
    @BeforeClass
    public static void start() throws Exception {
        File packageFolder = new File(Host.packagesDir(), "ZaldaRex");
        // Only the config file lives in the temporary folder; the package code is still loaded
        // from packageFolder.
        File packages = Files.createTempDirectory("packages").toFile();
        File config = new File(packages, "ZaldaRex/config");
        config.mkdirs();
        Files.writeString(new File(config, "ZaldaRex.properties").toPath(),
                "publishLocal=true\nuseBroker=false\nmaxMessageSize=1\nuseProxy=false\n");
        // The property must be set before TestHost.start, because the settings are read when the
        // host starts.
        System.setProperty("standin.packages", packages.getPath());
        TestHost.start(packageFolder);
    }

    @Test
    public void directPublishingRecordsInputAndOutput() throws Exception {
        assertFalse(GHTRecordingFilter.useBroker);
        GHTRecordingFilter.startRecording(TestHost.recording("direct", TestHost.PRICE,
                Proxy.RecordingActivity.Pipeline.BOTH, TestHost.tester.getPort()));
        // PRICE turns quantity 4 into total "40", as 2 gives "20" elsewhere.
        TestHost.call(TestHost.PRICE, Host.data("quantity", "4"));
        // RecordingTest.events waits for Host.awaitIdle before reading, so both posted events are
        // present.
        Proxy.WMISRecordedEvent[] events = RecordingTest.events("direct");
        assertEquals(2, events.length);
        assertEquals("4", TestHost.get(RecordingTest.data(events[0]), "quantity"));
        assertEquals("40", TestHost.get(RecordingTest.data(events[1]), "total"));
        GHTRecordingFilter.stopRecording("direct");
    }

    @Test
    public void pipelineOverTheLimitIsRoutedAsPayloadUnavailable() throws Exception {
        List<IData> requests = new CopyOnWriteArrayList<>();
        // Every request the Tester gets for route "big" is kept in order, and each one gets a 200
        // reply with total "simulated".
        TestHost.tester.respond("big", request -> {
            requests.add(request);
            return new Tester.Reply(200, Host.data("total", "simulated"));
        });
        GHTRoutingStub.startRouting(TestHost.routing("big", TestHost.PRICE, TestHost.tester.getPort()));
        TestHost.call(TestHost.PRICE, Host.data("quantity", "1"));
        // The small first pipeline fits under maxMessageSize; the 2000-character notes value
        // pushes the second one over it.
        TestHost.call(TestHost.PRICE, Host.data("quantity", "1", "notes", "x".repeat(2000)));
        GHTRoutingStub.stopRouting("big");
        assertEquals("1", TestHost.get(requests.get(0), "quantity"));
        // The over-limit request carries a PayloadUnavailable entry in place of the pipeline.
        assertNotNull(TestHost.get(requests.get(1), "PayloadUnavailable"));
    }
}
