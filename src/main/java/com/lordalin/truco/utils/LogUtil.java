/*
 * Wraps one libGDX Logger tagged "Truco2" at DEBUG level. The single-argument methods write only
 * when test mode is on. The overloads that take a TAG write to the same shared logger in every
 * mode.
 */
package com.lordalin.truco.utils;

import com.badlogic.gdx.utils.Logger;

public class LogUtil {
    public final static String TAG = "Truco2";
    
    /**
     * Read once when the class loads, so changing Configuration.testMode later has no effect on
     * logging.
     */
    private final static boolean DEBUG = Configuration.testMode;
    
    private static final Logger logger = new Logger(TAG, Logger.DEBUG);

    public static void d(Object pMessage) {
	if (DEBUG) {
	    // A null message throws a NullPointerException here when test mode is on.
	    logger.debug(pMessage.toString());
	}
    }

    public static void i(Object pMessage) {
    	if (DEBUG) {
    	    logger.info(pMessage.toString());
    	}
    }
    
    public static void e(Exception e) {
    	if (DEBUG) {
    	    logger.error("", e);
    	}
    }
    
    public static void e(Object pMessage) {
    	if (DEBUG) {
    	    logger.error(pMessage.toString());
    	}
    }
    
    /**
     * Prints the uppercased message between rows of dashes. The catch swallows failures such as a
     * null message.
     */
    public static void remark(Object pMessage) {
	if (DEBUG) {
	    try {
		logger.info("--------------------------");
		logger.info("--------------------------");
		logger.info("--------------------------");
		logger.info(pMessage.toString().toUpperCase());
		logger.info("--------------------------");
		logger.info("--------------------------");
		logger.info("--------------------------");
	    } catch (Exception e) {
		//Ignore
	    }
	}
    }

    /**
     * The three overloads below log even outside test mode, and always under the "Truco2" tag.
     */
    public static void i(String TAG, String pMessage) {
	logger.info(pMessage);
    }
    
    public static void e(String TAG, String pMessage, Exception e) {
	logger.error(pMessage, e);
    }

    public static void e(String TAG, String pMessage) {
	logger.error(pMessage);
    }
    
}
