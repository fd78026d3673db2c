/*
 * Starts a background EventSendThread for each call, choosing its input from an event name, the
 * pending events copied out of SdkState, an EventData value, or a prior Logger.configure call with
 * a context.
 */
package app.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EventDispatcher {

    public static void sendEvent(String event) {
        // When events are pending, they are copied into a new map and the shared map is cleared,
        // so this thread receives them once and the next call starts from an empty map.
        if (SdkState.pendingEvents.isEmpty()) {
            new EventSendThread(event).start();
        } else {
            // Hand a copy of the pending events to the sender and clear the shared map
            Map events = new HashMap();
            for (Map.Entry pairs : (Set<Map.Entry>) SdkState.pendingEvents.entrySet()) {
                events.put(pairs.getKey(), pairs.getValue());
            }
            SdkState.pendingEvents.clear();
            new EventSendThread(event, events).start();
        }
    }

    public static void sendEventWithValue(String event, float value, String key, int quantity) {
        EventData eventData = new EventData(event, value, key, quantity);
        new EventSendThread(eventData).start();
    }

    public static void sendEventFromContext(Context context, int id, String event) {
        // configure runs before start, so its effects happen-before the new thread runs.
        Logger.configure(context, id, event);
        new EventSendThread().start();
    }
}
