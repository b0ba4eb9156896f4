package com.esri.rf;

/**
 * Represents an HTML link
 */
public final class RLink {

    public static String BLANK_TARGET = "_blank";

    private String name;
    private String url;
    private String target;
    
    public RLink(String name, String url, String target) {
        if ((name == null) || (url == null)) {
            throw new IllegalArgumentException();
        }
        this.name = name;
        this.url = url;
        this.target = target;
    }

    public RLink(String name, String url) {
        this(name, url, null);
    }


    /**
     * Get the label of the link.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the label of the link.
     * @param name the label
     */
    public RLink setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Get the url, i.e. href, for the link.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set the url, i.e., href, for the link.
     * @param url the href
     */
    public RLink setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * The target for the link. 
     * @see #BLANK_TARGET
     */
    public String getTarget() {
        return target;
    }

    /**
     * The target for the link. 
     * @param target the target
     * @see #BLANK_TARGET
     */
    public RLink setTarget(String target) {
        this.target = target;
        return this;
    }
        // overrides base
    public String toString() {
        return this.name + "[" + this.target + "]";
    }
}
