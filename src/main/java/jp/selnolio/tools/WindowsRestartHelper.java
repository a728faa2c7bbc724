/*
 * Starts an update on Windows by placing paths, the restart command and the elevation command into
 * a copy of the current environment. It fills the sudo.vbs template so that wscript.exe launches
 * the Restart class with privilege_update. It then writes the restart class and runs the update
 * command with that environment.
 */
package jp.selnolio.tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalnetor.Restart;
import obbebex.AppPreferences;

/**
 * Windows用の<code>RestartHelper</code>実装です。
 * 本実装では、権限昇格にVBScriptテンプレート(<code>sudo.vbs</code>)を使っています。
 */
public class WindowsRestartHelper extends AbstractRestartHelper {
	/**
	 * コンストラクタ
	 */
	public WindowsRestartHelper(AppPreferences pref) {
		super(pref);
	}

	/**
	 * @see jp.selnolio.tools.RestartHelper#update(java.io.File)
	 */
	public void update(File updateFile) throws IOException {
		//初期化
		checkDevelopmentEnvironment();
		PathResolver pathResolver = pref.getPolicy().getPathResolver();
		deleteRestartLog();

		//ロックファイル設定
		String lockFile = createLockFile();

		//環境変数
		Map envp = new HashMap(System.getenv());
		// Settings pass to the launched process as environment variables added to a copy of this
		// process's environment.
		envp.put("_LOG", logFile.getAbsolutePath());
		envp.put("_WATCH_FILE", lockFile);
		String curDir = Tool.getCurrentDirectory();
		envp.put("_BASE_DIR", curDir);
		envp.put("_NEW_FILE", updateFile.getAbsolutePath());
		File installDir = pathResolver.getProgramDirectory();
		// These checks run after the restart log is deleted and the lock file created, so a thrown
		// IOException leaves those changes in place.
		if (installDir == null){
			throw new IOException("Failed to get program directory.");
		}
		envp.put("_APP_FOLDER_NAME", "obbebex");
		envp.put("_INSTALL_DIR", installDir);

		//リスタートコマンド
		String[] restartArgs = pathResolver.getExecutable();
		if (restartArgs == null){
			throw new IOException("Failed to get restart command.");
		}
		// Each restart argument gets its own numbered variable, _RESTART0, _RESTART1 and so on, so
		// an argument containing spaces stays separate.
		for (int i = 0; i < restartArgs.length; i++) {
			envp.put("_RESTART" + i, restartArgs[i]);
		}
		//被昇格アプリケーション
		Map context = new HashMap();
		context.put("executable", pathResolver.getJavaPath());
		//引数
		StringBuffer subArgs = new StringBuffer();
		subArgs.append("-cp ");
		// The update directory is wrapped in doubled quotation marks, the VBScript way to write a
		// quote inside a string literal.
		subArgs.append("\"\"").append(updateDir.getAbsolutePath()).append("\"\"");
		subArgs.append(' ');
		subArgs.append(Restart.class.getName());
		subArgs.append(' ');
		subArgs.append("privilege_update");
		context.put("args", subArgs.toString());
		//作業ディレクトリ
		context.put("workdir", updateDir.getAbsolutePath());
		//テンプレートを読み込んで、置換しながらコピー
		File tmpFile = Tool.copyWithReplace("/sudo.vbs", "sudo", ".vbs", context, null);
		//Windowsにおける権限昇格コマンド
		List privilegeArgs = new ArrayList();
		privilegeArgs.add("wscript.exe");
		privilegeArgs.add(tmpFile.getAbsolutePath());
		// The elevation command becomes _PRIVILEGE0 for wscript.exe and _PRIVILEGE1 for the
		// generated script.
		for (int i = 0; i < privilegeArgs.size(); i++){
			envp.put("_PRIVILEGE" + i, privilegeArgs.get(i));
		}

		final List updateCommand = getUpdateCommand(pathResolver);
		// The restart class is written only after every variable is set, just before the command
		// runs.
		writeRestartClass();
		execute(updateCommand, envp);
	}

}
