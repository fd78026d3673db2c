/*
 * Request subclass that fixes the HTTP method to PUT and passes every other argument to the base
 * class.
 */
package app.fetch;

import app.network.HttpMethod;
import app.network.RequestListener;
import app.sdk.Kit;

/**
 * put メソッド
 */
public class PutRequest extends Request {
    public PutRequest(Kit kit, String url, String payload, RequestListener listener) {
        super(kit, url, payload, listener, HttpMethod.PUT);
    }
}
