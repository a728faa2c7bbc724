/*
 * Prepares a self-update on a GTK desktop and hands it to another process, passing every parameter
 * through environment variables. update clears the restart log and copies the current environment.
 * It adds the log path, a lock file, the new package, the install and base directories, and the
 * relaunch command. It then builds a java command that runs Restart in privilege_update mode from
 * updateDir, wraps it in gksudo, calls writeRestartClass and executes the update command.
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

public class GtkRestartHelper extends AbstractRestartHelper {
	
	public GtkRestartHelper(AppPreferences pref) {
		super(pref);
	}
	
	@Override
	public void update(File updateFile) throws IOException {
		checkDevelopmentEnvironment();
		PathResolver pathResolver = pref.getPolicy().getPathResolver();
		
		deleteRestartLog();

		
		// set environment variables
		Map<String, String> envp = new HashMap<String, String>(System.getenv());
		
		envp.put("_LOG", logFile.getAbsolutePath());
		envp.put("_WATCH_FILE", createLockFile());
		envp.put("_NEW_FILE", updateFile.getAbsolutePath());
		File installDir = pathResolver.getProgramDirectory();
		if(installDir == null) throw new IOException("Failed to get program directory.");
		
		envp.put("_APP_FOLDER_NAME", "obbebex");
		envp.put("_INSTALL_DIR", installDir.getAbsolutePath());
		envp.put("_BASE_DIR", Tool.getCurrentDirectory());
		
		String[] cmdSet = pathResolver.getExecutable();
		if(cmdSet == null) throw new IOException("Failed to get restart command.");
		// Each command element gets its own variable, so no argument has to be quoted; e.g. {java,
		// -jar, app.jar} becomes _RESTART0 to _RESTART2.
		for(int i = 0; i < cmdSet.length; i++){
			envp.put("_RESTART" + i, cmdSet[i]);
		}
		
		
		// privileged execution
		List<String> args = new ArrayList<String>();
		args.add(pathResolver.getJavaPath());
		args.add("-cp");
		args.add(updateDir.getAbsolutePath());
		
		args.add(Restart.class.getName());
		
		args.add("privilege_update");

		args = elevateCommandPrivilege(args);
		for(int i = 0; i < args.size(); i++){
			envp.put("_PRIVILEGE" + i, args.get(i));
		}
		
		List<String> updateCommand = getUpdateCommand(pathResolver);
		
		writeRestartClass();
		
		execute(updateCommand, envp);
	}
	
	/**
	 * Needs a non-empty list. Always returns five elements, so the caller sets _PRIVILEGE0 to
	 * _PRIVILEGE4.
	 */
	private List<String> elevateCommandPrivilege(List<String> args) {
		List<String> result = new ArrayList<String>();
		
		result.add("gksudo");
		result.add("-k");
		result.add("-g");
		result.add("-d");
		
		// Joins the arguments with single spaces into one string, e.g. "java -cp /dir
		// jalnetor.Restart privilege_update".
		StringBuffer buf = new StringBuffer();
		buf.append(args.get(0));
		for(int i = 1; i < args.size(); i++){
			buf.append(' ');
			buf.append(args.get(i));
		}
		result.add(buf.toString());
		return result;
	}
}
