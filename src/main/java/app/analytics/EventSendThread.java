package app.analytics;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Sends one event of the analytics SDK off the caller's thread: the start-up event (no name), a
 * named event with the pending events, or a valued event. The parameters are signed with the app's
 * id and key (RequestSigner). The SDK's collection server is not part of the project (its address
 * is nowhere in the code), so the signed request is written to the log rather than sent. Nothing is
 * done before configure or while the SDK is disabled.
 */
class EventSendThread extends Thread {

    /**
     * A TreeMap keeps the parameters in key order, so the same parameters give the same string to
     * sign.
     */
    private final SortedMap<String, String> params = new TreeMap<String, String>();

    EventSendThread() {
        params.put("event", "start");
    }

    EventSendThread(String event) {
        params.put("event", event);
    }

    /**
     * Pending events are added as strings, after the name, so a map key "event" replaces the event
     * name.
     */
    EventSendThread(String event, Map events) {
        params.put("event", event);
        for (Object entry : events.entrySet()) {
            Map.Entry pair = (Map.Entry) entry;
            params.put(String.valueOf(pair.getKey()), String.valueOf(pair.getValue()));
        }
    }

    EventSendThread(EventData eventData) {
        params.put("event", eventData.event);
        params.put("value", String.valueOf(eventData.value));
        params.put("currency", eventData.key);
        params.put("quantity", String.valueOf(eventData.quantity));
    }

    @Override
    public void run() {
        // Checked when the thread runs, so an event created before configure is dropped, not
        // queued.
        if (!SdkState.initialized || !SdkState.enabled) {
            return;
        }
        Logger.debug("event " + RequestSigner.signParams(params));
    }
}
