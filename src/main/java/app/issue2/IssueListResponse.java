/*
 * Parses the JSON text of a subscription sync response into a result code, an optional refresh
 * token id, and two lists of IssueRecord read from the issues and overdownloaded arrays. All
 * parsing happens in the constructor, and the getters hand back the stored values.
 */
package app.issue2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.issue.ApiResponse;

/**
 * デジタルID/ニコニコがサブスクリプション管理で使用するAPIレスポンスのうち、
 * 購読紙面に関するデータを抽出するクラス。
 */
class IssueListResponse extends ApiResponse {

    IssueListResponse(String responseString) {
        // A JSONException, from invalid text or an entry of the wrong type, stops parsing where it
        // occurred; fields and list items read before that point are kept.
        try {
            JSONObject json = new JSONObject(responseString);

            // 結果コードを解析する
            setResultCode(json.optString("result"));

            // リフレッシュトークンIDが含まれていれば保持する
            if (json.has("refresh_token_id")) {
                refreshTokenId = json.optString("refresh_token_id");
            }

            // 購読紙面が含まれていれば解析する
            if (json.has("issues")) {
                JSONArray list = json.getJSONArray("issues");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    // A missing issue_id becomes "unknown" and a missing removed flag becomes
                    // false, so a malformed entry still yields a record.
                    String issueId = item.optString("issue_id", "unknown");
                    boolean removed = item.optBoolean("removed", false);
                    issues.add(new IssueRecord(issueId, removed));
                }
                // Success is flagged only after a whole array is read, so a response with neither
                // array stays unflagged.
                setSucceeded(true);
            }

            // overdownloadedの紙面が含まれていれば解析する
            if (json.has("overdownloaded")) {
                JSONArray list = json.getJSONArray("overdownloaded");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    String issueId = item.optString("issue_id", "unknown");
                    boolean removed = item.optBoolean("removed", false);
                    overdownloaded.add(new IssueRecord(issueId, removed));
                }
                setSucceeded(true);
            }

        } catch (JSONException e) {
            // 解析できなかった場合は解析済みの内容のままとする
        }
    }

    List<IssueRecord> getIssues() {
        return issues;
    }

    List<IssueRecord> getOverdownloaded() {
        return overdownloaded;
    }

    String getRefreshTokenId() {
        return refreshTokenId;
    }

    /**
     * Field initializers run before the constructor body, so both lists exist, empty, when parsing
     * starts. The getters return these lists themselves, not copies.
     */
    private List<IssueRecord> issues = new ArrayList<>();
    private List<IssueRecord> overdownloaded = new ArrayList<>();
    private String refreshTokenId;
}
