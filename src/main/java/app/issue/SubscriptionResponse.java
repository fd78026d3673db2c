package app.issue;

import static app.util.StringUtils.emptyIfBlank;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a subscription response: the subscription periods and the
 * purchased inapp items.
 */
public class SubscriptionResponse extends ApiResponse {

    private ArrayList<SubscriptionPeriod> subscriptions = new ArrayList<SubscriptionPeriod>();
    private ArrayList<InappItem> inappItems             = new ArrayList<InappItem>();

    public SubscriptionResponse(String jsonResult) {
        try {
            // Any JSONException below ends parsing silently, leaving succeeded false unless it was
            // already set, and keeping whatever was added to the lists so far.
            JSONObject jsonObject = new JSONObject(jsonResult);
            setResultCode(jsonObject.getString("resultCode"));
            // Only result code "00" counts as success; any other code leaves both lists empty.
            if (getResultCode().equals("00")) {
                // Set before the arrays are read, so a later missing "subs" or "inapp" key still
                // reports success with partial lists.
                setSucceeded(true);
                // Retrieve subscription periods.
                JSONArray jsonArray = jsonObject.getJSONArray("subs");
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    SubscriptionPeriod period = new SubscriptionPeriod();
                    JSONArray int_jsonArray = jsonArray.getJSONArray(i);
                    int int_length = int_jsonArray.length();
                    // Element 0 is the initiation timestamp and element 1 the valid-until
                    // timestamp; extra elements are ignored and missing ones stay 0.
                    for (int k = 0; k < int_length; k++) {
                        if (k == 0) {
                            period.setInitiationTimestamp(int_jsonArray.getLong(k));
                        } else if (k == 1) {
                            period.setValidUntilTimestamp(int_jsonArray.getLong(k));
                        }
                    }
                    subscriptions.add(period);
                }
                // Retrieve inapp items.
                jsonArray = jsonObject.getJSONArray("inapp");
                length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    InappItem item = new InappItem();
                    item.setIssueId(jsonArray.getString(i));
                    inappItems.add(item);
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Returns the live list, so changes by the caller affect this response.
     */
    public ArrayList<SubscriptionPeriod> getSubscriptions() {
        return subscriptions;
    }

    /**
     * Returns whether the inapp item is within the returned
     * collection.
     * @param issueId the target inapp issue ID.
     * @return true if found.
     */
    public boolean hasInappItem(String issueId) {
        for (InappItem item : inappItems) {
            // getIssueId never returns null, so a null issueId argument simply matches nothing.
            if (item.getIssueId().equals(issueId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "{ subsList=" + subscriptions
               + ", inappList=" + inappItems
               + " }";
    }

    /**
     * The subscription period contains an initiation date and a valid until
     * date of subscription. The values are timestamp.
     */
    public static class SubscriptionPeriod {
        private long initiationTimestamp   = 0L;
        private long validUntilTimestamp   = 0L;

        public long getInitiationTimestamp() {
            return initiationTimestamp;
        }

        public long getValidUntilTimestamp() {
            return validUntilTimestamp;
        }

        public void setInitiationTimestamp(long initiationTimestamp) {
            this.initiationTimestamp = initiationTimestamp;
        }

        public void setValidUntilTimestamp(long validUntilTimestamp) {
            this.validUntilTimestamp = validUntilTimestamp;
        }

        @Override
        public String toString() {
            // The timestamps are read as milliseconds since the epoch; an unset value of 0 prints
            // as the epoch.
            return "{ initiationTimestampMsec=" + new Date(getInitiationTimestamp())
                   + ", validUntilTimestampMsec=" + new Date(getValidUntilTimestamp())
                   + " }";
        }
    }

    /**
     * The inapp item is a single item. The class is just a container for data
     * from the response. The only field is the issueId.
     */
    public static class InappItem {
        private String issueId;

        public String getIssueId() {
            return emptyIfBlank(issueId);
        }

        public void setIssueId(String issueId) {
            this.issueId = issueId;
        }

        @Override
        public String toString() {
            return "{ issueId=" + getIssueId() + " }";
        }
    }

}
