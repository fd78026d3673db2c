package app.data.store;

import android.database.Cursor;

/**
 * Access to the logs table, the reader's usage log per content; the Cursors it returns must be
 * closed by the caller.
 */
public interface LogDao {

	/**
	 * logsテーブルのすべての行を削除する
	 *
	 * @return 削除に成功した場合は削除した行数、失敗した場合は 0
	 */
	int deleteAllLogs();

	/**
	 * 指定されたコンテンツのログを削除する
	 *
	 * @param contentId コンテンツのID
	 * @return 削除に成功した場合は削除した行数、失敗した場合は 0
	 */
	int deleteLogsByContent(String contentId);

	/**
	 * 指定されたコンテンツのログを記録順にカーソルオブジェクトに読み込む
	 *
	 * @param contentId コンテンツのID
	 * @return ログを記録順に読み込んだ Cursor オブジェクト
	 */
	Cursor getLogs(String contentId);

	/**
	 * ログを追加する
	 *
	 * @param entry LogEntry オブジェクト
	 * @return 追加した行の ID、追加できなかった場合は -1
	 */
	long insertLog(LogEntry entry);
}
