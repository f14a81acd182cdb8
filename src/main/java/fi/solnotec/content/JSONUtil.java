/*
 * Static helpers for reading and writing optional JSONObject fields. Missing or null values become
 * a caller-supplied default. Numbers are stored as strings and read back through getString, so
 * both string and numeric JSON values parse.
 */
package fi.solnotec.content;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONUtil {
    
    private static final String TAG = "JSONUtil";

    public static void putJSONLong(JSONObject json, String name,
    		Long value)
    throws JSONException {
    	if(value != null) {
    		json.put(name, value.toString());
    	}
    }
    
    public static Long parseLong(JSONObject json, String name, Long defaultVal) 
	throws JSONException {
	
		// isNull is true for a missing key as well as an explicit null. A value such as "12x" is
		// logged and the default is returned.
		if(!json.isNull(name)) {
			try {
				defaultVal = Long.parseLong(json.getString(name));
			}
			catch (NumberFormatException e) {
		        Log.e(TAG, Log.getStackTraceString(e));
			}
		}
		return defaultVal;
    }
    
    public static Float parseFloat(JSONObject json, String name, 
            float aDefaultVal)
	throws JSONException {
	    float ret = aDefaultVal;
    	if(json.has(name) &&!json.isNull(name)) {
	    	String val = parseString(json, name, "");
	    	if(val.length() > 0) {
	    		try {
					ret = Float.parseFloat(val);
				} catch (NumberFormatException e) {
		            Log.e(TAG, Log.getStackTraceString(e));
				}
	    	}
    	}
    	return ret;
    }
    
    public static String parseString(JSONObject json, String name, 
    		String defaultVal) 
	throws JSONException {
    	
	    if(!json.isNull(name)) {
	    	return json.getString(name);
	    }
	    return defaultVal;
    	
    }
}
