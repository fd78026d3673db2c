/*
 * Converts a RequestData into its org.json JSONObject form.
 */
package app.fetch;

import org.json.JSONObject;

public interface JsonSerializer {
    /**
     * リクエストをシリアライズした JSONObject を返します。
     */
    JSONObject serialize(RequestData request);
}
