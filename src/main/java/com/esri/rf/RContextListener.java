/*
 * Runs at servlet context start-up to apply a log level and to register, with RFactory, the
 * request parser named in init parameters. contextInitialized sets the log level first, so logging
 * is configured before the parser is loaded. It then loads the parser class by name, checks that
 * it implements RRequestParser and registers it. A missing, unloadable or non-conforming class
 * raises an Error, which stops initialization. RFactory accepts only one parser registration, so a
 * second start-up in the same class loader would hit its IllegalStateException.
 */
package com.esri.rf;

import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Performs initialization during application start.  It captures the parser class
 * from context param {@link #REQUEST_PARSER_CLASS_PARAM} and registers it with
 * the {@link RFactory}
 */
public class RContextListener implements ServletContextListener {
        
    /**
     * The parameter name of the parser
     */
    public static final String REQUEST_PARSER_CLASS_PARAM =
                    "com.esri.rf.REQUEST_PARSER_CLASS";

    /**
     * Init parameter holding a level name such as "fine", which toLevel lower-cases and trims
     * before matching.
     */
    private static final String LOG_LEVEL_PARAM = "com.esri.rf.LOG_LEVEL";

    public void contextInitialized(ServletContextEvent event) {
         ServletContext ctx = event.getServletContext();
         String logLevel = ctx.getInitParameter(LOG_LEVEL_PARAM);
         setLogLevel(toLevel(logLevel));
        String parserClassName = ctx.getInitParameter(REQUEST_PARSER_CLASS_PARAM);
        if (RUtil.isEmptyString(parserClassName)) {
            throw new Error("The parameter " + REQUEST_PARSER_CLASS_PARAM +
                                " was not specified");
        }
        Class<?> klass = null;
        try {
            klass = Class.forName(parserClassName);
        } catch (Exception e) {
            throw new Error("Error loading parser class: " + parserClassName, e);
        }
        // Checked before asSubclass so that a wrong class yields a descriptive Error rather than a
        // ClassCastException.
        if (!RRequestParser.class.isAssignableFrom(klass)) {
            throw new Error("The specified parser class does not implement " +
                            "RRequestParser: " + parserClassName);
        }
        Class<? extends RRequestParser> parserClass =
                klass.asSubclass(RRequestParser.class);
        RFactory.registerParserClass(parserClass);
        RUtil.logger().info("Application initialized");
    }

    public void contextDestroyed(ServletContextEvent event) {
    }

    private static void setLogLevel(Level level) {
        final Logger logger = RUtil.logger();
        logger.setLevel(level);
        // When the logger forwards records to its parent, the parent's handlers are the ones that
        // print. Their level is changed too, so that records passing the logger level are not
        // filtered out by a stricter handler.
        Handler[] handlers = logger.getUseParentHandlers() ? 
            logger.getParent().getHandlers() : logger.getHandlers();
        if (handlers != null) {
            for (Handler handler : handlers) {
                // A null level leaves handler levels as they are, while the logger itself, given
                // null, inherits its parent's level.
                if (handler != null && level != null) {
                    handler.setLevel(level);
                }
            }
        }
    }

    /**
     * A missing parameter and an unknown name both fall back to the global logger's level, which
     * may be null. For example, "Warning " maps to WARNING, while "verbose" falls back to the
     * global level.
     */
    private static Level toLevel(String levelName) {
        if (levelName == null) {
            return Logger.getLogger("global").getLevel();
        } else {
            String levelNameNorm = StringUtil.normalize(levelName, StringUtil.LOWER).trim();
            if (levelNameNorm.equals("off")) {
                return Level.OFF;
            } else if (levelNameNorm.equals("severe")) {
                return Level.SEVERE;
            } else if (levelNameNorm.equals("warning")) {
                return Level.WARNING;
            } else if (levelNameNorm.equals("info")) {
                return Level.INFO;
            } else if (levelNameNorm.equals("config")) {
                return Level.CONFIG;
            } else if (levelNameNorm.equals("fine")) {
                return Level.FINE;
            } else if (levelNameNorm.equals("finer")) {
                return Level.FINER;
            } else if (levelNameNorm.equals("finest")) {
                return Level.FINEST;
            } else if (levelNameNorm.equals("all")) {
                return Level.ALL;
            } else {
                return Logger.getLogger("global").getLevel();
            }
        }
    }
    

}
