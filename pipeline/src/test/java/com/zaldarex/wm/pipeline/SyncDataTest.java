/*
 * Builds a small service graph in Host and checks the sync tree and schema data that Synchronise
 * appends to a pipeline under idataResult. Package Sync holds flow FIRST and java service THIRD.
 * FIRST invokes SECOND in package Other, has a disabled invoke, and calls THIRD from a branch.
 * SECOND invokes FIRST back and the adapter service FOURTH. THIRD's signature references records
 * that refer to each other in cycles. The tests cover how far invokes are followed (depth), paging
 * by startPos and maxServices, XML escaping, and errors recorded when a lookup returns null.
 */
package com.zaldarex.wm.pipeline;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sync and schema data of packages' services and records. */
public class SyncDataTest {
    /**
     * FIRST and THIRD belong to package Sync; SECOND and FOURTH belong to Other and are reached
     * only through invokes.
     */
    private static final String FIRST = "sync.flows:first", THIRD = "sync.java:third";
    private static final String SECOND = "other.flows:second", FOURTH = "other.adapters:fourth";

    @BeforeClass
    public static void start() throws Exception {
        TestHost.start();
        // sync.never:called is never registered and sits behind a disabled step. The BRANCH step
        // has no service of its own, and its nested MAPINVOKE of THIRD is expected to be found.
        Host.register("Sync", FIRST, flow(step("INVOKE", SECOND), step("INVOKE", "sync.never:called", "disabled", "true"),
                step("BRANCH", null, "nodes", Arrays.asList(step("MAPINVOKE", THIRD)))), pipeline -> { });
        // sig_in points at a Sync record and sig_out at a Docs record, so the schema data reaches
        // records of another package.
        Host.register("Sync", THIRD, Host.data("svc_type", "java", "svc_sig", Host.data("sig_in", record("sync.docs:A"),
                "sig_out", record("docs.orders:Order"))), pipeline -> { });
        // These records reference each other (Order→Line→Order, and below A→B→A). The expected
        // lists name each record once, so the walk has to stop when it returns to a record.
        Host.register("Docs", "docs.orders:Order", record("docs.orders:Line"), null);
        Host.register("Docs", "docs.orders:Line", record("docs.orders:Order"), null);
        Host.register("Sync", "sync.docs:A", record("sync.docs:B"), null);
        Host.register("Sync", "sync.docs:B", record("sync.docs:A"), null);
        // SECOND invokes FIRST back, a cycle across packages, yet FIRST is expected only once in
        // the service lists.
        Host.register("Other", SECOND, flow(step("INVOKE", FIRST), step("INVOKE", FOURTH)), pipeline -> { });
        // IRTNODE_PROPERTIES carries the adapter details that are expected on FOURTH's adapter
        // child.
        Host.register("Other", FOURTH, Host.data("svc_type", "java", "IRTNODE_PROPERTIES",
                Host.data("adapterType", "JDBC", "connectionName", "orders")), pipeline -> { });
    }

    /**
     * The pairs in more, such as disabled or nested nodes, come first; type and service are added
     * after them.
     */
    private static IData step(String type, String service, Object... more) {
        IData step = Host.data(more);
        IDataUtil.put(step.getCursor(), "type", type);
        IDataUtil.put(step.getCursor(), "service", service);
        return step;
    }

    private static IData flow(IData... steps) {
        return Host.data("svc_type", "flow", "flow", Host.data("nodes", Arrays.asList(steps)));
    }

    /**
     * A record node whose single field is a recref pointing at reference.
     */
    private static IData record(String reference) {
        return Host.data("node_type", "record", "field_type", "record", "rec_fields",
                new IData[] {Host.data("field_type", "recref", "rec_ref", reference)});
    }

    /**
     * Both Synchronise entry points are expected to leave their result under idataResult in the
     * same pipeline.
     */
    private static IData sync(boolean schema, Object... input) throws Exception {
        IData pipeline = Host.data(input);
        if (schema) {
            Synchronise.appendSchemaDataToPipeline(pipeline);
        } else {
            Synchronise.appendSyncDataToPipeline(pipeline);
        }
        return IDataUtil.getIData(pipeline.getCursor(), "idataResult");
    }

    private static IData[] children(IData element) {
        return IDataUtil.getIDataArray(element.getCursor(), "syncElementChildren");
    }

    /**
     * Only children whose syncElementName is "service" are kept, in tree order; other element
     * kinds are skipped.
     */
    private static List<String> services(IData tree) {
        List<String> names = new ArrayList<>();
        for (IData child : children(tree)) {
            if ("service".equals(TestHost.get(child, "syncElementName"))) {
                names.add(TestHost.get(child, "name"));
            }
        }
        return names;
    }

    private static List<String> names(IData schema, String key) {
        List<String> names = new ArrayList<>();
        for (IData node : IDataUtil.getIDataArray(schema.getCursor(), key)) {
            IDataCursor cursor = node.getCursor();
            // A schema entry holds node_nsName either directly or inside a nested "node", and both
            // shapes are read.
            IData inner = IDataUtil.getIData(cursor, "node");
            names.add(IDataUtil.getString(inner == null ? cursor : inner.getCursor(), "node_nsName"));
        }
        return names;
    }

    @Test
    public void syncDataFollowsInvokesToTheEnd() throws Exception {
        // Depth -1 follows invokes without limit. The package's own services come first (FIRST,
        // THIRD), then those reached from them (SECOND, FOURTH).
        IData tree = sync(false, "packages", new String[] {"Sync"}, "depth", "-1");
        assertEquals(Arrays.asList(FIRST, THIRD, SECOND, FOURTH), services(tree));
        // FIRST's children are SECOND, from the top-level invoke, and THIRD, from inside the
        // branch. The disabled invoke is not counted, which gives 2.
        IData[] first = children(children(tree)[0]);
        assertEquals(2, first.length);
        assertEquals(SECOND, TestHost.get(first[0], "service"));
        assertEquals(THIRD, TestHost.get(first[1], "service"));
        // children(tree)[3] is FOURTH, and its first child describes the adapter.
        IData adapter = children(children(tree)[3])[0];
        assertEquals("adapter", TestHost.get(adapter, "type"));
        assertEquals("JDBC", TestHost.get(adapter, "adapterType"));
        assertEquals("orders", TestHost.get(adapter, "connectionName"));
    }

    @Test
    public void depthZeroStopsAtThePackagesServices() throws Exception {
        // With depth 0 only Sync's own services are listed, so the invoked SECOND and FOURTH drop
        // out.
        assertEquals(Arrays.asList(FIRST, THIRD), services(sync(false, "packages", new String[] {"Sync"}, "depth", "0")));
    }

    @Test
    public void xmlEscapesAttributeValues() {
        // The invoker passes calls straight to Service.doInvoke and turns any failure into null.
        // The package name does not exist and contains &, <, ' and ", each of which is expected as
        // its XML entity inside the msg attribute.
        String xml = SyncDataBuilder.buildXML((folder, service, input) -> {
            try {
                return com.wm.app.b2b.server.Service.doInvoke(folder, service, input);
            } catch (Exception e) {
                return null;
            }
        }, new String[] {"A&B<'\""}, 0);
        assertTrue(xml, xml.contains("msg='Package A&amp;B&lt;&apos;&quot; does not exist'"));
    }

    @Test
    public void schemaDataListsServicesRecordsAndReferencedNodes() throws Exception {
        IData schema = sync(true, "packages", new String[] {"Sync"});
        assertEquals(Arrays.asList(FIRST, THIRD, SECOND, FOURTH), names(schema, "serviceNodes"));
        // records holds only Sync's own records, while referencedNodes, compared as a set, adds
        // Order and Line from Docs.
        assertEquals(Arrays.asList("sync.docs:A", "sync.docs:B"), names(schema, "records"));
        assertEquals(new HashSet<>(Arrays.asList("sync.docs:A", "sync.docs:B", "docs.orders:Order", "docs.orders:Line")),
                new HashSet<>(names(schema, "referencedNodes")));
        assertEquals(0, IDataUtil.getIDataArray(schema.getCursor(), "errors").length);
    }

    @Test
    public void schemaDataRecordsAnErrorWhenNodesCannotBeListed() {
        IData schema = SyncDataBuilder.buildSchemaData((folder, service, input) -> {
            try {
                // Only getNodeList yields null, so services are still listed while node listing
                // fails; two errors are expected, the first being "Failed to list nodes".
                return "getNodeList".equals(service) ? null : com.wm.app.b2b.server.Service.doInvoke(folder, service, input);
            } catch (Exception e) {
                return null;
            }
        }, new String[] {"Sync"}, -1, -1, -1);
        assertEquals(Arrays.asList(FIRST, THIRD, SECOND, FOURTH), names(schema, "serviceNodes"));
        IData[] errors = IDataUtil.getIDataArray(schema.getCursor(), "errors");
        assertEquals(2, errors.length);
        assertEquals("Failed to list nodes", TestHost.get(errors[0], "msg"));
    }

    @Test
    public void pagingCountsServicesInOrderAndIgnoredOnesLeadToTheirReferences() throws Exception {
        // startPos 1 with maxServices 2 skips FIRST (position 0) and takes THIRD and SECOND, for
        // both schema and sync data. This page has no records, but a start of 10, past all four
        // services, gives no service nodes yet still lists records A and B.
        IData page = sync(true, "packages", new String[] {"Sync"}, "startPos", "1", "maxServices", "2");
        assertEquals(Arrays.asList(THIRD, SECOND), names(page, "serviceNodes"));
        assertEquals(Arrays.asList(THIRD, SECOND), services(sync(false, "packages", new String[] {"Sync"}, "startPos", "1", "maxServices", "2")));
        assertEquals(0, IDataUtil.getIDataArray(page.getCursor(), "records").length);
        IData beyond = sync(true, "packages", new String[] {"Sync"}, "startPos", "10", "maxServices", "2");
        assertEquals(0, names(beyond, "serviceNodes").size());
        assertEquals(Arrays.asList("sync.docs:A", "sync.docs:B"), names(beyond, "records"));
    }
}
