package com.esri.rf;

/**
 * Represents some of the typical rest formats supported by most ArcGIS Services.
 * While not exhaustive, they represent the formats more often used by most mappers
 * in order to return the appropriate output.  The list below can also be used to serve
 * as a default set, but deference should be made by mappers to normalize the request
 * to some of these values.
 */
public enum RFormat {

	  /**
     * The Home format.  This typically results in a user friendly page describing the resource
     */
	HTML("html"),
	
	/**
	 * The REST format
	 */
    JSON("json"),
	
	/**
	 * Used when output is any individual part of the REST streamed back as either 
	 * binary or xml
	 */
    BIN("bin"),
	
	/**
	 * A file format
	 */
	FILE("file"),
	
	/**
	 * The KMZ format.
	 */
	KMZ("kmz"),

	/**
	 * Used when output is an image part of REST
	 */
	IMAGE("image"),
	
	/**
	 * The JSAPI format
	 */
	JSAPI("jsapi"),
	
	/**
	 * The SCHEMA format
	 */
	SCHEMA("schema"),

	/**
	 * The LAYER format of the service
	 */
	LAYER("lyr"),
	
	/**
	 * The XML format
	 */
	XML("xml"),

	/**
	 * A custom format
	 */
	CUSTOM("custom"),

	/**
	 * A sitemap format
	 */
	SITEMAP("sitemap"),
	
	/**
	 * A Geo sitemap format
	 */
	GEOSITEMAP("geositemap"),

    /**
     * Request is of type "help".
     */
    HELP("help"),
	
	/**
	 * A geojson format
	 */
	GEOJSON("geojson"),
	
	/**
	 * A paginated geojson format
	 */
	PGEOJSON("pgeojson"),
	
	/**
	 * PBF encoded stream format
	 */
	PBF("pbf"),
	
	/**
	 * The pitemx format
	 */
	PITEMX("pitemx");

	private String name;
	
	private RFormat(String name) {
		this.name = name;
	}
	
	/**
	 * Determines that the format is the same as the passed in guard.
	 * @param format the format to compare
	 * @return true if the format is this format
	 */
    public boolean isFormatIn(RFormat format) {
        return (format != null) && (format == this);
    }

	
    /**
     * Determines that the format is in the list of formats passed
     * in as guards.  
     * 
     * Note that this is a convenience method as opposed to trying to make a list.
     * 
     * EXAMPLE: If HTML and JSON were the formats passed in, the method would
     * return true for either HTML or JSON being this (provided the underlying
     * format is really one of those two values).
     * 
     * @param first One or more formats to compare
     * @param rest further formats to compare
     * @return true if this format is among the given formats
     */
    public boolean isFormatIn(
        final RFormat first, final RFormat... rest) 
    {
    	if (first == null) {
    		return false;
    	}
        if (first == this) {
            return true;
        } else {
            for (RFormat f : rest) {
                if (f == this) {
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * Given a name, figures out the format this represents.
	 * This should be used in the implementation of RRequest's getFormat()
	 * method.
	 * @param name the format name
	 * @return the matching format, HTML for null, or CUSTOM if unknown
	 */
	public static RFormat getFormat(String name){
		if (name == null){
			return HTML;
		}
		try {
		    // pjson is returned as JSON
			if (name.matches("(?i)pjson")) {
			    return JSON;
			}
			RFormat[] formats = RFormat.values();
			for (RFormat format : formats) {
				if (format.name.matches("(?i)" + name)){
					return format;
				}
			}
		} catch (Exception e) {
			return HTML;
		}
		return CUSTOM; // RRequest implementations can go on and validate a custom name.
	}

	/**
	 * Retrieves the name of the format.
	 * @return the format name
	 */
	public String getName() {
		return name;
	}
	
	public String toString() {
		return name;
	}
}
