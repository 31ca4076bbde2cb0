/*
 * Drives the bridge's HTTP calls against local servers and checks the onXuboJsonResponse script
 * the page receives for each request id. The echo handler reflects the method, Accept, User-Agent
 * and body, so tests can see what was actually sent. expect then matches the id, ok flag, quoted
 * body and status at the end of the delivered script. The cases cover user-agent handling, header
 * overrides, gzip bodies, redirects, connection failures, and ids that were reused or cancelled.
 */
package com.zalsalia.iptv;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class HttpBridgeTest extends AppTest {

    /** Answers "method|Accept|User-Agent|body". */
    private String echo() throws Exception {
        return serve("/echo", ex -> {
            String b = new String(ex.getRequestBody().readAllBytes());
            reply(200, "text/plain", (ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("Accept")
                    + "|" + ex.getRequestHeaders().getFirst("User-Agent") + "|" + b).getBytes()).handle(ex);
        });
    }

    private void expect(int id, boolean ok, String body, int status) {
        // Waits for a callback script for this id, then requires its exact argument tail; the body
        // is quoted as a JSON string, so a body such as {"a":1} must arrive escaped.
        String s = awaitScript("onXuboJsonResponse(" + id + ",");
        assertTrue(s, s.endsWith("(" + id + "," + ok + "," + JSONObject.quote(body) + "," + status + ");"));
    }

    @Test public void userAgentIsSentByRequestHttp() throws Exception {
        // Surrounding spaces are trimmed, and the following blank value leaves the earlier agent
        // in place, so the getter returns Agent/1.
        bridge.setUserAgent(" Agent/1 ");
        bridge.setUserAgent(" ");
        assertEquals("Agent/1", bridge.getUserAgent());
        bridge.requestHttp(echo(), null, null, null, 1);
        expect(1, true, "GET|*/*|Agent/1|", 200);
    }

    @Test public void requestJsonDeliversBodyOkAndStatus() throws Exception {
        bridge.requestJson(serve("/j", reply(200, "application/json", "{\"a\":1}".getBytes())), 1);
        bridge.requestJson(serve("/none", reply(404, "text/plain", "gone".getBytes())), 2);
        expect(1, true, "{\"a\":1}", 200);
        expect(2, false, "gone", 404);
    }

    @Test public void postBodyHeaderOverridesAndGzip() throws Exception {
        // The lowercase method is sent as POST, and the header JSON replaces both Accept and
        // User-Agent.
        bridge.requestHttp(echo(), "post", "{\"Accept\":\"text/x\",\"User-Agent\":\"V\",\"X\":\"\"}", "b=1", 1);
        expect(1, true, "POST|text/x|V|b=1", 200);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(z)) { g.write("unzipped".getBytes()); }
        // The server compresses the body and labels it with Content-Encoding gzip, so receiving
        // the plain word shows that the bridge decompresses it.
        bridge.requestJson(serve("/gz", ex -> {
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            reply(200, "text/plain", z.toByteArray()).handle(ex);
        }), 2);
        expect(2, true, "unzipped", 200);
    }

    @Test public void redirectsAndFailures() throws Exception {
        // Points a path ending in loop at itself and every other path at ../echo, answering 303
        // for paths ending in see and 302 otherwise.
        String echo = echo(), r = serve("/r/", ex -> {
            String p = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("Location", p.endsWith("loop") ? "loop" : "../echo");
            ex.sendResponseHeaders(p.endsWith("see") ? 303 : 302, -1);
            ex.close();
        });
        bridge.setUserAgent("U");
        bridge.requestJson(r + "rel", 1);
        // A POST that meets a 303 is followed as a GET without its body, so the echo shows GET and
        // an empty body.
        bridge.requestHttp(r + "see", "POST", null, "b", 2);
        bridge.requestJson(r + "loop", 3);
        // Nothing is expected to listen on port 1 of loopback, so request 4 fails with status 0
        // and some error text.
        bridge.requestJson("http://127.0.0.1:1/", 4);
        expect(1, true, "GET|*/*|U|", 200);
        expect(2, true, "GET|*/*|U|", 200);
        // A self-redirect ends in a failure with status 0 instead of being followed forever.
        expect(3, false, "Too many redirects", 0);
        assertTrue(awaitScript("(4,false,\"").endsWith(",0);"));
    }

    @Test public void reusedAndCancelledIdsDeliverNothing() throws Exception {
        // Gives the server a cached thread pool, so both held requests can sit in their handlers
        // at the same time.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        CountDownLatch in = new CountDownLatch(2), go = new CountDownLatch(1), hold = new CountDownLatch(1),
                done = new CountDownLatch(2);
        String s = serve("/s/", ex -> {
            // Path a waits on go and any other path waits on hold, so the test decides when each
            // reply is written.
            CountDownLatch wait = ex.getRequestURI().getPath().endsWith("a") ? go : hold;
            in.countDown();
            try { wait.await(10, SECONDS); } catch (InterruptedException ignored) {}
            reply(200, "text/plain", "late".getBytes()).handle(ex);
            done.countDown();
        });
        bridge.requestJson(s + "a", 1);
        await("a", () -> in.getCount() == 1);
        // Reuses id 1 while the first request is still pending, so the first reply, released next,
        // must not be delivered under that id.
        bridge.requestJson(s + "b", 1);
        await("b", () -> in.getCount() == 0);
        go.countDown();
        await("a done", () -> done.getCount() == 1);
        // Gives the bridge time to post any callback for the first reply before the cancel.
        Thread.sleep(300);
        // Cancels id 1 before the second reply is released, so neither late body may reach the
        // page.
        bridge.cancelJson(1);
        hold.countDown();
        assertTrue(done.await(10, SECONDS));
        Thread.sleep(300);
        idle(100);
        assertFalse(sent("late"));
    }
}
