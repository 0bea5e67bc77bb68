/*
 * Starts a JDK HttpServer on a free local port and records each request as method, raw query, body
 * and Authorization header. It answers every request with a fixed two-line body and the status
 * held in a field. Each test builds a RestService with a main-looper Handler, or without one, runs
 * it, and idles the looper until the handler has received the response. It then compares what the
 * server received and what the handler saw against the service's rules for each verb.
 */
package com.caltevex.ringadoc.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RestService's rules against a plain HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RestServiceTest {

    private HttpServer server;
    /**
     * Bounded at 10; add throws if more requests arrive before the tests poll them.
     */
    private final BlockingQueue<String[]> requests = new ArrayBlockingQueue<>(10);
    /**
     * volatile because the server's own thread reads it while answering.
     */
    private volatile int status = 200;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new String[] {exchange.getRequestMethod(), exchange.getRequestURI().getRawQuery(), body,
                    exchange.getRequestHeaders().getFirst("Authorization")});
            byte[] answer = "first line\nsecond line".getBytes(StandardCharsets.UTF_8);
            // Sends the fixed length, so the body goes back unchanged even with an error status.
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** Sends the request and returns {response text, status seen when the handler ran}. */
    private String[] send(RestService[] holder, String path, int verb) throws Exception {
        // The handler reads the response code through holder, since the service it belongs to is
        // created after the handler.
        final String[] seen = new String[2];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                seen[0] = msg.obj.toString();
                seen[1] = String.valueOf(holder[0].getResponseCode());
            }
        };
        // Basic credentials and two parameters are set before execute; the space and the ampersand
        // in the first parameter test form encoding.
        holder[0] = new RestService(handler, null, url(path), verb);
        holder[0].setHttpUsername("5551234567");
        holder[0].setHttpPassword("2468");
        holder[0].addParam("name", "a b&c");
        holder[0].addParam("os", "Android");
        holder[0].execute();
        // Polls for up to 10 seconds, idling the main looper so the handler runs. On timeout seen
        // is returned with nulls, and the assertions fail.
        long end = System.currentTimeMillis() + 10000;
        while (seen[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return seen;
    }

    @Test
    public void getPutsParamsInQueryAfterGivenQuestionMarkAndSendsBasic() throws Exception {
        // The path already ends in "?", and the raw query must be exactly the parameters, so no
        // second "?" is added.
        String[] seen = send(new RestService[1], "api/account.json?", RestService.GET);
        String[] request = requests.poll(5, TimeUnit.SECONDS);
        assertEquals("GET", request[0]);
        // Form encoding turns the space into "+" and the ampersand into "%26".
        assertEquals("name=a+b%26c&os=Android", request[1]);
        assertEquals("", request[2]);
        // The expected header is "Basic " followed by base64 of username:password, which must
        // match what the service sent.
        String expected = "Basic " + Base64.getEncoder().encodeToString("5551234567:2468".getBytes(StandardCharsets.UTF_8));
        assertEquals(expected, request[3]);
        // The response is passed on line by line with a newline after each line, so the last line
        // gains a trailing newline.
        assertEquals("first line\nsecond line\n", seen[0]);
        assertEquals("200", seen[1]);
    }

    @Test
    public void postAndPutSendFormBodyDeleteUsesQuery() throws Exception {
        int[] verbs = {RestService.POST, RestService.PUT, RestService.DELETE};
        String[] methods = {"POST", "PUT", "DELETE"};
        for (int i = 0; i < verbs.length; i++) {
            send(new RestService[1], "api/x.json", verbs[i]);
            String[] request = requests.poll(5, TimeUnit.SECONDS);
            assertEquals(methods[i], request[0]);
            // POST and PUT carry the parameters as a form body with no query; DELETE carries them
            // in the query with an empty body.
            boolean inBody = verbs[i] != RestService.DELETE;
            assertEquals(inBody ? "name=a+b%26c&os=Android" : "", request[2]);
            assertEquals(inBody ? null : "name=a+b%26c&os=Android", request[1]);
        }
    }

    @Test
    public void errorStatusKeepsBodyAndCode() throws Exception {
        // With 422 the handler still gets the body, and getResponseCode reports 422.
        status = 422;
        String[] seen = send(new RestService[1], "api/x.json", RestService.POST);
        assertEquals("first line\nsecond line\n", seen[0]);
        assertEquals("422", seen[1]);
    }

    @Test
    public void nullHandlerStillSendsRequest() throws Exception {
        // No handler and no credentials: the request is still made, and no Authorization header is
        // sent.
        RestService service = new RestService(null, null, url("api/voicemails/3/review.json"), RestService.GET);
        service.execute();
        String[] request = requests.poll(5, TimeUnit.SECONDS);
        assertEquals("GET", request[0]);
        assertNull(request[3]);
    }
}
