/*
 * Persists the issue ids seen at the last tab load, per category, as a JSON file holding an array
 * of objects, each with a category_id and an issues array. MainTabFragment uses this to tell which
 * issues are new. loadIssues and saveIssues are synchronized on the class, so a read and a write
 * do not interleave. Failures are swallowed: a missing or unreadable file gives an empty or
 * partial map, and an encoding failure skips the write. hasNewIssue answers from ShelfRepository's
 * unread badge rather than from this file.
 */
package app.shelf;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.PolicyManager;
import app.core.FilePaths;
import app.shelf2.ShelfRepository;
import app.util.FileUtils;

class TabIssueStore {

    /**
     * Categories with a null or empty list are left out, so they are absent on the next load. On a
     * JSONException the objects built so far are returned.
     */
    private static JSONArray toJson(HashMap<String, List<String>> ids){

        JSONArray data = new JSONArray();
        try{
            for(Map.Entry<String, List<String>> entry : ids.entrySet()) {
                if (Objects.isNull(entry.getValue()) || entry.getValue().size() <= 0) {
                    continue;
                }
                JSONObject obj = new JSONObject();
                obj.put("category_id", entry.getKey());
                JSONArray list = new JSONArray();
                for (int i = 0; i < entry.getValue().size(); i++) {
                    list.put(entry.getValue().get(i));
                }
                obj.put("issues", list);
                data.put(obj);
            }
        }catch (JSONException ex){
            return data;
        }
        return data;

    }

    /**
     * Returns a map from category id to its list of issue ids, or an empty map if the file does
     * not exist. The lines are joined without separators, which suits the single-line output of
     * JSONArray.toString in saveIssues. If parsing fails partway, the entries read before the
     * error are kept.
     */
    synchronized static HashMap<String, List<String>> loadIssues() {

        HashMap<String, List<String>> results = new HashMap<String, List<String>>();
        String filepath = issueFilePath();
        if (!FileUtils.fileExists(filepath)) {
            return results;
        }

        BufferedInputStream bis = null;
        BufferedReader br = null;

        try {

            bis = new BufferedInputStream(new FileInputStream(filepath));
            br = new BufferedReader(new InputStreamReader(bis, "UTF-8"));

            String data;
            StringBuilder sb = new StringBuilder();
            while ((data = br.readLine()) != null) {
                sb.append(data);
            }
            JSONArray issueArray = new JSONArray(sb.toString());
            int length = issueArray.length();

            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = issueArray.getJSONObject(i);
                IssueEntry item = new IssueEntry(jsonObject);
                results.put(item.getCategoryId(), item.getIssueIds());
            }
        } catch (Exception e) {
        } finally {
            FileUtils.closeQuietly(bis);
            FileUtils.closeQuietly(br);
        }

        return results;
    }

    private static String issueFilePath() {
        return FilePaths.getFilePath("tab_issue_data.json");
    }

    /**
     * True when ShelfRepository returns a non-empty unread badge id for the current title from
     * PolicyManager.
     */
    static boolean hasNewIssue(){

        String latestIdByDate = ShelfRepository.getUnreadBadge(PolicyManager.getInstance().getTitle());

        return !TextUtils.isEmpty(latestIdByDate);
    }

    /**
     * Overwrites the file with the given map.
     */
    synchronized static void saveIssues(HashMap<String, List<String>> entries) {

        JSONArray jsonArray = toJson(entries);
        if(Objects.isNull(jsonArray)){
            return;
        }

        ByteArrayInputStream jsonStream = null;
        try {
            jsonStream = new ByteArrayInputStream(jsonArray.toString().getBytes("UTF-8"));
            FileUtils.writeStreamToFile(jsonStream, issueFilePath());

        } catch (UnsupportedEncodingException ex) {
        }finally {
            FileUtils.closeQuietly(jsonStream);
        }
    }

    private static class IssueEntry {

        private String categoryId;
        private List<String> issueIds;

        /**
         * On a JSONException the fields keep whatever was read so far. A missing category_id
         * leaves both fields null, and a missing issues array leaves an empty list.
         */
        IssueEntry(JSONObject jsonObject) {
            try {
                this.categoryId = jsonObject.getString("category_id");
                this.issueIds = new ArrayList<>();
                JSONArray jsonArray = jsonObject.getJSONArray("issues");
                for (int i = 0; i < jsonArray.length(); i++) {
                    this.issueIds.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
            }
        }

        String getCategoryId() {
            return categoryId;
        }
        List<String> getIssueIds() {
            return issueIds;
        }
    }
}
