/*
 * Checks for a newer build on a background daemon thread: run compares the bundled version with
 * one fetched from the network, reuses an earlier download when it still validates, otherwise
 * downloads the archive into the policy's update folder. A found update is announced through the
 * event broker as UpdateDownloaded with the Version as event object. Preferences hold the state
 * shared across runs: the last check time, the cached version properties and the last build number
 * already handled. A build number of -1 marks version data that could not be read, and every
 * exception or error in run is logged rather than thrown.
 */
package obbebex;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Tool;
import jp.selnolio.tools.Version;

/**
 * アップデートがあるかどうかをチェックするクラス。
 */
public class CheckForUpdates implements Runnable {
    private static final Logger logger = Logger.getLogger(CheckForUpdates.class);
    private final AppPreferences pref;
    private ServerListener serverListener;
    private EventBroker broker;

    public CheckForUpdates(AppPreferences pref, ServerListener serverListener, EventBroker broker)
    {
        this.pref = pref;
        this.serverListener = serverListener;
        this.broker = broker;
    }

    /**
     * The thread is a daemon, so a pending check never keeps the JVM alive at exit.
     */
    public void startThread()
    {
        MessengerThreadGroup gr = new MessengerThreadGroup("CheckForUpdates", broker);
        Thread th = new Thread(gr, this, "CheckForUpdates");
        th.setDaemon(true);
        th.start();
    }

    public void run()
    {
        logger.debug("CheckForUpdates start");
        try {
            Version localVersion = Version.loadFromResource();
            if (localVersion.getBuildNumberAsInt() == -1) {
                logger.warn("Failed to load version from local resource.");
                return;
            }

            Version latestVersion = Version.loadFromInternet(localVersion);
            if (latestVersion == null) {
                logger.warn("Failed to download updates info.");
                return;
            }

            String newVersionText = latestVersion.getVersionText();
            String newBuildNumberStr = latestVersion.getBuildNumberStr();
            int newBuildNumber = latestVersion.getBuildNumberAsInt();
            if (newVersionText == null || newBuildNumber == -1) {
                logger.warn("Version info is invalid.");
                return;
            }

            // The check time is recorded only after valid version data arrives, even when nothing
            // is downloaded afterwards.
            pref.setLastCheckTime(System.currentTimeMillis());

            {
                // The Version rebuilt from the cached preference properties names the file of an
                // earlier download; a null file skips this reuse.
                Properties cachedProp = pref.getVersionProperties();
                Version cachedVersion = new Version(cachedProp);
                File cachedFile = cachedVersion.getFile();
                // If an earlier download validates against the latest version, newer than this
                // one, it is announced again without downloading. This path returns before
                // setLastBuildNumber.
                if (cachedFile != null && localVersion.getBuildNumberAsInt() < newBuildNumber) {
                    latestVersion.setFile(cachedFile);
                    if (latestVersion.validateFile(latestVersion.getFile())) {
                        notifyUpdate(latestVersion);
                        return;
                    }
                }
            }

            // Example: local build 100, network build 105 and last handled build 100 lead to a
            // download; on the next run the last handled build is 105, so nothing is fetched and
            // only a log line is written.
            if (localVersion.getBuildNumberAsInt() < newBuildNumber) {
                int lastBuildNumber = pref.getLastBuildNumberAsInt();
                if (lastBuildNumber < newBuildNumber) {
                    File updateFile = downloadUpdateFile(latestVersion);
                    // A failed download returns before setLastBuildNumber, so the next run tries
                    // again.
                    if (updateFile == null) {
                        logger.info("Failed to download update file.");
                        return;
                    }
                    latestVersion.setFile(updateFile);

                    notifyUpdate(latestVersion);
                } else {
                    logger.info("New version is available but already noticed.");
                }
            } else {
                logger.info("Current version is same or newer.");
            }
            // Reached after a download and when no newer build exists, so the network build number
            // is remembered in both cases.
            pref.setLastBuildNumber(newBuildNumberStr);
            logger.debug("CheckForUpdates end");
        } catch (IOException e) {
            logger.warn("CheckForUpdates failed", e);
        } catch (Throwable th) {
            logger.error("CheckForUpdates failed", th);
        }
    }

    private void notifyUpdate(Version latest)
    {
        broker.notifyEvent(Events.UpdateDownloaded, latest);
    }

    /**
     * Resolves the archive URL from the download type, saves the archive under the policy's update
     * folder named after the URL's last path segment, and returns the file only if validateFile
     * accepts it; null means one of these steps declined.
     */
    private File downloadUpdateFile(Version latest) throws IOException
    {
        URL url = latest.getDownloadUrl();
        int type = latest.getDownloadType();

        if (url == null || type == -1) {
            logger.error("Failed to get URL to download update file.");
            return null;
        }

        URL archiveURL;
        // Type 0 uses the URL as the archive itself; type 1 treats it as an HTML page whose meta
        // refresh names the archive.
        switch (type) {
            case 0:
                archiveURL = url;
                break;
            case 1:
                // ダウンロードページのリフレッシュ先からアーカイブのURLを得る
                archiveURL = getArchiveURL(url);
                if (archiveURL == null) {
                    logger.info("Failed to find download URL.");
                    return null;
                }
                break;
            default:
                logger.error("Invalid download type:" + type);
                return null;
        }

        File dir = pref.getPolicy().getUpdateDirectoryPath();
        // Nothing else makes the folder before the first download.
        if (!Tool.makeDirectory(dir)) {
            throw new IOException("Could not create update directory: " + dir);
        }

        // Keeps the last path segment: a path of /files/app.zip gives app.zip, and a path without
        // a slash is used whole.
        String filename = archiveURL.getPath();
        int index = filename.lastIndexOf('/');
        if (index != -1) {
            filename = filename.substring(index + 1);
        }

        File file = new File(dir, filename);
        // Rejects names that resolve outside the folder, such as .., whose canonical path is the
        // folder's parent.
        if (!isInsideDirectory(dir, file)) {
            logger.error("Invalid update file name:" + filename);
            return null;
        }

        //ここでファイルをセーブする。
        saveFile(archiveURL, file);

        if (!latest.validateFile(file)) {
            //検証エラー
            return null;
        }

        return file;
    }

    /**
     * Compares canonical paths with a separator appended to the base, so a folder /upd does not
     * count as containing /update/x.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException
    {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Manual check of page parsing and saving into the working directory; the null collaborators
     * do no harm because getArchiveURL and saveFile read no fields.
     */
    public static void main(String[] args) throws IOException
    {
        CheckForUpdates c = new CheckForUpdates(null, null, null);
        URL url = c.getArchiveURL(new URL("http://www.vector.co.jp/download/file/winnt/net/fh605556.html"));
        System.out.println(url);
        if (url != null) {
            File f = new File(url.getFile());
            System.out.println(f);
            c.saveFile(url, new File(f.getName()));
        }
    }

    /**
     * Downloads the page into memory and returns the URL of the first meta refresh tag, matched
     * regardless of case, in the form CONTENT="0;URL=..."; a status other than 200 or a missing
     * tag gives null.
     */
    private URL getArchiveURL(URL pageURL) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        if (Tool.download(pageURL, out) != HttpURLConnection.HTTP_OK) {
            return null;
        }
        String content = new String(out.toByteArray(), Tool.defaultCharset());

        Pattern p = Pattern.compile("<META\\s+HTTP-EQUIV=\"Refresh\"\\s+CONTENT=\"\\d+;URL=([^\"]+)\"", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(content);
        if (m.find()) {
            // The captured text must be an absolute URL; otherwise new URL throws
            // MalformedURLException, an IOException that run logs as a warning.
            return new URL(m.group(1));
        }

        return null;
    }

    /**
     * Streams the response into the file and throws IOException carrying the status code when it
     * is not 200; closing the buffered stream also flushes and closes the file stream.
     */
    private void saveFile(URL fileUrl, File savePath) throws IOException
    {
        FileOutputStream o = null;
        BufferedOutputStream out = null;
        try {
            o = new FileOutputStream(savePath);
            out = new BufferedOutputStream(o);
            int res = Tool.download(fileUrl, out);
            if (res != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP response code=" + res);
            }
        } finally {
            if (out != null) {
                out.close();
            } else {
                if (o != null) {
                    o.close();
                }
            }
        }
    }

    private void sendToUser(Version newVersion, Version localVersion)
    {
        Message msg = new Message();
        msg.initialOpened();
        msg.setForegroundBlue();

        msg.computerName = "localhost";
        msg.ipAddress = "127.0.0.1";
        msg.launchId = "";
        msg.osUserName = "";
        msg.setCurrentTime();
        msg.userName = "Obbebex";

        MessageMap mm = MessageMap.getMessageMap();

        msg.message = mm.get("CheckForUpdates.msgBody",
                                    new Object[] {
                                        newVersion.getVersionText(),
                                        newVersion.getBuildNumberStr(),
                                        localVersion.getVersionText(),
                                        localVersion.getBuildNumberStr()
                                    }
        );

        serverListener.onMessage(msg);
    }
}
