/*
 * Unit checks of the framework's request helpers, each built on a lite RRequest that wraps Spring
 * mock request and response objects. The rreq helpers create that instance and store it as a
 * request attribute under RRequest.NAME, so code that fetches the RRequest from the servlet
 * request finds the same one. The tests cover JSON value conversion, parameter filtering, base
 * URLs behind proxies, token lookup order, pretty-printing, format names, uploaded-file JSON,
 * resource access, ETags, error forwarding, file fragments and the request and response wrappers.
 */
package com.esri.rf;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.UserRoles;
import com.esri.rf.multipart.UploadedFile;
import com.esri.rf.util.AppUtil;
import com.esri.rf.util.RUtil;
import com.esri.rf.util.RequestWrapper;
import com.esri.rf.util.ResponseWrapper;

import jakarta.servlet.http.Cookie;

import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The rules that the jobs rest on.
 */
class RulesTest {

    static RRequest rreq(MockHttpServletRequest req, MockHttpServletResponse res) {
        RRequest rreq = RRequest.newLiteInstance(req, res, null);
        req.setAttribute(RRequest.NAME, rreq);
        return rreq;
    }

    static RRequest rreq(MockHttpServletRequest req) {
        return rreq(req, new MockHttpServletResponse());
    }

    @Test
    void toJsonValue() {
        // Trimmed integer text becomes a Long, but the leading zero keeps "007" a string. Exponent
        // text becomes a Double. A value past double range, such as 1e400, stays a string.
        assertEquals(42L, RUtil.toJsonValue(" 42 "));
        assertEquals("007", RUtil.toJsonValue("007"));
        assertEquals(-300.0, RUtil.toJsonValue("-3.0e2"));
        assertEquals("1e400", RUtil.toJsonValue("1e400"));
        // Keywords match regardless of case: TRUE becomes a Boolean and NULL becomes null. Blank
        // input also gives null, and any other word stays a string.
        assertEquals(Boolean.TRUE, RUtil.toJsonValue("TRUE"));
        assertEquals("yes", RUtil.toJsonValue("yes"));
        // Text that parses as JSON becomes a JSONObject or JSONArray, while malformed JSON such as
        // "{bad" or "{a:}" comes back as the raw string.
        assertEquals(1, ((JSONObject) RUtil.toJsonValue("{\"a\":1}")).getInt("a"));
        assertEquals(2, ((org.json.JSONArray) RUtil.toJsonValue("[1,2]")).length());
        assertEquals("{bad", RUtil.toJsonValue("{bad"));
        assertEquals("{a:}", RUtil.toJsonValue("{a:}"));
        assertNull(RUtil.toJsonValue("NULL"));
        assertNull(RUtil.toJsonValue("  "));
    }

    @Test
    void paramsToJson() {
        MockHttpServletRequest req = new MockHttpServletRequest();
        req.addParameter("f", "json");
        req.addParameter("Callback", "cb");
        req.addParameter("callback.html", "x");
        req.addParameter("searchText", "123");
        req.addParameter("count", "5");
        req.addParameter("empty", "");
        JSONObject json = RUtil.paramsToJson(req);
        // Of the six parameters only count and searchText survive. The f parameter, the callback
        // name in any case, callback.html and the empty value are all dropped. count becomes 5L,
        // but searchText stays the string "123" even though that text would convert to a number.
        assertEquals(2, json.length());
        assertEquals(5L, json.get("count"));
        assertEquals("123", json.get("searchText"));
    }

    @Test
    void baseUrlsBehindProxies() {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/app/rest/echo");
        RRequest rreq = rreq(req);
        // With no proxy headers, /app/rest/echo gives the base URL /app/rest, and the absolute
        // base is the mock request's scheme and host.
        assertEquals("/app/rest", RUtil.baseUrl(rreq));
        assertEquals("http://localhost", RUtil.absoluteBaseUrl(rreq));

        // The header is added to the same rreq and changes the next results, so these helpers read
        // the headers on every call. The forwarded context's path gives the base URL and its
        // origin gives the absolute base.
        req.addHeader("X-Forwarded-Request-Context", "https://pub.example/gis/rest/echo");
        assertEquals("/gis/rest", RUtil.baseUrl(rreq));
        assertEquals("https://pub.example", RUtil.absoluteBaseUrl(rreq));

        req = new MockHttpServletRequest("GET", "/app/rest/echo");
        // Only the first X-Forwarded-Host entry is used as the host, and the path stays as the
        // request gave it.
        req.addHeader("X-Forwarded-Host", "pub.example, proxy2");
        rreq = rreq(req);
        assertEquals("/app/rest", RUtil.baseUrl(rreq));
        assertEquals("http://pub.example", RUtil.absoluteBaseUrl(rreq));

        // A default web context URL takes precedence over the forwarded host: its path /portal
        // followed by /rest becomes the base URL, and its origin becomes the absolute base.
        rreq.setDefaultWebContextUrl("https://web.example/portal");
        assertEquals("/portal/rest", RUtil.baseUrl(rreq));
        assertEquals("https://web.example", RUtil.absoluteBaseUrl(rreq));
    }

    @Test
    void tokenFromRequestInOrder() {
        // Each added source takes precedence over the ones added before it: first the agstoken
        // cookie, then the token parameter, then the bearer value of the custom authorization
        // header. An Authorization header written with lowercase "bearer" is not taken, while
        // "Bearer" in the standard header wins over all the others.
        MockHttpServletRequest req = new MockHttpServletRequest();
        req.setCookies(new Cookie("agstoken", "fromCookie"));
        assertEquals("fromCookie", RUtil.getTokenFromRequest(rreq(req)));
        req.addParameter("token", "fromParam");
        assertEquals("fromParam", RUtil.getTokenFromRequest(rreq(req)));
        req.addHeader("X-Esri-Authorization", "Bearer fromEsriHeader");
        assertEquals("fromEsriHeader", RUtil.getTokenFromRequest(rreq(req)));
        req.addHeader("Authorization", "bearer ignored");
        assertEquals("fromEsriHeader", RUtil.getTokenFromRequest(rreq(req)));
        req.removeHeader("Authorization");
        req.addHeader("Authorization", "Bearer fromHeader");
        assertEquals("fromHeader", RUtil.getTokenFromRequest(rreq(req)));
    }

    @Test
    void prettyPrintedJsonBytes() throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest();
        req.addParameter("f", "pjson");
        MockHttpServletResponse res = new MockHttpServletResponse();
        // With f=pjson, jsonBytesResponse re-indents the raw bytes by one space per level. Commas,
        // braces, colons and an escaped quote inside strings are left as they are, and the empty
        // object still gets an indented blank line.
        rreq(req, res).jsonBytesResponse("{\"a\":[1,\"x,y\"],\"s\":\"q\\\"}:\",\"o\":{}}".getBytes());
        assertEquals("{\n \"a\": [\n  1,\n  \"x,y\"\n ],\n \"s\": \"q\\\"}:\",\n \"o\": {\n  \n }\n}", res.getContentAsString());
    }

    @Test
    void formatNames() {
        // A null name means HTML, and names match without case, so PJSON maps to JSON. An unknown
        // name such as csv gives CUSTOM, but a name that is not a plain word, such as "(", falls
        // back to HTML.
        assertEquals(RFormat.HTML, RFormat.getFormat(null));
        assertEquals(RFormat.JSON, RFormat.getFormat("PJSON"));
        assertEquals(RFormat.KMZ, RFormat.getFormat("Kmz"));
        assertEquals(RFormat.CUSTOM, RFormat.getFormat("csv"));
        assertEquals(RFormat.HTML, RFormat.getFormat("("));
    }

    @Test
    void uploadedFileJsonRoundTrip() {
        UploadedFile file = new UploadedFile.Builder("/tmp/u.bin").clientFileName("u.txt").contentType("text/plain")
                .fileSize(5).build();
        // Converting to JSON and back keeps every field that toString shows. A JSON object holding
        // only the path yields a null name, a null type and a size of -1.
        assertEquals(file.toString(), UploadedFile.fromJson((JSONObject) file.toJson()).toString());
        assertEquals("/tmp/u.bin, null, null, -1",
                UploadedFile.fromJson(new JSONObject("{\"uploadedFilePath\":\"/tmp/u.bin\"}")).toString());
    }

    @Test
    void resourceAccess() {
        // With security off, access is granted. With it on, a user holding only the user role is
        // refused under the first rf.authTier value but allowed under WEB_ADAPTOR, and under the
        // first value a user with no roles is allowed.
        RRequest rreq = rreq(new MockHttpServletRequest());
        rreq.set("userRoles", new UserRoles("jane", new String[] { "user" }));
        rreq.setSecurityEnabled(false);
        System.setProperty("rf.authTier", "ARCGIS_PORTAL");
        try {
            assertTrue(AppUtil.isResourceAccessiable(rreq));
            rreq.setSecurityEnabled(true);
            assertFalse(AppUtil.isResourceAccessiable(rreq));
            System.setProperty("rf.authTier", "WEB_ADAPTOR");
            assertTrue(AppUtil.isResourceAccessiable(rreq));
            System.setProperty("rf.authTier", "ARCGIS_PORTAL");
            rreq.set("userRoles", new UserRoles("jane", new String[0]));
            assertTrue(AppUtil.isResourceAccessiable(rreq));
        } finally {
            // rf.authTier is a JVM-wide system property, so it is cleared even when an assertion
            // fails, keeping later tests from seeing it.
            System.clearProperty("rf.authTier");
        }
    }

    @Test
    void etags() throws Exception {
        // getQuotedETag adds the missing closing quote, and getUnQuotedETag strips the quotes but
        // keeps the weak W/ prefix.
        assertEquals("\"abc\"", RUtil.getQuotedETag("\"abc"));
        assertEquals("W/x", RUtil.getUnQuotedETag("W/\"x\""));

        MockHttpServletRequest req = new MockHttpServletRequest();
        req.addHeader("If-None-Match", "\"abc\"");
        MockHttpServletResponse res = new MockHttpServletResponse();
        // A matching If-None-Match sets status 304 and echoes the quoted ETag. A mismatch on the
        // tiles variant leaves status 200 and sets no ETag header.
        assertTrue(rreq(req, res).etagMatch("abc"));
        assertEquals(304, res.getStatus());
        assertEquals("\"abc\"", res.getHeader("ETag"));

        res = new MockHttpServletResponse();
        assertFalse(rreq(req, res).etagMatchTiles("abd"));
        assertEquals(200, res.getStatus());
        assertNull(res.getHeader("ETag"));
    }

    @Test
    void htmlForwardElseThrowHE() throws Exception {
        RRequest rreq = rreq(new MockHttpServletRequest());
        rreq.setFormat(RFormat.JSON);
        RView view = RView.newInstance("/c.jsp", "t");
        HttpException he = new HttpException(404, "gone");
        // In JSON format nothing is forwarded. An HttpException is rethrown as the same object, a
        // TimeoutException cause or a message like "timeout exceeded" becomes 503, and any other
        // exception becomes 500 carrying the given message.
        assertSame(he, assertThrows(HttpException.class, () -> rreq.htmlForwardElseThrowHE("m", view, he)));
        assertEquals(503, assertThrows(HttpException.class,
                () -> rreq.htmlForwardElseThrowHE("m", view, new Exception(new TimeoutException()))).getErrorCode());
        assertEquals(503, assertThrows(HttpException.class,
                () -> rreq.htmlForwardElseThrowHE("m", view, new Exception("timeout exceeded"))).getErrorCode());
        HttpException other = assertThrows(HttpException.class,
                () -> rreq.htmlForwardElseThrowHE("m", view, new IllegalStateException("x")));
        assertEquals(500, other.getErrorCode());
        assertEquals("m", other.getMessage());

        MockHttpServletResponse res = new MockHttpServletResponse();
        RRequest html = rreq(new MockHttpServletRequest(), res);
        html.setFormat(RFormat.HTML);
        html.addErrorMessage("first");
        // In HTML format the message is placed before earlier error messages, and the forward goes
        // to the default template JSP rather than to the view's own page.
        html.htmlForwardElseThrowHE("m", view, null);
        assertEquals("[m, first]", html.getErrorMessages().toString());
        assertEquals(RView.DEFAULT_TEMPLATE_JSP, res.getForwardedUrl());
    }

    @Test
    void fileFragmentWritesOnlyItsLength() throws Exception {
        Path file = Files.createTempFile("fragment", ".bin");
        Files.writeString(file, "0123456789");
        MockHttpServletResponse res = new MockHttpServletResponse();
        // Offset 2 with length 5 on the ten-character file yields characters 2 through 6, which is
        // "23456".
        rreq(new MockHttpServletRequest(), res).writeFileFragment(FileChannel.open(file), 2, 5, null, false);
        assertEquals("23456", res.getContentAsString());
    }

    @Test
    void requestAndResponseWrappers() throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/app/rest/echo");
        req.setCharacterEncoding("UTF-8");
        // The parameter name is the UTF-8 bytes of é read as ISO-8859-1, as a wrong-charset decode
        // would produce it. A wrapper built with true turns the name back into é, and the value is
        // still found under it.
        req.addParameter(new String("\u00e9".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1), "x");
        RequestWrapper wrapper = new RequestWrapper(req, true);
        String name = wrapper.getParameterNames().nextElement();
        assertEquals("\u00e9", name);
        assertEquals("x", wrapper.getParameter(name));

        MockHttpServletResponse res = new MockHttpServletResponse();
        ResponseWrapper resWrapper = new ResponseWrapper(req, res);
        // flushBuffer on the wrapper pushes the writer's buffered text through to the mock
        // response and commits it.
        resWrapper.getWriter().write("x");
        resWrapper.flushBuffer();
        assertTrue(res.isCommitted());
        assertEquals("x", res.getContentAsString());
    }
}
