package app.analytics;

/**
 * One valued event: its name, the amount, the currency code and the quantity.
 */
class EventData {

    final String event;
    final float value;
    final String key;
    final int quantity;

    /**
     * key holds the currency code; it is sent as the "currency" parameter.
     */
    EventData(String event, float value, String key, int quantity) {
        this.event = event;
        this.value = value;
        this.key = key;
        this.quantity = quantity;
    }
}
