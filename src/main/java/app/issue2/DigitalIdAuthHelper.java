/*
 * Applies a server's subscription sync response to the local shelf and the stored account, then
 * reports the outcome through a SyncCallback; it also reads the build's auth-type resource. Both
 * process methods parse the text into an IssueListResponse. They add records missing from the
 * shelf by looking them up through PolicyManager, and remove records flagged removed whose stored
 * purchase type is 64. The basic flow picks the account action from the numeric result code, and
 * the Niconico flow picks it from the returned refresh token id. Storage writes happen before the
 * callback is called.
 */
package app.issue2;

import android.content.Context;
import android.text.TextUtils;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.config.PolicyManager;
import app.core.AppContext;
import app.core.AppSettings;
import app.issue.Account2;
import app.issue.Issue;
import app.shelf2.ShelfRepository;

/**
 * デジタルID/ニコニコOAuthの認証処理に関するヘルパークラス。
 */
public class DigitalIdAuthHelper {

    /**
     * 認証プロバイダーによるデジタルID/ニコニコOAuthの
     * 認証処理の完了を通知する。
     * @param accountId 認証されたアカウントID
     * @param token 認証トークン
     */
    public static void processAuthResponse(String responseString,
                                           String accountId, String token,
                                           SyncCallback callback) {
        // An empty or null response skips all storage work and reports failure code "-1" instead.
        if (!TextUtils.isEmpty(responseString)) {
            // レスポンスをパースする
            IssueListResponse response = new IssueListResponse(responseString);

            // 結果コードが"0"または"3002"の場合、レスポンスに含まれる購読紙面情報をストレージへ反映する
            if (response.getResultCode().equals("0")
                    || response.getResultCode().equals("3002")) {
                // デジタルID認証レスポンスに含まれる購読紙面情報をストレージへ反映する
                for (IssueRecord record : response.getIssues()) {
                    // A record that is neither on the shelf nor flagged removed is added with
                    // purchase type 64. If PolicyManager finds no matching issue, the record is
                    // dropped, and continue skips the removal check either way.
                    if (!ShelfRepository.isOnShelf(record.getIssueId()) && !record.isRemoved()) {
                        Issue issue = PolicyManager.getInstance().findAnyPage(record.getIssueId());
                        if (issue != null) {
                            ShelfRepository.saveShelfItem(issue, 64);
                        }
                        continue;
                    }
                    // Only entries stored with purchase type 64 are removed; shelved records not
                    // flagged removed are left as they are.
                    if (record.isRemoved() && record.isStored()) {
                        ShelfRepository.removeFromShelf(record.getIssueId());
                    }
                }
            }

            // 結果コードに応じて、アカウント情報をストレージへ反映する
            int resultCode;
            // A non-numeric or empty code becomes 9999, which matches no branch, so the account is
            // untouched. For example, "3002" saves the account, "2002" removes it, and "abc"
            // changes nothing.
            try {
                resultCode = Integer.parseInt(response.getResultCode());
            } catch (NumberFormatException e) {
                resultCode = 9999;
            }
            if (response.getResultCode().equals("0") ||
                    (resultCode >= 3000 && resultCode < 4000)) {
                // 結果コードが"0"または3000番台の場合、デジタルID認証のアカウント情報を保存する
                ShelfRepository.saveAccount(accountId, token);
            } else if (resultCode == 2002) {
                // 結果コードが2002の場合、デジタルID認証のアカウント情報を削除する
                ShelfRepository.removeAccount(accountId);
            }

            // 同期処理終了のコールバックを呼ぶ
            if (callback != null) {
                // Success is reported for any non-empty response whatever its code, so callers
                // must check resultCode themselves.
                callback.onSuccess(response.getResultCode(),
                        response.getIssues(),
                        response.getOverdownloaded());
            }
        } else {
            // レスポンスが空ならコールバック呼び出し
            if (callback != null) {
                callback.onFailure("-1");
            }
        }
    }

    /**
     * ニコニコOAuth認証状況を受け取る。
     * @param responseString レスポンスを表すJSON形式文字列
     */
    public static void processNiconicoResponse(String responseString,
                                               SyncCallback callback) {
        // The parser calls setSucceeded(true) only after reading an issues or overdownloaded
        // array, and all storage updates below are gated on isSucceeded().
        if (!TextUtils.isEmpty(responseString)) {
            // レスポンスをパースする
            IssueListResponse response = new IssueListResponse(responseString);

            // 処理成功時のみ、購読紙面情報をストレージへ反映する
            if (response.isSucceeded()) {
                // ニコニコ認証レスポンスに含まれる購読紙面情報をストレージへ反映する
                for (IssueRecord record : response.getIssues()) {
                    if (ShelfRepository.isOnShelf(record.getIssueId())) {
                        if (record.isRemoved() && record.isStored()) {
                            ShelfRepository.removeFromShelf(record.getIssueId());
                        }
                    } else {
                        if (!record.isRemoved()) {
                            Issue issue = PolicyManager.getInstance().findAnyPage(record.getIssueId());
                            if (issue != null) {
                                ShelfRepository.saveShelfItem(issue, 64);
                            }
                        }
                    }
                }

                // This is read before the new token is saved, so it reflects the account stored by
                // an earlier sync.
                Account2 account = ShelfRepository.getAccount("niconico");

                // リフレッシュトークンIDが返ってきた時、アカウント情報を更新する
                if (!TextUtils.isEmpty(response.getRefreshTokenId())) {
                    ShelfRepository.saveAccount("niconico", response.getRefreshTokenId());
                }

                // 保存済みのアカウントがあるのにリフレッシュトークンIDが返ってこない場合は"2"を通知する
                if (account != null && !TextUtils.isEmpty(account.getAccountId())) {
                    // If a stored Niconico account exists and this response has no refresh token,
                    // the method reports "2" and returns without calling onSuccess. The shelf
                    // changes made above are still kept.
                    if (TextUtils.isEmpty(response.getRefreshTokenId())) {
                        // 同期処理終了のコールバックを呼ぶ
                        if (callback != null) {
                            callback.onFailure("2");
                        }
                        return;
                    }
                }
            }

            // 同期処理終了のコールバックを呼ぶ
            if (callback != null) {
                // This is also reached when isSucceeded() is false, and in that case no storage
                // was touched.
                callback.onSuccess(response.getResultCode(),
                        response.getIssues(),
                        response.getOverdownloaded());
            }
        } else {
            // レスポンスが空ならコールバック呼び出し
            if (callback != null) {
                callback.onFailure("-1");
            }
        }
    }

    /** ビルド設定の認証方式として取り得る値 */
    private static final int DIGITAL_ID_AUTH_NONE = -1;
    private static final int DIGITAL_ID_AUTH_BASIC = 0;
    private static final int DIGITAL_ID_AUTH_NICONICO = 1;

    /**
     * デジタルID/ニコニコID(OAuth)、どちらの認証方式を使うのか取得する。
     * @return 1-使うのはニコニコID(OAuth)
     *          0-使うのはデジタルID認証(Basic)
     *         -1-使うのはどちらでもない
     */
    public static int getAuthType() {
        Context context = AppContext.getInstance().getContext();
        // Basic auth also needs the subscription account setting. With it off, case 0 breaks out
        // to -1, as does any resource value other than 0 or 1, such as 2.
        int authType = context.getResources().getInteger(R.integer.digital_id_oauth_type);
        switch (authType) {
            case DIGITAL_ID_AUTH_BASIC:
                if (AppSettings.getInstance().isSubscriptionAccountEnabled()) {
                    return DIGITAL_ID_AUTH_BASIC;
                }
                break;
            case DIGITAL_ID_AUTH_NICONICO:
                return DIGITAL_ID_AUTH_NICONICO;
        }
        return DIGITAL_ID_AUTH_NONE;
    }

    /**
     * 認証方式の名前を取得する。
     * @return 認証方式名。未知の値の場合は"UNKNOWN"
     */
    public static String getAuthTypeName(int authType) {
        switch (authType) {
            case DIGITAL_ID_AUTH_BASIC:
                return "BASIC";
            case DIGITAL_ID_AUTH_NICONICO:
                return "NICONICO";
            case DIGITAL_ID_AUTH_NONE:
                return "NONE";
        }
        return "UNKNOWN";
    }

    /**
     * デジタルID/ニコニコOAuthのいずれかが設定されている場合のみtrue。
     */
    public static boolean isAuthEnabled() {
        Context context = AppContext.getInstance().getContext();
        // This compares the raw resource value rather than calling getAuthType(). So 0 counts as
        // enabled even with the subscription setting off, and an unmapped value such as 2 counts
        // too.
        int authType = context.getResources().getInteger(R.integer.digital_id_oauth_type);
        return authType != DIGITAL_ID_AUTH_NONE;
    }

    /** 認証方式が-1(なし)以外ならtrue */
    public static boolean isValidAuthType(int authType) {
        return authType != DIGITAL_ID_AUTH_NONE;
    }
}
