package obbebex.swt;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import obbebex.AppPreferences;
import obbebex.BaseMain;
import obbebex.Policy;

/**
 * Helpers of the dialog tests. SWTMainWindow has only a private constructor and builds itself in
 * main(): the tests get one made by reflection that holds the preferences, the display, a shell,
 * the icons, the window switcher and the menu actions, which is what the dialogs, the message
 * windows and the Migemo methods reach.
 */
public class SWTTestSupport {
	public static AppPreferences newPreferences(Properties policy) throws Exception {
		File dir = Files.createTempDirectory("prefs").toFile();
		AppPreferences pref = new AppPreferences(dir);
		pref.load();
		pref.setPolicy(new Policy(policy));
		return pref;
	}

	public static SWTMainWindow newMain(AppPreferences pref, Shell shell) throws Exception {
		Constructor c = SWTMainWindow.class.getDeclaredConstructor();
		c.setAccessible(true);
		SWTMainWindow main = (SWTMainWindow) c.newInstance();
		set(BaseMain.class, main, "pref", pref);
		set(SWTMainWindow.class, main, "display", shell.getDisplay());
		set(SWTMainWindow.class, main, "shell", shell);
		set(SWTMainWindow.class, main, "icons", new SharedProgramIcons(shell.getDisplay()));
		set(SWTMainWindow.class, main, "switcher", new SWTWindowSwitcher(main.getSWTMessageWindowManager()));
		set(SWTMainWindow.class, main, "actions", main.new Actions());
		return main;
	}

	private static void set(Class type, Object target, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	/** The first widget of the type whose text is given, or with a null text the first one. */
	public static Control find(Composite c, Class type, String text) {
		Control[] children = c.getChildren();
		for (int i = 0; i < children.length; i++) {
			Control child = children[i];
			if (type.isInstance(child) && (text == null
					|| (child instanceof Button && text.equals(((Button) child).getText()))
					|| (child instanceof Label && text.equals(((Label) child).getText())))) {
				return child;
			}
			if (child instanceof Composite) {
				Control found = find((Composite) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static void click(Shell shell, String text) {
		find(shell, Button.class, text).notifyListeners(SWT.Selection, null);
	}
}
