package app.issue2;

import java.util.List;

/**
 * デジタルID/ニコニコOAuthによる購読紙面管理処理の完了通知を
 * 受け取るためのコールバック。
 */
public interface SyncCallback {

    /**
     * 同期処理が終了したことを受け取る。
     * @param resultCode 処理結果コード。"0"が正常
     * @param issues サーバー側で購読が認められた紙面
     */
    void onSuccess(String resultCode,
                   List<IssueRecord> issues,
                   List<IssueRecord> overdownloaded);

    /**
     * 紙面管理情報の更新に失敗したことを受け取る。
     * @param resultCode 処理結果コード。レスポンスが空の場合は"-1"
     */
    void onFailure(String resultCode);
}
