/*
 * Builds a message object with "type" and "value" entries. The String overload stores the type's
 * toString text, while the JSONObject overload puts the enum itself. On any exception both
 * overloads log it and return null, so callers must handle a null result.
 */
package com.lordalin.truco.utils;

import com.lordalin.truco.enums.MessageType;

import org.json.JSONObject;

public class JSONUtils {
    public static JSONObject getObject(MessageType type, String value) {
	try {
	    final JSONObject json = new JSONObject();
	    
	    json.put("type", type.toString());
	    json.put("value", value);
	    
	    return json;
	} catch (Exception e) {
	    LogUtil.e(e);
	    return null;
	}
    }
    
    public static JSONObject getObject(MessageType type, JSONObject value) {
	try {
	    final JSONObject json = new JSONObject();
	    
	    json.put("type", type);
	    json.put("value", value);
	    
	    return json;
	} catch (Exception e) {
	    LogUtil.e(e);
	    return null;
	}
    }
}
