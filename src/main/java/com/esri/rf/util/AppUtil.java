package com.esri.rf.util;

import com.esri.arcgis.discovery.admin.security.AuthenticationTier;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.client.ClientFactory;
import com.esri.client.UserRoles;
import com.esri.rf.RRequest;

/**
 * Utility class with helper methods for the applications.
 *
 */
public class AppUtil {
  
  public static boolean isResourceAccessiable(RRequest rreq) {

    if (!rreq.isSecurityEnabled()) {
      return true;
    }

    UserRoles userRoles = rreq.get("userRoles");
    
    if (userRoles == null || RUtil.isEmptyString(userRoles.getUserName()) || userRoles.getRoles() == null
        || userRoles.getRoles().length == 0) {
      return true;
    }

    try {
      if (SecurityFactory.getSecurityConfig().getAuthTier() != AuthenticationTier.WEB_ADAPTOR) {
        return false;
      }

      return true;

    } catch (Exception e) {
    }

    return false;
  }
  
  /**
   * Gets the ArcGIS.com URL for the portal map URL in the client properties. If not defined then
   * uses public mapviewer for default.
   * 
   * @return the ArcGIS.com URL.
   */
  public static String getArcGISDotComUrlProperty() {
    return ClientFactory.getClientProperties().getProperty("arcgis.com.map", "https://www.arcgis.com/apps/mapviewer/index.html");
  }

  public static String getArcGISDotComText() {
    return ClientFactory.getClientProperties().getProperty("arcgis.com.map.text", "ArcGIS");
  }

}
