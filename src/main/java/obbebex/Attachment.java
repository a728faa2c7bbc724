/*
 * Represents one downloadable item (a file, directory or inline image) with its name, size,
 * attributes, local path and download status, and ties it to a file on disk. downloadId comes from
 * a shared counter and alone decides equality and hash code, so a copy made by duplicate(true)
 * equals its source. create and move update name and localPath from the file actually used.
 * getFileInfo reads attributes from disk, and applyAttribute writes some back. status uses
 * negative constants for states and zero or above while a transfer runs.
 */
package obbebex;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Tool;

/**
 * ダウンロードファイルの実体です。
 */
public class Attachment {
	private static final MessageMap msg = MessageMap.getMessageMap();


	/**
	 * The counter starts from the clock's low 32 bits, so ids differ between runs; the public
	 * constructor reads and advances it under the class lock.
	 */
	private static int count = (int)System.currentTimeMillis();


	/**
	 * ダウンロードIDです。
	 * 重複したIDが生成されることはありません。
	 */
	public final int downloadId;

	/**
	 * ダウンロードアイテムID
	 */
	public int	id;

	/** ファイル名 */
	public String name;

	/** サイズ */
	public long size;

	/** タイムスタンプ */
	public long lastModified;

	/** 読み込み専用 */
	public boolean isReadOnly;

	/** 非表示 */
	public boolean isHidden;

	/**
	 * 形式
	 * @see #TYPE_FILE
	 * @see #TYPE_DIR
	 * @see #TYPE_PARENT
	 * @see #TYPE_INLINE
	 * @see #TYPE_OTHER
	 */
	public int type;

	/** スレッド間共有オブジェクト。テーブルだけで使う。 */
	public Object data;

	/** ファイル */
	public static final int TYPE_FILE = 0;

	/** ディレクトリ */
	public static final int TYPE_DIR = 1;

	/**
	 * 親ディレクトリです。
	 * 表示のみに使います。
	 */
	public static final int TYPE_PARENT = 2;

	/** インライン画像(インラインテキスト) */
	public static final int TYPE_INLINE = 3;

	/** その他。圧縮ファイルの破損時など */
	public static final int TYPE_OTHER = -1;

	/** ローカルパス。未ダウンロードの場合<code>null</code> */
	public String localPath;

	/** 位置。何番目のインライン画像かなど。*/
	public int position = -1;


	/**
	 * ダウンロード状態
	 * Note: -1以下の値は予約済み
	 */
	public long	status = STATUS_NONE;

	/** ダウンロード中止 */
	public static final long STATUS_ABORTED = -5L;

	/** ダウンロード終了 */
	public static final long STATUS_FINISHED = -4L;

	/** 状態なし */
	public static final long STATUS_NONE = -3L;

	/** ダウンロード中断 */
	public static final long STATUS_SUSPENDED = -2L;

	/** ダウンロード待ち状態 */
	public static final long STATUS_WAIT = -1L;

	/** ダウンロード接続済み */
	public static final long STATUS_CONNECTED = 0L;

	/**
	 * ツールチップテキストのキャッシュです。
	 */
	private String toolTipCache;

	/** レスポンス */
	public DownloadListener listener;

	/**
	 * ダウンロードスループットです。
	 * 単位は、 byte/sec です。
	 */
	public long bytePerSec;



	/**
	 * コンストラクタです。
	 */
	public Attachment(){
		// Locking on the class keeps two threads from taking the same id.
		synchronized (Attachment.class){
			this.downloadId = count ++;
		}
	}

	/**
	 * Used by duplicate to reuse an existing id without advancing the counter.
	 */
	private Attachment(int downloadId){
		this.downloadId = downloadId;
	}

	/**
	 * <code>Attachment</code>のコピーを作ります。
	 * @param inheritDownloadId ダウンロードIDを引き継ぐ場合<code>true</code>
	 * @return コピーした<code>Attachment</code>
	 */
	public Attachment duplicate(boolean inheritDownloadId){
		Attachment att;
		if (inheritDownloadId){
			att = new Attachment(this.downloadId);
		}else{
			att = new Attachment();
		}
		att.id = this.id;
		att.name = this.name;
		att.size = this.size;
		att.lastModified = this.lastModified;
		att.isReadOnly = this.isReadOnly;
		att.isHidden = this.isHidden;
		att.type = this.type;
		// data and listener are reference assignments, so the copy and the source share those
		// objects.
		att.data = this.data;
		att.localPath = this.localPath;
		att.position = this.position;
		att.status = this.status;
		att.toolTipCache = this.toolTipCache;
		att.listener = this.listener;
		att.bytePerSec = this.bytePerSec;
		return att;
	}

	/**
	 * ファイル名を補正します。
	 */
	public void validateName(){
		this.name = Tool.validateFileName(this.name);
	}

	/**
	 * このダウンロードファイルから、実ファイルの参照を作ります。
	 * 未ダウンロードファイルの場合、<code>null</code>。
	 */
	public File getFile(){
		if (this.localPath == null){
			return null;
		}else{
			return new File(this.localPath);
		}
	}

	/**
	 * 実ファイルからファイル情報を再構築します。
	 * @return ファイルが存在し、属性の取得に成功した場合 <code>true</code>
	 */
	public boolean getFileInfo(){
		File f = getFile();
		if (f == null){
			return false;
		}
		if (f.exists() == false){
			return false;
		}
		if (f.canRead() == false){
			return false;
		}
		if (f.isFile()){
			// A regular file keeps an inline type; any other type becomes TYPE_FILE.
			if (this.type != TYPE_INLINE){
				this.type = TYPE_FILE;
			}
		}else if (f.isDirectory()){
			this.type = TYPE_DIR;
		}else{
			// A path that is neither a file nor a directory leaves the fields unchanged and
			// returns false.
			return false;
		}
		this.name = f.getName();
		this.size = f.length();
		this.lastModified = f.lastModified();
		this.isReadOnly = !f.canWrite();
		this.isHidden = f.isHidden();
		return true;
	}

	/**
	 * ファイルが存在すれば、属性を再設定します。
	 * @return ファイルが存在する場合<code>true</code>
	 */
	public boolean applyAttribute(){
		File f = getFile();
		if (f == null || f.exists() == false){
			return false;
		}
		// Only a true read-only flag is applied; a false flag does not make the file writable
		// again.
		f.setLastModified(lastModified);
		if (isReadOnly){
			f.setReadOnly();
		}
		return true;
	}

	/**
	 * このダウンロードファイルを消します。
	 * @return 消してファイルが存在しなければ <code>true</code>
	 */
	public boolean delete(){
		// With no local path there is nothing to remove, so the item counts as deleted.
		if (localPath == null) return true;
		File f = getFile();
		if (f.exists() == false){
			return true;
		}
		return f.delete();
	}

	/**
	 * ファイルを作ります。
	 * @param parentDir 作るディレクトリ
	 * @return 作成に成功した場合<code>true</code>
	 */
	public boolean create(File parentDir) {
		File	f;
		switch (this.type){
		case TYPE_DIR:
			// Tool may pick a different unique name, so name and localPath are taken from the
			// created file.
			f = Tool.createUniqueDierectory(parentDir, this.name, 10000);
			break;
		case TYPE_FILE:
		case TYPE_INLINE:
			f = Tool.createUniqueFile(parentDir, this.name, 10000);
			break;
		default:
			// TYPE_PARENT and TYPE_OTHER have no file on disk, so they throw.
			throw new IllegalStateException("type == " + this.type);
		}
		if (f == null){
			return false;
		}
		this.name = f.getName();
		this.localPath = f.getAbsolutePath();
		return true;
	}

	/**
	 * ディレクトリへ移動します。
	 * @param dest 移動先ディレクトリ
	 * @return 変更に成功したら<code>true</code>
	 */
	public boolean move(File dest){
		// Moving is refused with no local file, during a transfer (status 0 or above) or while
		// waiting; a file already in dest counts as moved.
		if (localPath == null || status >= 0 || status == STATUS_WAIT) return false;
		File f = getFile();
		if (dest.equals(f.getParentFile())){
			return true;
		}
		File destination = Tool.move(f, dest, 10000);
		if (destination == null){
			return false;
		}else{
			localPath = destination.getAbsolutePath();
			name = destination.getName();
			return true;
		}
	}



	/**
	 * ツールチップ表示用文字列を返します。
	 * @param useCache キャッシュがあればそれを使う場合<code>true</code>
	 * @return ツールチップ表示用文字列
	 */
	public synchronized String getToolTipText(boolean useCache){
		// The cache is guarded by the object lock, and each rebuild replaces it; later field
		// changes show only after a call with useCache false or setToolTipCache.
		if (useCache && toolTipCache != null) return toolTipCache;

		StringBuffer sb = new StringBuffer();
		sb.append(name).append('\n');
		Object[] arg = new Object[1];
		if (type == TYPE_FILE){
			arg[0] = new Long(size);
			String msgSize = msg.get("Attachment.tooltip.size", arg);
			sb.append(msgSize);
		}else if (type == TYPE_INLINE){
			arg[0] = new Long(size);
			String msgSize = msg.get("Attachment.tooltip.inline", arg);
			sb.append(msgSize);
		}else{
			// Every type other than file or inline gets the directory message.
			String msgDirectory = msg.get("Attachment.tooltip.directory");
			sb.append(msgDirectory);
		}
		if (localPath != null){
			arg[0] = localPath;
			String msgPath = msg.get("Attachment.tooltip.path", arg);
			sb.append('\n')
				.append(msgPath);
		}
		// The speed line appears only while a nonzero throughput is recorded.
		if (bytePerSec != 0){
			arg[0] = new Long(bytePerSec);
			String msgBps = msg.get("Attachment.tooltip.bps", arg);
			sb.append('\n')
				.append(msgBps);
		}
		toolTipCache = sb.toString();
		return toolTipCache;
	}


	/**
	 * ツールチップ表示用文字列をセットします。
	 * @param text テキスト
	 */
	public synchronized void setToolTipCache(String text){
		this.toolTipCache = text;
	}

	/**
	 * 転送中かどうか
	 * @return 転送中ステータスの時は<code>true</code>
	 */
	public boolean isProgress(){
		if (status >= 0){
			return true;
		}else{
			return false;
		}
	}


	/**
	 * デバッグ用に文字列表現を返します。
	 * @return ステータスなどを含む文字列表現
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("Attachment{");
		sb.append("downloadId: ").append(this.downloadId);
		sb.append(", id: ").append(this.id);
		sb.append(", name: ").append(this.name);
		sb.append(", size: ").append(this.size);
		sb.append(", lastModified: ").append(this.lastModified);
		sb.append(", isReadOnly: ").append(this.isReadOnly);
		sb.append(", isHidden: ").append(this.isHidden);
		sb.append(", position: ").append(this.position);
		sb.append(", type: ").append(this.type);
		switch (this.type){
		case TYPE_DIR:
			sb.append("(TYPE_DIR)");
			break;
		case TYPE_FILE:
			sb.append("(TYPE_FILE)");
			break;
		case TYPE_INLINE:
			sb.append("(TYPE_INLINE)");
			break;
		case TYPE_OTHER:
			sb.append("(TYPE_OTHER)");
			break;
		case TYPE_PARENT:
			sb.append("(TYPE_PARENT)");
			break;
		default:
			sb.append("(?)");
			break;
		}
		sb.append(", localPath: ").append(this.localPath);
		sb.append(", status: ").append(this.status);
		// Only statuses of zero or below have names; positive transfer values print as plain
		// numbers. The int cast keeps every constant, since they lie between -5 and 0.
		if (status <= 0){
			switch ((int)status){
			case (int)Attachment.STATUS_ABORTED:
				sb.append("(STATUS_ABORTED)");
				break;
			case (int)Attachment.STATUS_CONNECTED:
				sb.append("(STATUS_CONNECTED)");
				break;
			case (int)Attachment.STATUS_FINISHED:
				sb.append("(STATUS_FINISHED)");
				break;
			case (int)Attachment.STATUS_NONE:
				sb.append("(STATUS_NONE)");
				break;
			case (int)Attachment.STATUS_SUSPENDED:
				sb.append("(STATUS_SUSPENDED)");
				break;
			case (int)Attachment.STATUS_WAIT:
				sb.append("(STATUS_WAIT)");
				break;
			default:
				sb.append("(?)");
				break;
			}
		}
		sb.append(", data(null?)=").append(this.data == null);
		sb.append(", toolTipCache: ").append(this.toolTipCache);
		sb.append("}");
		return sb.toString();
	}

	/**
	 * XMLでの構造保存
	 * @param w Writer
	 * @throws IOException 入出力エラー
	 */
	public void writeXml(Writer w) throws IOException{
		Tool.writeStartElement(w, "attacheditem");
		Tool.writeElement(w, "attachmentname", this.name);
		Tool.writeElement(w, "attachmenttype", Integer.toString(this.type));
		Tool.writeElement(w, "attachmentpath", this.localPath);
		// The position is written only for inline items.
		if (this.type == TYPE_INLINE){
			Tool.writeElement(w, "attachmentposition", Integer.toString(this.position));
		}
		Tool.writeEndElement(w, "attacheditem");
	}


	/**
	 * 独自のIDをインライン画像など独自ファイルの位置として設定します。
	 * @param platformIndex 独自ID
	 */
	public void setPlatformIndex(int platformIndex){
		// Maps an index of zero or more to a position of -2 or below, clear of ordinary positions
		// and the default -1: index 0 becomes -2 and index 3 becomes -5. Values of -2 or lower are
		// stored unchanged.
		if (platformIndex <= -2){
			this.position = platformIndex;
		}else{
			this.position = (platformIndex * -1) - 2;
		}
	}


	/**
	 * 独自のIDを取得します。
	 * @return 独自ID
	 */
	public int getPlatformIndex(){
		// Reverses the mapping, e.g. position -5 gives 3; any position above -2 gives -1.
		if (this.position <= -2){
			return (this.position * -1) - 2;
		}else{
			return -1;
		}
	}

	/**
	 * Only downloadId is compared, so two items with the same id count as the same download even
	 * if other fields differ.
	 */
	public boolean equals(Object obj){
		if (obj instanceof Attachment){
			if (((Attachment)obj).downloadId == this.downloadId){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	public int hashCode(){
		return this.downloadId;
	}
}
