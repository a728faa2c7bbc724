/*
 * Resolves the macOS locations this application needs: preferences and documents under the user's
 * home, the command that relaunches it, and its install folder. When the system property exec.app
 * is true, getExecutable and getProgramDirectory walk up from Tool.getProgramDirectory to the
 * nearest ".app" bundle; the relaunch uses open and the install folder is the bundle's parent.
 * Otherwise they look up the jar holding SWTMainWindow, relaunching with java -jar, or with java
 * -cp and the current class path when there is no jar.
 */
package jp.selnolio.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import obbebex.swt.SWTMainWindow;

public class MacOSXPathResolver extends AbstractPathResolver {
	
	public MacOSXPathResolver(){
		
	}

	@Override
	public File getApplicationData() {
		String home = System.getProperty("user.home");
		return new File(home, "Library/Preferences");
	}

	@Override
	public File getMyDocuments() {
		String home = System.getProperty("user.home");
		return new File(home, "Documents");
	}

	@Override
	public String[] getExecutable() {
		File dir = Tool.getProgramDirectory(getClass());
		if(dir == null) return null;
		
		// Boolean.getBoolean is true only when the property is set to "true", ignoring case.
		if(Boolean.getBoolean("exec.app")) {
			do {
				if(dir.getName().toLowerCase().endsWith(".app")){
					return new String[]{"open", dir.getAbsolutePath()};
				}
				dir = dir.getParentFile();
			} while (dir != null);
			// Returns null when no ancestor directory ends in ".app".
			return null;
		} else {
			String classLocation = Tool.getClassLocation(SWTMainWindow.class);
			File jarPath = Tool.getJarPath(classLocation);
			if(jarPath == null){
				List<String> args = createArgList();
				
				// -cp
				args.add("-cp");
				args.add(System.getProperty("java.class.path"));
				
				// obbebex.swt.SWTMainWindow class
				args.add(SWTMainWindow.class.getName());
				return args.toArray(new String[args.size()]);
			} else {
				List<String> args = createArgList();
				
				// -jar
				args.add("-jar");
				args.add(jarPath.getAbsolutePath());
				return args.toArray(new String[args.size()]);
			}
		}
	}
	private List<String> createArgList() {
		// Returns a mutable list that the callers append to, e.g. [java path, "-d64",
		// "-Dfile.encoding=UTF-8", "-XstartOnFirstThread"].
		List<String> args = new ArrayList<String>();
		
		// java
		args.add(getJavaPath());
		
		// 32/64 bit arch
		String bit = System.getProperty("sun.arch.data.model");
		// The -d flag is left out when the property is unset.
		if(bit != null) {
			args.add("-d" + bit);
		}

		// encoding UTF-8
		args.add("-Dfile.encoding=UTF-8");
		
		//OSX specific: Run SWT applications with "-XstartOnFirstThread" option on OSX
		args.add("-XstartOnFirstThread");
		
		return args;
	}

	@Override
	public File getProgramDirectory() {
		File dir = Tool.getProgramDirectory(getClass());
		if(dir == null) return null;
		
		if(Boolean.getBoolean("exec.app")) {
			do {
				if(dir.getName().endsWith(".app")){
					return dir.getParentFile();
				}
				dir = dir.getParentFile();
			} while (dir != null);
			// Returns null when no ancestor directory ends in ".app".
			return null;
		} else {
			String classLocation = Tool.getClassLocation(SWTMainWindow.class);
			File jarPath = Tool.getJarPath(classLocation);
			// With a jar, the install folder is the one holding the jar; otherwise the directory
			// from Tool.getProgramDirectory is kept.
			if(jarPath != null) dir = jarPath.getParentFile();
			return dir;
		}
	}
}
