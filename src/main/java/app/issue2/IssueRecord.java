/*
 * Holds one issue id and its server-sent removed flag, and checks the shelf's stored purchase type
 * on demand.
 */
package app.issue2;

import app.shelf2.ShelfRepository;

/** 紙面情報をカプセル化するクラス */
public class IssueRecord {

    /** コンストラクタ */
    public IssueRecord(String issueId, boolean removed) {
        this.issueId = issueId;
        this.removed = removed;
    }

    /** 紙面IDを取得する */
    public String getIssueId() {
        return issueId;
    }

    /** ストレージ上の紙面の購入種別が64ならtrue */
    boolean isStored() {
        // This is queried on each call, not cached, so it reflects the shelf at the time of the
        // check.
        int type = ShelfRepository.getPurchaseType(issueId);
        return (type == 64);
    }

    /** 紙面が削除済みとして通知されていればtrue、それ以外はfalse */
    public boolean isRemoved() {
        return removed;
    }

    /** クラスがカプセル化しているデータ情報を文字列化して取得する。デバッグ用 */
    @Override
    public String toString() {
        return "{ issueId=" + getIssueId() +
                ", removed=" + isRemoved() + " }";
    }

    private String issueId;
    private boolean removed;
}
