/*
 * Stand-in for the host server's cookie factory.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;

import jakarta.servlet.http.Cookie;

public class CookieFactory {

    public static Cookie createNewCookie(String name, String value) throws AdminException {
        Cookie cookie = new Cookie(name, value);
        cookie.setHttpOnly(true);
        return cookie;
    }
}
