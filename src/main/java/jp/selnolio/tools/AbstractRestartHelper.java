/*
 * Restarts the application through a separate helper JVM. restart() removes the old restart.log,
 * creates a lock file in the update directory and writes the bundled jalnetor/Restart.class there.
 * It then launches java with updateDir as classpath and working directory, running that class with
 * the argument "restart". Settings go to the child through environment variables: _LOG,
 * _WATCH_FILE, _BASE_DIR, and one _RESTARTn for each part of the restart command from the
 * PathResolver. getUpdateCommand builds the same launch prefix with "update" for subclasses to
 * run.
 */
package jp.selnolio.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jalnetor.Restart;

import jp.selnolio.logging.Logger;

import obbebex.AppPreferences;

/**
 * 再起動アシスト機能。
 * Petacloneを終了し、再起動します。
 */
public abstract class AbstractRestartHelper implements RestartHelper {
	public AbstractRestartHelper(AppPreferences pref) {
		this.pref = pref;
		updateDir = pref.getPolicy().getUpdateDirectoryPath();
		logFile = new File(updateDir, "restart.log");
		logger.debug("updateDir=" + updateDir + ", logFile=" + logFile);
	}
	
	protected String createLockFile() throws IOException {
		if (!Tool.makeDirectory(updateDir)) {
			throw new IOException("Could not create update directory.");
		}
		
		// createTempFile gives a unique name that starts with "restart" and ends with ".lock".
		File lock = File.createTempFile("restart", ".lock", updateDir);
		// The lock file is deleted when this JVM exits normally, while its path goes to the child
		// in _WATCH_FILE.
		lock.deleteOnExit();
		return lock.getAbsolutePath();
	}
	
	protected void writeRestartClass() throws IOException {
		File extDir = new File(updateDir, "jalnetor");
		if (!Tool.makeDirectory(extDir)) {
			throw new IOException("Failed to make directory: " + extDir.getAbsolutePath());
		}

		File classfile = new File(extDir, "Restart.class");
		FileOutputStream out = new FileOutputStream(classfile);
		// The stream is closed even if copying the resource throws.
		try {
			Tool.copyFromResource(out, "/jalnetor/Restart.class");
		} finally {
			out.close();
		}		
	}
	
	/**
	 * 古いrestart.logファイルを削除します。
	 */
	protected void deleteRestartLog() throws IOException {
		if (logFile.exists()) {
			if (!logFile.delete()) {
				throw new IOException("Failed to delete restart.log.");
			} else {
				logger.info("The old restart.log deleted.");
			}
		}		
	}
	
	/**
	 * Logs the command as one space-separated line, with a trailing space, and returns the
	 * elements in list order; each element must be a String.
	 */
	protected String[] toCommandArray(List args) {
		String[] commandArray = (String[]) args.toArray(new String[args.size()]);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < commandArray.length; i++) {
			sb.append(commandArray[i]).append(' ');
		}
		logger.info(sb);
		return commandArray;
	}
	
	protected Process execute(List argList, Map env) throws IOException {
		String[] envp = null;
		if (env != null) {
			// Each entry becomes a NAME=value string. A null map leaves envp null, so the child
			// inherits this process's environment.
			envp = new String[env.size()];
			int i = 0;
			for (Iterator it = env.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				envp[i] = (String) entry.getKey() + "=" + entry.getValue();
				i++;
			}
			if (logger.isDebugEnabled()) {
				// Sorting affects only the debug log, since environment order does not matter to
				// exec.
				Arrays.sort(envp);
				for (int n = 0; n < envp.length; n++) {
					logger.debug("ENV=" + envp[n]);
				}
			}
		}
		String[] args = (String[]) argList.toArray(new String[argList.size()]);
		if (logger.isDebugEnabled()) {
			for (int n = 0; n < args.length; n++) {
				logger.debug("args[" + n + "]=" + args[n]);
			}
		}
		return Runtime.getRuntime().exec(args, envp, updateDir);
	}
	
	/**
	 * Petacloneを再起動します。
	 * 更新ディレクトリにRestart.classを書き出し、別プロセスとして起動します。
	 * 再起動コマンドやログファイル、監視用ロックファイルは環境変数で渡されます。
	 */
	public void restart() throws IOException {
		final PathResolver pathResolver = pref.getPolicy().getPathResolver();
		deleteRestartLog();
		final String lockFile = createLockFile();

		List args = new ArrayList();
		// Starts from a copy of the current environment, so the child gets everything plus the
		// underscore entries.
		Map envMap = new HashMap(System.getenv());
		args.add(pathResolver.getJavaPath());
		args.add("-cp");
		// The classpath is updateDir, so jalnetor.Restart loads from the jalnetor/Restart.class
		// written there.
		args.add(updateDir.getAbsolutePath());
		args.add(Restart.class.getName());
		envMap.put("_LOG", logFile.getAbsolutePath());
		envMap.put("_WATCH_FILE", lockFile);
		envMap.put("_BASE_DIR", Tool.getCurrentDirectory());

		args.add("restart");

		String[] cmdSet = pathResolver.getExecutable();
		if (cmdSet == null) {
			throw new IOException("Failed to get restart command.");
		}
		// Example: a command {"/usr/bin/app", "-x"} gives _RESTART0=/usr/bin/app and _RESTART1=-x.
		for (int i = 0; i < cmdSet.length; i++) {
			envMap.put("_RESTART" + i, cmdSet[i]);
		}

		// The class file is written just before launch, so it is present when the child JVM loads
		// it.
		writeRestartClass();
		// restart() returns once the process has started; the Process is not kept or waited on.
		execute(args, envMap);
	}	
	
	/**
	 * 開発モードかどうかを調べ、開発モード内では例外をスローし、これ以降の
	 * 処理をすべてスキップさせます。
	 */
	protected void checkDevelopmentEnvironment() throws IOException {
		// Returns normally only when the program directory is known and is not named "bin"; a null
		// directory or a "bin" directory throws.
		File programDir = Tool.getProgramDirectory(this.getClass());
		if (programDir != null && !programDir.getName().equals("bin")) {
			return; // won't throw
		}
		throw new IOException("Development mode:" + programDir);
	}
	
	protected List getUpdateCommand(PathResolver pathResolver) {
		List args = new ArrayList();
		args.add(pathResolver.getJavaPath());
		args.add("-cp");
		
		args.add(updateDir.getAbsolutePath());
		args.add(Restart.class.getName());
		args.add("update");
		return args;
	}
	
	protected final AppPreferences pref;
	protected final File updateDir;
	protected final File logFile;
	private static Logger logger = Logger.getLogger(AbstractRestartHelper.class);
}
