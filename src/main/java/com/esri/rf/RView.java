package com.esri.rf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Representation of web page.
 */
public final class RView {
    /**
     * Location in web content folder of framework template that is used to generate styled HTML.  
     */
    public static final String FRAMEWORK_FOLDER = "/www/framework";

    /**
     * Location in web content folder of service specific template that is used to generate styled HTML.
     */
    public static final String APP_FOLDER = "/www/app";

    /**
     * Default query string which produces JSON when appended to a URL.
     */
    public static final String DEFAULT_JSON_URL = "?f=pjson";

    /**
     * Default template path. See {@link #FRAMEWORK_FOLDER}.
     */
    public static final String DEFAULT_TEMPLATE_JSP = FRAMEWORK_FOLDER + "/common/template.jsp";

    /**
     * Default header path.
     */
    public static final String DEFAULT_HEADER_JSP = APP_FOLDER + "/common/header.jsp";

    private String templateJsp = DEFAULT_TEMPLATE_JSP;
    private String headerJsp = DEFAULT_HEADER_JSP;
    private String contentJsp;
    private String title;
    private String jsonUrl;
    private String apiRefUrl;
    private Collection<RLink> links;

    private RView(String contentJsp, String title, String jsonUrl) {
        this.contentJsp = contentJsp;
        this.title = title;
        this.jsonUrl = jsonUrl;
    }

    /**
     * Creates a new instance of a RView with no json representation.
     * @param contentJsp the jsp to be used to generate the styled HTML.
     * @param title the page title
     * @return a new RView
     */
    public static RView newInstance(String contentJsp, String title) {
        return new RView(contentJsp, title, null);
    }

    /**
     * Creates a new instance of a RView with json accessible via {@link #DEFAULT_JSON_URL}.
     * @param contentJsp the jsp to be used to generate the styled HTML.
     * @param title the page title
     * @return a new RView
     */
    public static RView newInstanceWithDefaultJsonUrl(String contentJsp, String title) {
        return new RView(contentJsp, title, DEFAULT_JSON_URL);
    }

    /**
     * Gives the absolute framework file location based on its relative location.
     * @param relativePath path relative to the {@link #FRAMEWORK_FOLDER}
     * @return the absolute framework file location based on its relative location
     */
    public static String frameworkFilePath(String relativePath) {
        return FRAMEWORK_FOLDER + relativePath;
    }

    /**
     * Gives the absolute application file location based on its relative location.
     * @param relativePath path relative to the {@link #APP_FOLDER}
     * @return the absolute application file location based on its relative location
     */
    public static String appFilePath(String relativePath) {
        return APP_FOLDER + relativePath;
    }

    /**
     * Gets the path to the content jsp.
     * @return path to the content jsp
     */
    public String getContentJsp() {
        return contentJsp;
    }

    /**
     * Sets the content jsp.
     * @param contentJsp the content jsp
     * @return this object.
     */
    public RView setContentJsp(String contentJsp) {
        this.contentJsp = contentJsp;
        return this;
    }

    /**
     * Gets the title to be displayed in the template.
     * @return the title to display in the page.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the title that will be displayed.
     * @param title the title
     * @return this object.
     */
    public RView setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Gets the url to generate json based on the URL in the request.
     * @return the url to json as it relates to the original request URL.
     */
    public String getJsonUrl() {
        return jsonUrl;
    }

    /**
     * Sets the json URL (as relative to the original request URL) that
     * will return the json representation.
     * @param jsonUrl the json URL, may be {@code null} in the case that none is supported.
     * @return this object
     */
    public RView setJsonUrl(String jsonUrl) {
        this.jsonUrl = jsonUrl;
        return this;
    }

    /**
     * Gets the API reference URL set using {@link #setApiRefUrl(String)}.
     * @return the API reference URL.
     */
    public String getApiRefUrl() {
        return apiRefUrl;
    }

    /**
     * Sets the relative url to the API reference section.
     * @param apiRefUrl the relative url to the API reference.
     * @return this object
     */
    public RView setApiRefUrl(String apiRefUrl) {
        this.apiRefUrl = apiRefUrl;
        return this;
    }

    /**
     * Gets the absolute path to the template jsp.
     * @return the absolute path to the template jsp
     */
    public String getTemplateJsp() {
        return templateJsp;
    }

    /**
     * Sets the template that will display the page.
     * @param templateJsp the template to be used to generate the page.
     * @return this object.
     */
    public RView setTemplateJsp(String templateJsp) {
        this.templateJsp = templateJsp;
        return this;
    }

    /**
     * Gets the header template.
     * @return the header template.
     */
    public String getHeaderJsp() {
        return headerJsp;
    }

    /**
     * Sets the header jsp to be used.
     * @param headerJsp the header jsp set
     * @return this object
     */
    public RView setHeaderJsp(String headerJsp) {
        this.headerJsp = headerJsp;
        return this;
    }

    public Collection<RLink> getLinks() {
        if (links == null) {
            return Collections.emptyList();
        }
        return links;
    }

    public RView addLink(RLink link) {
        if (link == null) {
            throw new IllegalArgumentException();
        }

        if (links == null) {
            links = new ArrayList<RLink>();
        }

        links.add(link);

        return this;
    }
    
    @Override
    public String toString() {
        return title + ": " + contentJsp + " (" + templateJsp + ")";
    }
}
