/*
 * End-to-end checks that push mock requests through one RServlet, started the way a container
 * would start it. start creates temporary files, an object store and a tile folder, and points
 * rf.* system properties at them. It then shows that RContextListener refuses a parser class that
 * does not implement the parser type, registers TestParser, and initialises the servlet with the
 * origin and dir parameters that TestParser.InitHandler reads. The servlet and the registrations
 * are static and shared, so tests that switch an RFactory flag or a system property restore it in
 * a finally block.
 */
package com.esri.rf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.zip.GZIPInputStream;

import jakarta.servlet.ServletContextEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * One test a job, driving RContextListener and RServlet as a container does.
 */
class ServletTest {

    static RServlet servlet;
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("rf").toRealPath();
        Files.writeString(dir.resolve("data.txt"), "0123456789abcdefghij");
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("sub/a.txt"), "a");
        // The sibling file carries the served directory's name in its own name, so the traversal
        // case in namedFolder can address it exactly.
        Files.writeString(dir.getParent().resolve("outside-" + dir.getFileName()), "secret");
        Path store = Files.createTempDirectory("store");
        Files.createDirectories(store.resolve("bucket1"));
        Files.writeString(store.resolve("bucket1/hello.txt"), "hello object");
        Files.createDirectories(store.resolve("services/arcgisoutput"));
        Files.writeString(store.resolve("services/arcgisoutput/out.txt"), "output");
        // The store gets a bucket1 folder and a services/arcgisoutput folder, which objectStore
        // reads back through directories/ URLs.
        System.setProperty("rf.objectStoreDir", store.toString());
        Path tiles = Files.createTempDirectory("tiles");
        Files.createDirectories(tiles.resolve("World/1/2"));
        Files.write(tiles.resolve("World/1/2/3"), new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 26, '\n' });
        System.setProperty("rf.tileDir", tiles.toString());
        // AdminUser names the user whose requests are left out of usage logging, as
        // usageStatistics checks.
        System.setProperty("AdminUser", "admin");

        MockServletContext context = new MockServletContext();
        context.addInitParameter(RContextListener.REQUEST_PARSER_CLASS_PARAM, String.class.getName());
        // String is configured as the parser class, and an Error rather than an exception is
        // expected because String does not implement the parser type.
        Error refused = assertThrows(Error.class, () -> new RContextListener().contextInitialized(new ServletContextEvent(context)));
        assertTrue(refused.getMessage().contains("does not implement"));
        context.addInitParameter(RContextListener.REQUEST_PARSER_CLASS_PARAM, TestParser.class.getName());
        new RContextListener().contextInitialized(new ServletContextEvent(context));

        MockServletConfig config = new MockServletConfig(context);
        config.addInitParameter("origin", "https://allowed.example");
        config.addInitParameter("dir", dir.toString());
        servlet = new RServlet();
        servlet.init(config);
    }

    static MockHttpServletRequest request(String method, String path, String... params) {
        // Both the URI and the context path start with /app/rest, so the parser sees only the
        // tokens after it. Parameters come as name, value pairs, so an odd count would index past
        // the end of the array.
        MockHttpServletRequest req = new MockHttpServletRequest(method, "/app/rest/" + path);
        req.setContextPath("/app/rest");
        for (int i = 0; i < params.length; i += 2) {
            req.addParameter(params[i], params[i + 1]);
        }
        return req;
    }

    static MockHttpServletRequest get(String path, String... params) {
        return request("GET", path, params);
    }

    static MockHttpServletResponse call(MockHttpServletRequest req) throws Exception {
        MockHttpServletResponse res = new MockHttpServletResponse();
        servlet.service(req, res);
        return res;
    }

    @Test
    void startRegistersTheParserAndRunsInitHandlers() {
        // The multipart handler is registered only by TestParser.InitHandler, so its presence
        // shows the init handler ran during servlet.init.
        assertTrue(RFactory.newParser() instanceof TestParser);
        assertTrue(RFactory.isMultipartRequestHandlerRegistered());
    }

    @Test
    void jsonAnswers() throws Exception {
        // f=json gives compact JSON with a numeric a. pjson switches to text/plain with nosniff
        // and one-space indentation, and callback wraps the JSON as a JavaScript call.
        MockHttpServletResponse res = call(get("json", "f", "json", "a", "1", "b", "x"));
        assertEquals("application/json;charset=UTF-8", res.getContentType());
        assertEquals("{\"a\":1,\"b\":\"x\"}", res.getContentAsString());

        res = call(get("json", "f", "pjson", "a", "1", "b", "x"));
        assertEquals("text/plain;charset=UTF-8", res.getContentType());
        assertEquals("nosniff", res.getHeader("X-Content-Type-Options"));
        assertEquals("{\n \"a\": 1,\n \"b\": \"x\"\n}", res.getContentAsString());

        res = call(get("json", "f", "json", "a", "1", "callback", "cb"));
        assertEquals("application/javascript;charset=UTF-8", res.getContentType());
        assertEquals("cb({\"a\":1});", res.getContentAsString());

        // callback.html wraps the JSON in a textarea page whatever its value, here one with a tab
        // and spaces, for both the object handler and the byte handler.
        res = call(get("json", "f", "json", "a", "1", "callback.html", "text\t area"));
        assertEquals("<html lang=\"en\"><body><textarea>{\"a\":1}</textarea></body></html>", res.getContentAsString());
        res = call(get("bytes", "f", "json", "callback.html", "text\tarea"));
        assertEquals("<html lang=\"en\"><body><textarea>{\"a\":1}</textarea></body></html>", res.getContentAsString());

        // With callbacks disabled, a callback parameter yields a 403 JSON error. The flag is
        // global, so it is turned back on in finally.
        RFactory.setCallbackFunctionsEnabled(false);
        try {
            res = call(get("json", "f", "json", "callback", "cb"));
            assertEquals("{\"error\":{\"code\":403,\"details\":[],\"message\":\"Callback Functions are disabled\"}}",
                    res.getContentAsString());
        } finally {
            RFactory.setCallbackFunctionsEnabled(true);
        }
    }

    @Test
    void errors() throws Exception {
        // The same HttpException comes back as a JSON error body when f=json is given. Without a
        // format it becomes a 409 forward to the common error JSP, with the exception stored as
        // the exception request attribute.
        MockHttpServletResponse res = call(get("fail", "f", "json"));
        assertEquals("{\"error\":{\"code\":409,\"details\":[],\"message\":\"Conflict\"}}", res.getContentAsString());

        MockHttpServletRequest req = get("fail");
        res = call(req);
        assertEquals(409, res.getStatus());
        assertEquals("/www/framework/common/error.jsp", res.getForwardedUrl());
        assertEquals(409, ((HttpException) req.getAttribute("exception")).getErrorCode());

        // A path the parser does not know gives 403. PUT and HEAD on a handler give a 405 JSON
        // error, but HEAD on a named-directory file is answered with 200.
        assertEquals(403, call(get("none")).getStatus());
        assertTrue(call(request("PUT", "json", "f", "json")).getContentAsString().contains("\"code\":405"));
        assertTrue(call(request("HEAD", "json", "f", "json")).getContentAsString().contains("\"code\":405"));
        assertEquals(200, call(request("HEAD", "directories/data/data.txt")).getStatus());

        // OPTIONS answers 200 with an empty body, not the handler's JSON.
        req = request("OPTIONS", "json", "f", "json");
        res = call(req);
        assertEquals(200, res.getStatus());
        assertEquals("", res.getContentAsString());

        // throwServiceUnavailableError(30, null) sets Retry-After to 30 and writes a 503 error
        // body.
        res = call(get("busy", "f", "json"));
        assertEquals("30", res.getHeader("Retry-After"));
        assertTrue(res.getContentAsString().contains("\"code\":503"));

        // With the services directory disabled, a request without a format gets 403 and a JSON
        // request gets an empty object.
        RFactory.disableServicesDirectory(true);
        try {
            assertEquals(403, call(get("json")).getStatus());
            assertEquals("{}", call(get("json", "f", "json")).getContentAsString());
        } finally {
            RFactory.disableServicesDirectory(false);
        }
    }

    @Test
    void htmlView() throws Exception {
        // The view handler forwards to the default template JSP. The RRequest kept on the request
        // afterwards still holds the view title and the breadcrumb the parser added.
        MockHttpServletRequest req = get("view");
        MockHttpServletResponse res = call(req);
        assertEquals(RView.DEFAULT_TEMPLATE_JSP, res.getForwardedUrl());
        RRequest rreq = RRequest.getInstance(req);
        assertEquals("A view", rreq.getView().getTitle());
        assertEquals("View", rreq.getBreadcrumbs().iterator().next().getName());
    }

    @Test
    void staticFile() throws Exception {
        MockHttpServletResponse res = call(get("static/hello.txt"));
        assertEquals("static text\n", res.getContentAsString());
        assertEquals("text/plain", res.getContentType());
    }

    @Test
    void namedFolder() throws Exception {
        // data.txt holds 20 bytes. The ETag from one answer makes the next request return 304.
        // bytes=2-5 is inclusive and returns the four bytes 2345 with Content-Range 2-5/20, and
        // bytes=-3 returns the last three, hij.
        MockHttpServletResponse res = call(get("directories/data/data.txt"));
        assertEquals("0123456789abcdefghij", res.getContentAsString());
        MockHttpServletRequest req = get("directories/data/data.txt");
        req.addHeader("If-None-Match", res.getHeader("ETag"));
        assertEquals(304, call(req).getStatus());

        req = get("directories/data/data.txt");
        req.addHeader("Range", "bytes=2-5");
        res = call(req);
        assertEquals(206, res.getStatus());
        assertEquals("bytes 2-5/20", res.getHeader("Content-Range"));
        assertEquals("2345", res.getContentAsString());

        req = get("directories/data/data.txt");
        req.addHeader("Range", "bytes=-3");
        assertEquals("hij", call(req).getContentAsString());

        // res still holds the earlier range answer here, so If-Range carries the file's own
        // Last-Modified and the range is honoured with 206.
        req = get("directories/data/data.txt");
        req.addHeader("Range", "bytes=2-5");
        req.addHeader("If-Range", res.getHeader("Last-Modified"));
        assertEquals(206, call(req).getStatus());

        // Two ranges produce a multipart/byteranges body in which each part has its own
        // Content-Range and is followed by the MULTIPART_BYTERANGES boundary.
        req = get("directories/data/data.txt");
        req.addHeader("Range", "bytes=0-1,10-11");
        res = call(req);
        assertTrue(res.getContentType().startsWith("multipart/byteranges"));
        assertTrue(res.getContentAsString().contains("bytes 0-1/20\r\n\r\n01\r\n--MULTIPART_BYTERANGES"));
        assertTrue(res.getContentAsString().contains("bytes 10-11/20\r\n\r\nab"));

        req = get("directories/data/data.txt");
        req.addHeader("Range", "bytes=30-");
        res = call(req);
        assertEquals(416, res.getStatus());
        assertEquals("bytes */20", res.getHeader("Content-Range"));

        // A JSON folder listing gives each file an absolute URL built from the mock host, the
        // context path and the folder path.
        res = call(get("directories/data/sub", "f", "json"));
        assertEquals("{\"folders\":[],\"files\":[{\"name\":\"a.txt\",\"url\":\"http://localhost/app/rest/directories/data/sub/a.txt\"}]}",
                res.getContentAsString());

        // A ".." step that would reach the sibling file outside the named directory gives 404.
        assertEquals(404, call(get("directories/data/../outside-" + dir.getFileName())).getStatus());
        // closed is registered with false as its last argument and answers a listing with 400.
        // cache is registered with type CACHE and answers 403 once directory security is on.
        assertTrue(call(get("directories/closed/sub", "f", "json")).getContentAsString().contains("\"code\":400"));
        RFactory.enableDirectoriesSecurity(true);
        try {
            assertTrue(call(get("directories/cache/data.txt", "f", "json")).getContentAsString().contains("\"code\":403"));
        } finally {
            RFactory.enableDirectoriesSecurity(false);
        }
    }

    @Test
    void objectStore() throws Exception {
        // bucket1 is read from the object store folder, and the same range, multi-range and
        // If-Range rules hold with a 12-byte length. A missing object gives 500.
        assertEquals("hello object", call(get("directories/bucket1/hello.txt")).getContentAsString());
        MockHttpServletRequest req = get("directories/bucket1/hello.txt");
        req.addHeader("Range", "bytes=6-11");
        MockHttpServletResponse res = call(req);
        assertEquals(206, res.getStatus());
        assertEquals("object", res.getContentAsString());
        req = get("directories/bucket1/hello.txt");
        req.addHeader("Range", "bytes=0-4,6-11");
        assertTrue(call(req).getContentAsString().contains("bytes 0-4/12\r\n\r\nhello\r\n--MULTIPART_BYTERANGES"));
        req = get("directories/bucket1/hello.txt");
        req.addHeader("Range", "bytes=6-11");
        req.addHeader("If-Range", res.getHeader("Last-Modified"));
        assertEquals(206, call(req).getStatus());
        assertEquals(500, call(get("directories/bucket1/missing.txt")).getStatus());

        // In cloud-native mode only services/arcgisoutput is served. bucket1 and other services
        // paths give 403, and a missing output file still gives 500.
        System.setProperty("rf.cloudNativeObjectStore", "true");
        try {
            assertEquals("output", call(get("directories/services/arcgisoutput/out.txt")).getContentAsString());
            assertEquals(403, call(get("directories/bucket1/hello.txt")).getStatus());
            assertEquals(403, call(get("directories/services/base/resource.ext")).getStatus());
            assertEquals(500, call(get("directories/services/arcgisoutput/missing.txt")).getStatus());
        } finally {
            System.clearProperty("rf.cloudNativeObjectStore");
        }
    }

    @Test
    void tiles() throws Exception {
        // Each tile URL form, including the repeated MapServer one and the REST WMTS path, returns
        // the eight stored bytes as image/png.
        for (String url : new String[] { "services/World/MapServer/tile/1/2/3", "services/World/ImageServer/tile/1/2/3",
                "services/World/MapServer/tile/1/2/3", "services/World/ImageServer/WMTS/tile/1.0.0/World/default/default028mm/1/2/3.png" }) {
            MockHttpServletResponse res = call(get(url));
            assertEquals("image/png", res.getContentType(), url);
            assertEquals(8, res.getContentAsByteArray().length, url);
        }
        // The key-value WMTS form takes TileMatrix, TileRow and TileCol from the query string,
        // here 1, 2 and 3, which resolves to the file World/1/2/3. A column with no file gives
        // 404, and a non-numeric column with f=json gives an empty object.
        MockHttpServletRequest req = get("services/World/MapServer/WMTS");
        req.setQueryString("service=WMTS&style=default&tileMatrixSet=GoogleMapsCompatible&TileMatrix=1&TileRow=2&TileCol=3");
        assertEquals("image/png", call(req).getContentType());
        assertEquals(404, call(get("services/World/MapServer/tile/1/2/4")).getStatus());

        MockHttpServletResponse res = call(get("services/World/MapServer/tile/1/2/x", "f", "json"));
        assertEquals("{}", res.getContentAsString());
    }

    @Test
    void multipartUpload() throws Exception {
        // The form-data body holds an f field, a Name field and a file part. The echoed JSON holds
        // the file as an object with its stored path, client name and content type, and the field
        // under the name it was sent as, Name.
        MockHttpServletRequest req = request("POST", "json");
        req.setContentType("multipart/form-data; boundary=XYZ");
        req.setContent(("--XYZ\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\njson\r\n"
                + "--XYZ\r\nContent-Disposition: form-data; name=\"Name\"\r\n\r\nabc\r\n"
                + "--XYZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhello\r\n--XYZ--\r\n").getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse res = call(req);
        assertTrue(res.getContentAsString().startsWith("{\"file\":{\"uploadedFilePath\":"));
        assertTrue(res.getContentAsString().endsWith("\"clientFileName\":\"up.txt\",\"contentType\":\"text/plain\"},\"Name\":\"abc\"}"));

        RRequest rreq = RRequest.getInstance(req);
        // Lookups on the RRequest ignore case: param("name") finds Name, and
        // getUploadedFile("FILE") finds the file part, whose stored copy holds the uploaded text.
        assertEquals("abc", rreq.param("name"));
        File uploaded = new File(rreq.getMultipartRequestHandler().getUploadedFile("FILE").getUploadedFilePath());
        assertEquals("hello", Files.readString(uploaded.toPath()));
    }

    @Test
    void gzip() throws Exception {
        // With Accept-Encoding gzip the body is compressed and marked with Content-Encoding gzip.
        // Before compression, the HTML handler's runs of spaces and newlines are collapsed to
        // single spaces.
        MockHttpServletRequest req = get("json", "f", "json", "a", "1");
        req.addHeader("Accept-Encoding", "gzip");
        MockHttpServletResponse res = call(req);
        assertEquals("gzip", res.getHeader("Content-Encoding"));
        assertEquals("{\"a\":1}", gunzip(res.getContentAsByteArray()));

        req = get("html");
        req.addHeader("Accept-Encoding", "gzip");
        assertEquals("<p> a b</p>", gunzip(call(req).getContentAsByteArray()));
    }

    /**
     * Decompresses a whole gzip response body and reads it as UTF-8.
     */
    static String gunzip(byte[] bytes) throws Exception {
        return new String(new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void cors() throws Exception {
        // An allowed origin is echoed back with credentials allowed, and an unlisted origin gets
        // no Access-Control-Allow-Origin header. A preflight from an allowed origin lists the
        // allowed methods and allows private-network access.
        MockHttpServletRequest req = get("json", "f", "json");
        req.addHeader("Origin", "https://allowed.example");
        MockHttpServletResponse res = call(req);
        assertEquals("https://allowed.example", res.getHeader("Access-Control-Allow-Origin"));
        assertEquals("true", res.getHeader("Access-Control-Allow-Credentials"));

        req = get("json", "f", "json");
        req.addHeader("Origin", "https://other.example");
        assertNull(call(req).getHeader("Access-Control-Allow-Origin"));

        req = request("OPTIONS", "json");
        req.addHeader("Origin", "https://allowed.example");
        res = call(req);
        assertEquals("GET,HEAD,POST,OPTIONS", res.getHeader("Access-Control-Allow-Methods"));
        assertEquals("true", res.getHeader("Access-Control-Allow-Private-Network"));
    }

    @Test
    void usageStatistics() throws Exception {
        List<String> lines = new ArrayList<String>();
        // Collects the message of every record published to the rest logger. Loggers are JVM-wide,
        // so the handler is removed in finally.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        java.util.logging.Logger.getLogger("rest").addHandler(handler);
        try {
            // A request from the AdminUser user logs nothing, while the same request from another
            // user logs one SERVICE_USED line naming the service, its type and the user.
            call(get("services/Roads/MapServer", "f", "json", "user", "admin"));
            assertTrue(lines.isEmpty());
            call(get("services/Roads/MapServer", "f", "json", "user", "jane"));
            assertEquals(1, lines.size());
            assertTrue(lines.get(0).endsWith("SERVICE_USED Roads.MapServer jane"));
        } finally {
            java.util.logging.Logger.getLogger("rest").removeHandler(handler);
        }
    }
}
