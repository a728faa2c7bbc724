/*
 * A helper process, run with a mode argument, either relaunches an application or replaces its
 * install directory with a new version and then relaunches it. Settings come from environment
 * variables, or from env.properties when it runs as the privileged child. An update checks write
 * access, renames the install directory to a backup, and unpacks a tgz, dmg or zip beside it,
 * restoring the backup if unpacking fails. Without write access, the unprivileged run creates the
 * watch file, saves its environment and launches the PRIVILEGE command. It then waits until the
 * child's finally block deletes the watch file before it relaunches.
 */
package jalnetor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Restart {

	/**
	 * A relative path, so the saving and loading processes each resolve it against their own
	 * working directory and find the same file only when started in the same directory.
	 */
	private static final String ENV_PROP = "env.properties";
	
	/**
	 * Written from the finally block of execute, so every run's log ends with this marker, even
	 * after a failure.
	 */
	private static final String END_LINE = "[END]";
	
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final byte[] NL = System.getProperty("line.separator").getBytes(UTF8);
	
	public final static String CMD_RESTART = "restart";
	public final static String CMD_UPDATE = "update";
	public final static String CMD_PRIVILEGE_UPDATE = "privilege_update";
	
	/**
	 * Read as _RESTART0, _RESTART1 and so on; reading stops at the first missing index, so a gap
	 * drops every later element.
	 */
	public final static String RESTART = "_RESTART"; // need increasing number, begin from 0
	public final static String PRIVILEGE = "_PRIVILEGE"; // need increasing number, begin from 0
	public final static String INSTALL_DIR = "_INSTALL_DIR";
	public final static String NEW_FILE = "_NEW_FILE";
	public final static String BASE_DIR = "_BASE_DIR";
	public final static String WATCH_FILE = "_WATCH_FILE";
	public final static String LOG = "_LOG";
	public final static String APP_FOLDER_NAME = "_APP_FOLDER_NAME";
	
	private File newVerFile;
	private File installDir;
	private PrintStream out;

	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

	/**
	 * While true, getenv reads the process environment; setupLog switches it to the loaded env
	 * properties for a privileged update.
	 */
	private static boolean environ = true;
	private static Properties env;

	private static String getenv(String name)
	{
		if(environ)
		{
			return System.getenv(name);
		}
		else
		{
			return env.getProperty(name);
		}
	}
	
	public static void main(String[] args)
	{
		new Restart().execute(args);
	}

	/**
	 * setupLog must come first because it picks the environment source that every later getenv
	 * uses. A missing args[0] throws, which is caught and logged as "Failed.", and an unknown mode
	 * does nothing.
	 */
	private void execute(String[] args)
	{
		try {
			setupLog(args);
			String mode = args[0];
			if (mode.equals(CMD_RESTART))
			{
				// Waits for the calling application to delete the watch file before relaunching
				// it.
				waitForDelete();
				File dir = new File(getenv(BASE_DIR));
				restart(dir);
			} else if (mode.equals(CMD_UPDATE))
			{
				waitForDelete();
				update(true);
			} else if (mode.equals(CMD_PRIVILEGE_UPDATE))
			{
				// The caller created the watch file and is itself waiting on it, so waiting here
				// would only stall this run for the full five minutes.
				update(false);
			}
		} catch(Exception e) {
			log("Failed.", e);
		} finally {
			log(END_LINE, null);
			if (out != null && out != System.out) {
				out.close();
			}
		}
	}
	
	private void setupLog(String[] args) throws IOException
	{
		File log = null;
		if(args.length > 0 && args[0].equals(CMD_PRIVILEGE_UPDATE))
		{
			try {
				// If it is run on privileged process, try reading environment variables
				// from 'env.properties'.
				env = loadEnvironment();
				environ = false;
				// The suffix keeps this log apart from the caller's log. For example,
				// _LOG=/tmp/r.log becomes /tmp/r.log.privilege_update. If _LOG is unset,
				// the path is "null.privilege_update".
				String path = getenv(LOG) + '.' + CMD_PRIVILEGE_UPDATE;
				log = new File(path);
				FileOutputStream fout = new FileOutputStream(log, false);
				out = new PrintStream(fout, true);
			} catch(IOException e) {
				// Could not read 'env.properties' or open the log file.
				e.printStackTrace();
				out = System.out;
			}
		} else {
			// A null or empty _LOG falls back to a fresh temporary file.
			String path = getenv(LOG);
			if(path == null || path.length() == 0)
				log = File.createTempFile("Restart", ".log");
			else
				log = new File(path);

			FileOutputStream fout = new FileOutputStream(log, false);
			out = new PrintStream(fout, true);
		}

		for(int i = 0; i < args.length; i++)
		{
			log("args[" + i + "]=" + args[i], null);
		}
		logEnvironment(LOG);
		logEnvironment(WATCH_FILE);
		logEnvironment(BASE_DIR);
		logEnvironment(NEW_FILE);
		logEnvironment(INSTALL_DIR);
		logEnvironmentArray(RESTART);
		logEnvironmentArray(PRIVILEGE);
	}

	/**
	 * Collects prefix0, prefix1, and so on. For example, _RESTART0=java and _RESTART1=-jar give
	 * {"java", "-jar"}; with no _RESTART0 the result is an empty array.
	 */
	private static String[] getStringArray(String prefix)
	{
		List list = new ArrayList();
		
		int i = 0;
		while(true)
		{
			String value = getenv(prefix + i);
			if(value == null)
			{
				break;
			}
			list.add(value);
			i++;
		}
		
		return (String[])list.toArray(new String[list.size()]);
	}

	private void restart(File workDir)
	{
		String[] restart = getStringArray(RESTART);

		try {
			// A null environment makes the child inherit this process's environment; the launched
			// process is not waited for.
			Runtime.getRuntime().exec(restart, null, workDir);
		} catch (IOException e) {
			log("Failed to execute.", e);
		}
	}
	
	private void waitForDelete()
	{
		File watchFile = new File(getenv(WATCH_FILE));
		// Polls once a second, up to 300 times, and an interrupt is only logged, so the loop keeps
		// going.
		for(int i = 0; i < 300 && watchFile.exists(); i++) {  // wait 1second *300 times = 5min
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				log("Interrupted.", e);
			}
		}
	}

	/**
	 * Probes write access to the install directory's parent by creating and deleting a sibling,
	 * such as /opt/App_priv_chk for /opt/App. It then replaces any old backup by renaming the
	 * install directory to it. True means the install directory has been moved away.
	 */
	private boolean hasPrivilegeAndBackup(File installDir, File backupDir)
	{
		try {
			File testDir = new File(installDir.getParentFile(),installDir.getName() + "_priv_chk");
			
			if(testDir.exists())
			{
				log("Test dir is already existing:" + testDir.getAbsolutePath(), null);
				// File.delete only removes an empty directory, so a leftover probe directory with
				// content makes the check fail.
				if(!testDir.delete())
				{
					log("Failed to delete: " + testDir.getAbsolutePath(), null);
					return false;
				}
			}
			
			if(!testDir.mkdir())
			{
				log("mkdir=fail: " + testDir.getAbsolutePath(), null);
				return false;
			}
			
			if(!testDir.delete())
			{
				log("mkdir=OK, delete=fail: " + testDir.getAbsolutePath(), null);
				return false;
			}
			
			// Throws IOException if any part of an old backup cannot be removed, and the catch
			// below then reports no privilege.
			deleteDirectory(backupDir);
			if(installDir.renameTo(backupDir))
				return true;
			log("Failed to rename: from="
								+ installDir.getAbsolutePath()
								+ ", to="
								+ backupDir.getAbsolutePath(), null);
			return false;
		} catch (IOException e) {
			log("Failed to delete backup:" + backupDir.getAbsolutePath(), null);
			return false;
		}
	}

	/**
	 * restart is true for the unprivileged caller, which relaunches the application at the end,
	 * and false for the privileged child, which instead releases the caller by deleting the watch
	 * file.
	 */
	private void update(boolean restart) throws IOException, InterruptedException 
	{

		newVerFile = new File(getenv(NEW_FILE));
		installDir = new File(getenv(INSTALL_DIR));

		if(!newVerFile.isFile())
		{
			log("New version file not found:" + newVerFile.getAbsolutePath(), null);
			return;
		}

		if(!installDir.isDirectory())
		{
			log("Install directory not found:" + installDir.getAbsolutePath(), null);
			return;
		}

		// For example, /opt/App is backed up as /opt/App_bk.
		File backupDir = new File(installDir.getParentFile(), installDir.getName() + "_bk");
		
		try
		{
			if (hasPrivilegeAndBackup(installDir, backupDir))
			{
				try {
					expandArchive();
				} catch(IOException e) {
					log("Failed to expand archive: " + newVerFile.getAbsolutePath(), e);
					// Removes whatever was partly unpacked before renaming the backup back into
					// place.
					deleteDirectory(installDir);
					if(!backupDir.renameTo(installDir))
						throw new IOException("Failed to restore from backup.", e);
					throw e;
				}
			} else if(restart) {
				File watchFile = new File(getenv(WATCH_FILE));
				// If the watch file already exists, nothing is handed off, but the finally block
				// still relaunches the application.
				if(!watchFile.createNewFile())
				{
					log("Failed to create watch file:" + getenv(WATCH_FILE), null);
					return; // failed to create watch file.
				}
				// Lets the privileged child read the same settings through loadEnvironment.
				saveEnvironment();
				String[] cmd = getStringArray(PRIVILEGE);
		
				try {
					Process p = Runtime.getRuntime().exec(cmd);
					p.waitFor();
					// After the launcher exits, this waits until the child deletes the watch file
					// or five minutes pass.
					waitForDelete();
				} catch (IOException e) {
					log("Failed to execute privileged process.", e);
				}
			} else {
				log("Failed to backup, not authorized.", null);
			}
		} finally {
			if(restart)
			{
				// The application is relaunched from the install directory's parent joined with
				// _APP_FOLDER_NAME, whatever happened above.
				File workDir = new File(installDir.getParentFile(), getenv(APP_FOLDER_NAME));
				restart(workDir);
			} else {
				File watchFile = new File(getenv(WATCH_FILE));
				if(watchFile.exists())
				{
					if(!watchFile.delete())
					{
						log("Failed to delete watch file:" + getenv(WATCH_FILE), null);
					} else {
						log("deleted:" + getenv(WATCH_FILE), null);
					}
				}
			}
		}
	}
	
	/**
	 * Copies every process environment variable into env.properties, overwriting the file.
	 */
	private void saveEnvironment() throws FileNotFoundException,
			IOException {
		Properties env = new Properties();
		Iterator itr = System.getenv().entrySet().iterator();
		while(itr.hasNext())
		{
			Map.Entry entry = (Map.Entry)itr.next();
			env.setProperty((String)entry.getKey(), (String)entry.getValue());
		}
		FileOutputStream fo = new FileOutputStream(ENV_PROP);
		try {
			env.store(fo, null);
		} finally {
			fo.close();
		}
	}
	
	private static Properties loadEnvironment() throws IOException
	{
		Properties prop = new Properties();
		FileInputStream in = new FileInputStream(ENV_PROP);
		try {
			prop.load(in);
		} finally {
			in.close();
		}
		return prop;
	}
	
	/**
	 * Each format unpacks into the install directory's parent. A failure throws IOException, which
	 * makes update restore the backup.
	 */
	private void expandArchive() throws IOException, InterruptedException
	{
		
		File programsDir = installDir.getParentFile();

		if(newVerFile.getName().endsWith(".tgz"))
		{
			String[] cmdarray = { "tar", "zxf", newVerFile.getAbsolutePath() };
	
			Process p = Runtime.getRuntime().exec(cmdarray, null, programsDir);
			// tar runs with the parent as its working directory, so its entries land there; a
			// nonzero exit counts as a failure.
			if(p.waitFor() != 0)
				throw new IOException("tar failed: " + newVerFile.getAbsolutePath());
		} else if(newVerFile.getName().endsWith(".dmg"))
		{
			String appName = getenv(APP_FOLDER_NAME);

			// Attach DMG
			log("Attach DMG", null);
			// The mounted volume is then addressed as /Volumes/ plus _APP_FOLDER_NAME, so the
			// volume must carry that name.
			String[] cmdarray = { "hdiutil", "attach", newVerFile.getAbsolutePath() };
			Process p = Runtime.getRuntime().exec(cmdarray, null, programsDir);
			if(p.waitFor() != 0)
				throw new IOException("hdiutil attach failed: " + newVerFile.getAbsolutePath());
	
			// copy content
			log("Copy DMG content", null);
			cmdarray = new String[] { "cp", "-R", 
				"/Volumes/" + appName, 
				programsDir.getAbsolutePath() };
			p = Runtime.getRuntime().exec(cmdarray, null, programsDir);
			if(p.waitFor() != 0)
				throw new IOException("Failed to copy: /Volumes/" + appName);

			// remove trash if exists.
			log("Remove trash if exists", null);
			cmdarray = new String[] { "rm", "-R",
				new File(programsDir, appName + "/.Trashes").getAbsolutePath() };
			p = Runtime.getRuntime().exec(cmdarray, null, programsDir);
			// The exit status is ignored because the .Trashes folder may not exist.
			p.waitFor();
			
			// detach DMG
			log("Detach DMG", null);
			cmdarray = new String[] { "hdiutil", "detach", 
				"/Volumes/" + appName
				};
			p = Runtime.getRuntime().exec(cmdarray, null, programsDir);
			p.waitFor();
		} else if(newVerFile.getName().endsWith(".zip"))
		{
			FileInputStream fin = null;
			ZipInputStream in = null;
			try {
				fin = new FileInputStream(newVerFile);
				in = new ZipInputStream(fin);
				
				ZipEntry entry = null;
				while((entry = in.getNextEntry()) != null)
				{
					log(entry.getName(), null);
	
					if(entry.isDirectory())
					{
						// Entries are checked with resolveEntry, so an entry that leaves the
						// target directory aborts the whole unpack.
						File d = resolveEntry(programsDir, entry.getName());
						// mkdirs returns false when the directory already exists, so a directory
						// created earlier for a file entry is also logged here.
						if(d.mkdirs())
						{
							d.setLastModified(entry.getTime());
						} else {
							log("Could not make dirs:", null);
						}
					} else {
						String relativePath = entry.getName();
						File outFile = resolveEntry(programsDir, relativePath);
						File parentFile = outFile.getParentFile();
						parentFile.mkdirs();
						
						FileOutputStream out = null;
						try {
							out = new FileOutputStream(outFile);
							byte[] buf = new byte[256];
							int size = 0;
							// read returns -1 at the end of the current entry, which ends the copy
							// for that entry.
							while((size = in.read(buf)) >= 0)
							{
								if(size > 0)
								{
									out.write(buf, 0, size);
								}
							}
						} finally {
							if(out != null)
							{
								out.close();
							}
						}
						outFile.setLastModified(entry.getTime());
					}
					in.closeEntry();
				}
			} finally {
				// Closing the ZipInputStream also closes the underlying file stream, so fin is
				// closed only when the wrapper was never built.
				if(in != null)
				{
					in.close();
				} else if(fin != null)
				{
					fin.close();
				}
			}
		} else {
			throw new IOException("Unsupported archive:" + newVerFile.getAbsolutePath());
		}
	}
	
	/**
	 * Compares canonical paths. With base /opt, the name ../etc/x resolves to /etc/x and is
	 * rejected. Adding the separator to the prefix stops /opt2/x from passing as being under /opt.
	 */
	private static File resolveEntry(File baseDir, String name) throws IOException
	{
		File target = new File(baseDir, name);
		String basePath = (baseDir != null ? baseDir : new File("")).getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if(!targetPath.equals(basePath) && !targetPath.startsWith(prefix))
		{
			throw new IOException("Archive entry is outside of the target directory: " + name);
		}
		return target;
	}

	/**
	 * Deletes depth-first, because a directory can only be removed once it is empty. A missing
	 * path returns quietly, and the first entry that cannot be deleted throws.
	 */
	static void deleteDirectory(File entry) throws IOException 
	{
		if(!entry.exists())
			return;
		
		if(entry.isFile())
		{
			if(!entry.delete())
			{
				throw new IOException("Could not delete file: " + entry.getAbsolutePath());
			}
		} else if (entry.isDirectory())
		{
			File[] entries = entry.listFiles();
			for(int i = 0; i < entries.length; i++)
			{
				deleteDirectory(entries[i]);
			}
			if(!entry.delete())
			{
				throw new IOException("Could not delete directory: " + entry.getAbsolutePath());
			}
		} else {
			return;
		}
	}

	/**
	 * Each message is one line, prefixed by a timestamp in millisecond precision; before setupLog
	 * opens a file, output goes to standard out.
	 */
	void log(String msg, Throwable th)
	{
		if(out == null)
			out = System.out;
		
		try {
			out.write(dateFormat.format(new Date()).getBytes(UTF8));
			out.write(' ');
			out.write(msg.getBytes(UTF8));
			out.write(NL);
			if (th != null)
				th.printStackTrace(out);
	
			out.flush();
		} catch (IOException ex) {
			// write error
			ex.printStackTrace();
		}
	}
	
	/**
	 * Logs prefix0, prefix1, and so on, stopping at the first missing index, as getStringArray
	 * does.
	 */
	private void logEnvironmentArray(String envname)
	{
		int i = 0;
		while(true)
		{
			if(getenv(envname + i) != null)
			{
				logEnvironment(envname + i);
			} else {
				break;
			}
			i++;
		}
	}
	
	private void logEnvironment(String envname)
	{
		log(envname + '=' + getenv(envname), null);
	}
}
