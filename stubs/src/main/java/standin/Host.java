// Stand-in for the integration server itself (a plain stand-in, not a rebuilt server): a service
// registry, the invoke chain that every call passes through, package loading from a manifest,
// trigger subscriptions and the built-in services the package calls. Settings are system
// properties: standin.packages (the packages folder), standin.serverHost, standin.serverPort and
// standin.clusterAware.
package standin;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServerException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Host {
    /** A service's code: it reads its input from the pipeline and puts its output there. */
    public interface JavaService {
        void invoke(IData pipeline) throws Exception;
    }

    private static final class Entry extends BaseService {
        final String packageName;
        final IData node;
        final JavaService code;

        Entry(String name, String packageName, IData node, JavaService code) {
            super(name);
            this.packageName = packageName;
            this.node = node;
            this.code = code;
        }
    }

    private static final Map<String, Entry> SERVICES = new LinkedHashMap<>();
    private static final Set<String> PACKAGES = new LinkedHashSet<>();
    private static final Map<String, List<String>> SUBSCRIBERS = new LinkedHashMap<>();
    private static final List<String> SHUTDOWN_SERVICES = new ArrayList<>();
    /**
     * One daemon thread runs every queued call in turn, so the subscribers of a published document
     * run one after another, even where a concurrent trigger on the server would run them side by
     * side.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "host-worker");
        thread.setDaemon(true);
        return thread;
    });

    /** The host's own last processor: it runs the service and fills the status. */
    private static final InvokeChainProcessor RUN_SERVICE = (chain, service, pipeline, status) -> {
        try {
            ((Entry) service).code.invoke(pipeline);
            status.setReturnValue(pipeline);
            status.setStatus(1);
        } catch (Exception e) {
            status.setException(e);
            status.setStatus(-1);
            throw new ServerException(e);
        }
    };

    static {
        register("WmPublic", "pub.flow:debugLog", null, pipeline -> {
            IDataCursor cursor = pipeline.getCursor();
            // Prints to standard output with the level in the text, where the server's
            // pub.flow:debugLog writes to the server log.
            System.out.println("log [" + IDataUtil.getString(cursor, "level") + "] "
                    + IDataUtil.getString(cursor, "function") + ": " + IDataUtil.getString(cursor, "message"));
        });
        register("WmPublic", "pub.publish:publish", null, pipeline -> {
            IDataCursor cursor = pipeline.getCursor();
            String documentType = IDataUtil.getString(cursor, "documentTypeName");
            IData document = IDataUtil.getIData(cursor, "document");
            // Delivery stays in this process: each service named by a manifest trigger line for
            // this type is queued on the worker with the document under the document type's name,
            // and no messaging provider is involved, unlike publishing on the server.
            for (String subscriber : subscribers(documentType)) {
                invokeLater(subscriber, data(documentType, document));
            }
        });
        register("WmRoot", "wm.server.admin:getServerHost", null, pipeline -> {
            IDataCursor cursor = pipeline.getCursor();
            IDataUtil.put(cursor, "serverHost", System.getProperty("standin.serverHost", "localhost"));
            IDataUtil.put(cursor, "serverPort", System.getProperty("standin.serverPort", "5555"));
        });
        register("WmRoot", "wm.server.query:getClusterSettings", null, pipeline -> IDataUtil.put(pipeline.getCursor(),
                "watt.server.cluster.aware", System.getProperty("standin.clusterAware", "false")));
        register("WmRoot", "wm.server.ns:getNode", null, pipeline -> {
            IDataCursor cursor = pipeline.getCursor();
            IDataUtil.put(cursor, "node", entry(IDataUtil.getString(cursor, "name")).node);
        });
        register("WmRoot", "wm.server.ns:getNodeList", null, pipeline -> {
            IDataCursor cursor = pipeline.getCursor();
            IDataUtil.put(cursor, "nodeList",
                    nodeList(IDataUtil.getString(cursor, "package"), IDataUtil.getString(cursor, "interface")));
        });
        register("WmRoot", "wm.server.packages.adminui:packageInfo", null, pipeline -> {
            IDataCursor cursor = pipeline.getCursor();
            String packageName = IDataUtil.getString(cursor, "package");
            synchronized (SERVICES) {
                if (!PACKAGES.contains(packageName)) {
                    IDataUtil.put(cursor, "message", "Package " + packageName + " does not exist");
                    return;
                }
                List<String> services = new ArrayList<>();
                for (Entry entry : SERVICES.values()) {
                    if (entry.packageName.equals(packageName) && "service".equals(nodeType(entry))) {
                        services.add(entry.toString());
                    }
                }
                IDataUtil.put(cursor, "services", services.toArray(new String[0]));
            }
        });
    }

    public static File packagesDir() {
        return new File(System.getProperty("standin.packages", "packages"));
    }

    /**
     * Registers a node of a package: a service when code is given, else a record or other node.
     * The node data gets node_nsName and node_pkg; node_type is "service" unless it says else.
     */
    public static void register(String packageName, String name, IData node, JavaService code) {
        IData nodeData = node == null ? IDataFactory.create() : node;
        IDataCursor cursor = nodeData.getCursor();
        IDataUtil.put(cursor, "node_nsName", name);
        IDataUtil.put(cursor, "node_pkg", packageName);
        if (IDataUtil.get(cursor, "node_type") == null) {
            IDataUtil.put(cursor, "node_type", "service");
        }
        synchronized (SERVICES) {
            PACKAGES.add(packageName);
            SERVICES.put(name, new Entry(name, packageName, nodeData, code));
        }
    }

    /**
     * Loads a package folder: its manifest.txt names Java services (static methods taking IData),
     * trigger subscriptions and startup and shutdown services; the startup services then run.
     */
    public static void loadPackage(File folder) throws Exception {
        String packageName = folder.getName();
        List<String> startup = new ArrayList<>();
        // A package here is described by this line-based manifest.txt alone; the server's own
        // package files, such as manifest.v3 and node.ndf, are not read.
        for (String line : Files.readAllLines(new File(folder, "manifest.txt").toPath())) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            switch (words[0]) {
                case "service":
                    register(packageName, words[1], data("svc_type", "java"), javaService(words[2]));
                    break;
                case "trigger":
                    synchronized (SERVICES) {
                        SUBSCRIBERS.computeIfAbsent(words[1], type -> new ArrayList<>()).add(words[2]);
                    }
                    break;
                case "startup":
                    startup.add(words[1]);
                    break;
                case "shutdown":
                    synchronized (SERVICES) {
                        SHUTDOWN_SERVICES.add(words[1]);
                    }
                    break;
                default:
                    throw new IOException("Unknown manifest line in " + packageName + ": " + line);
            }
        }
        for (String service : startup) {
            invoke(service, null);
        }
    }

    /** Runs the shutdown services of the loaded packages. */
    public static void shutdown() throws Exception {
        List<String> services;
        synchronized (SERVICES) {
            services = new ArrayList<>(SHUTDOWN_SERVICES);
            SHUTDOWN_SERVICES.clear();
        }
        for (String service : services) {
            invoke(service, null);
        }
    }

    /**
     * Runs a service through the registered processors and then the host's own. The service's
     * exception is thrown whether the chain threw it or the status holds it.
     */
    public static IData invoke(String name, IData input) throws Exception {
        Entry entry = entry(name);
        if (entry.code == null) {
            throw new ServiceException(name + " is not a service");
        }
        IData pipeline = input == null ? IDataFactory.create() : input;
        ServiceStatus status = new ServiceStatus();
        List<InvokeChainProcessor> processors = new ArrayList<>(InvokeManager.getDefault().getProcessors());
        processors.add(RUN_SERVICE);
        Iterator<InvokeChainProcessor> chain = processors.iterator();
        try {
            chain.next().process(chain, entry, pipeline, status);
        } catch (ServerException e) {
            if (status.getException() == null) {
                throw e;
            }
        }
        Throwable exception = status.getException();
        if (exception != null) {
            throw exception instanceof Exception ? (Exception) exception : new ServerException(exception);
        }
        return status.getReturnValue() == null ? pipeline : status.getReturnValue();
    }

    /** Runs a service later on the host's worker thread; calls run in the order they were made. */
    public static void invokeLater(String name, IData input) {
        WORKER.execute(() -> {
            try {
                invoke(name, input);
            } catch (Exception e) {
                System.err.println("Thread invoke of " + name + " failed: " + e);
            }
        });
    }

    /** Waits until the worker has run every call handed to it so far. */
    public static void awaitIdle() throws Exception {
        WORKER.submit(() -> { }).get();
    }

    private static Entry entry(String name) throws ServiceException {
        synchronized (SERVICES) {
            Entry entry = SERVICES.get(name);
            if (entry == null) {
                throw new ServiceException("Node " + name + " does not exist");
            }
            return entry;
        }
    }

    private static List<String> subscribers(String documentType) {
        synchronized (SERVICES) {
            return new ArrayList<>(SUBSCRIBERS.getOrDefault(documentType, new ArrayList<>()));
        }
    }

    private static String nodeType(Entry entry) {
        return IDataUtil.getString(entry.node.getCursor(), "node_type");
    }

    /** The folders and nodes directly inside a folder of a package; "" is the package's top. */
    private static IData[] nodeList(String packageName, String folder) {
        Map<String, String> nodes = new LinkedHashMap<>();
        synchronized (SERVICES) {
            for (Entry entry : SERVICES.values()) {
                String name = entry.toString();
                String path = name.contains(":") ? name.substring(0, name.indexOf(':')) : "";
                if (!entry.packageName.equals(packageName)) {
                    continue;
                }
                if (path.equals(folder)) {
                    nodes.put(name, nodeType(entry));
                } else if (folder.isEmpty() || path.startsWith(folder + ".")) {
                    int end = path.indexOf('.', folder.isEmpty() ? 0 : folder.length() + 1);
                    nodes.put(end < 0 ? path : path.substring(0, end), "interface");
                }
            }
        }
        List<IData> list = new ArrayList<>();
        nodes.forEach((name, type) -> list.add(data("node_nsName", name, "node_type", type)));
        return list.toArray(new IData[0]);
    }

    private static JavaService javaService(String qualifiedMethod) throws Exception {
        int dot = qualifiedMethod.lastIndexOf('.');
        Method method = Class.forName(qualifiedMethod.substring(0, dot)).getMethod(qualifiedMethod.substring(dot + 1), IData.class);
        return pipeline -> {
            try {
                method.invoke(null, pipeline);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        };
    }

    /** An IData of the given keys and values, in turn. */
    public static IData data(Object... keysAndValues) {
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            IDataUtil.put(cursor, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }
}
