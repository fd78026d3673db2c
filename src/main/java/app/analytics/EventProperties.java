/*
 * Holds optional string properties for an event and looks them up by their snake_case key names.
 */
package app.analytics;

public class EventProperties {
    public String achievement;
    public String contentType;
    public String levelValue;
    public String maxRatingValue;
    public String paymentInfo;
    public String ratingValue;
    public String registrationMethod;
    public String searchString;
    public String virtualCurrency;
    public String virtualCurrencyPrice;
    public String name;
    public String type;
    public String identifier;
    /**
     * Boxed types, so these fields start as null rather than zero.
     */
    public Float scale;
    public Integer quantity;

    /**
     * Maps each key in PropertyKeys.propertyKeys to its field; name, type, scale and quantity have
     * no key here. An unknown key and an unset field both return null, so callers cannot tell them
     * apart, and a null key throws NullPointerException at the first equals call.
     */
    protected String getProperty(String key) {
        if (key.equals("achievement")) return this.achievement;
        if (key.equals("content_type")) return this.contentType;
        if (key.equals("level_value")) return this.levelValue;
        if (key.equals("max_rating_value")) return this.maxRatingValue;
        if (key.equals("payment_info")) return this.paymentInfo;
        if (key.equals("rating_value")) return this.ratingValue;
        if (key.equals("registration_method")) return this.registrationMethod;
        if (key.equals("search_string")) return this.searchString;
        if (key.equals("virtual_currency")) return this.virtualCurrency;
        if (key.equals("virtual_currency_price")) return this.virtualCurrencyPrice;
        if (key.equals("identifier")) return this.identifier;
        return null;
    }
}
