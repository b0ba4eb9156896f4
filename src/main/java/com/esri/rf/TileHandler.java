/*
 * Serves map and image tile requests by matching the request URI against tile and WMTS path
 * patterns. It takes the service name from the text between "/services/" and the matched pattern,
 * checks access in handleSecurity, then parses level, row and column. With those it builds the
 * tile handler class loaded by name in the static initializer and calls its "tile" method by
 * reflection. Two static caches, shared by all requests, let repeat requests skip the costly
 * security checks, and clearAllCache empties both. The result is true when the request was
 * answered here and false when it was not matched or failed.
 */
package com.esri.rf;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AuthenticationTier;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.logging.LogContext;
import com.esri.arcgis.discovery.logging.UserContext;
import com.esri.arcgis.discovery.security.manager.TimeBasedLRUCache;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.discovery.security.manager.WebSecurityManagerException;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.client.mapserver.MapServiceClient;
import com.esri.rf.util.RUtil;
import com.esri.rf.util.ResponseWrapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.Level;

public class TileHandler {

	private static final String SERVICES_KEY = "/services/";
	private static final int SERVICES_KEY_LEN = SERVICES_KEY.length();
	private static final String SERVICE_NAME = "serviceName";
	private static final String SERVICE_TYPE = "serviceType";

	private static final String MAPSERVER_KEY = "MapServer";
	private static final String MAPSERVER_TILE_KEY = "/" + MAPSERVER_KEY + "/tile/";
	private static final int MAPSERVER_TILE_KEY_LEN = MAPSERVER_TILE_KEY.length();

	private static final String IMAGESERVER_KEY = "ImageServer";
	private static final String IMAGESERVER_TILE_KEY = "/" + IMAGESERVER_KEY + "/tile/";
	private static final int IMAGESERVER_TILE_KEY_LEN = IMAGESERVER_TILE_KEY.length();

	private static final String WMTS = "WMTS";

	/**
	 * For WMTS paths parsing starts right after this key, so RESTful tokens begin with an empty
	 * token and then "tile", which shifts the fixed indices used in getWMTSTileCoordinates.
	 */
	private static final String MAPSERVER_WMTS_KEY = "/" + MAPSERVER_KEY + "/" + WMTS;
	private static final int MAPSERVER_WMTS_KEY_LEN = MAPSERVER_WMTS_KEY.length();
	private static final String MAPSERVER_WMTS_TILE_KEY = MAPSERVER_WMTS_KEY + "/tile/";

	private static final String IMAGESERVER_WMTS_KEY = "/" + IMAGESERVER_KEY + "/" + WMTS;
	private static final int IMAGESERVER_WMTS_KEY_LEN = IMAGESERVER_WMTS_KEY.length();
	private static final String IMAGESERVER_WMTS_TILE_KEY = IMAGESERVER_WMTS_KEY + "/tile/";

	private static final String WMTS_LEVEL_KEY = "tilematrix";
	private static final String WMTS_COL_KEY = "tilecol";
	private static final String WMTS_ROW_KEY = "tilerow";
	/**
	 * contains() is a substring test on this comma-joined list, so a partial key such as "row"
	 * also passes; the switch below then keeps only the exact keys.
	 */
	private static final String WMTS_TILE_COORDINATE_KEYS = WMTS_ROW_KEY + "," + WMTS_COL_KEY + "," + WMTS_LEVEL_KEY;

	/**
	 * These stay null if Class.forName fails, and a later request then fails inside the reflective
	 * call and returns false.
	 */
	private static Class<?> mapTileHandlerClass = null;
	private static Class<?> imageTileHandlerClass = null;
	/**
	 * Must match the (int, long, long) constructor that TileCoordinates.toArgs feeds.
	 */
	private static Class<?>[] ctorTypes = null;
	private static TimeBasedLRUCache authCacheForAnonymousServices = new TimeBasedLRUCache();
	private static boolean isPortalAuthenticationTier = false;
	private static final String TOKEN_COOKIE_NAME = "agstoken";
	private static final String WMTS_STYLE_KEY = "style";
	private static final String WMTS_TILEMATRIXSET_KEY = "tilematrixset";
	/**
	 * Default size, replaced in the static block by the site property when it can be read.
	 */
	private static int MAX_CACHE_SIZE_FOR_SECURE_SERVICES = 200000;
	private static TimeBasedLRUCache authCacheForSecureServices;

	private static class TileCoordinates {
		public final int level;
		public final long row;
		public final long col;

		/**
		 * A null part becomes -1, although the shown callers always pass parsed, non-null values.
		 */
		public TileCoordinates(Integer level, Long row, Long col) {
			this.level = level == null ? -1 : level.intValue();
			this.row = row == null ? -1 : row.longValue();
			this.col = col == null ? -1 : col.longValue();
		}

		/**
		 * Order is level, row, col to match ctorTypes; the boxed values are unboxed by reflection.
		 */
		Object[] toArgs() {
			return new Object[] { level, row, col };
		}
	}

	static {
		try {
			MAX_CACHE_SIZE_FOR_SECURE_SERVICES = SiteManager.getInstance().getSystemManager().getProperties().getInt("CacheSizeForSecureTileRequests");
		} catch (Exception ignore) {
			MAX_CACHE_SIZE_FOR_SECURE_SERVICES = 200000;// falls back to the default size when the property is unavailable
		}
		authCacheForSecureServices = new TimeBasedLRUCache(MAX_CACHE_SIZE_FOR_SECURE_SERVICES);
		// If either class fails to load, the later assignments in this block are skipped, so
		// ctorTypes stays null and isPortalAuthenticationTier stays false.
		try {
			// tile handler classes are loaded by name
			mapTileHandlerClass = Class.forName("com.esri.client.app.mapserver.MapTileHandler");
			imageTileHandlerClass = Class.forName("com.esri.client.app.imageserver.ImageTileHandler");
			ctorTypes = new Class<?>[] { int.class, long.class, long.class };
			isPortalAuthenticationTier = SecurityFactory.getSecurityConfig().getAuthTier() == AuthenticationTier.ARCGIS_PORTAL;
		} catch (Exception e) {
			// the tile handler classes might not be available
		}
	}

	public static boolean handleTileRequest(HttpServletRequest req, HttpServletResponse res) {
		boolean handled = false;
		try {
			RUtil.processOriginHeader(req, res);
			String reqUrl = req.getRequestURI();
			int mapIdx = -1, imageIdx = -1;
			// Short-circuit evaluation means only the first matching pattern's index sticks; the
			// index of a failed map check is left at -1, which routes the request to the image
			// branch. "> 0" rejects a pattern at the very start of the URI.
			if (((mapIdx = reqUrl.indexOf(MAPSERVER_TILE_KEY)) > 0)
					|| ((imageIdx = reqUrl.indexOf(IMAGESERVER_TILE_KEY)) > 0)
					|| ((mapIdx = reqUrl.indexOf(MAPSERVER_WMTS_KEY)) > 0)
					|| ((imageIdx = reqUrl.indexOf(IMAGESERVER_WMTS_KEY)) > 0)
					|| ((mapIdx = reqUrl.indexOf(MAPSERVER_WMTS_TILE_KEY)) > 0)
					|| ((imageIdx = reqUrl.indexOf(IMAGESERVER_WMTS_TILE_KEY)) > 0))
			{
				RRequest rreq = RRequest.newLiteInstance(req, res, null);
				// get service name
				int serviceIdx = reqUrl.indexOf(SERVICES_KEY) + SERVICES_KEY_LEN;
				String serviceType = MAPSERVER_KEY;
				int tileIdx = -1;
				boolean mapTileReq = true;
				if (mapIdx > -1) {
					tileIdx = mapIdx;
				} else {
					serviceType = IMAGESERVER_KEY;
					tileIdx = imageIdx;
					mapTileReq = false;
				}
				String serviceName = RUtil.decodeUrl(reqUrl.substring(serviceIdx, tileIdx));
				rreq.setNamedToken(SERVICE_NAME, serviceName);
				rreq.setNamedToken(SERVICE_TYPE, serviceType);
				try {
					// Security runs before the coordinates are parsed, so even malformed tile URLs
					// are authenticated.
					handleSecurity(req, res, serviceName, serviceType);
				} catch (WebSecurityManagerException e) {
					RUtil.logger().log(Level.INFO, "WebSecurityManagerException "+e.getMessage());

					// A security failure is answered here as an error JSON using the exception's
					// code, so true is returned and the request counts as handled.
					HttpException he = new HttpException(e.getErrorCode(), e.getMessage(), e);
					RUtil.jsonObjectResponse(RUtil.errorJson(he, RRequest.getInstance(req)), req, res);
					handled = true;
					if (res instanceof ResponseWrapper) {
						((ResponseWrapper)res).done();
					}
					return handled;
				}
				TileCoordinates tileCoordinates = null;
				// "WMTS" anywhere in the URI, including inside the service name, selects WMTS
				// parsing.
				if (!reqUrl.contains(WMTS)) {
					int keyLength = mapTileReq ? MAPSERVER_TILE_KEY_LEN : IMAGESERVER_TILE_KEY_LEN;
					// get level, row, col
					String[] tokens = reqUrl.substring(tileIdx + keyLength).split("/+");
					tileCoordinates = getTileCoordinates(tokens);
				}else {
					int keyLength = mapTileReq ? MAPSERVER_WMTS_KEY_LEN : IMAGESERVER_WMTS_KEY_LEN;
					// get level, row, col
					String[] tokens = reqUrl.substring(tileIdx + keyLength).split("/+");
					tileCoordinates = getWMTSTileCoordinates(req,res,tokens);
				}
				// Unparseable or unsupported coordinates return false with nothing written to the
				// response.
				if (tileCoordinates == null) {
					return handled;
				}
				Object[] invokeArgs = null;
				Class<?> tileClass, serviceClientClass;
				Class<?>[] tileMethodTypes;

				if (mapTileReq) {
					tileClass = mapTileHandlerClass;
					serviceClientClass = MapServiceClient.class;
					tileMethodTypes = new Class<?>[] { RRequest.class, serviceClientClass };
					invokeArgs = new Object[] { rreq, new MapServiceClient(serviceName) };
				}
				else {
					tileClass = imageTileHandlerClass;
					serviceClientClass = ImageServiceClient.class;
					tileMethodTypes = new Class<?>[] { RRequest.class, serviceClientClass };
					invokeArgs = new Object[] { rreq, new ImageServiceClient(serviceName) };
				}

				Object tileHandler = tileClass.getConstructor(ctorTypes).newInstance(tileCoordinates.toArgs());
				// getDeclaredMethod finds only a "tile" method declared in that class with exactly
				// the parameters (RRequest, service client).
				Method tileMethod = tileClass.getDeclaredMethod("tile", tileMethodTypes);
				tileMethod.invoke(tileHandler, invokeArgs);
			handled = true;
			}
		} catch (Exception e) {
			handled = false;
		}
		finally {
			// Runs on every path, including the early return after a security failure, so
			// per-thread user and log context never leaks to the next request.
			UserContext.clearUserName();
			LogContext.clearAll();
		}
		return handled;
	}

	private static TileCoordinates getWMTSTileCoordinates(HttpServletRequest req, HttpServletResponse res, String[] tokens) {
		try {
			// A single path token means key-value encoding: the tile coordinates,
			// style and tile matrix set are read from the query string.
			// Otherwise they are read from the RESTful path segments.
			String style = null, tileMatrixSet = null;
			if (tokens.length == 1) {
				String level = null, row = null, col = null;
				// A missing query string throws here and the catch returns null; a matched key
				// without "=" fails on keyValue[1] in the same way. Keys are lowercased, values
				// keep their case.
				String[] kvPairs = req.getQueryString().split("&");
				for (String kv : kvPairs) {
					String[] keyValue = kv.split("=");
					String key = StringUtil.normalize(keyValue[0], StringUtil.LOWER);
					if (WMTS_TILE_COORDINATE_KEYS.contains(key) || WMTS_STYLE_KEY.equals(key) || WMTS_TILEMATRIXSET_KEY.equals(key)) {
						switch (key) {
							case WMTS_LEVEL_KEY :
								level = keyValue[1];
								break;
							case WMTS_ROW_KEY :
								row = keyValue[1];
								break;
							case WMTS_COL_KEY :
								col = keyValue[1];
								break;
							case WMTS_STYLE_KEY :
								style = keyValue[1];
								break;
							case WMTS_TILEMATRIXSET_KEY :
								tileMatrixSet = keyValue[1];
								break;
						}
					}
				}
				// Only these three tile matrix sets with style "default" are served; any other
				// combination returns null.
				if (!RUtil.isEmptyString(tileMatrixSet) && (tileMatrixSet.equalsIgnoreCase("default028mm") || tileMatrixSet.equalsIgnoreCase("default") || tileMatrixSet.equalsIgnoreCase("GoogleMapsCompatible"))) {
					if (!RUtil.isEmptyString(style) && (style.equalsIgnoreCase("default"))) {
						// A missing level, row or col reaches parseInt as null and throws, so the
						// catch returns null.
						return new TileCoordinates(Integer.parseInt(level), Long.parseLong(row), Long.parseLong(col));
					} else {
						return null;
					}
				}
				else {
					return null;
				}
			}
			else {
				// Example: "/tile/1.0.0/layer/default/default028mm/3/5/7.png" splits into ["",
				// "tile", "1.0.0", "layer", "default", "default028mm", "3", "5", "7.png"], so
				// style is "default", the set is "default028mm", level 3, row 5, col 7.
				style = tokens[4];
				tileMatrixSet = tokens[5];
				if (!RUtil.isEmptyString(tileMatrixSet) && (tileMatrixSet.equalsIgnoreCase("default028mm") || tileMatrixSet.equalsIgnoreCase("default") || tileMatrixSet.equalsIgnoreCase("GoogleMapsCompatible"))) {
					if (!RUtil.isEmptyString(style) && (style.equalsIgnoreCase("default"))) {
						return new TileCoordinates(Integer.parseInt(tokens[6]), Long.parseLong(tokens[7]), Long.parseLong(tokens[8].split("\\.")[0]));// strip any file extension from the last segment
					} else {
						return null;
					}
				}
				else {
					return null;
				}
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Needs three numeric leading tokens and ignores extras; "3/5/7.png" returns null because
	 * "7.png" is not a long.
	 */
	protected static TileCoordinates getTileCoordinates(String[] tokens) {
		try {
			return new TileCoordinates(Integer.parseInt(tokens[0]), Long.parseLong(tokens[1]), Long.parseLong(tokens[2]));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Checks run cheapest first: the anonymous cache by service name, then the secure cache by
	 * service, authentication key and referer, and only then full authenticate and authorize,
	 * whose exceptions reach handleTileRequest.
	 */
	private static void handleSecurity(HttpServletRequest req, HttpServletResponse res, String serviceName, String serviceType) throws IOException, WebSecurityManagerException {
		//
		// The map service is anonymously accessible, no need to get token or query hub.
		//
		if(authCacheForAnonymousServices.get(serviceName) != null) return;
		WebSecurityManager securityManager = new WebSecurityManager(req, res);
		//Needed for looking up the cache for secure services, since securityManager.authenticate() is costly
		String authenticationKey = securityManager.getAuthenticationKeyForFasterTileValidations();
		String referer = req.getHeader("Referer");
		// A blank key skips the cache lookup. The referer is part of the key, so a null referer is
		// written into it as "null".
		if(authenticationKey != null && authenticationKey.trim().length() > 0 && authCacheForSecureServices.get(generateKeyForSecureServicesCache(serviceName,authenticationKey,referer)) != null)return;
		securityManager.authenticate(new String[] { TOKEN_COOKIE_NAME });
		String[] folderService = splitServiceName(serviceName);
		Resource resource = new Resource(folderService[0], folderService[1], serviceType);
		securityManager.authorize(resource, null);
		//
		// Note that if user name is null in non-Portal security tier then no authentication is needed to access the service.
		//
		if(!isPortalAuthenticationTier && RUtil.isEmptyString(securityManager.getUser())) {
			authCacheForAnonymousServices.add(serviceName,"Everyone");
		}else if(!isPortalAuthenticationTier) {//Cache only if this service is not anonymous
			// If the authentication key is blank, the stored entry can never be found, because the
			// lookup above requires a non-blank key.
			authCacheForSecureServices.add(generateKeyForSecureServicesCache(serviceName, authenticationKey, referer), "");
		}
	}

	/**
	 * Splits at the last slash: "A/B/C" gives ["A/B","C"], and "Roads" gives [null,"Roads"].
	 */
	private static String[] splitServiceName(String serviceName) {
		int index = serviceName.lastIndexOf("/");
		if (index < 0)
			return new String[] { null, serviceName };
		return new String[] { serviceName.substring(0, index), serviceName.substring(index + 1) };
	}
	private static String generateKeyForSecureServicesCache(String serviceName , String authenticationKey, String referer) {
		//The combination of authenticationKey,referer & serviceName identifies an already authenticated & authorized secure tile request
		return serviceName+":"+authenticationKey+":"+referer;
	}
	/**
	 * After this call, every next request repeats the full authentication and authorization.
	 */
	public static void clearAllCache() {
		authCacheForAnonymousServices.clear();
		authCacheForSecureServices.clear();
	}
}
