/*
 * Keeps one Properties object per instance. Its defaults layer is the bundled classpath resource,
 * and its own entries come from the user file under basePath. load() builds it, the typed getters
 * read it, the setters and merge() write into it, and save() writes its own entries back to the
 * same file. Getters convert through PropertiesUtils for ints, longs and booleans, or read strings
 * directly. Static helpers build per-OS tool keys from a caller prefix, while the
 * RuntimeProperties and Policy objects are held in memory only and are not part of save().
 */
package obbebex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Os;
import jp.selnolio.tools.PropertiesUtils;
import jp.selnolio.tools.Tool;

/**
 * Holds the application settings read from obbebex.properties under basePath, layered over the
 * bundled obbebex_default.properties. Every instance getter and setter goes through properties,
 * which stays null until load() runs, so load() must be called first. A getter's hard-coded
 * fallback applies only when the key is missing from both the user file and the bundled defaults.
 */
public class AppPreferences {

	/**
	 * メッセージデータベース
	 */
	private static final MessageMap msg = MessageMap.getMessageMap();

	/**
	 * プロパティファイル
	 */
	private static final String PREFERENCE_FILENAME = "obbebex.properties";

	/**
	 * 設定ファイルのヘッダに出力される文字列
	 */
	private static final String PREFERENCE_HEADER = "Obbebex configuration file.";

	/**
	 * 初回起動か
	 */
	private boolean firsttime = false;

	/**
	 * プロパティ保持
	 */
	private Properties properties;

	/**
	 * プロパティファイル格納ディレクトリ
	 */
	private final File basePath;

	/**
	 * ポリシ
	 */
	private Policy policy;

	/**
	 * Only stores the directory. It rejects null but does not check that the directory exists, so
	 * a missing directory first surfaces when save() opens the file and FileOutputStream throws
	 * FileNotFoundException.
	 */
	public AppPreferences(File basePath) {
		if (basePath == null) {
			throw new IllegalArgumentException("this.basePath == null");
		}

		this.basePath = basePath;
	}

	/**
	 * プロパティファイルを読み込む
	 * @throws IllegalStateException すでに読み込み済みの場合
	 */
	public void load() throws IOException {
		// Refusing a second call keeps setter changes made since the first load from being
		// replaced by a fresh read; the guard works because properties is null only before the
		// first load.
		if (properties != null) {
			throw new IllegalStateException("this.properties != null");
		}

		// The bundled defaults are read on every load, whether or not the user file exists, so
		// keys absent from the user file still resolve through this layer.
		Properties defaults = PropertiesUtils.getPropertiesFromResource("/obbebex_default.properties", null);
		File file = new File(basePath, PREFERENCE_FILENAME);
		// With no user file, properties starts empty over the defaults and firsttime becomes true.
		// This is the only place firsttime is set, and it stays true for this instance even after
		// save() creates the file.
		if (!file.exists()) {
			properties = new Properties(defaults);
			firsttime = true;
			return;
		}

		// An existing file's entries become the top layer, with the bundled defaults passed in as
		// the fallback layer beneath them.
		properties = PropertiesUtils.getPropertiesFromFile(file, defaults);
	}

	/**
	 * プロパティファイルを書き出す
	 */
	public void save() throws FileNotFoundException, IOException {
		// Properties.store writes only the object's own entries and never its defaults layer. The
		// file therefore holds only values read from the old file or set since load, and bundled
		// defaults are never copied into it. The whole file is overwritten on each call.
		FileOutputStream fileOut = null;
		BufferedOutputStream bufferedOut = null;
		try {
			File file = new File(basePath, PREFERENCE_FILENAME);
			fileOut = new FileOutputStream(file);
			bufferedOut = new BufferedOutputStream(fileOut);
			properties.store(bufferedOut, PREFERENCE_HEADER);
		} finally {
			// Closing the buffered stream flushes it and closes fileOut underneath. fileOut is
			// closed directly only when the BufferedOutputStream was never created.
			if (bufferedOut != null) {
				bufferedOut.close();
			} else if (fileOut != null) {
				fileOut.close();
			}
		}
	}

	/**
	 * Returns the live object, not a copy, so anything changed through it reaches the next save()
	 * and is seen by every getter in this class.
	 */
	public Properties getProperties() {
		return properties;
	}

	public File getBasePath() {
		return basePath;
	}

	/**
	 * 設定ファイルが存在しない場合true
	 */
	public boolean isFirsttime() {
		return firsttime;
	}

	/**
	 * 参照のみアプリケーションの実行によって値が変わる
	 */
	private RuntimeProperties runtime = new RuntimeProperties();

	/**
	 * 実行時のみ保持するプロパティ
	 */
	public RuntimeProperties getRuntime() {
		// Returns the same instance created with this object on every call; save() does not write
		// it.
		return runtime;
	}

	/**
	 * The policy is held only in memory, is null until set, and is not written by save().
	 */
	public void setPolicy(Policy policy) {
		this.policy = policy;
	}

	public Policy getPolicy() {
		return policy;
	}

	/**
	 * 操作不可能な絶対値
	 */
	public static final int IMPOSSIBLE = Short.MAX_VALUE + 1;

	/**
	 * アプリケーションのユーザ名を示す
	 */
	public static final String USER_NAME = "app.userName";

	/**
	 * Falls back to the JVM's user.name both when the key is missing from both layers and when it
	 * is stored as an empty string, so a blank entry in the file still yields the login name.
	 */
	public String getUserName() {
		final String user = properties.getProperty(USER_NAME, USER_NAME_DEFAULT);
		return (user.length() == 0) ? USER_NAME_DEFAULT : user;
	}

	/**
	 * 指定したバイト長に収まるようにユーザ名の末尾を削ったものを取得する. 未対応の文字コードの場合はnullを返す.
	 */
	public String getUserName(final int maxLen, final String charset) {
		// Trims one char at a time and re-encodes the whole string each round. Example with
		// "UTF-8" and maxLen 4: "abcdef" is 6 bytes, so drop 'f'; 5 bytes, drop 'e'; 4 bytes fit,
		// so it returns "abcd". Likewise "あいう" (9 bytes in UTF-8) with maxLen 7 loses one char and
		// returns "あい" at 6 bytes.
		final StringBuffer nb = new StringBuffer(getUserName());
		while (true) {
			final byte[] bytes;
			try {
				// Encoding inside the loop means the charset is checked on the first pass, so an
				// unknown charset name returns null before any trimming happens.
				bytes = nb.toString().getBytes(charset);
			} catch (final UnsupportedEncodingException e) {
				return null;
			}
			if (bytes.length <= maxLen) {
				return nb.toString();
			}
			nb.deleteCharAt(nb.length() - 1);
		}
	}

	/**
	 * Read once at class initialization from the JVM system property; every fallback in
	 * getUserName returns this same value.
	 */
	public static final String USER_NAME_DEFAULT = System.getProperty("user.name");

	/**
	 * アプリケーションのグループを示す
	 */
	public static final String GROUP_NAME = "app.group";

	public String getGroupName() {
		// Returns the empty string, not null, when the key is absent from both layers.
		return properties.getProperty(GROUP_NAME, "");
	}

	/**
	 * 起動時に不在状態か
	 */
	public static final String IS_ABSENCE_AT_STARTUP = "app.isAbsenceAtStartup";

	public boolean isAbsenceAtStartup() {
		// Booleans in this class are read through PropertiesUtils.getBoolean with the last
		// argument as the fallback; here absence at startup is off unless the file or the bundled
		// defaults set it.
		return PropertiesUtils.getBoolean(properties, IS_ABSENCE_AT_STARTUP, false);
	}

	/**
	 * 不在通知時の定型応答文が指定されていない場合に使用する定型文
	 */
	private static final String ABSENCE_MESSAGE_DEFAULT = msg.get("AppPreferences.absenceMessage");

	/**
	 * 不在通知時に表示される定型文を示す
	 */
	public static final String ABSENCE_MESSAGE = "app.absenceMessage";

	public String getAbsenceMessage() {
		// The localized fallback comes from a static field filled at class initialization. It can
		// use msg because msg is declared earlier in the class, and static fields initialize in
		// textual order.
		return properties.getProperty(ABSENCE_MESSAGE, ABSENCE_MESSAGE_DEFAULT);
	}

	public void setAbsenceMessage(String message) {
		// Writes into the user layer only, so the new text survives a restart only if save() runs
		// afterward.
		properties.setProperty(ABSENCE_MESSAGE, message);
	}

	/**
	 * 送信したメッセージをストレージに保存するか
	 */
	public static final String SAVE_SENT_MESSAGE = "app.saveSentMessage";

	public boolean getSaveSentMessage() {
		// Both storage flags fall back to false, so neither sent nor received messages are flagged
		// for saving unless a layer sets them.
		return PropertiesUtils.getBoolean(properties, SAVE_SENT_MESSAGE, false);
	}

	/**
	 * 受信したメッセージをストレージに保存するか
	 */
	public static final String SAVE_RECEIVED_MESSAGE = "app.saveReceivedMessage";

	public boolean getSaveReceivedMessage() {
		return PropertiesUtils.getBoolean(properties, SAVE_RECEIVED_MESSAGE, false);
	}

	/**
	 * メインウィンドウの位置(Y座標)
	 */
	public static final String MAIN_WINDOW_TOP = "app.mainWindowTop";

	public int getMainWindowTop() {
		// The main window falls back to 50 for top, left and height and to 200 for width. Each
		// setter writes through PropertiesUtils.setInt into the user layer.
		return PropertiesUtils.getInt(properties, MAIN_WINDOW_TOP, 50);
	}

	public void setMainWindowTop(int y) {
		PropertiesUtils.setInt(properties, MAIN_WINDOW_TOP, y);
	}

	/**
	 * メインウィンドウの幅
	 */
	public static final String MAIN_WINDOW_WIDTH = "app.mainWindowWidth";

	public int getMainWindowWidth() {
		return PropertiesUtils.getInt(properties, MAIN_WINDOW_WIDTH, 200);
	}

	public void setMainWindowWidth(int x) {
		PropertiesUtils.setInt(properties, MAIN_WINDOW_WIDTH, x);
	}

	/**
	 * メインウィンドウの高さ
	 */
	public static final String MAIN_WINDOW_HEIGHT = "app.mainWindowHeight";

	public int getMainWindowHeight() {
		return PropertiesUtils.getInt(properties, MAIN_WINDOW_HEIGHT, 50);
	}

	/**
	 * setMainWindowHeoght writes MAIN_WINDOW_HEIGHT, the same key that getMainWindowHeight reads.
	 */
	public void setMainWindowHeoght(int x) {
		PropertiesUtils.setInt(properties, MAIN_WINDOW_HEIGHT, x);
	}

	/**
	 * メインウィンドウの位置(X座標)
	 */
	public static final String MAIN_WINDOW_LEFT = "app.mainWindowLeft";

	public int getMainWindowLeft() {
		return PropertiesUtils.getInt(properties, MAIN_WINDOW_LEFT, 50);
	}

	public void setMainWindowLeft(int x) {
		PropertiesUtils.setInt(properties, MAIN_WINDOW_LEFT, x);
	}

	// ストレージ
	private static final String STORAGE_WINDOW_TOP = "app.storageWindowTop";

	public int getStorageWindowTop() {
		// Falls back to IMPOSSIBLE (Short.MAX_VALUE + 1 = 32768) rather than a real coordinate.
		// When neither layer holds a position, the caller receives that marker value instead of a
		// screen location.
		return PropertiesUtils.getInt(properties, STORAGE_WINDOW_TOP, IMPOSSIBLE);
	}

	public void setStorageWindowTop(int y) {
		PropertiesUtils.setInt(properties, STORAGE_WINDOW_TOP, y);
	}

	private static final String STORAGE_WINDOW_LEFT = "app.storageWindowLeft";

	public int getStorageWindowLeft() {
		return PropertiesUtils.getInt(properties, STORAGE_WINDOW_LEFT, IMPOSSIBLE);
	}

	public void setStorageWindowLeft(int x) {
		PropertiesUtils.setInt(properties, STORAGE_WINDOW_LEFT, x);
	}

	private static final String STORAGE_WINDOW_WIDTH = "app.storageWindowWidth";

	public int getStorageWindowWidth() {
		// The storage window size falls back to 540 by 300, the same pair the send dialog uses.
		return PropertiesUtils.getInt(properties, STORAGE_WINDOW_WIDTH, 540);
	}

	public void setStorageWindowWidth(int width) {
		PropertiesUtils.setInt(properties, STORAGE_WINDOW_WIDTH, width);
	}

	private static final String STORAGE_WINDOW_HEIGHT = "app.storageWindowHeight";

	public int getStorageWindowHeight() {
		return PropertiesUtils.getInt(properties, STORAGE_WINDOW_HEIGHT, 300);
	}

	public void setStorageWindowHeight(int height) {
		PropertiesUtils.setInt(properties, STORAGE_WINDOW_HEIGHT, height);
	}

	private static final String STORAGE_WINDOW_SHOWN = "app.storageWindowShown";

	public boolean getStorageWindowShown() {
		// Visibility is stored as a boolean through PropertiesUtils.setBoolean and reads as false
		// when unset.
		return PropertiesUtils.getBoolean(properties, STORAGE_WINDOW_SHOWN, false);
	}

	public void setStorageWindowShown(boolean shown) {
		PropertiesUtils.setBoolean(properties, STORAGE_WINDOW_SHOWN, shown);
	}

	/**
	 * メッセージウィンドウを最前面に表示させるか
	 */
	public static final String KEEP_ON_TOP = "app.keepOnTop";

	public boolean getKeepOnTop() {
		return PropertiesUtils.getBoolean(properties, KEEP_ON_TOP, false);
	}

	/**
	 * メッセージウィンドウの幅
	 */
	public static final String MESSAGE_WIDTH = "app.messageWidth";

	public int getMessageWidth() {
		// The message window size falls back to 300 wide by 250 high.
		return PropertiesUtils.getInt(properties, MESSAGE_WIDTH, 300);
	}

	/**
	 * メッセージウィンドウの高さ
	 */
	public static final String MESSAGE_HEIGHT = "app.messageHeight";

	public int getMessageHeight() {
		return PropertiesUtils.getInt(properties, MESSAGE_HEIGHT, 250);
	}

	/**
	 * 起動時に起動するコンフィグレーション
	 */
	public static final String LAUNCH_CONFIG = "app.launchConfiguration";

	public String[] getLaunchConfigurations() {
		// Both array getters split the stored text through PropertiesUtils.getArray and differ
		// only in the flag passed: false here, true for broadcast addresses.
		return PropertiesUtils.getArray(properties, LAUNCH_CONFIG, false);
	}

	public void setLaunchConfigurations(String confIds) {
		// The string is stored verbatim, so it must already be in the joined form that
		// getLaunchConfigurations splits with getArray.
		properties.setProperty(LAUNCH_CONFIG, confIds);
	}

	/**
	 * ブロードキャストアドレス
	 */
	public static final String BROADCAST = "app.broadcast";

	public String[] getBroadcastAddresses() {
		return PropertiesUtils.getArray(properties, BROADCAST, true);
	}

	/**
	 * 限定ブロードキャストアドレス一覧のリスト取得を利用するか
	 */
	public static final String LIMITED_BROADCAST = "app.limitedBroadcast";

	public boolean getLimitedBroadcast() {
		// Both broadcast-list flags fall back to true, unlike most booleans in this class.
		return PropertiesUtils.getBoolean(properties, LIMITED_BROADCAST, true);
	}

	/**
	 * 定められたクラスのブロードキャストアドレス一覧のリスト取得を利用するか
	 */
	public static final String DIRECTED_BROADCAST = "app.directedBroadcast";

	public boolean getDirectedBroadcast() {
		return PropertiesUtils.getBoolean(properties, DIRECTED_BROADCAST, true);
	}

	/**
	 * ユーザ名にOSに登録されたユーザ名を使うか
	 */
	public static final String USE_REGISTERED_USER_NAME = "app.useRegisteredUserName";

	public boolean useRegisteredUserName() {
		return PropertiesUtils.getBoolean(properties, USE_REGISTERED_USER_NAME, false);
	}

	/**
	 * グループにOSに登録されたグループ名を使うか
	 */
	public static final String USE_REGISTERED_GROUP_NAME = "app.useRegisteredGroup";

	public boolean useRegisteredGroupName() {
		return PropertiesUtils.getBoolean(properties, USE_REGISTERED_GROUP_NAME, false);
	}

	/**
	 * 音声を再生するか
	 */
	public static final String PLAY_SOUND = "app.playSound";

	public static final String PLAY_SOUND_DEFAULT = "0";

	public String getPlaySound() {
		// Returned as a raw string with "0" as the fallback and never converted to a boolean or
		// int here.
		return properties.getProperty(PLAY_SOUND, PLAY_SOUND_DEFAULT);
	}

	/**
	 * 再生するファイル
	 */
	public static final String SOUND_URL = "app.soundURL";

	public String getSoundUrl() {
		return properties.getProperty(SOUND_URL, "");
	}

	/**
	 * 添付ファイルを格納するフォルダ
	 */
	public static final String ATTACHMENT_STORAGE = "app.attachmentStorage";

	public String getAttachmentStorage() {
		// Read without a fallback so that both a missing key and an empty value can be detected.
		// Either case yields basePath/attachment; for example, basePath "/data/app" gives
		// "/data/app/attachment".
		final String value = properties.getProperty(ATTACHMENT_STORAGE);
		if (value == null || value.length() == 0) {
			final File f = new File(basePath, "attachment");
			return f.getPath();
		}

		return value;
	}

	/**
	 * 自動ダウンロードを行う最大サイズ
	 */
	public static final String MAX_AUTO_DOWNLOAD_SIZE = "app.maxAutoDownloadSize";

	public int getMaxAutoDownloadSize() {
		// Falls back to 20 * 1024 * 1024 = 20971520 when unset.
		return PropertiesUtils.getInt(properties, MAX_AUTO_DOWNLOAD_SIZE, 20 * 1024 * 1024);
	}

	/**
	 * 画像を自動ダウンロード対象として扱うか
	 */
	public static final String INLINE_IMAGE_AUTO_DOWNLOAD = "app.InlineImageAutoDownload";

	public boolean useInlineImageAutoDownload() {
		// Inline images fall back to true and folders to false for automatic download.
		return PropertiesUtils.getBoolean(properties, INLINE_IMAGE_AUTO_DOWNLOAD, true);
	}

	/**
	 * フォルダを自動ダウンロード対象として扱うか
	 */
	public static final String FOLDER_AUTO_DOWNLOAD = "app.FolderAutoDownload";

	public boolean useFolderAutoDownload() {
		return PropertiesUtils.getBoolean(properties, FOLDER_AUTO_DOWNLOAD, false);
	}

	/**
	 * メッセージの引用符
	 */
	public static final String QUOTE = "app.quote";

	public static final String QUOTE_DEFAULT = ">";

	public String getQuoteString() {
		return properties.getProperty(QUOTE, QUOTE_DEFAULT);
	}

	/**
	 * 全員送信を行わないか
	 */
	public static final String NEVER_USE_SEND_ALL = "app.neverSendAll";

	public boolean getNeverUseSendAll() {
		// Falls back to true when absent, the reverse of most flags here.
		return PropertiesUtils.getBoolean(properties, NEVER_USE_SEND_ALL, true);
	}

	/**
	 * メッセージ画面でIMを利用するか
	 */
	public static final String USE_IM_MSG = "app.useIMAtMesssageWindow";

	public boolean useImInMessageWindow() {
		// The IM flags differ: the message window falls back to true and the send dialog to false,
		// and the romaji mode flag falls back to true.
		return PropertiesUtils.getBoolean(properties, USE_IM_MSG, true);
	}

	/**
	 * 送信画面でIMを利用するか
	 */
	public static final String USE_IM_SEND = "app.useIMAtSendDialog";

	public boolean useImInSendDialog() {
		return PropertiesUtils.getBoolean(properties, USE_IM_SEND, false);
	}

	/**
	 * IM変更時にローマ字入力モードにするか
	 */
	public static final String IM_MODE_IS_ROMAN = "app.IMModeIsRoman";

	public boolean getImModeIsRoman() {
		return PropertiesUtils.getBoolean(properties, IM_MODE_IS_ROMAN, true);
	}

	/**
	 * プライバシ保護のレベル
	 */
	public static final String PRIVACY_PROTECTION = "app.privacyProtection";

	public String getPrivacyProtectionLevel() {
		// Returns the stored level without checking it against the three constants below; absence
		// from both layers gives PRIVACY_PROTECTION_NONE.
		return properties.getProperty(PRIVACY_PROTECTION, PRIVACY_PROTECTION_NONE);
	}

	/**
	 * Because NONE is the empty string, an empty entry in the file reads exactly the same as a
	 * missing one.
	 */
	public static final String PRIVACY_PROTECTION_NONE = "";

	public static final String PRIVACY_PROTECTION_SEALED = "sealed";

	public static final String PRIVACY_PROTECTION_PASSWORD = "password";

	/**
	 * ログを残すか
	 */
	public static final String MESSAGE_LOG_ENABLED = "app.logEnabled";

	public boolean getLogEnabled() {
		// Logging falls back to off, and the log path and viewer path fall back to "" rather than
		// null.
		return PropertiesUtils.getBoolean(properties, MESSAGE_LOG_ENABLED, false);
	}

	/**
	 * ログの保存先パス
	 */
	public static final String MESSAGE_LOG_PATH = "app.logPath";

	public String getMessageLogPath() {
		return properties.getProperty(MESSAGE_LOG_PATH, "");
	}

	/**
	 * ログビューワのパス
	 */
	public static final String LOG_VIEWER = "app.logViewer";

	public String getLogViewerPath() {
		return properties.getProperty(LOG_VIEWER, "");
	}

	/**
	 * 暗号鍵を制限なく扱えるか
	 */
	public static final String CIPHER_IS_UNLIMITED = "app.cipherIsUnlimited";

	public boolean getCipherIsUnlimited() {
		// Falls back to false when neither layer sets it.
		return PropertiesUtils.getBoolean(properties, CIPHER_IS_UNLIMITED, false);
	}

	/**
	 * 登録ユーザ
	 */
	public static final String REGISTERED_MEMBERS = "app.registeredMember";

	public String getRegisteredMembers() {
		// The member list is one opaque string, stored verbatim by the setter and "" when absent.
		return properties.getProperty(REGISTERED_MEMBERS, "");
	}

	public void setRegisteredMembers(String members) {
		properties.setProperty(REGISTERED_MEMBERS, members);
	}

	/**
	 * 開封通知で何を表示するか
	 */
	public static final String OPEN_NOTICE_DISPLAY = "app.opennotice.display";

	public static final int OPEN_NOTICE_DISPLAY_BALLOON = 0;

	public static final int OPEN_NOTICE_DISPLAY_ALERT = 1;

	public static final int OPEN_NOTICE_DISPLAY_NONE = 2;

	public int getOpenNoticeDisplay() {
		// Stored as an int that falls back to OPEN_NOTICE_DISPLAY_BALLOON (0). This class does not
		// check it against the three constants, so any stored number is passed through.
		return PropertiesUtils.getInt(properties, OPEN_NOTICE_DISPLAY, OPEN_NOTICE_DISPLAY_BALLOON);
	}

	/**
	 * 起動時に最小化させるか
	 */
	public static final String IS_MINIMIZED_AT_STARTUP = "app.isMinimizedAtStartup";

	public boolean isMinimizedAtStartup() {
		return PropertiesUtils.getBoolean(properties, IS_MINIMIZED_AT_STARTUP, false);
	}

	/**
	 * 空メッセージの送信を抑制させるか
	 */
	public static final String NEVER_SEND_EMPTY_MESSAGE = "app.neverSendEmptyMessage";

	public boolean getNeverSendEmptyMessage() {
		return PropertiesUtils.getBoolean(properties, NEVER_SEND_EMPTY_MESSAGE, false);
	}

	/**
	 * オープンパスワード
	 */
	public static final String OPEN_PASSWORD = "app.openPassword";

	public String getOpenPassword() {
		// Returned as stored text, "" when absent from both layers.
		return properties.getProperty(OPEN_PASSWORD, "");
	}

	/**
	 * 選択した文字列の1行目のみを送信するか
	 */
	public static final String USE_FIRST_LINE_OF_SELECTION = "app.useFirstLineOfSelection";

	public boolean getUseFirstLineOfSelection() {
		return PropertiesUtils.getBoolean(properties, USE_FIRST_LINE_OF_SELECTION, false);
	}

	public static final String SAVE_SEND_DIALOG_LOCATION = "app.saveSendDialogLocation";

	public boolean getSaveSendDialogLocation() {
		// The two send-dialog flags have opposite fallbacks: false for location and true for size.
		// Both have setters writing through PropertiesUtils.setBoolean.
		return PropertiesUtils.getBoolean(properties, SAVE_SEND_DIALOG_LOCATION, false);
	}

	public void setSaveSendDialogLocation(boolean save) {
		PropertiesUtils.setBoolean(properties, SAVE_SEND_DIALOG_LOCATION, save);
	}

	public static final String SAVE_SEND_DIALOG_SIZE = "app.saveSendDialogSize";

	public boolean getSaveSendDialogSize() {
		return PropertiesUtils.getBoolean(properties, SAVE_SEND_DIALOG_SIZE, true);
	}

	public void setSaveSendDialogSize(boolean save) {
		PropertiesUtils.setBoolean(properties, SAVE_SEND_DIALOG_SIZE, save);
	}

	private static final String SEND_DIALOG_TOP = "app.sendDialogTop";

	public int getSendDialogTop() {
		// Like the storage window, the send dialog position falls back to IMPOSSIBLE (32768) when
		// neither layer holds it. Its size falls back to 540 by 300.
		return PropertiesUtils.getInt(properties, SEND_DIALOG_TOP, AppPreferences.IMPOSSIBLE);
	}

	public void setSendDialogTop(int y) {
		PropertiesUtils.setInt(properties, SEND_DIALOG_TOP, y);
	}

	private static final String SEND_DIALOG_LEFT = "app.sendDialogLeft";

	public int getSendDialogLeft() {
		return PropertiesUtils.getInt(properties, SEND_DIALOG_LEFT, AppPreferences.IMPOSSIBLE);
	}

	public void setSendDialogLeft(int x) {
		PropertiesUtils.setInt(properties, SEND_DIALOG_LEFT, x);
	}

	private static final String SEND_DIALOG_WIDTH = "app.sendDialogWidth";

	public int getSendDialogWidth() {
		return PropertiesUtils.getInt(properties, SEND_DIALOG_WIDTH, 540);
	}

	public void setSendDialogWidth(int width) {
		PropertiesUtils.setInt(properties, SEND_DIALOG_WIDTH, width);
	}

	private static final String SEND_DIALOG_HEIGHT = "app.sendDialogHeight";

	public int getSendDialogHeight() {
		return PropertiesUtils.getInt(properties, SEND_DIALOG_HEIGHT, 300);
	}

	public void setSendDialogHeight(int height) {
		PropertiesUtils.setInt(properties, SEND_DIALOG_HEIGHT, height);
	}

	private static final String SEND_DIALOG_COLUMN_WIDTHS = "app.sendDialogColumnWidths";

	public void setSendDialogColumnWidths(String csv) {
		// The CSV text is stored verbatim and parsed only when read back.
		properties.setProperty(SEND_DIALOG_COLUMN_WIDTHS, csv);
	}

	public int[] getSendDialogColumnWidths() {
		// Read without a fallback, so the value is null when the key is absent from both layers;
		// Tool.parseIntArray receives it as is.
		return Tool.parseIntArray(properties.getProperty(SEND_DIALOG_COLUMN_WIDTHS));
	}

	/**
	 * 最小化時にアイコンを消すか
	 */
	public static final String HIDE_ON_ICONIFIED = "app.hideOnIconified";

	public boolean hideOnIconified() {
		return PropertiesUtils.getBoolean(properties, HIDE_ON_ICONIFIED, false);
	}

	/**
	 * 未保存の受信メッセージを閉じる際に警告するか
	 */
	public static final String WARN_CLOSING_UNSAVED_RECEIVED_MESSAGE = "app.warnClosingUnsavedReceivedMessage";

	public boolean warnClosingUnsavedReceivedMessage() {
		return PropertiesUtils.getBoolean(properties, WARN_CLOSING_UNSAVED_RECEIVED_MESSAGE, false);
	}

	/**
	 * 操作のない一定時間で自動的に離席状態になるか
	 */
	public static final String AUTO_ABSENCE = "app.autoAbsence";

	public boolean useAutoAbsence() {
		return PropertiesUtils.getBoolean(properties, AUTO_ABSENCE, false);
	}

	/**
	 * 自動離席を判断する無操作状態の継続時間
	 */
	public static final String AUTO_ABSENCE_LIMIT_SEC = "app.autoAbsenceLimit";

	public int getAutoAbsenceLimit() {
		// Falls back to 10 * 60 = 600 when unset.
		return PropertiesUtils.getInt(properties, AUTO_ABSENCE_LIMIT_SEC, 10 * 60);
	}

	public static final String USE_CUSTOM_FONT_IN_SIMPLE_MESSAGE = "app.useCustomFontInSimpleMessage";

	public boolean useCustomFontInSimpleMessage() {
		return PropertiesUtils.getBoolean(properties, USE_CUSTOM_FONT_IN_SIMPLE_MESSAGE, false);
	}

	public static final String FONT_IN_SIMPLE_MESSAGE = "app.fontInSimpleMessage";

	public String getFontNameInSimpleMessage() {
		// Font keys are built by adding a suffix to the base key, for example
		// "app.fontInSimpleMessage.name". The name falls back to "".
		return properties.getProperty(FONT_IN_SIMPLE_MESSAGE + ".name", "");
	}

	/**
	 * @see java.awt.Font#getSize()
	 */
	public int getFontSizeInSimpleMessage() {
		// Falls back to size 9 when unset.
		return PropertiesUtils.getInt(properties, FONT_IN_SIMPLE_MESSAGE + ".size", 9);
	}

	/**
	 * @see java.awt.Font#getStyle()
	 */
	public int getFontStyleInSimpleMessage() {
		// The fallback 0 equals java.awt.Font.PLAIN.
		return PropertiesUtils.getInt(properties, FONT_IN_SIMPLE_MESSAGE + ".style", 0);
	}

	/**
	 * @see java.awt.Font#getLocale()
	 */
	public String getFontLocaleInSimpleMessage() {
		// No fallback here, so this returns null when absent from both layers.
		return properties.getProperty(FONT_IN_SIMPLE_MESSAGE + ".locale");
	}

	public static final String TAB_WIDTH = "app.tabWidthPx";

	/**
	 * タブの幅: 半角何文字分で表示するか
	 */
	public int getTabWidthPx() {
		return PropertiesUtils.getInt(properties, TAB_WIDTH, 4);
	}

	public static final String USE_TOOLTIP_AT_ONELINE = "app.useTooltipAtOneline";

	public boolean getUseTooltipAtOneline() {
		return PropertiesUtils.getBoolean(properties, USE_TOOLTIP_AT_ONELINE, true);
	}

	public static final String USE_SYSTEM_PROXIES = "app.useSystemProxies";

	/**
	 * オペレーティングシステムやJVMで設定されたプロキシ設定を利用するか
	 * @return プロキシ設定を利用する場合はtrue
	 */
	public boolean getUseSystemProxies() {
		// Falls back to true, so system proxy settings are used unless a layer sets false.
		return PropertiesUtils.getBoolean(properties, USE_SYSTEM_PROXIES, true);
	}

	public static final String FIT_CONTENT_OF_NEW_MESSAGE = "app.fitContent";

	/**
	 * 送受信メッセージのウィンドウをコンテンツに合わせるか
	 * @return コンテンツに合わせる場合true
	 */
	public boolean isFitContentOfNewMessage() {
		return PropertiesUtils.getBoolean(properties, FIT_CONTENT_OF_NEW_MESSAGE, false);
	}

	public static final String LAST_DOWNLOAD_FOLDER = "app.lastDownloadFolder";

	public void setLastDownloadFolder(String path) {
		properties.setProperty(LAST_DOWNLOAD_FOLDER, path);
	}

	public String getLastDownloadFolder() {
		// No fallback: this returns null until a path has been set or stored in either layer.
		return properties.getProperty(LAST_DOWNLOAD_FOLDER);
	}

	public static final String ATTACH_CLIPBOARD_CONTENT_WITH_DIALOG = "app.attachClipboardImageWithDialog";

	public boolean getAttachClipboardContentWithDialog() {
		return PropertiesUtils.getBoolean(properties, ATTACH_CLIPBOARD_CONTENT_WITH_DIALOG, false);
	}

	public static final String MESSAGE_LOG_UTF8 = "app.logEncodingUtf8";

	/**
	 * ローカルデフォルトエンコーディングではなくUTF-8エンコーディングでログを取るか
	 */
	public boolean isUtf8MessageLog() {
		return PropertiesUtils.getBoolean(properties, MESSAGE_LOG_UTF8, false);
	}

	public static final String PREFER_IPV6_ADDRESSES = "app.preferIPv6Addresses";

	/**
	 * IPv6のアドレスを優先するか
	 */
	public boolean preferIPv6Addresses() {
		return PropertiesUtils.getBoolean(properties, PREFER_IPV6_ADDRESSES, false);
	}

	public static final String HOTKEY_DISPLAYWINDOW = "app.hotkey.DisplayWindow";

	/**
	 * @return ホットキーの修飾子とキーコードが「C-O-S-{キーコード}」の形式になっている文字列。その形式文字列が取得できなければnull
	 */
	public String getHotkeyDisplayWindow() {
		// The hotkey getters pass no fallback, so each returns null when its key is absent from
		// both layers, which the doc comment treats as no format string available.
		return properties.getProperty(HOTKEY_DISPLAYWINDOW);
	}

	public static final String HOTKEY_SHOW_IN_INDEPENDENT_WINDOW = "app.hotkey.DisplayIndependentWindow";

	public String getHotkeyShowInIndependentWindow() {
		return properties.getProperty(HOTKEY_SHOW_IN_INDEPENDENT_WINDOW);
	}

	public static final String HOTKEY_OPENBLANKMESSAGEWINDOW = "app.hotkey.OpenBlankMessageWindow";

	public String getHotkeyOpenBlankMessageWindow() {
		return properties.getProperty(HOTKEY_OPENBLANKMESSAGEWINDOW);
	}

	public static final String HOTKEY_OPENBLANKINDEPENDENTMESSAGEWINDOW = "app.hotkey.OpenBlankIndependentMessageWindow";

	public String getHotkeyOpenBlankIndependentMessageWindow() {
		return properties.getProperty(HOTKEY_OPENBLANKINDEPENDENTMESSAGEWINDOW);
	}

	public static final String HOTKEY_OPENLOGVIEWER = "app.hotkey.OpenLogViewer";

	public String getHotkeyOpenLogViewer() {
		return properties.getProperty(HOTKEY_OPENLOGVIEWER);
	}

	public static final String USE_INDEPENDENT_MESSAGE_WINDOW = "app.useIndependentMessageWindow";

	public boolean getUseIndependentMessageWindow() {
		return PropertiesUtils.getBoolean(properties, USE_INDEPENDENT_MESSAGE_WINDOW, false);
	}

	public static final String WARN_EXCESSIVE_WINDOWS = "app.warnExcessiveWindows";

	public boolean warnExcessiveWindows() {
		// The fallback is platform-dependent and evaluated by Os.isWindows() on each call: when
		// unset, this is true under Windows and false elsewhere.
		return PropertiesUtils.getBoolean(properties, WARN_EXCESSIVE_WINDOWS, Os.isWindows());
	}

	public static final String USE_SMALL_KEY = "app.useSmallKey";

	public boolean useSmallKey() {
		return PropertiesUtils.getBoolean(properties, USE_SMALL_KEY, false);
	}

	public static final String USE_MIGEMO_IN_SENDDIALOG = "app.migemo.SendDialog";

	public boolean getUseMigemoInSendDialog() {
		// All three Migemo flags fall back to true, and each has a setter writing through
		// PropertiesUtils.setBoolean.
		return PropertiesUtils.getBoolean(properties, USE_MIGEMO_IN_SENDDIALOG, true);
	}

	public void setUseMigemoInSendDialog(boolean use) {
		PropertiesUtils.setBoolean(properties, USE_MIGEMO_IN_SENDDIALOG, use);
	}

	public static final String USE_MIGEMO_IN_MESSAGE_STORAGE = "app.migemo.MessageStorage";

	public boolean getUseMigemoInMessageStorage() {
		return PropertiesUtils.getBoolean(properties, USE_MIGEMO_IN_MESSAGE_STORAGE, true);
	}

	public void setUseMigemoInMessageStorage(boolean use) {
		PropertiesUtils.setBoolean(properties, USE_MIGEMO_IN_MESSAGE_STORAGE, use);
	}

	public static final String USE_MIGEMO_IN_DESKTOP_SEARCH = "app.migemo.DesktopSearch";

	public boolean getUseMigemoInDesktopSearch() {
		return PropertiesUtils.getBoolean(properties, USE_MIGEMO_IN_DESKTOP_SEARCH, true);
	}

	public void setUseMigemoInDesktopSearch(boolean use) {
		PropertiesUtils.setBoolean(properties, USE_MIGEMO_IN_DESKTOP_SEARCH, use);
	}

	public static final String ICONIFY_INSTEDOF_QUITTING = "app.iconifyInstedOfQuitting";

	/**
	 * アプリケーションを閉じるかわりに最小化するか
	 * @return 最小化する場合true
	 */
	public boolean iconifyInstedOfQuitting() {
		return PropertiesUtils.getBoolean(properties, ICONIFY_INSTEDOF_QUITTING, false);
	}

	// アップデート関係
	public static final String CHECK_FOR_UPDATES = "app.checkForUpdates.v2";

	public int getCheckForUpdatesDays() {
		// Falls back to 2 when unset.
		return PropertiesUtils.getInt(properties, CHECK_FOR_UPDATES, 2);
	}

	public static final String LAST_BUILDNUMBER = "app.lastBuildNumber";

	public String getLastBuildNumber() {
		// Both build-number readers use one key but differ in fallback. With nothing stored, the
		// string form gives "0" and the int form gives -1.
		return properties.getProperty(LAST_BUILDNUMBER, "0");
	}

	public int getLastBuildNumberAsInt() {
		return PropertiesUtils.getInt(properties, LAST_BUILDNUMBER, -1);
	}

	public void setLastBuildNumber(String buildNumber) {
		// Stored verbatim as text; getLastBuildNumberAsInt converts it only on read.
		properties.setProperty(LAST_BUILDNUMBER, buildNumber);
	}

	public static final String LAST_CHECK_TIME = "app.checkForUpdates.time";

	public long getLastCheckTime() {
		// Read as a long through PropertiesUtils.getLong, falling back to 0 when unset.
		return PropertiesUtils.getLong(properties, LAST_CHECK_TIME, 0);
	}

	public void setLastCheckTime(long time) {
		PropertiesUtils.setLong(properties, LAST_CHECK_TIME, time);
	}

	public static final String GRAPHIC_EDITOR = "app.graphicEditor";

	public String getGraphicEditor() {
		return properties.getProperty(GRAPHIC_EDITOR, "");
	}

	public static final String MESSAGE_SEARCH_WIDTH = "app.messageSearch.width";

	public int getMessageSearchWidth() {
		// The message search window falls back to 320 by 300, and both sizes have setters writing
		// through PropertiesUtils.setInt.
		return PropertiesUtils.getInt(properties, MESSAGE_SEARCH_WIDTH, 320);
	}

	public void setMessageSearchWidth(int value) {
		PropertiesUtils.setInt(properties, MESSAGE_SEARCH_WIDTH, value);
	}

	public static final String MESSAGE_SEARCH_HEIGHT = "app.messageSearch.height";

	public int getMessageSearchHeight() {
		return PropertiesUtils.getInt(properties, MESSAGE_SEARCH_HEIGHT, 300);
	}

	public void setMessageSearchHeight(int value) {
		PropertiesUtils.setInt(properties, MESSAGE_SEARCH_HEIGHT, value);
	}

	public static String CANCEL_TRANSPARENCY_ON_FOCUS = "app.cancelTransparencyOnFocus";

	public boolean getCancelTransParencyOnFocus() {
		// Falls back to false when neither layer sets it.
		return PropertiesUtils.getBoolean(properties, CANCEL_TRANSPARENCY_ON_FOCUS, false);
	}

	public static String QRCODE_ERROR_CORRECTION_LEVEL = "app.qrCodeErrorCorrectionLevel";

	public char getQRCodeErrorCorrectionLevel() {
		// Only a single character is accepted: absent, "" or "MM" all give 'M', while "H" gives
		// 'H'. The one character is not checked against any list of levels.
		final String level = properties.getProperty(QRCODE_ERROR_CORRECTION_LEVEL);
		if (level == null || level.length() != 1) {
			return 'M';
		}

		return level.charAt(0);
	}

	public static String QRCODE_MODULE_SIZE = "app.qrCodeModuleSize";

	public int getQRCodeModuleSize() {
		// The module size falls back to 2 and the division to 40, while the encoding has no
		// fallback and may be null.
		return PropertiesUtils.getInt(properties, QRCODE_MODULE_SIZE, 2);
	}

	public static final String QRCODE_ENCODING = "app.qrEncoding";

	public String getQREncoding() {
		return properties.getProperty(QRCODE_ENCODING);
	}

	public static final String QRCODE_DIVISION = "app.qrDivision";

	public int getQRDivision() {
		return PropertiesUtils.getInt(properties, QRCODE_DIVISION, 40);
	}

	public static final String MESSAGE_ARRANGEMENT = "app.messageArrangement";

	public static final String MESSAGE_ARRANGEMENT_TOP_LEFT = "fromTopLeft";

	public static final String MESSAGE_ARRANGEMENT_BOTTOM_CENTER = "fromBottomCenter";

	public static final String MESSAGE_ARRANGEMENT_MOUSE = "mousePosition";

	public String getMessageArrangement() {
		// Returns raw text, falling back to MESSAGE_ARRANGEMENT_TOP_LEFT ("fromTopLeft"); it is
		// not checked against the three constants above.
		return properties.getProperty(MESSAGE_ARRANGEMENT, MESSAGE_ARRANGEMENT_TOP_LEFT);
	}

	public static final String ENABLE_DENKI_YOHOU_CLIENT = "app.enableDenkiYohouClient";

	public boolean enableDenkiYohouClient() {
		return PropertiesUtils.getBoolean(properties, ENABLE_DENKI_YOHOU_CLIENT, false);
	}

	public static final String ENABLE_OLD_PETAROU_COMPONENT = "app.enableOldPetarouComponent";

	public boolean enableOldPetarouComponent() {
		return PropertiesUtils.getBoolean(properties, ENABLE_OLD_PETAROU_COMPONENT, false);
	}

	public static final String ENABLE_IPMESSENGER_COMPONENT = "app.enableIPMessengerComponent";

	public boolean enableIPMessengerComponent() {
		// Of the four component flags, IPMessenger and PetarouX fall back to true and the other
		// two fall back to false.
		return PropertiesUtils.getBoolean(properties, ENABLE_IPMESSENGER_COMPONENT, true);
	}

	public static final String ENABLE_PETAROUX_COMPONENT = "app.enablePetarouXComponent";

	public boolean enablePetarouXComponent() {
		return PropertiesUtils.getBoolean(properties, ENABLE_PETAROUX_COMPONENT, true);
	}

	public static final String SHOW_STICKY_OPERATION_GUIDE = "app.showStickyOperationGuide";

	public boolean showStickyOperationGuide() {
		return PropertiesUtils.getBoolean(properties, SHOW_STICKY_OPERATION_GUIDE, true);
	}

	public static final String ASK_WHETHER_MAKE_FIRST_DROPPED_ITEM_INLINE = "app.askWhetherMakeFirstDroppedItemInline";

	public boolean askWhetherMakeFirstDroppedItemInline() {
		return PropertiesUtils.getBoolean(properties, ASK_WHETHER_MAKE_FIRST_DROPPED_ITEM_INLINE, true);
	}

	public static final String LAST_PREFERENCE_TAB_INDEX = "app.lastPreferenceTabIndex";

	public int getLastPreferenceTabIndex() {
		// Tab index, sort order and sort column are UI state, each with a setter through
		// PropertiesUtils.setInt. Tab index and sort order fall back to 0, while sort column falls
		// back to -1.
		return PropertiesUtils.getInt(properties, LAST_PREFERENCE_TAB_INDEX, 0);
	}

	public void setLastPreferenceTabIndex(int lastPreferenceTabIndex) {
		PropertiesUtils.setInt(properties, LAST_PREFERENCE_TAB_INDEX, lastPreferenceTabIndex);
	}

	public static final String SEND_DIALOG_SORT_ORDER = "app.sendDialog.sortOrder";

	public int getSendDialogSortOrder() {
		return PropertiesUtils.getInt(properties, SEND_DIALOG_SORT_ORDER, 0);
	}

	public void setSendDialogSortOrder(int sortOrder) {
		PropertiesUtils.setInt(properties, SEND_DIALOG_SORT_ORDER, sortOrder);
	}

	public static final String SEND_DIALOG_SORT_COLUMN = "app.sendDialog.sortColumn";

	public int getSendDialogSortColumn() {
		return PropertiesUtils.getInt(properties, SEND_DIALOG_SORT_COLUMN, -1);
	}

	public void setSendDialogSortColumn(int sortColumn) {
		PropertiesUtils.setInt(properties, SEND_DIALOG_SORT_COLUMN, sortColumn);
	}

	public static final String MOVE_CURSOR_TO_LAST = "app.moveCursorToLast";

	public boolean getMoveCursorToLast() {
		// Falls back to true when neither layer sets it.
		return PropertiesUtils.getBoolean(properties, MOVE_CURSOR_TO_LAST, true);
	}

	/**
	 * These key segments are joined by the static builders as prefix + segment + Os.getName(), so
	 * one prefix holds a separate command, parameter and working folder for each operating system.
	 */
	public static final String TOOL_EXEC_FILE = ".execFile.";
	public static final String TOOL_PARAM = ".param.";
	public static final String TOOL_WORKING_DIR = ".workingDir.";

	public static String getToolCommandProperty(String prefix) {
		// For example, prefix "app.tool.editor" yields "app.tool.editor.execFile." followed by
		// whatever Os.getName() returns; since the segment begins with a dot, the prefix needs
		// none at its end.
		return prefix + TOOL_EXEC_FILE + Os.getName();
	}

	public static String getToolParameterProperty(String prefix) {
		return prefix + TOOL_PARAM + Os.getName();
	}

	public static String getToolWorkingFolderProperty(String prefix) {
		return prefix + TOOL_WORKING_DIR + Os.getName();
	}

	public String getToolCommand(String prefix) {
		// The tool getters fall back to "" when the key for the current operating system is absent
		// from both layers.
		return properties.getProperty(getToolCommandProperty(prefix), "");
	}

	public String getToolParameter(String prefix) {
		return properties.getProperty(getToolParameterProperty(prefix), "");
	}

	public String getToolWorkingFolder(String prefix) {
		return properties.getProperty(getToolWorkingFolderProperty(prefix), "");
	}

	public File getToolWorkingFolderAsFile(String prefix) {
		// getToolWorkingFolder passes "" as its fallback, so this method returns null exactly when
		// the entry for the current operating system is missing or empty.
		final String dir = getToolWorkingFolder(prefix);
		if (dir == null || dir.length() == 0) {
			return null;
		}

		return new File(dir);
	}

	public void merge(String prefix, Properties prop) {
		// Each entry of prop is copied into the user layer under prefix + key, overwriting any
		// existing value. entrySet covers only prop's own entries, not its defaults, and keys and
		// values must be Strings or the casts throw ClassCastException. With prefix
		// "app.updateCache.", the keys land where getVersionProperties reads them.
		for (Iterator iterator = prop.entrySet().iterator(); iterator.hasNext();) {
			final Map.Entry entry = (Map.Entry) iterator.next();
			final String key = (String) entry.getKey();
			final String val = (String) entry.getValue();
			properties.setProperty(prefix + key, val);
		}
	}

	public static final String FILE_MANAGER_CONTAINING_FOLDER = "app.fileManager.containingFolder";
	public static final String FILE_MANAGER_FOLDER = "app.fileManager.folder";

	private void restore(Properties target, String prefix, String key) {
		// Reads prefix + key and copies the value under the bare key. Absent entries are skipped,
		// because Properties would reject a null value.
		final String value = properties.getProperty(prefix + key);
		if (value != null) {
			target.setProperty(key, value);
		}
	}

	public Properties getVersionProperties() {
		// Builds a fresh Properties holding at most the four cached entries, each stripped of the
		// "app.updateCache." prefix; for example, a stored "app.updateCache.build.number" becomes
		// "build.number". An empty result means none of the four was stored.
		final Properties versionProperties = new Properties();
		restore(versionProperties, "app.updateCache.", "file");
		restore(versionProperties, "app.updateCache.", "build.number");
		restore(versionProperties, "app.updateCache.", "version.stage");
		restore(versionProperties, "app.updateCache.", "version.text");
		return versionProperties;
	}

}
