/*
 * Builds a CacheEntry from a request context and JSON, propagating JSONException.
 */
package app.fetch;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.RequestContext;

public interface ResponseParser {
    CacheEntry parse(RequestContext request, JSONObject jsonObject) throws JSONException;
}
