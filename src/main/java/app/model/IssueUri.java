/*
 * Serializable value holding an issue id, a URL scheme and an authority, whose getters pass each
 * string through StringUtils.nullToEmpty.
 */
package app.model;

import java.io.Serializable;

import app.util2.StringUtils;

/** 紙面のスキーム情報を扱うクラス */
public class IssueUri implements Serializable {

    /** 紙面ID */
    private String issueId;

    /** URLスキーム補助情報 */
    private String authority;

    /** URLスキーム */
    private String scheme;

    /** URLが有効かどうか */
    private boolean enabled = true;

    /** コンストラクタ */
    public IssueUri(String issueId, String scheme, String authority) {
        this.issueId = issueId;
        this.scheme = scheme;
        this.authority = authority;
    }

    /** URLスキーム補助情報を取得する */
    public String getAuthority() {
        return StringUtils.nullToEmpty(authority);
    }

    /** 紙面IDを取得する */
    public String getIssueId() {
        return StringUtils.nullToEmpty(issueId);
    }

    /** URLスキームを取得する */
    public String getScheme() {
        return StringUtils.nullToEmpty(scheme);
    }

    /** URLが有効ならtrue、無効ならfalse */
    public boolean isEnabled() {
        // Nothing in the class assigns enabled after its initializer, so this returns true for
        // every instance built by the constructor.
        return enabled;
    }

    @Override
    public String toString() {
        // This is built from the getters rather than the raw fields, and it leaves out the enabled
        // flag.
        return "{ issueId=" + getIssueId() +
                ", scheme=" + getScheme() +
                ", authority=" + getAuthority() + " }";
    }

}
