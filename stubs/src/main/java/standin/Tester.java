// Stand-in for the separate tester server that records events and simulates services: HTTP on
// localhost at a free port. /ping answers 200; /record?<id> keeps each posted event for that id;
// /stub?<id> decodes the posted IData and answers with the code and IData that the responder
// registered for that id computes from it (404 when none is registered).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tester {
    /** Computes the simulator's answer to one routed call. */
    public interface Responder {
        Reply respond(IData request) throws Exception;
    }

    public static final class Reply {
        final int code;
        final IData data;

        public Reply(int code, IData data) {
            this.code = code;
            this.data = data;
        }
    }

    private final HttpServer server;
    private final Map<String, List<byte[]>> events = new ConcurrentHashMap<>();
    private final Map<String, Responder> responders = new ConcurrentHashMap<>();

    private Tester() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/ping", exchange -> answer(exchange, 200, new byte[0]));
        server.createContext("/record", exchange -> {
            events.computeIfAbsent(exchange.getRequestURI().getQuery(), id -> new CopyOnWriteArrayList<>())
                  .add(exchange.getRequestBody().readAllBytes());
            answer(exchange, 200, new byte[0]);
        });
        server.createContext("/stub", exchange -> {
            Responder responder = responders.get(String.valueOf(exchange.getRequestURI().getQuery()));
            if (responder == null) {
                answer(exchange, 404, new byte[0]);
                return;
            }
            try {
                Reply reply = responder.respond(new IDataBinCoder().decode(exchange.getRequestBody()));
                answer(exchange, reply.code,
                       new IDataBinCoder().encodeToBytes(reply.data == null ? IDataFactory.create() : reply.data));
            } catch (Exception e) {
                answer(exchange, 500, new byte[0]);
            }
        });
    }

    public static Tester start() throws IOException {
        Tester tester = new Tester();
        tester.server.start();
        return tester;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The events posted for a recording id so far, oldest first. */
    public List<byte[]> events(String id) {
        return new ArrayList<>(events.getOrDefault(id, new ArrayList<>()));
    }

    public void respond(String id, Responder responder) {
        responders.put(id, responder);
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
