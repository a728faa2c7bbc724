package obbebex;

/**
 * ダウンロードのリクエストが発生したときに、
 * 対象となる通信プロトコルから通知を受け取るためのListener。
 */
public interface DownloadListener {
    /**
     * ダウンロード処理が追加されたときに通知。
     * @param messenger 対象のMessenger
     * @param attachment 対象の添付ファイル
     */
    public void onAdd(Messenger messenger, Attachment attachment);

    /**
     * ダウンロードを開始する直前に通知
     * @param downloader UI、あるいは関連リソースを表現する情報
     */
    public void onConnect(Attachment downloader);

    /**
     * ダウンロードが終了した時に通知。
     * @param downloader UI、および関連リソースを表現する情報
     */
    void onFinished(Attachment downloader);

    /**
     * ダウンロードが失敗または読み込めなかった通知。
     * @param downloader
     * @param reason 失敗の理由
     */
    void onAbort(Attachment downloader, String reason);

    /**
     * ダウンロードが中断された場合に通知。
     * @param downloader
     */
    void onSuspend(Attachment downloader);
}
