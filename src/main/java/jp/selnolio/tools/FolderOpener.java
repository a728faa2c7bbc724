/*
 * Opens the desktop file manager on a file or folder by choosing a command for the current SWT
 * platform, running it as a separate process and waiting for it to exit. On win32, explorer.exe
 * selects a file inside its folder through /select. With the open command on carbon or cocoa, or
 * with nautilus on gtk, a file's parent folder is opened instead. A null path or any other
 * platform does nothing, and launch failures or interruptions are printed rather than thrown.
 */
package jp.selnolio.tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;

public class FolderOpener {

	/**
	 * Open on the file manager.
	 * If the first argument is a file, then it specifies the file name to select.
	 */
	public static void openFolder(File path, boolean highlight) {
		if (path == null) {
			return;
		}

		String platform = SWT.getPlatform();
		String[] cmdArray;
		if (platform.equals("win32")) {
			cmdArray = openFolderCommandWin32(path, highlight);
		} else if (platform.equals("carbon") || platform.equals("cocoa")) {
			cmdArray = openFolderCommandMacOSX(path, highlight);
		} else if (platform.equals("gtk")) {
			cmdArray = openFolderCommandNautilus(path, highlight);
		} else {
			return;
		}
		try {
			// Use Process object
			Runtime runtime = Runtime.getRuntime();
			Process p = runtime.exec(cmdArray);
			// Blocks the caller until the launched command exits.
			p.waitFor();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	private static String[] openFolderCommandWin32(File path, boolean highlight) {
		if (!path.isDirectory()) {
			// A path that is not a directory forces selection mode, so explorer receives it after
			// /select rather than on its own.
			highlight = true;
		}
		ArrayList<String> cmdList = new ArrayList<String>(3);
		cmdList.add("explorer.exe");

		if (highlight) {
			cmdList.add("/select,");
		}
		String pathToOpen = path.getAbsolutePath();
		cmdList.add(pathToOpen);
		return cmdList.toArray(new String[cmdList.size()]);
	}

	public static String[] openFolderCommandNautilus(File path, boolean upper) {
		return openFolderCommand(path, upper, "nautilus");
	}

	public static String[] openFolderCommandMacOSX(File path, boolean upper) {
		return openFolderCommand(path, upper, "open");
	}

	private static String[] openFolderCommand(File path, boolean upper, String commandName) {
		File targetFile;
		// A path that is not a directory always resolves to its parent folder, whatever upper was
		// passed.
		if (!path.isDirectory()) {
			upper = true;
		}

		if (upper) {
			targetFile = path.getAbsoluteFile().getParentFile();
		} else {
			targetFile = path;
		}

		String[] cmdArray = new String[2];
		cmdArray[0] = commandName;
		cmdArray[1] = targetFile.getAbsolutePath();
		return cmdArray;
	}


}
