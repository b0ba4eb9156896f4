/*
 * Holds one navigation entry, made of a URL, a display name and whether it points at a resource or
 * an operation. It is built only through the two static factories, which fix the type. The name is
 * HTML-encoded on every write, in the constructor and in setName, so callers pass raw text and
 * getName returns encoded text.
 */
package com.esri.rf;

import com.esri.rf.util.RUtil;

/**
 * Used in facilitating breadcrumbs
 * @see com.esri.rf.RRequest#addOperationBreadcrumb(String, String)
 */
public final class Breadcrumb {
    
    /**
     * An enum indicating the type of breadcrumb.
     */
    public enum Type {
        RESOURCE, OPERATION;
    }

    private String url;

    private Type type;

    private String name;

    /**
     * Rejects a null name with a NullPointerException naming the argument, whereas the factories
     * pass the name on to encoding without that check.
     */
    public Breadcrumb setName(String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        this.name = RUtil.encodeHtml(name);
        return this;
    }

    public Breadcrumb setUrl(String url) {
        if (url == null) {
            throw new NullPointerException("url");
        }
        this.url = url;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public static Breadcrumb newResourceInstance(String url, String name) {
       if (url == null) {
            throw new NullPointerException("url");
        }
        return new Breadcrumb(url, Type.RESOURCE, name);
    }

    public static Breadcrumb newOperationInstance(String url, String name) {
       if (url == null) {
            throw new NullPointerException("url");
        }
        return new Breadcrumb(url, Type.OPERATION, name);
    }

    private Breadcrumb(String url, Type type, String name) {
        this.url = url;
        this.type = type;
        this.name = RUtil.encodeHtml(name);
    }
}
