/*
 * Prepares a self-update on macOS and hands it to another process through environment variables.
 * update clears the restart log and copies the current environment. It adds the log path, a lock
 * file, the new package, the install and base directories, and the relaunch command as numbered
 * _RESTART entries. The privileged step is an osascript call that asks for administrator rights.
 * Then update calls writeRestartClass and executes the update command with this environment.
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

public class MacOSXRestartHelper extends AbstractRestartHelper {
	
	public MacOSXRestartHelper(AppPreferences pref) {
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
		// Fails before anything is launched, so no update starts without a known install
		// directory.
		if(installDir == null) throw new IOException("Failed to get program directory.");
		
		String appFolderName = "obbebex";
		envp.put("_APP_FOLDER_NAME", appFolderName);
		envp.put("_INSTALL_DIR", installDir.getAbsolutePath());
		envp.put("_BASE_DIR", Tool.getCurrentDirectory());
		
		String[] cmdSet = pathResolver.getExecutable();
		if(cmdSet == null) throw new IOException("Failed to get restart command.");
		for(int i = 0; i < cmdSet.length; i++){
			envp.put("_RESTART" + i, cmdSet[i]);
		}
		
		
		// privileged execution
		List<String> args = new ArrayList<String>();
		// The three elements osascript, -e and the script text become _PRIVILEGE0 to _PRIVILEGE2.
		args.add("osascript");
		args.add("-e");
		// The privileged command runs "java -cp . jalnetor.Restart privilege_update" inside
		// AppleScript's do shell script. Its class path is "." in that shell's working directory,
		// not updateDir.
		StringBuffer buffer = new StringBuffer("do shell script \"java -cp . ");
		args.add(buffer.append(Restart.class.getName()).append(" ").append("privilege_update").append("\" with administrator privileges").toString());
		
		for(int i = 0; i < args.size(); i++){
			envp.put("_PRIVILEGE" + i, args.get(i));
		}
		
		
		List<String> updateCommand = getUpdateCommand(pathResolver);
		
		writeRestartClass();
		
		execute(updateCommand, envp);
	}
}
