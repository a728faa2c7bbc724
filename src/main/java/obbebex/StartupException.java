package obbebex;

/**
 * 起動時に発生する例外。
 */
public class StartupException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * コンストラクタ。
	 * @param loggingEnabled
	 *            ログ機能が使用可能になった後の例外であり、開発者がこの例外の情報をハンドルすべき場合はtrue。
	 *            その原因となった例外の情報を開発者がハンドルする必要が無いもの（引数の誤りなど）の場合はfalse。
	 * @param message 例外のメッセージ。
	 * @param cause 原因となった例外。
	 */
	public StartupException(boolean loggingEnabled, String message,
			Throwable cause) {
		super(message, cause);
		this.loggingEnabled = loggingEnabled;
	}

	/**
	 * コンストラクタ。
	 * @param loggingEnabled
	 *            ログ機能が使用可能になった後の例外であり、開発者がこの例外の情報をハンドルすべき場合はtrue。
	 *            その原因となった例外の情報を開発者がハンドルする必要が無いもの（引数の誤りなど）の場合はfalse。
	 * @param message 例外のメッセージ。
	 */
	public StartupException(boolean loggingEnabled, String message) {
		super(message);
		this.loggingEnabled = loggingEnabled;
	}

	/**
	 * True when the cause should be logged for developers; false for expected problems such as bad
	 * arguments.
	 */
	public boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	private boolean loggingEnabled;

}
