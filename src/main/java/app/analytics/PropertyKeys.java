/*
 * Lists the key names that EventProperties.getProperty recognises, in the same order as its
 * checks.
 */
package app.analytics;

public class PropertyKeys {

    static final String[] propertyKeys = {
            "achievement", "content_type", "level_value", "max_rating_value", "payment_info",
            "rating_value", "registration_method", "search_string", "virtual_currency",
            "virtual_currency_price", "identifier"};


}
