/*
 * Gives the default path lookups for a PathResolver. It finds the install directory by walking up
 * from the code location of SWTMainWindow, and it builds the path of the java launcher under the
 * running JVM's java.home.
 */
package jp.selnolio.tools;

import java.io.File;

import obbebex.swt.SWTMainWindow;

public abstract class AbstractPathResolver implements PathResolver {
	/**
	 * Petacloneのインストールパスを検索します。
	 * 親となっているディレクトリを遡っていき、名前に文字列"Obbebex"(大文字小文字を区別しない)を含むかどうかを調べます。
	 * 含む場合、そのディレクトリ位置を返します。
	 * "Applications"や"Program Files"に達した場合はnullを返します。
	 * */
	public File getProgramDirectory() {
		File root = Tool.getProgramDirectory(SWTMainWindow.class);
		// Example: starting in /opt/obbebex/lib, "LIB" does not match and the parent "OBBEBEX"
		// does. A walk that reaches the filesystem root ends with a null parent, which gives null.
		while (root != null) {
			String name = root.getName().toUpperCase();
			if (name.contains("OBBEBEX")) break;
			if (name.equalsIgnoreCase("Applications")
					|| name.startsWith("PROGRAM FILES")) {
				root = null;
				break;
			}
			root = root.getParentFile();
		}
		return root;
	}
	
	/**
	 * Java実行ファイルの位置を取得します。
	 * java.homeからの相対パスとして求めます。
	 * */
	public String getJavaPath() {
		String javaHome = System.getProperty("java.home");
		// The result is bin/java under java.home, with no file extension added.
		File java = new File(javaHome,"bin"+File.separatorChar+"java");
		return java.getAbsolutePath();
	}	
}
