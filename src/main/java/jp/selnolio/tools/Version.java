/*
 * Wraps a Properties object that holds build metadata: build number, version text, release stage,
 * release-note URL, and the download URL, type and hashes for each platform. loadFromResource
 * reads the bundled version.properties once and caches it. loadFromInternet uses that local
 * Version's stage to choose which remote file to fetch. The returned Version then answers
 * getDownloadUrl, getDownloadType and validateFile for the running platform through keys built by
 * createKey. setFile stores the downloaded file's absolute path in the same Properties, and
 * getFile reads it back from there.
 */
package jp.selnolio.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Properties;

import jp.selnolio.logging.Logger;

/**
 * バージョン情報クラス。
 * 内部的にはjava.util.Properitesの薄いラッパーです。
 */
public class Version {
	private static final Logger log = Logger.getLogger(Version.class);

	private static final String UNKNOWN = "unknown";

	/**
	 * Holds the first Version read from the bundled resource; every caller shares it, and access
	 * goes through the synchronized loadFromResource.
	 */
	private static Version CACHE;

	/** パラメータ指定: ファイル名 */	public static final String FILE = "file";
	/** パラメータ指定: 公開ステージ */	public static final String VERSION_STAGE = "version.stage";
	/** パラメータ指定: バージョン */		public static final String VERSION_TEXT = "version.text";
	/** パラメータ指定: ビルド番号 */		public static final String BUILD_NUMBER = "build.number";
	/** パラメータ指定: 詳細情報 */		public static final String PREFIX ="app.updateCache.";
	/** パラメータ指定: 配布URL */		public static final String RELEASE_NOTE = "releaseNote.url";

	/** 本番リリースステージ */			private static final String GA = "GA";

	private Properties prop;

	/**
	 * コンストラクタ
	 * @param prop
	 */
	public Version(Properties prop){
		this.prop = prop;
	}

	/**
	 * プロパティゲッター
	 * @return prop
	 */
	public Properties	getProperties(){
		return prop;
	}

	/**
	 * <code>BUILD_NUMBER</code>プロパティを文字列として返します。
	 * @return バージョンを表す文字列
	 */
	public String getBuildNumberStr(){
		return prop.getProperty(BUILD_NUMBER);
	}

	/**
	 * <code>BUILD_NUMBER</code>プロパティを整数値として返します。
	 * パースに失敗した場合は、 -1 を返します。
	 * @return ビルド番号を整数として変換したもの
	 */
	public int getBuildNumberAsInt(){
		return PropertiesUtils.getInt(prop, BUILD_NUMBER, -1);
	}

	/**
	 * <code>VERSION_TEXT</code>プロパティを表示用バージョン文字列として返します。
	 * @return 表示用文字列
	 */
	public String getVersionText(){
		return prop.getProperty(VERSION_TEXT);
	}

	/**
	 * ビルドステージを返します。
	 * プロパティキー <code>VERSION_STAGE</code> が指定されていない場合は、 通常の公開ビルドとして
	 * <code>GA</code>を返します。
	 * @return ビルドステージ
	 */
	public String getStage(){
		// A missing stage key counts as GA, so a properties file without it is treated as a public
		// release.
		return prop.getProperty(VERSION_STAGE, GA);
	}

	/**
	 * 開発用ビルドかどうか
	 * @return アルファビルダベータビルドなど、 開発用の時 <code>true</code>
	 */
	public boolean isDevelopmentStage(){
		// Any stage other than GA, compared ignoring case, is a development stage; this includes
		// the unknown value set by the loadFromResource fallback.
		if (!this.getStage().equalsIgnoreCase(GA)){
			return true;
		}
		return false;
	}

	/**
	 * ダンロードしたファイルを入れておくファイルです。
	 * @param file
	 */
	public void setFile(File file){
		prop.setProperty(FILE, file.getAbsolutePath());
	}

	/**
	 * ダウンロードしたファイル
	 * @return ファイル。
	 */
	public File getFile(){
		return PropertiesUtils.getFile(prop, FILE, true, false);
	}

	/**
	 * 配布ページURLを返します。
	 * @return 配布ページURL
	 */
	public URL getReleaseNoteURL() {
		return PropertiesUtils.getURL(prop, RELEASE_NOTE);
	}


	////////////////////////////////////////////////////////////////////////
	// Static method

	/**
	 * バージョン情報をバンドルから読み込みます。
	 * もし、バージョン情報が存在しない場合は、バージョンに <code>unknown</code>、
	 * ステージは <code>unknown</code>とした値が返ります。
	 * @return バージョン情報
	 */
	public static synchronized Version loadFromResource(){
		if (CACHE != null){
			return CACHE;
		}
		try {
			Properties p = PropertiesUtils.getPropertiesFromResource("/version.properties", null);
			CACHE = new Version(p);
			return CACHE;
		} catch (IOException e) {
			// On a read failure the fallback, with every value set to unknown, is returned but not
			// stored in CACHE, so a later call reads the resource again.
			Properties p = new Properties();
			p.setProperty(BUILD_NUMBER, UNKNOWN);
			p.setProperty(VERSION_STAGE, UNKNOWN);
			p.setProperty(VERSION_TEXT, UNKNOWN);
			p.setProperty(RELEASE_NOTE, UNKNOWN);
			return new Version(p);
		}
	}

	/**
	 * ネットに繋いで、最新のバージョン情報を取得します。
	 * 取得するバージョン情報は、ローカルのプロパティと同じStageの物です。
	 * @param localVersion ローカルのバージョン情報
	 * @return 最新のバージョン情報。失敗した場合は <code>null</code>
	 * @throws IOException 接続に失敗した場合
	 */
	public static Version loadFromInternet(Version localVersion) throws IOException{
		// 出力先
		ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
		// URL構築
		StringBuffer urlStr = new StringBuffer(96);
		urlStr.append("https://downloads.example/obbebex/");
		// For a development stage the lowercased stage is prefixed to the file name, e.g. stage
		// BETA fetches beta.version.properties, while GA fetches plain version.properties.
		if (localVersion.isDevelopmentStage()){
			urlStr.append(localVersion.getStage().toLowerCase())
				.append('.');
		}
		urlStr.append("version.properties");
		URL url = new URL(urlStr.toString());

		// Only an HTTP 200 response is parsed; any other status yields null, while an IOException
		// from the download or the parse reaches the caller.
		if (Tool.download(url, out) == HttpURLConnection.HTTP_OK){
			ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
			Properties prop = PropertiesUtils.loadProperties(in, null);
			return new Version(prop);
		}else{
			return null;
		}
	}

	/**
	 * バージョンファイルのキーを作ります
	 * @param postfix
	 * @return キー文字列
	 */
	private	String	createKey(String	postfix){
		// Keys join the platform name from Os.getPlatform with a suffix, such as
		// download.<platform>.url, so one file can describe a binary for each platform.
		return "download." + Os.getPlatform() + postfix;
	}


	/**
	 * 現在型生のプラットフォームにダウンロードするURLを返します。
	 * もし、対応するバイナリが無い場合は <code>null</code>を返します。
	 * @return ダウンロードURL。
	 */
	public URL getDownloadUrl(){
		return PropertiesUtils.getURL(prop, createKey(".url"));
	}

	/**
	 * 現在型生のプラットフォームのファイル種別を返します。
	 * もし、対応するバイナリが無い場合は -1 を返します。
	 * @return ダウンロードしたファイルのタイプCompressType
	 */
	public int getDownloadType(){
		return PropertiesUtils.getInt(prop, createKey(".type"), -1);
	}

	/**
	 * ファイルの整合性を検証します。
	 * @param file	ファイル。
	 * @return 整合性が正しい場合は <code>true</code>
	 * @throws IOException ファイル入出力の例外
	 */
	public boolean validateFile(File file) throws IOException{
		if (file == null || !file.isFile()){
			return false;
		}
		// これで整合性を確認
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			// Both digests go to Tool.getDigest together, and each digest() result is read
			// afterwards, once per algorithm.
			MessageDigest[] mds = {md5, sha1};
			Tool.getDigest(file, mds);

			for (int j = 0; j < mds.length; j++) {
				StringBuffer sb = new StringBuffer(48);
				// The expected text is the algorithm name in braces followed by the hex digest,
				// compared ignoring case with the property download.<platform>.md5 or
				// download.<platform>.sha1.
				sb.append('{').append(mds[j].getAlgorithm()).append('}');
				sb.append(Tool.bytesToHexString(mds[j].digest()));
				String key = createKey('.' + mds[j].getAlgorithm().toLowerCase());
				String	hash = prop.getProperty(key);

				// The check stops at the first algorithm whose hash is missing or different, after
				// logging the expected and actual values and every property.
				if (hash == null || !hash.equalsIgnoreCase(sb.toString())){
					log.info("Invalid hash: key=" + key + ", expect="
							+ hash + ", actual=" + sb.toString());

					for (Enumeration names = prop.propertyNames(); names.hasMoreElements();){
						String name = (String)names.nextElement();
						log.info(name + "=" + prop.getProperty(name));
					}
					return false;
				}
			}

			return true;
		} catch (NoSuchAlgorithmException e) {
			// If the runtime lacks either algorithm the problem is reported as an IOException, so
			// callers handle it like a read error.
			throw new IOException("Failed to check hash code.", e);
		}
	}

}
