package app.navigation;

/**
 * @brief ナビゲーション・ウィンドウのイベントリスナ
 */
public interface NavigationListener
{
	/**
	 * ナビゲーション・ウィンドウの表示終了通知
	 */
	void onDismiss();

	/**
	 * ナビゲーション・ウィンドウの表示位置の通知
	 * @param position 表示位置
	 * @return 処理の有無
	 */
	boolean applyPosition(int position);

	/**
	 * ナビゲーション・ウィンドウのエラー発生通知
	 * @param code エラーコード
	 */
	void onError(int code);
}
