/*
 * Drives HttpRequest.httpRequest against a local JDK HttpServer with four endpoints and records
 * each listener callback in order. A JSON reply with success 1 must reach onSuccess with its
 * fields parsed, and success 0 must reach onError with the server's code and message. An HTTP 503
 * must reach onConnectError with the status and no exception, and an empty body must reach
 * onException. The recorder is read right after the call returns, so the assertions rely on the
 * callbacks having been made by then.
 */
package com.minetia.core.http;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpRequestTest {

    private HttpServer server;
    private String baseUrl;
    /**
     * Content-Type header of each request to /greet, in arrival order.
     */
    private final List<String> requestTypes = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free loopback port and a backlog of 0 takes the system
        // default; the real port is read back after start to build baseUrl.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/greet", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Echoes the posted name inside data, so the test can see the request body arrived
                // intact.
                requestTypes.add(exchange.getRequestHeaders().getFirst("Content-Type"));
                JsonObject request = new Gson().fromJson(read(exchange.getRequestBody()), JsonObject.class);
                JsonObject data = new JsonObject();
                data.addProperty("greeting", "hello " + request.get("name").getAsString());
                JsonObject reply = new JsonObject();
                reply.addProperty("success", 1);
                reply.addProperty("timestamp", 1700000000000L);
                reply.add("data", data);
                answer(exchange, 200, reply.toString());
            }
        });
        server.createContext("/refuse", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                read(exchange.getRequestBody());
                // HTTP 200 but success 0: a refusal in the reply, not a failed connection.
                answer(exchange, 200, "{\"success\":0,\"errorCode\":\"GB3305126\",\"errorMessage\":\"no more likes\"}");
            }
        });
        server.createContext("/empty", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                read(exchange.getRequestBody());
                // An empty body with status 200, which can't be parsed as a reply.
                answer(exchange, 200, "");
            }
        });
        server.createContext("/broken", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                read(exchange.getRequestBody());
                // A non-2xx status whose body isn't JSON.
                answer(exchange, 503, "down");
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stops at once without waiting for open exchanges; each test starts its own server.
        server.stop(0);
    }

    @Test
    public void postedJsonReplyReachesOnSuccess() {
        Recorder recorder = new Recorder();
        RequestBean request = new RequestBean(baseUrl + "/greet", "{\"name\":\"minni\"}", 1, 5,
                BasicResponse.class, RequestBean.HttpMethod.POST);

        HttpRequest.httpRequest(request, recorder);

        assertEquals("[before, success]", recorder.calls.toString());
        // Exactly one request was made, sent as JSON.
        assertEquals("[application/json]", requestTypes.toString());
        BasicResponse<?> response = (BasicResponse<?>) recorder.response;
        assertEquals(1700000000000L, response.getTimestamp());
        // data arrives as a Map and is read by key.
        assertEquals("hello minni", ((Map<?, ?>) response.getData()).get("greeting"));
        // toString must give JSON that parses back to the same success flag and greeting.
        JsonObject again = new Gson().fromJson(response.toString(), JsonObject.class);
        assertEquals(1, again.get("success").getAsInt());
        assertEquals("hello minni", again.getAsJsonObject("data").get("greeting").getAsString());
    }

    @Test
    public void serverErrorsReachTheErrorCallbacks() {
        Recorder refused = new Recorder();
        HttpRequest.httpRequest(new RequestBean(baseUrl + "/refuse", "{}", 1, 5,
                BasicResponse.class, RequestBean.HttpMethod.POST), refused);
        assertEquals("[before, error]", refused.calls.toString());
        assertEquals("GB3305126", refused.response.getErrorCode());
        assertEquals("no more likes", refused.response.getErrorMessage());

        Recorder broken = new Recorder();
        HttpRequest.httpRequest(new RequestBean(baseUrl + "/broken", "{}", 1, 5,
                BasicResponse.class, RequestBean.HttpMethod.POST), broken);
        // The status code comes through, but no response object is built and no exception is
        // reported.
        assertEquals("[before, connectError 503]", broken.calls.toString());
        assertNull(broken.response);
        assertTrue(broken.exceptions.isEmpty());

        Recorder empty = new Recorder();
        HttpRequest.httpRequest(new RequestBean(baseUrl + "/empty", "{}", 1, 5,
                BasicResponse.class, RequestBean.HttpMethod.POST), empty);
        // An empty body lands in onException, not onError.
        assertEquals("[before, exception]", empty.calls.toString());
    }

    /**
     * Drains the request body to its end; every handler calls it before answering, even when the
     * content is unused.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The exact byte count is sent as length; with the JDK server a length of 0, as for
        // /empty, means a chunked body, which here ends at once.
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        // Closing the body stream completes the exchange.
        out.close();
    }

    /**
     * Records callback names in call order, plus the last response and every exception; onTimeOut
     * is recorded too, though no test expects it.
     */
    private static class Recorder implements HttpListener<IResponseBean> {
        final List<String> calls = new ArrayList<>();
        final List<Exception> exceptions = new ArrayList<>();
        IResponseBean response;

        @Override
        public void onDoBeforeRequest(RequestBean request) {
            calls.add("before");
        }

        @Override
        public void onSuccess(RequestBean request, IResponseBean response) {
            calls.add("success");
            this.response = response;
        }

        @Override
        public void onError(RequestBean request, IResponseBean response) {
            calls.add("error");
            this.response = response;
        }

        @Override
        public void onTimeOut(RequestBean request, Exception e) {
            calls.add("timeout");
            exceptions.add(e);
        }

        @Override
        public void onException(RequestBean request, Exception e) {
            calls.add("exception");
            exceptions.add(e);
        }

        @Override
        public void onConnectError(RequestBean request, int code) {
            calls.add("connectError " + code);
        }
    }
}
