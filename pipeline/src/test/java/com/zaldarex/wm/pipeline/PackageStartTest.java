/*
 * Starts TestHost as a cluster member, then checks that calls pass through the package handler and
 * are counted, that failures reach the caller, and what the status and settings report. Debug
 * output is observed by registering a pub.flow:debugLog service that keeps the level of each
 * message.
 */
package com.zaldarex.wm.pipeline;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

/** The package starts with the host; status and settings. */
public class PackageStartTest {
    @BeforeClass
    public static void start() throws Exception {
        // Set before TestHost.start so the status reports isClustered as true.
        System.setProperty("standin.clusterAware", "true");
        TestHost.start();
    }

    @Test
    public void callsPassThroughTheHandlerAndFailuresReachTheCaller() throws Exception {
        PipelineHandler.startStatCounter("start");
        // Quantity 2 gives total "20"; the failing call below is counted too, so the counter holds
        // two records.
        assertEquals("20", TestHost.get(TestHost.call(TestHost.PRICE, Host.data("quantity", "2")), "total"));
        assertEquals("quantity is required",
                assertThrows(ServiceException.class, () -> TestHost.call(TestHost.PRICE, IDataFactory.create())).getMessage());
        IData[] stats = IDataUtil.getIDataArray(PipelineHandler.stopStatCounter("start").getCursor(), "stats");
        assertEquals(2, stats.length);
        assertEquals(TestHost.PRICE, TestHost.get(stats[0], "n"));
    }

    @Test
    public void statusHoldsSettingsAndDebugReachesTheLog() throws Exception {
        IData status = IDataFactory.create();
        GHTUtil.appendStatusToPipeline(status);
        IDataCursor cursor = status.getCursor();
        assertEquals("9.0.0.1.I20160517_0905", IDataUtil.getString(cursor, "version"));
        // getInt with default -1 makes a missing key fail the check instead of matching a real
        // value.
        assertEquals(PipelineHandler.listAllPipelines().size(), IDataUtil.getInt(cursor, "handlers", -1));
        assertEquals(Boolean.TRUE, IDataUtil.get(cursor, "isClustered"));
        assertEquals(Boolean.TRUE, IDataUtil.get(cursor, "useBroker"));
        assertEquals(Boolean.TRUE, IDataUtil.get(cursor, "publishLocal"));
        // These settings, not those of OwnSettingsTest, give a maxSize of 0.
        assertEquals(0, IDataUtil.getInt(cursor, "maxSize", -1));
        assertArrayEquals(new String[] {"SaPT"}, IDataUtil.getStringArray(cursor, "capabilities"));

        IData settings = IDataFactory.create();
        GHTUtil.setAllParameters(GHTUtil.getProperties("ZaldaRex"), settings.getCursor());
        assertEquals("true", TestHost.get(settings, "useBroker"));

        List<String> log = new CopyOnWriteArrayList<>();
        // This replaces pub.flow:debugLog and keeps the level of each message, so it can be
        // checked whether listAllPipelines logs at DEBUG_LEVEL.
        Host.register("WmPublic", "pub.flow:debugLog", null, pipeline -> log.add(TestHost.get(pipeline, "level")));
        GHTUtil.setDebug(true);
        PipelineHandler.listAllPipelines();
        assertTrue(log.contains(GHTUtil.DEBUG_LEVEL));
        log.clear();
        GHTUtil.setDebug(false);
        PipelineHandler.listAllPipelines();
        assertFalse(log.contains(GHTUtil.DEBUG_LEVEL));
    }
}
