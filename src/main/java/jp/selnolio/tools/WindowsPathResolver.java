/*
 * Supplies Windows locations for the application: folders named under user.home, the javaw.exe of
 * the running JVM, and the command line that starts the application again; main prints each result
 * for a manual check.
 */
package jp.selnolio.tools;

import java.io.File;
import java.net.URL;

import obbebex.swt.SWTMainWindow;

/**
 * <code>PathResolver</code>のWindows実装です。
 */
public class WindowsPathResolver extends AbstractPathResolver {
	public WindowsPathResolver(){
	}

	/**
	 * Windowsの固有ディレクトリでは”Application Data”と呼ばれるディレクトリに対応します。
	 * @return ディレクトリ
	 * @see jp.selnolio.tools.PathResolver#getApplicationData()
	 */
	public File getApplicationData() {
		// Both folders are built by name under user.home; whether the folder exists is not
		// checked.
		String	home = System.getProperty("user.home");
		return new File(home, "Application Data");
	}

	/**
	 *  Windowsの固有ディレクトリでは”マイ ドキュメント”と呼ばれるディレクトリに対応します。
	 * @return ディレクトリ
	 * @see jp.selnolio.tools.PathResolver#getMyDocuments()
	 */
	public File getMyDocuments() {
		String	home = System.getProperty("user.home");
		return new File(home, "My Documents");
	}

	/**
	 * 決め打ちにより、アプリケーションの起動コマンドを返します。
	 * @see jp.selnolio.tools.PathResolver#getExecutable()
	 */
	public String[] getExecutable() {
		// The command is chosen in order: an exewrap launcher if Tool finds one, else javaw -jar
		// on the jar holding SWTMainWindow, else javaw with the current class path and
		// SWTMainWindow as main class.
		File	exe = Tool.getExewrapExecutable();
		if (exe != null){
			return new String[]{exe.getAbsolutePath()};

		}else{
			String	url = Tool.getClassLocation(SWTMainWindow.class);
			File	jar = Tool.getJarPath(url);

			if (jar != null){
				return new String[]{
						this.getJavaPath(),
						"-jar",
						jar.getAbsolutePath(),
				};
			}
			//クラスパスを使う場合
			String	cpath = System.getProperty("java.class.path");
			return new String[]{
					this.getJavaPath(),
					"-cp",
					cpath,
					SWTMainWindow.class.getName(),
			};
		}
	}

	public String getJavaPath(){
		String	home = System.getProperty("java.home");
		// javaw.exe is used rather than java.exe, so the started process opens no console window.
		File	f = new File(home, "bin" + File.separatorChar + "javaw.exe");
		return f.getAbsolutePath();
	}

	
	public static void main(String[] args){
		Tool.saveCurrentDir();

		URL	u = WindowsPathResolver.class.getResource("/");
		System.out.println(u.toExternalForm());

		WindowsPathResolver r = new WindowsPathResolver();
		System.out.println(r.getApplicationData());
		System.out.println(r.getMyDocuments());
		System.out.println(r.getProgramDirectory());

		String[]	executable = r.getExecutable();
		for (int i = 0; i < executable.length; i++) {
			System.out.print(executable[i]);
			System.out.print(" ");
		}
		System.out.println();
	}
}
