/*
 * Static helpers for the REST layer. They work out the public base URL from proxy headers and the
 * servlet request, and read parameters, headers, cookies and tokens without regard to case. They
 * turn request text into typed JSON values, escape text for HTML, XML, URLs and JSON, and write
 * JSON responses. The cookie helpers take their path from baseUrl, and paramsToJson and
 * csvToJsonArray rely on toJsonValue. jsonObjectResponse and jsonBytesResponse choose the content
 * type, optional callback wrapping and pretty printing, and they share one static JSON content
 * type that is set once, lazily, for the whole process.
 */
package com.esri.rf.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.util.CookieFactory;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.rf.HttpException;
import com.esri.rf.RFactory;
import com.esri.rf.RRequest;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

public class RUtil {

	/**
	 * Shared by every helper and replaceable through setLogger, which is a plain static
	 * assignment.
	 */
	private static Logger logger = Logger.getLogger("arcgis.handlers.rest");
	/**
	 * Parameter names that match this pattern as a whole string, ignoring case (searchtext,
	 * SingleKey, or Single…Line…Input), keep their first value as a raw string in paramsToJson.
	 * Search text such as 123 or true is therefore not turned into a number or boolean.
	 */
	private static final String specialFieldsRegex = "(?i)^(searchtext)|(Single.*Line.*Input)|(SingleKey)";
	/**
	 * Set by the first response that reaches the default JSON branch, then reused by both response
	 * writers. The two writers fill it from different settings, so whichever runs first decides
	 * the value for the rest of the process.
	 */
	private static String jsonContentType = null;

	public static final String APPLICATION_JSON_CONTENT_TYPE = "application/json;charset=UTF-8";
	public static final String TEXT_PLAIN_CONTENT_TYPE = "text/plain;charset=UTF-8";
	public static final String APPLICATION_JS_CONTENT_TYPE = "application/javascript;charset=UTF-8";
	public static final String GEO_JSON_CONTENT_TYPE = "application/geo+json;charset=UTF-8";
	public static final String TEXT_HTML_CONTENT_TYPE = "text/html;charset=UTF-8";
	public static final String TEXT_XML_CONTENT_TYPE = "text/xml;charset=UTF-8";
	public static final String STREAM_CONTENT_TYPE = "application/octet-stream";
	public static final String FORM_URL_ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded";

	/**
	 * Used with matches(), so the whole job id must consist of letters, digits, underscores and
	 * hyphens.
	 */
	private static final Pattern JOBID_PATTERN = Pattern.compile("[a-zA-Z0-9_-]+");

	public static Logger logger() {
		return logger;
	}

	public static void setLogger(Logger logger) {
		RUtil.logger = logger;
	}

	/**
	 * Returns the path of the REST root for building relative links and cookie paths. It takes the
	 * first non-empty source among the default web context (for proxied requests), the
	 * request-context header, a header named GET, and the container's request URL. It keeps only
	 * the first path segment and appends /rest. If none of these yields a path, it uses the
	 * url-base header, then the bare context path.
	 */
	public static String baseUrl(RRequest rreq) {
		HttpServletRequest req = rreq.getRequest();

		String xfContextUrl = null;
		String xForwardedHost = null;
		// X-Forwarded-For alone is enough to mark the request as proxied. The value is
		// HTML-escaped by nonEmptyString, but only whether it is empty matters here.
		xForwardedHost = nonEmptyString(req.getHeader("X-Forwarded-Host"), req.getHeader("X-Forwarded-For"));
		boolean isRequestFromReverseProxy = !isEmptyString(xForwardedHost);

		// get the context url from the
		// 'x-forwarded-request-context' header
		xfContextUrl = req.getHeader("X-Forwarded-Request-Context");

		// An explicit X-Forwarded-Host replaces even a supplied request-context header with the
		// configured default web context URL, when one is configured.
		if ((!isEmptyString(req.getHeader("X-Forwarded-Host")))
				&& !isEmptyString(rreq.getDefaultWebContextUrl())) {
			xfContextUrl = rreq.getDefaultWebContextUrl();
		}

		// A request proxied only through X-Forwarded-For falls back to the default web context
		// when no context header was sent. The result may still be empty, and then the next
		// fallbacks apply.
		if ((isEmptyString(xfContextUrl)) && isRequestFromReverseProxy) {
			xfContextUrl = rreq.getDefaultWebContextUrl();
		}

		// Reads a header literally named GET before falling back to the container's own request
		// URL.
		if (isEmptyString(xfContextUrl)) {
			// Parse out the boot request URL
			xfContextUrl = req.getHeader("GET");
		}

		if (isEmptyString(xfContextUrl)) {
			// Parse out the request URL
			xfContextUrl = req.getRequestURL().toString();
		}

		if (!isEmptyString(xfContextUrl)) {
			// stripe http[s]://domain:port/ from xfContextUrl string
			int idx = xfContextUrl.indexOf("//");
			idx = xfContextUrl.indexOf("/", idx + 2);
			int idx2 = xfContextUrl.indexOf("/", idx + 1);
			if (idx > 0) {
				return xfContextUrl.substring(idx, (idx2 != -1) ? idx2 : xfContextUrl.length()) + "/rest";
			}
		}

		// get the context url from the
		// 'x-forwarded-url-base' header
		String xfUrlBase = req.getHeader("X-Forwarded-Url-Base");
		if (!isEmptyString(xfUrlBase)) {
			return xfUrlBase + "/rest";
		}

		// Unlike the other branches, this one adds no /rest suffix. For a root deployment the
		// servlet context path is the empty string, which is returned as is.
		String cpath = rreq.getRequest().getContextPath();
		return (cpath == null) ? "/" : cpath;
	}

	public static String absoluteBaseUrl(RRequest rreq) {
		return absoluteBaseUrl(rreq, false);
	}

	public static String absoluteBaseUrl(RRequest rreq, boolean checkNewRequestContext) {
		HttpServletRequest req = rreq.getRequest();

		String xfContextUrl = null;
		String xForwardedHost = null;
		boolean replaceHost = true;

		// Looked at only when the caller asks. When used, its host is kept as is.
		if (checkNewRequestContext) {
			xfContextUrl = req.getHeader("X-Forwarded-New-Request-Context");
			replaceHost = false;
		}

		if (isEmptyString(xfContextUrl)) {
			xfContextUrl = req.getHeader("X-Forwarded-Request-Context");
		}

		xForwardedHost = nonEmptyString(req.getHeader("X-Forwarded-Host"), req.getHeader("X-Forwarded-For"));
		boolean isRequestFromReverseProxy = !isEmptyString(xForwardedHost);


		// Same override as in baseUrl: an explicit forwarded host plus a configured default web
		// context wins over any context header.
		if ((!isEmptyString(req.getHeader("X-Forwarded-Host")))
				&& !isEmptyString(rreq.getDefaultWebContextUrl())) {
			xfContextUrl = rreq.getDefaultWebContextUrl();
			replaceHost = false;
		}
		
		// Unlike baseUrl, this branch also requires a non-empty default web context URL, so the
		// header and request-URL fallbacks can still run.
		if ((isEmptyString(xfContextUrl)) && isRequestFromReverseProxy
				&& ((!isEmptyString(rreq.getDefaultWebContextUrl())))) {
			xfContextUrl = rreq.getDefaultWebContextUrl();
			replaceHost = false;
		}
		
		if (isEmptyString(xfContextUrl)) {
			// Parse out the boot request URL
			xfContextUrl = req.getHeader("GET");
		}

		if (isEmptyString(xfContextUrl)) {
			// Parse out the request URL
			xfContextUrl = req.getRequestURL().toString();
		}

		// Read again without the X-Forwarded-For fallback, so only an explicit forwarded host
		// causes a host rewrite.
		xForwardedHost = nonEmptyString(req.getHeader("X-Forwarded-Host"), req.getHeader("x-forwarded-host"));
		if ((!isEmptyString(xForwardedHost)) && replaceHost) {
			// Chained proxies send a comma-separated list. Only the first entry is kept, so
			// "pub.example, proxy2" gives "pub.example".
			if (xForwardedHost.indexOf(",") > 0) {// parse to get only the host
				xForwardedHost = xForwardedHost.split(",")[0].trim();
			}
			
			xfContextUrl = xfContextUrl.replaceFirst("(://.*/)", "://" + xForwardedHost + "/");
		}

		// Cuts at the first slash after "//". With no such slash, the whole string is kept.
		if (!isEmptyString(xfContextUrl)) {
			// we need to keep upto http[s]://domain:port/ from xfContextUrl
			int idx = xfContextUrl.indexOf("//");
			idx = xfContextUrl.indexOf("/", idx + 2);
			idx = (idx < 0) ? xfContextUrl.length() : idx;
			xfContextUrl = xfContextUrl.substring(0, idx);
		}

		return xfContextUrl;
	}

	/**
	 * Example: base "/arcgis/rest", directory "out", path "a b/c.png" gives
	 * "/arcgis/rest/directories/out/a%20b/c.png". Slashes in both parts are kept because encodeUrl
	 * keeps path separators by default.
	 */
	public static String directoryFileUrl(RRequest rreq, String directoryName, String relativeFilePath) {
		return baseUrl(rreq) + "/directories/" + encodeUrl(directoryName) + "/" + encodeUrl(relativeFilePath);
	}

	/**
	 * Writes the CORS response headers. Vary is always set. Preflight allow-lists are sent for any
	 * OPTIONS request. The Origin is echoed back with credentials only when RFactory allows it,
	 * and then the private-network header is added for preflights.
	 */
	public static void processOriginHeader(HttpServletRequest req, HttpServletResponse res) {

		// Force caches to inspect the 'Origin' header before serving a content
		// from a CORS endpoint even if the URL does not change

		res.setHeader("Vary", "Origin");

		// Return other preflight information

		if ("options".equalsIgnoreCase(req.getMethod())) {
			// These are sent for every OPTIONS request, even one without an Origin or from a
			// rejected origin. The method is compared with "options", ignoring case.
			res.setHeader("Access-Control-Allow-Headers", "Content-Type, X-Esri-Authorization, Authorization");
			res.setHeader("Access-Control-Allow-Methods", "GET,HEAD,POST,OPTIONS");
		}

		String origin = req.getHeader("Origin");

		// Not a CORS request?
		if (origin == null)
			return;

		// A rejected origin gets no Access-Control-Allow-Origin header, so a browser will not
		// expose the response to the calling page.
		boolean allowed = RFactory.isOriginAllowed(origin);

		if (allowed) {
			res.setHeader("Access-Control-Allow-Origin", origin);
			// Allowing credentials requires a specific echoed origin rather than "*" under the
			// CORS rules, which is why the request's Origin is returned verbatim.
			res.setHeader("Access-Control-Allow-Credentials", "true");

			if (req.getMethod().equalsIgnoreCase("OPTIONS")) { // CORS preflight
				boolean allow = true;
				// Private-network access follows the security config's internet CORS flag. It
				// stays "true" when there is no config or when reading it throws.
				try {
					SecurityConfig secConfig = SiteManager.getInstance().getSecurityManager().getSecurityConfig();
					if (null != secConfig) {
						allow = secConfig.isAllowInternetCORS();
					}

					res.setHeader("Access-Control-Allow-Private-Network", String.valueOf(allow));
				} catch (Exception ignore) {
					res.setHeader("Access-Control-Allow-Private-Network", "true");
				}
			}
		}
	}

	/**
	 * Tries an exact-name lookup first, which is cheap and takes the container's first value. Only
	 * when that finds nothing does it scan every name, ignoring case. A null name or request gives
	 * null.
	 */
	public static String getParamIgnoreCase(String paramName, HttpServletRequest req) {
		if (paramName == null || req == null) {
			return null;
		} else {
			String val = req.getParameter(paramName);
			if (val != null) {
				return val;
			}
			// The scan returns the first case-insensitive match in the map's iteration order, so
			// with both Foo and FOO present the result depends on the container's map. An empty
			// value array gives null.
			Map<String, String[]> params = req.getParameterMap();
			for (String name : params.keySet()) {
				if (paramName.equalsIgnoreCase(name)) {
					String[] vals = params.get(name);
					return RUtil.isEmptyArray(vals) ? null : vals[0];
				}
			}
			return null;
		}
	}

	/**
	 * Only a request whose content type is exactly "application/octet-stream", with no charset
	 * suffix, is looked at. Its request URI is split into &-separated name=value pairs. Any other
	 * request, or no matching name, gives null.
	 */
	private static String getParamFromRequestURIIgnoreCase(String paramName, HttpServletRequest req) {
		if (null != req && null != req.getContentType()
				&& req.getContentType().equals(STREAM_CONTENT_TYPE)) {
			Map<String, String> params = getRequestUrlParamMap(req.getRequestURI());
			for (String name : params.keySet()) {
				if (paramName.equalsIgnoreCase(name)) {
					return params.get(name);
				}
			}
		}
		return null;
	}

	/**
	 * Splits on & and then on =, taking the first two pieces of each pair. A later duplicate name
	 * overwrites an earlier one in the map.
	 */
	private static Map<String, String> getRequestUrlParamMap(String query) {
		String[] params = query.split("&");
		Map<String, String> map = new HashMap<String, String>();
		for (String param : params) {
			String name = param.split("=")[0];
			String value = param.split("=")[1];
			map.put(name, value);
		}
		return map;
	}

	/**
	 * A request parameter with the exact given name takes precedence and is returned in place of
	 * any header. Otherwise the header names are scanned, ignoring case, and the first match's
	 * value is returned.
	 */
	public static String getHeaderIgnoreCase(String headerName, HttpServletRequest req) {
		if (headerName == null || req == null) {
			return null;
		} else {
			String val = req.getParameter(headerName);
			if (val != null) {
				return val;
			}
			Enumeration<String> headerNames = req.getHeaderNames();
			while (headerNames.hasMoreElements()) {
				String name = headerNames.nextElement();
				if (name.equalsIgnoreCase(headerName)) {
					return req.getHeader(name);
				}
			}
			return null;
		}
	}

	/**
	 * The cookie name is used as a case-insensitive regular expression, and the first matching
	 * cookie wins. An absent cookie, or a request with no cookies, gives "" rather than null.
	 */
	public static String getCookie(String cookieName, HttpServletRequest req) {
		String cookieValue = "";
		Cookie[] cookies = req.getCookies();
		if (cookies == null)
			return cookieValue;
		for (Cookie c : cookies) {
			if (c.getName().matches("(?i)" + cookieName)) {
				cookieValue = c.getValue();
				break;
			}
		}
		return cookieValue;
	}

	/**
	 * A cookie with the same name and path and a max-age of 0 tells the browser to remove the
	 * stored one. The path comes from baseUrl, the same as in addCookie, so the two line up.
	 */
	public static void deleteCookie(String cookieName, RRequest rreq) {
		Cookie c = new Cookie(cookieName, "");
		c.setPath(RUtil.baseUrl(rreq));
		c.setMaxAge(0);
		rreq.getResponse().addCookie(c);
	}

	/**
	 * Same as the two-argument form, but can also set a domain, which must match the domain the
	 * cookie was stored under for the browser to remove it.
	 */
	public static void deleteCookie(String cookieName, RRequest rreq, boolean setDomain) {
		Cookie c = new Cookie(cookieName, "");
		c.setPath(RUtil.baseUrl(rreq));
		if (setDomain) {
			String baseURL = RUtil.absoluteBaseUrl(rreq);
			// Prefers the host parsed from the URL-decoded absolute base URL and falls back to
			// parsing the raw string when decoding yields no host.
			String hostName = RUtil.getHostNameFromURL(baseURL, true) == null
					? RUtil.getHostNameFromURL(baseURL, false) : RUtil.getHostNameFromURL(baseURL, true);
			c.setDomain(hostName);
		}
		c.setMaxAge(0);
		rreq.getResponse().addCookie(c);
	}

	/**
	 * Builds the cookie through CookieFactory. If that throws, a plain cookie marked HttpOnly is
	 * used instead. Either way the path comes from baseUrl, the lifetime from expirationTime in
	 * seconds, and SameSite is set to Lax.
	 */
	public static void addCookie(String cookieName, String cookieValue, int expirationTime, RRequest rreq) {
		Cookie c = null;
		try {
			c = CookieFactory.createNewCookie(cookieName, cookieValue);
		} catch (AdminException e) {
			logger().log(Level.FINEST, e.getMessage());
			c = new Cookie(cookieName, cookieValue);
			c.setHttpOnly(true);
		}
		c.setPath(RUtil.baseUrl(rreq));
		c.setMaxAge(expirationTime);
		c.setAttribute("SameSite", "Lax");
		rreq.getResponse().addCookie(c);
	}

	/**
	 * Builds a JSON object from the request parameters, using only the first value of each name.
	 * Format and callback names are dropped. The special search fields stay raw strings. Every
	 * other value goes through toJsonValue, and a name is left out entirely when its value comes
	 * back null (empty, blank or "null").
	 */
	public static JSONObject paramsToJson(HttpServletRequest req) {
		JSONObject json = new JSONObject();
		if (req == null) {
			return json;
		}
		Map<String, String[]> params = req.getParameterMap();
		for (String name : params.keySet()) {

			// skip the 'f' parameter
			// skip 'callback' parameter also
			// regex match is case-insensitive
			String regex = "(?i)^f|" + RRequest.CALLBACK + "|" + Matcher.quoteReplacement(RRequest.CALLBACK_HTML)
					+ "$";
			if (name.matches(regex)) {
				continue;
			}

			String[] vals = params.get(name);
			if (RUtil.isEmptyArray(vals)) {
				continue;
			}

			// check some exceptions
			if (name.matches(specialFieldsRegex) && vals[0] != null) {
				json.put(name, vals[0]);
				continue;
			}

			// For example, ?count=5&flag=true&where=1=1 gives
			// {"count":5,"flag":true,"where":"1=1"}.
			Object value = toJsonValue(vals[0]);
			if (value == null) {
				continue;
			}

			json.put(name, value);
		}
		return json;

	}

	/**
	 * Turns request text into the most specific JSON value, in this order: integer Long, then
	 * Double, then Boolean, then JSONObject or JSONArray, else the trimmed string. Empty, blank or
	 * "null" input gives null.
	 */
	public static Object toJsonValue(String strVal) {
		if (isEmptyString(strVal) || (strVal.equalsIgnoreCase("null"))) {
			return null;
		}

		// Trimming comes after the null test. "   " gives null, but " null " falls through every
		// branch and comes back as the string "null".
		strVal = strVal.trim();

		// We want to preserve numbers of the form 00000234
		// si that they do not get converted to octals

		try {
			// Convert to long (if possible)

			if (strVal.matches("([\\+-]?\\d+)")) {
				if (strVal.matches("[\\+-]?0\\d+")) { // has leading zeroes?
					return strVal;
				}
				return Long.parseLong(strVal);
			}

			// Accepts ".5", "1.25", "-3.0e2" and "1e3", but not "1." or "1e". The leading-zero
			// rule does not apply here, so "0.5" gives 0.5.
			if (strVal.matches("([\\+-]?\\d*\\.\\d+)([eE][\\+-]?\\d+)?")
					|| strVal.matches("([\\+-]?\\d+)([eE][\\+-]?\\d+)")) {
				Double d = Double.parseDouble(strVal);
				// An overflow such as "1e400" parses to infinity. It is not returned as a number
				// and ends up as the string.
				if (!d.isInfinite()) {
					return d;
				}
			}
		} catch (NumberFormatException e) {
			return strVal;
		}

		// Only the whole words true or false, in any case, become booleans. "yes" or "1" do not.
		if (strVal.matches("(?i)(true|false)")) {
			return Boolean.parseBoolean(strVal);
		}

		// A brace-wrapped string that fails to parse is only logged. It falls through to the array
		// test, which it cannot pass, and is returned as a string.
		if (isJsonString(strVal)) {
			try {
				return new JSONObject(strVal);
			} catch (Exception e) {
				logger().log(Level.FINEST, "Unable to coerce to JSONObject", e);
			}
		}

		if (isJsonArrayString(strVal)) {
			try {
				return new JSONArray(strVal);
			} catch (Exception e) {
				logger().log(Level.FINEST, "Unable to coerce to JSONArray", e);
				return strVal;
			}
		}

		return strVal;
	}

	/**
	 * True only for a POST whose content type starts with "multipart/", both compared without
	 * regard to case. A missing method or content type gives false.
	 */
	public static boolean isMultipartRequest(HttpServletRequest req) {
		String method = req.getMethod(), contentType = req.getContentType();
		return (method != null && method.matches("(?i)post")) && (contentType != null
				&& contentType.matches("(?i)^multipart/.*"));
	}

	/**
	 * Path-preserving form: slashes are left as separators and each segment is encoded on its own.
	 */
	public static String encodeUrl(String str) {
		return encodeUrl(str, true);
	}

	/**
	 * Decodes as UTF-8. On any failure, including null input or a bad % escape, the input is
	 * returned unchanged.
	 */
	public static String decodeUrl(String urlEncodedString) {
		try {
			return URLDecoder.decode(urlEncodedString, "UTF-8");
		} catch (Exception ignore) {
		}
		return urlEncodedString;
	}

	/**
	 * With ignoreSlash false, every character including "/" is encoded. In both modes the "+" that
	 * URLEncoder produces for a space is turned into "%20". A literal "+" has already become "%2B"
	 * and is not affected. Example: "a b/c+d" gives "a%20b/c%2Bd" when slashes are kept. On any
	 * exception the input is returned unchanged.
	 */
	public static String encodeUrl(String str, boolean ignoreSlash) {
		try {
			if (!ignoreSlash) { // encodes entire string ignoring any path
								// separators
				return URLEncoder.encode(str, "UTF-8").replace("+", "%20");
			} else { // does not encode the path separators
				// Repeatedly cuts the text at the next slash, encodes the piece before it and
				// keeps the slash. Empty pieces stay empty, so "a//b" keeps both slashes.
				StringBuilder sb = new StringBuilder();
				int index = -1;
				while ((index = str.indexOf("/")) != -1) {
					sb.append(URLEncoder.encode(str.substring(0, index), "UTF-8") + "/");
					str = str.substring(index + 1);
				}
				sb.append(URLEncoder.encode(str, "UTF-8"));
				return sb.toString().replace("+", "%20");
			}

		} catch (Exception ignore) {

		}
		return str;
	}

	/**
	 * Null or blank input, including whitespace only, gives "" rather than the input.
	 */
	public static String encodeHtml(String str) {
		if (RUtil.isEmptyString(str))
			return "";

		return StringEscapeUtils.escapeHtml(str);
	}

	public static String encodeXml(String str) {
		if (RUtil.isEmptyString(str))
			return "";

		return StringEscapeUtils.escapeXml(str);
	}

	/**
	 * Escapes HTML recursively. JSON objects and arrays are changed in place and returned as the
	 * same instance. A plain string comes back as a new escaped string, and other values are
	 * returned untouched. Object keys are escaped as well as string values.
	 */
	public static Object encodeHtmlObject(Object obj) {
		if (obj == null)
			return null;

		if (obj instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) obj;

			// Renamed keys are gathered first because changing the object's keys while iterating
			// its key set is not allowed. If an escaped key equals an existing key, the later put
			// replaces that entry.
			Map<String, String> encodedKeys = new HashMap<>();

			for (String key : jsonObject.keySet()) {
				Object value = jsonObject.get(key);
				String escapedKey = RUtil.encodeHtml(key);
				if (!key.equals(escapedKey))
					encodedKeys.put(key, escapedKey);

				// String values are escaped directly here, so an empty string stays empty, unlike
				// encodeHtml, which maps blank to "".
				if (value instanceof String)
					jsonObject.put(key, StringEscapeUtils.escapeHtml((String) value));
				else {
					// Nested objects and arrays are changed in place, so the return value of the
					// recursive call is not needed.
					RUtil.encodeHtmlObject(value);
				}
			}
			// rename the escaped keys once the iteration is done
			for (Entry<String, String> entry : encodedKeys.entrySet())
				jsonObject.put(entry.getValue(), jsonObject.remove(entry.getKey()));
		} else if (obj instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) obj;
			for (int i = 0; i < jsonArray.length(); i++) {
				Object value = jsonArray.get(i);
				if (value instanceof String)
					jsonArray.put(i, StringEscapeUtils.escapeHtml((String) value));
				else
					RUtil.encodeHtmlObject(value);
			}
		} else if (obj instanceof String) {
			return RUtil.encodeHtml((String) obj);
		}
		return obj;
	}

	/**
	 * Whitespace-only strings count as empty everywhere this is used.
	 */
	public static boolean isEmptyString(String str) {
		return str == null || str.isBlank();
	}

	/**
	 * The substitute is returned as given, but a non-empty str comes back HTML-escaped.
	 */
	public static String nonEmptyString(String str, String substitute) {
		return isEmptyString(str) ? substitute : encodeHtml(str);
	}

	/**
	 * Blank strings and null become "N/A". Other objects use toString.
	 */
	public static String naIfNullOrEmpty(Object obj) {
		if (obj != null) {
			return (obj instanceof String) ?
					(isEmptyString((String) obj) ? "N/A" : (String) obj) : obj.toString();
		} else {
			return "N/A";
		}
	}

	public static <T> boolean isEmptyArray(T[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isEmptyCollection(Collection<?> coll) {
		return (coll == null || coll.size() == 0);
	}

	/**
	 * Turns alternating key, value arguments into an insertion-ordered map. An odd count throws
	 * IllegalArgumentException. A non-String key fails the cast. A repeated key keeps its last
	 * value. A null array gives an immutable empty map.
	 */
	public static Map<String, Object> toMap(Object... pairs) {
		if (pairs == null) {
			return Collections.emptyMap();
		}
		int plen = pairs.length;
		if (plen % 2 != 0) {
			throw new IllegalArgumentException();
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>(plen / 2);
		for (int i = 0; i < plen - 1; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/**
	 * Writes the JSON as plain JSON, as a JSONP call "cb(...);", or inside an HTML element named
	 * by the callback-html parameter. The content type is chosen to match. The callback parameter
	 * wins over callback html. When callbacks are turned off, a 403 error body is written plainly
	 * instead.
	 */
	public static void jsonObjectResponse(JSONObject json, HttpServletRequest req, HttpServletResponse res)
			throws IOException {

		res.setCharacterEncoding("UTF-8");

		// Pretty output is requested by pretty=true or f=pjson, both ignoring case.
		boolean pjson = "true".equalsIgnoreCase(getParamIgnoreCase("pretty", req)) || "pjson".equalsIgnoreCase(
				getParamIgnoreCase(RRequest.F, req));

		String callback = getParamIgnoreCase(RRequest.CALLBACK, req);
		boolean cb = !isEmptyString(callback);

		// callbackhtml is read only when there is no plain callback, so at most one wrapping
		// applies.
		String callbackhtml = cb ? null : getParamIgnoreCase(RRequest.CALLBACK_HTML, req);
		boolean cbhtml = !cb && !isEmptyString(callbackhtml);

		// Both names are HTML-escaped before being written into the body. Only letters, digits,
		// underscores and hyphens are kept in the element name, so "my tag" becomes "mytag".
		callback = encodeHtml(callback);
		callbackhtml = encodeHtml(callbackhtml);
		callbackhtml = (callbackhtml != null) ? callbackhtml.replaceAll("[^\\w-]", "") : null;

		// The replacement error body is written without any wrapping, because both flags are
		// cleared here.
		if (!RFactory.isCallbackFunctionsEnabled() && (cb || cbhtml)) {
			cb = false;
			cbhtml = false;
			json = errorJson(new HttpException(403, "Callback Functions are disabled"), null);
		}

		// The content type order is HTML wrapping, then JavaScript (or text/html when the system
		// allows the legacy type), then text/plain with nosniff for pretty output or desktop
		// clients, and otherwise the cached JSON type.
		if (cbhtml) {
			res.setContentType(RUtil.TEXT_HTML_CONTENT_TYPE);
		} else if (cb) {
			res.setContentType(RUtil.APPLICATION_JS_CONTENT_TYPE);

			// legacy content type allowed on the server?
			try {
				SystemManager systemManager = SiteManager.getInstance().getSystemManager();
				if (systemManager != null && systemManager.allowLegacyContentType()) {
					res.setContentType(RUtil.TEXT_HTML_CONTENT_TYPE);
				}
			} catch (Exception ignore) {

			}
		} else if (pjson || isDesktopClient(req)) {
			// Adding this response header to protect again from script execution on client
			// side
			res.setHeader("X-Content-Type-Options", "nosniff");
			res.setContentType(RUtil.TEXT_PLAIN_CONTENT_TYPE);
		} else {
			// Decided once per process from the legacy-content-type setting and stored in the
			// shared static field. A later change to that setting is not seen here.
			if (RUtil.jsonContentType == null) {
				RUtil.jsonContentType = RUtil.APPLICATION_JSON_CONTENT_TYPE;

				// legacy content type allowed on the server?
				try {
					SystemManager systemManager = SiteManager.getInstance().getSystemManager();
					if (systemManager != null && systemManager.allowLegacyContentType()) {
						RUtil.jsonContentType = "text/plain";

					}
				} catch (Exception ignore) {

				}
			}
			res.setContentType(RUtil.jsonContentType);
		}

		// The content type must be set before getWriter so the writer uses the UTF-8 charset set
		// above.
		Writer writer = res.getWriter();

		if (cb) {
			writer.write(callback + "(");
		} else if (cbhtml) {
			writer.write("<html lang=\"en\"><body><" + callbackhtml + ">");
		}

		if (pjson) {
			// An indent factor of 1 makes the JSON library write nested levels one space deeper.
			json.write(writer, 1);
		} else {
			json.write(writer);
		}

		if (cb) {
			writer.write(");");
		} else if (cbhtml) {
			writer.write("</" + callbackhtml + "></body></html>");
		}
	}

	/**
	 * Byte-array counterpart of jsonObjectResponse with the same wrapping and content-type rules.
	 * It differs in how callback html is found, in where the default JSON type comes from, and in
	 * pretty printing, which is done by the byte formatter below.
	 */
	public static void jsonBytesResponse(byte[] json, HttpServletRequest req, HttpServletResponse res)
			throws IOException {

		res.setCharacterEncoding("UTF-8");

		boolean pjson = "true".equalsIgnoreCase(getParamIgnoreCase("pretty", req)) || "pjson".equalsIgnoreCase(
				getParamIgnoreCase(RRequest.F, req));

		// check both url parameter and request body for callback html if request is
		// POST.
		// Callback needs to process differently than other url parameters
		// this is a special condition
		String callback = getParamIgnoreCase(RRequest.CALLBACK, req);
		boolean cb = !isEmptyString(callback);

		String callbackhtml = null;
		// The callback-html value goes through RRequest.param. For a multipart request where that
		// finds nothing, the raw servlet parameters are also tried.
		if (!cb) {
			RRequest rreq = RRequest.getInstance(req);
			callbackhtml = rreq.param(RRequest.CALLBACK_HTML);
			if (rreq.isMultipartRequest() && RUtil.isEmptyString(callbackhtml)) {
				callbackhtml = getParamIgnoreCase(RRequest.CALLBACK_HTML, req);
			}
		}
		boolean cbhtml = !cb && !isEmptyString(callbackhtml);
		callback = encodeHtml(callback);
		callbackhtml = (callbackhtml != null) ? callbackhtml.replaceAll("[^\\w-]", "") : null;

		// callback functions disabled?

		if (!RFactory.isCallbackFunctionsEnabled() && (cb || cbhtml)) {
			cb = false;
			cbhtml = false;
			json = errorJson(new HttpException(403, "Callback Functions are disabled"), null).toString().getBytes();
		}

		if (cbhtml) {
			res.setContentType(RUtil.TEXT_HTML_CONTENT_TYPE);
		} else if (cb) {
			res.setContentType(RUtil.APPLICATION_JS_CONTENT_TYPE);

			// legacy content type allowed on the server?
			try {
				SystemManager systemManager = SiteManager.getInstance().getSystemManager();
				if (systemManager != null && systemManager.allowLegacyContentType()) {
					res.setContentType(RUtil.TEXT_HTML_CONTENT_TYPE);
				}
			} catch (Exception ignore) {

			}
		} else if (pjson || isDesktopClient(req)) {
			// Adding this response header to protect againt from script execution on client
			// side
			res.setHeader("X-Content-Type-Options", "nosniff");
			res.setContentType(RUtil.TEXT_PLAIN_CONTENT_TYPE);
		} else {
			if (RUtil.jsonContentType == null) {
				// The first writer to reach this branch stores the defaultJsonResponseContentType
				// system property, or application/json when it is blank or cannot be read.
				// jsonObjectResponse reuses that stored value, and the reverse also holds.
				try {
					// Get default content type for JSON messages
					String contentType = SiteManager.getInstance().getSystemManager().getProperties()
							.optString("defaultJsonResponseContentType", RUtil.APPLICATION_JSON_CONTENT_TYPE);
					if (isEmptyString(contentType)) {
						RUtil.jsonContentType = RUtil.APPLICATION_JSON_CONTENT_TYPE;
					} else {
						RUtil.jsonContentType = contentType;
					}
				} catch (Exception e) {
					RUtil.jsonContentType = RUtil.APPLICATION_JSON_CONTENT_TYPE;
				}
			}
			res.setContentType(RUtil.jsonContentType);
		}

		// The body goes to the output stream as raw bytes, so the callback prefix and suffix are
		// encoded as UTF-8 explicitly.
		ServletOutputStream out = res.getOutputStream();

		if (cb) {
			out.write((callback + "(").getBytes("utf-8"));
		} else if (cbhtml) {
			// Unlike jsonObjectResponse, the element name is HTML-escaped here at write time. As
			// there, only letters, digits, underscores and hyphens were kept in it.
			out.write(("<html lang=\"en\"><body><" + encodeHtml(callbackhtml) + ">").getBytes("utf-8"));
		}

		if (pjson) {
			// The response buffer size is passed along so the formatter's buffer matches the
			// container's.
			prettifyJsonBytesResponse(json, out, res.getBufferSize());
		} else {
			out.write(json);
		}
		if (cb) {
			out.write(");".getBytes("utf-8"));
		} else if (cbhtml) {
			out.write(("</" + encodeHtml(callbackhtml) + "></body></html>").getBytes("utf-8"));
		}
	}

	/**
	 * Pretty-prints compact JSON bytes in one pass with no parsing. Each { or [ adds a newline and
	 * one more space of indent. Each } or ] goes on its own line one level out. A comma starts a
	 * new indented line, and a colon gets a following space. Null input writes nothing.
	 */
	private static void prettifyJsonBytesResponse(byte[] json, OutputStream out, int bufferSize)
			throws IOException {
		if (json == null) {
			return;
		}

		final byte NEWLINE = '\n',
				LEFT_BRACE = '{', RIGHT_BRACE = '}',
				DOUBLE_QUOTE = '\"', SINGLE_QUOTE = '\'',
				BACKSLASH = '\\', COLON = ':', SPACE = ' ',
				COMMA = ',', LEFT_BRACKET = '[', RIGHT_BRACKET = ']';

		final byte[] LEFT_BRACE_PLUS_NEWLINE = { '{', '\n' },
				COLON_PLUS_SPACE = { ':', ' ' },
				COMMA_PLUS_NEWLINE = { ',', '\n' },
				LEFT_BRACKET_PLUS_NEWLINE = { '[', '\n' };

		int slen = json.length;
		byte[] indentSpaces = new byte[0];
		// The wrapper is flushed at the end but never closed, so the servlet stream stays open for
		// the closing callback bytes.
		out = new BufferedOutputStream(out, (bufferSize <= 0 ? 8192 : bufferSize));
		byte b;
		// Example: {"a":[1,2]} becomes six lines: "{", then " \"a\": [", then "  1,", then "  2",
		// then " ]", then "}". Whitespace already in the input is copied through unchanged.
		for (int current_index = 0, current_indent_level = 0; current_index < slen; ++current_index) {
			b = json[current_index];
			switch (b) {
			case LEFT_BRACE:
				out.write(LEFT_BRACE_PLUS_NEWLINE);
				indentSpaces = indentBytes(++current_indent_level);
				out.write(indentSpaces);
				break;

			case RIGHT_BRACE:
				out.write(NEWLINE);
				// indentSpaces is reset to the outer level here, so a comma after a closing brace
				// indents to match it.
				indentSpaces = indentBytes(--current_indent_level);
				out.write(indentSpaces);
				out.write(RIGHT_BRACE);
				break;

			case LEFT_BRACKET:
				out.write(LEFT_BRACKET_PLUS_NEWLINE);
				indentSpaces = indentBytes(++current_indent_level);
				out.write(indentSpaces);
				break;

			case RIGHT_BRACKET:
				out.write(NEWLINE);
				indentSpaces = indentBytes(--current_indent_level);
				out.write(indentSpaces);
				out.write(RIGHT_BRACKET);
				break;

			case COMMA:
				out.write(COMMA_PLUS_NEWLINE);
				out.write(indentSpaces);
				break;

			case COLON:
				out.write(COLON_PLUS_SPACE);
				break;

			// Everything up to the next double quote not directly preceded by a backslash is
			// copied verbatim, so braces, commas and colons inside strings are not reformatted.
			// current_index is advanced in step so the outer loop resumes after the string.
			case DOUBLE_QUOTE:
				out.write(DOUBLE_QUOTE);
				for (int i = ++current_index; i < slen; ++i, ++current_index) {
					if (json[i] == DOUBLE_QUOTE && json[i - 1] != BACKSLASH) {
						out.write(DOUBLE_QUOTE);
						break;
					} else {
						out.write(json[i]);
					}
				}
				break;

			// Single-quoted strings are copied through the same way as double-quoted ones.
			case SINGLE_QUOTE:
				out.write(SINGLE_QUOTE);
				for (int i = ++current_index; i < slen; ++i, ++current_index) {
					if (json[i] == SINGLE_QUOTE && json[i - 1] != BACKSLASH) {
						out.write(SINGLE_QUOTE);
						break;
					} else {
						out.write(json[i]);
					}
				}
				break;

			default:
				out.write(b);
			}
		}
		out.flush();
	}

	/**
	 * One space per indent level. Level 0 gives an empty array.
	 */
	private static byte[] indentBytes(int numSpaces) {
		if (numSpaces == 0) {
			return new byte[0];
		}
		final byte SPACE = ' ';
		byte[] indent = new byte[numSpaces];
		for (int i = 0; i < numSpaces; ++i) {
			indent[i] = SPACE;
		}
		return indent;
	}

	/**
	 * Builds {"error":{"code":…,"subcode":…,"message":…,"details":[…]}}. A null exception becomes
	 * one with the message "null". Details come from the request's error messages, or an empty
	 * array when no request is given.
	 */
	public static JSONObject errorJson(HttpException e, RRequest rreq) {
		if (e == null) {
			e = new HttpException("null");
		}

		JSONObject error = new JSONObject();
		error.put("code", e.getErrorCode());
		// subcode is left out when it is -1 or below.
		if (e.getErrorSubCode() > -1) {
			error.put("subcode", e.getErrorSubCode());
		}
		error.put("message", e.getMessage());
		error.put("details", toJsonArray(rreq == null ? null : rreq.getErrorMessages()));

		JSONObject json = new JSONObject();
		json.put("error", error);

		return json;
	}

	public static JSONObject successJson(boolean success) {
		JSONObject json = new JSONObject();
		json.put("success", success);
		return json;
	}

	/**
	 * A null collection gives an empty array, not null.
	 */
	public static JSONArray toJsonArray(Collection<?> coll) {
		JSONArray jarray = new JSONArray();
		if (coll == null) {
			return jarray;
		}
		for (Object obj : coll) {
			jarray.put(obj);
		}
		return jarray;
	}

	/**
	 * Joins with ", ", so ["a",2] gives "a, 2". A null or empty array returns the caller's
	 * fallback value.
	 */
	public static String jsonArrayToCSV(JSONArray array, String returnIfNullOrEmpty) {
		int len = (array == null) ? 0 : array.length();
		if (len == 0) {
			return returnIfNullOrEmpty;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; ++i) {
			sb.append((i > 0 ? ", " : "") + array.opt(i));
		}
		return sb.toString();
	}

	/**
	 * Returns null, not an empty list, for a null or empty array. Each element is cast to String,
	 * so a non-string element fails the cast.
	 */
	public static Collection<String> jsonArrayToCollection(JSONArray array) {
		Collection<String> collection = new ArrayList<String>();
		int len = (array == null) ? 0 : array.length();
		if (len == 0) {
			return null;
		}
		for (int i = 0; i < len; ++i) {
			collection.add((String) array.opt(i));
		}
		return collection;
	}

	/**
	 * Each comma-separated piece is coerced by toJsonValue, so "1, x,true" gives [1,"x",true].
	 * Trailing empty pieces are dropped by split.
	 */
	public static JSONArray csvToJsonArray(String csv) {
		if (csv == null) {
			return null;
		}
		String[] values = csv.split(",");
		JSONArray array = new JSONArray();
		for (int i = 0; i < values.length; ++i) {
			array.put(toJsonValue(values[i]));
		}
		return array;
	}

	/**
	 * Checks only that the trimmed text starts with { and ends with }. (?s) lets the middle span
	 * line breaks. Nothing is parsed here.
	 */
	public static boolean isJsonString(String json) {
		return json != null && json.matches("(?s)^\\s*\\{.*\\}\\s*$");
	}

	public static boolean isJsonArrayString(String json) {
		return json != null && json.matches("(?s)^\\s*\\[.*\\]\\s*$");
	}

	/**
	 * Appends the separator after every item and then cuts off the last one. [a,b] with ", " gives
	 * "a, b". A null separator throws, and a null or empty collection gives "".
	 */
	public static String joinStrings(Collection<?> coll, String with) {
		if (with == null) {
			throw new NullPointerException("with");
		}
		if (isEmptyCollection(coll)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Object obj : coll) {
			sb.append(obj + with);
		}
		return sb.substring(0, sb.length() - with.length());
	}

	/**
	 * Builds an HTML select whose name and id are both the given name, with one option per map
	 * entry in the map's order. An entry is marked selected when selected() matches its key.
	 */
	public static String selectionOptions(String name, Map<String, Object> options, String selected) {
		if (name == null || options == null) {
			return "";
		}
		// create a select element
		StringBuilder sb = new StringBuilder();
		sb.append("<select name=\"" + name + "\" id=\"" + name + "\">\n");
		for (String key : options.keySet()) {
			sb.append(
					(String.format("<option value=\"%s\" %s>%s</option>%n", key, RUtil.selected(key, selected),
							options.get(key))));
		}
		sb.append("</select>\n");
		return sb.toString();
	}

	/**
	 * s2 is used as a case-insensitive regular expression against all of s1, so
	 * ("MapServer","mapserver") matches.
	 */
	public static String selected(String s1, String s2) {
		return (s1 != null && s1.matches("(?i)" + s2)) ?
				"selected=\"true\"" : "";
	}

	public static String checked(boolean condition) {
		return condition
				? "checked=\"true\""
				: "";
	}

	/**
	 * With defaultVal true, anything but "false" gives true. With defaultVal false, only "true"
	 * does. So bool("yes", true) is true and bool("yes", false) is false, and null gives the
	 * default.
	 */
	public static boolean bool(String val, boolean defaultVal) {
		return defaultVal
				? !"false".equalsIgnoreCase(val)
				: "true".equalsIgnoreCase(val);
	}

	public static boolean bool(Boolean val, boolean defaultVal) {
		return val == null ? defaultVal
				: val.booleanValue();
	}

	public static void throwNPEIfNull(Object object) {
		if (object == null) {
			throw new NullPointerException("Null parameter");
		}
	}

	/**
	 * Checks the first argument and then each of the rest, and throws on the first null found.
	 */
	public static void throwNPEIfNull(Object first, Object... rest) {
		if (first == null) {
			throw new NullPointerException("Null parameter");
		}
		for (Object obj : rest) {
			if (obj == null) {
				throw new NullPointerException("Null parameter");
			}
		}
	}

	/**
	 * Converts a JSONObject into a map with string
	 * key-value pairs.
	 */
	public static Map<String, String> toMap(JSONObject json) {
		Map<String, String> map = new HashMap<String, String>();
		if (json == null) {
			return map;
		}
		// Each value is read with getString and stored, so the map holds strings only, in no
		// particular order.
		Iterator<String> iter = json.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = json.getString(key);
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Tries the JDK's file-name table first, then a few web types by lower-case extension, and
	 * otherwise returns application/octet-stream. A blank name gives the stream type too.
	 */
	public static String guessContentTypeFromName(String fileName) {
		String defaulttype = RUtil.STREAM_CONTENT_TYPE;
		if (RUtil.isEmptyString(fileName)) {
			return defaulttype;
		}

		String ctype = URLConnection.guessContentTypeFromName(fileName);
		if (!RUtil.isEmptyString(ctype)) {
			return ctype;
		}

		String fileNameNormalized = StringUtil.normalize(fileName, StringUtil.LOWER);
		if (fileNameNormalized.endsWith(".js")) {
			return "text/javascript";
		}
		if (fileNameNormalized.endsWith(".css")) {
			return "text/css";
		}
		if (fileNameNormalized.endsWith(".json")) {
			return RUtil.APPLICATION_JSON_CONTENT_TYPE;
		}

		return defaulttype;
	}

	/**
	 * Splits only on backslashes. "C:\dir\f.txt" gives "f.txt", but "a/b.txt" is returned whole.
	 */
	public static String getFilenameFromPath(String filepath) {
		if (filepath == null) {
			return null;
		}

		String filename = null;
		try {
			if (filepath.lastIndexOf("\\") > -1) {
				filename = filepath.substring(filepath.lastIndexOf("\\") + 1);
			} else {
				return filepath;
			}
		} catch (Exception ignore) {
			return filepath;
		}

		return filename;
	}

	/**
	 * True when the request URI ends in /rest or /rest/, meaning the REST root itself.
	 */
	public static boolean isBaseURL(RRequest rreq) {
		String reqURL = rreq.getRequest().getRequestURI();
		if (reqURL != null && (reqURL.endsWith("/rest/") || reqURL.endsWith("/rest"))) {
			return true;
		}
		return false;
	}

	/**
	 * Blank input gives null. The result is a fixed-size list backed by the split array, with
	 * pieces not trimmed.
	 */
	public static List<String> csvToStringArray(String csv) {
		if (RUtil.isEmptyString(csv)) {
			return null;
		}

		return Arrays.asList(csv.split(","));
	}

	/**
	 * Escapes text for placement inside a JSON string literal. It does not add the surrounding
	 * quotes. Null gives null.
	 */
	public static String encodeJson(String str) {
		if (str == null) {
			return null;
		}
		char b, c = 0;
		int len = str.length();
		StringBuffer sb = new StringBuffer(len + 4);
		String t;
		for (int i = 0; i < len; i++) {
			b = c;
			c = str.charAt(i);
			switch (c) {
			case '\\':
			case '"':
				sb.append('\\');
				sb.append(c);
				break;
			// "/" is escaped only right after "<", so "</script>" becomes "<\/script>".
			case '/':
				if (b == '<') {
					sb.append('\\');
				}
				sb.append(c);
				break;
			case '\b':
				sb.append("\\b");
				break;
			// Tabs and line feeds become single spaces and carriage returns are dropped, so
			// "a\r\nb" becomes "a b".
			case '\t':
				sb.append(" ");
				break;
			case '\n':
				sb.append(" ");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\r':
				sb.append("");
				break;
			default:
				// Other control characters, U+0080 to U+009F and U+2000 to U+20FF are written as
				// four-digit escapes. The "000" padding plus the last four characters gives 0x1 as
				// "0001" and U+2028 as "2028".
				if (c < ' ' || (c >= '\u0080' && c < '\u00a0') || (c >= '\u2000' && c < '\u2100')) {
					t = "000" + Integer.toHexString(c);
					sb.append("\\u" + t.substring(t.length() - 4));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Parses with java.net.URL, optionally after URL-decoding, and returns its host. A malformed
	 * URL or null input gives null.
	 */
	public static String getHostNameFromURL(String urlString, boolean decodeUrl) {
		if (urlString == null) {
			return null;
		}

		try {
			URL url = null;
			if (decodeUrl) {
				url = new URL(RUtil.decodeUrl(urlString));
			} else {
				url = new URL(urlString);
			}
			return url.getHost();
		} catch (MalformedURLException ignore) {

		}
		return null;
	}

	public static String getHostNameFromURLString(String urlString) {
		if (urlString == null) {
			return null;
		}

		String hostname = null;
		try {
			// get in between :// to /
			// http://host.example:6080/arcgis

			int sIdx = urlString.indexOf("://");
			int eIdx = -1;
			if (sIdx > 0) {
				sIdx += 3;
				eIdx = (urlString.indexOf("/", sIdx) == -1) ? urlString.length() : urlString.indexOf("/", sIdx);
			}

			if (sIdx > 0 && eIdx > 0) {
				hostname = urlString.substring(sIdx, eIdx);
				sIdx = (hostname != null) ? hostname.indexOf(":") : -1;
				if (sIdx > 0) {
					hostname = hostname.substring(0, sIdx);
				}
			}
		} catch (Exception ignore) {

		}
		return hostname;
	}

	/**
	 * False whenever either side is blank, even when both are blank.
	 */
	public static boolean isEqualStrings(String str1, String str2, boolean ignoreCase) {
		if (isEmptyString(str1) || isEmptyString(str2)) {
			return false;
		}
		return (ignoreCase) ? str1.equalsIgnoreCase(str2) : str1.equals(str2);
	}

	public static Properties convertMapToProperties(Map<String, String> map) {
		Properties p = new Properties();
		Set<Entry<String, String>> set = map.entrySet();
		for (Entry<String, String> entry : set) {
			p.put(entry.getKey(), entry.getValue());
		}
		return p;
	}

	/**
	 * The TreeMap returns keys in sorted order. Values are stored as the JSON library returns
	 * them, so nested objects stay as JSONObject.
	 */
	public static Map<String, Object> convertJSONtoMap(JSONObject json) {
		Map<String, Object> map = new TreeMap<String, Object>();
		if (json == null) {
			return map;
		}
		Iterator<String> iter = json.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			Object value = json.get(key);
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Same scan as getParamIgnoreCase without the exact-name lookup first, so it reads only the
	 * container's parameter map.
	 */
	public static String getParamIgnoreCaseFromParameterMap(String paramName, HttpServletRequest req) {
		if (paramName == null || req == null) {
			return null;
		} else {
			Map<String, String[]> params = req.getParameterMap();
			for (String name : params.keySet()) {
				if (paramName.equalsIgnoreCase(name)) {
					String[] vals = params.get(name);
					return RUtil.isEmptyArray(vals) ? null : vals[0];
				}
			}
			return null;
		}
	}

	/**
	 * Builds a cache key from a type prefix and the service path. ("", "Roads", "MapServer") gives
	 * "mapserver:Roads" and ("Transit", "Roads", "MapServer") gives "mapserver:Transit/Roads". The
	 * prefixes are written with differing letter case per type, and the keys are case-sensitive.
	 */
	public static String getCacheKey(String folderName, String serviceName, String serviceType) {
		String cacheKey = null;
		if (isEmptyString(serviceName) || isEmptyString(serviceType)) {
			// With no service name or type, the key names the folder, for example "folder:/" for
			// the root or "folder:Transit".
			cacheKey = "folder:" + (isEmptyString(folderName) ? "/" : folderName);

		} else if (serviceType.equalsIgnoreCase("mapserver")) {
			cacheKey = "mapserver:"
					+ (isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName);
		} else if (serviceType.equalsIgnoreCase("featureserver")) {
			cacheKey = "featureserver:"
					+ (isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName);
		} else if (serviceType.equalsIgnoreCase("imageserver")) {
			cacheKey = "imageserver:"
					+ (isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName);
		} else if (serviceType.equalsIgnoreCase("geodataserver")) {
			cacheKey = "geodataserver:"
					+ (isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName);
		} else if (serviceType.equalsIgnoreCase("geometyserver")) {
			cacheKey = "geometyserver:"
					+ (isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName);
		} else if (serviceType.equalsIgnoreCase("globeserver")) {
			cacheKey = "globeserver:"
					+ (isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName);
		} else if (serviceType.equalsIgnoreCase("gpserver")) {
			cacheKey = "gpserver:"
					+ (isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName);
		} else if (serviceType.equalsIgnoreCase("mobileserver")) {
			cacheKey = "mobileserver:"
					+ (isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName);
		} else if (serviceType.equalsIgnoreCase("naserver")) {
			cacheKey = "naserver:"
					+ (isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName);
		} else if (serviceType.equalsIgnoreCase("geocodeserver")) {
			cacheKey = "geocodeserver:"
					+ (isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName);
		} else if (serviceType.equalsIgnoreCase("bigdatacatalogserver")) {
			cacheKey = "BigDataCatalogServer:"
					+ (isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName);
		} else if (serviceType.equalsIgnoreCase("relationalcatalogserver")) {
			cacheKey = "relationalcatalogserver:"
					+ (isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName);
		} else if (serviceType.equalsIgnoreCase("vectortileserver")) {
			cacheKey = "VectorTileServer:"
					+ (isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName);
		} else if (serviceType.equalsIgnoreCase("knowledgegraphserver")) {
			cacheKey = "KnowledgeGraphServer:"
					+ (isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName);
		} else {
			// Unknown types with no folder give "extensions:" plus the service name, for example
			// "extensions:X".
			cacheKey = "extensions:"
					+ (isEmptyString(folderName) ? serviceName : folderName + "/" + serviceName + ":" + null);
		}

		return cacheKey;
	}

	public static String getServiceCacheKey(String folderName, String serviceName, String serviceType) {
		// Adds "/Service" to the shared cache key, so "mapserver:Roads" becomes
		// "mapserver:Roads/Service".
		return getCacheKey(folderName, serviceName, serviceType) + "/Service";
	}

	/** [a/b/c/d] - > [a/b/c, d] */
	public static String[] splitServiceName(String serviceName) {
		// A name with no slash gives a null folder, so "Roads" becomes [null, "Roads"].
		int index = serviceName.lastIndexOf("/");
		if (index < 0) {
			return new String[] { null, serviceName };
		}
		return new String[] { serviceName.substring(0, index), serviceName.substring(index + 1) };
	}

	/** Used to detect desktop client User-Agent */
	private static String desktopClientRegexStr = "(?i)^(.*arcgis.*)"
			+ "|(.*/net/desktop.*)"
			+ "|(.*/net/phone.*)"
			+ "|(.*/net/store.*)";

	/**
	 * The User-Agent is lower-cased and must match as a whole. It counts when it contains "arcgis"
	 * or a /net/desktop, /net/phone or /net/store segment.
	 */
	private static final Pattern DESKTOP_CLIENT_REGEX = Pattern.compile(desktopClientRegexStr);

	/**
	 * A request parameter named User-Agent would be read first, because getHeaderIgnoreCase checks
	 * parameters before headers.
	 */
	public static boolean isDesktopClient(HttpServletRequest request) {

		String userAgent = getHeaderIgnoreCase("User-Agent", request);
		if (userAgent != null && DESKTOP_CLIENT_REGEX.matcher(StringUtil
				.normalize(userAgent, StringUtil.LOWER)).matches()) {
			return true;
		}
		return false;
	}

	private static final String HTTP_AUTHORIZATION_REQUEST_HEADER = "Authorization";
	private static final String HTTP_AUTHORIZATION_SCHEME_TYPE = "Bearer";
	private static final String HTTP_ESRI_AUTHORIZATION_REQUEST_HEADER = "X-Esri-Authorization";
	public static final String TOKEN_CONST = "token";
	public static final String TOKEN_COOKIE_NAME = "agstoken";
	public static final String CONTENT_SECURITY_POLICY_KEY = "Content-Security-Policy";
	public static final String DEFAULT_CONTENT_SECURITY_POLICY_VALUE = "script-src 'self';";

	/**
	 * Looks for a token in order: a Bearer value in Authorization, a Bearer value in
	 * X-Esri-Authorization, the token parameter, and the agstoken cookie. The first non-blank one
	 * wins. Any exception ends the search, and the value found so far is returned.
	 */
	public static String getTokenFromRequest(RRequest rreq) {
		String token = null;
		try {
			HttpServletRequest req = rreq.getRequest();

			String authorizationHeader = req.getHeader(HTTP_AUTHORIZATION_REQUEST_HEADER);
			// The scheme test is case-sensitive and drops exactly six characters. "Bearer abc"
			// gives "abc", but "bearer abc" is ignored.
			if (!isEmptyString(authorizationHeader) && authorizationHeader.startsWith(HTTP_AUTHORIZATION_SCHEME_TYPE)) {
				String tokStr = authorizationHeader.substring(HTTP_AUTHORIZATION_SCHEME_TYPE.length(),
						authorizationHeader.length());
				token = tokStr != null ? tokStr.trim() : null;
			}

			if (isEmptyString(token)) {
				authorizationHeader = req.getHeader(HTTP_ESRI_AUTHORIZATION_REQUEST_HEADER);
				if (!isEmptyString(authorizationHeader) && authorizationHeader.startsWith(HTTP_AUTHORIZATION_SCHEME_TYPE)) {
					String tokStr = authorizationHeader.substring(HTTP_AUTHORIZATION_SCHEME_TYPE.length(),
							authorizationHeader.length());
					token = tokStr != null ? tokStr.trim() : null;
				}
			}

			// Get the token param in the request
			if (isEmptyString(token)) {
				token = rreq.param(TOKEN_CONST);
			}

			// Get token from cookie named "agstoken"
			if (isEmptyString(token)) {
				// getCookie returns "" when the cookie is absent, so a request with no token at
				// all can return "" rather than null.
				token = getCookie(TOKEN_COOKIE_NAME, req);
			}
		} catch (Exception ignore) {
		}
		return token;
	}

	/**
	 * Add double quotes to ETag when one of the side ( Beginning or end) of ETag Is
	 * not included before adding in response header
	 */
	public static String getQuotedETag(String etag) {
		// Only missing ends are added: abc becomes "abc", and "abc becomes "abc". Blank or null
		// input is returned unchanged.
		if (!isEmptyString(etag)) {
			if (!etag.startsWith("\"")) {
				etag = "\"" + etag;
			}
			if (!etag.endsWith("\"")) {
				etag += "\"";
			}
		}
		return etag;
	}

	/**
	 * Strip off double quotes from an ETag value
	 */
	public static String getUnQuotedETag(String etag) {
		// When either end is quoted, every quote is removed, including ones inside, so W/"x"
		// becomes W/x.
		if (!isEmptyString(etag)) {
			if (etag.startsWith("\"") || etag.endsWith("\"")) {
				etag = etag.replaceAll("\"", "");
			}
		}
		return etag;
	}

	/**
	 * Null elements never match because equals is called on find. A null array or null find gives
	 * false.
	 */
	public static boolean arrayContains(String[] array, String find, boolean ignorecase) {
		if (array == null || find == null) {
			return false;
		}
		for (String a : array) {
			if (ignorecase) {
				if (find.equalsIgnoreCase(a)) {
					return true;
				}
			} else {
				if (find.equals(a)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean listContains(Collection<String> list, String find, boolean ignorecase) {
		if (list == null || find == null) {
			return false;
		}
		for (String a : list) {
			if (ignorecase) {
				if (find.equalsIgnoreCase(a)) {
					return true;
				}
			} else {
				if (find.equals(a)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A null array gives an immutable empty list. Otherwise each element is read with getString
	 * into a new list.
	 */
	public static List<String> fromStringJsonArray(JSONArray jsonArray) {
		if (jsonArray == null) {
			return Collections.emptyList();
		}
		int len = jsonArray.length();
		List<String> coll = new ArrayList<String>();
		for (int i = 0; i < len; ++i) {
			coll.add(jsonArray.getString(i));
		}
		return coll;
	}

	/**
	 * If interrupted, it returns early and sets the interrupt flag again so callers further up can
	 * still see it.
	 */
	public static void sleepWithoutException(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt(); // Set the interrupt flag on
												// the current thread
		}
	}

	/**
	 * Returns true if the given JobId is valid. Valid characters are (a-zA-Z0-9_-),
	 * otherwise throws an HttpException with code 400.
	 */
	public static boolean isValidJobId(String jobId) {
		// Never returns false. "job_1-a" passes, while "job.1", blank or null throws the 400
		// error.
		if (!RUtil.isEmptyString(jobId) && JOBID_PATTERN.matcher(jobId).matches()) {
			return true;
		} else {
			throw new HttpException(400, "Invalid JobId");
		}
	}

	/**
	 * Reads contentSecurityPolicy.rest from the security config. If any step fails, including a
	 * missing key, it logs a warning and returns "script-src 'self';".
	 */
	public static String getCSPValue() {
		String contentSecurityPolicy = RUtil.DEFAULT_CONTENT_SECURITY_POLICY_VALUE;
		try {
			JSONObject securityConfig = SecurityFactory.getSecurityConfig().toJSON();
			contentSecurityPolicy = securityConfig.getJSONObject("contentSecurityPolicy").getString("rest");
		} catch (Exception e) {
			RUtil.logger().log(Level.WARNING,
					"Error in retrieving the configured Content Security Policy Header. " +
							"Will apply the defaults to the XML response.");
		}

		return contentSecurityPolicy;
	}

	/**
	 * The private constructor keeps this static-only helper from being instantiated.
	 */
	private RUtil() {
	}

}
