package fi.solnotec.content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that is read from and written to a JSONObject.
 */
public interface JSONObjectSerializable
{
	void parseJSON(JSONObject json) throws JSONException;

	JSONObject serializeJSON() throws JSONException;
}
