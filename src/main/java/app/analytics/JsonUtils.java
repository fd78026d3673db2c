/*
 * Wraps org.json get, put and parse calls so that a JSONException is logged through Logger.error
 * and becomes a null result instead of being thrown.
 */
package app.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static Object getJsonValue(JSONObject jsonObject, String key) {
        try {
            // get throws for a missing key, so a missing key and any other error both yield null.
            return jsonObject.get(key);
        } catch (JSONException e) {
            Logger.error("JsonUtils Error:getJsonObject JsonObj: " + jsonObject.toString() + " key: " + key);
        }
        return null;
    }

    public static JSONObject putJsonValue(JSONObject jsonObject, String key, Object object) {
        try {
            // put returns the same object on success, so null marks only the failure path.
            return jsonObject.put(key, object);
        } catch (JSONException e) {
            Logger.error("JsonUtils Error:putJsonObject JsonObj: " + jsonObject.toString() + " value: " + object.toString());
        }
        return null;
    }

    public static JSONObject parseJsonObject(String params) {
        JSONObject jsonObject = null;
        try {
            // Malformed text leaves jsonObject null.
            jsonObject = new JSONObject(params);
        } catch (JSONException e) {
            Logger.error("JsonUtils Error:JsonObject Params: " + params);
        }
        return jsonObject;
    }
}
