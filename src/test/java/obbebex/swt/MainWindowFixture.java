package obbebex.swt;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.Os;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import obbebex.AppPreferences;
import obbebex.BaseMain;
import obbebex.EventBroker;
import obbebex.LaunchConfiguration;
import obbebex.MessageLogger;
import obbebex.MessengerFacade;
import obbebex.Peer;

/**
 * Test helper: starts SWTMainWindow as its main method does (initialize, then open), in a home
 * folder of its own, and reaches the parts BaseMain keeps protected.
 */
public class MainWindowFixture
{
    /**
     * A home whose preferences name the user and turn the update check off, with one IP Messenger
     * configuration on port that announces itself to 127.0.0.1:otherPort.
     */
    public static File home(File dir, String user, int port, int otherPort) throws Exception
    {
        File launch = new File(dir, ".obbebex/launch");
        launch.mkdirs();
        Properties p = new Properties();
        p.setProperty(AppPreferences.USER_NAME, user);
        p.setProperty(AppPreferences.GROUP_NAME, "dev");
        p.setProperty(AppPreferences.CHECK_FOR_UPDATES, "0");
        store(p, new File(dir, ".obbebex/obbebex.properties"));
        LaunchConfiguration conf = new LaunchConfiguration();
        Peer.configure(conf, "IPMessenger", port, otherPort);
        store(conf.getProperties(), new File(launch, "launch_" + conf.getId() + ".properties"));
        return dir;
    }

    private static void store(Properties p, File f) throws Exception
    {
        FileOutputStream out = new FileOutputStream(f);
        p.store(out, null);
        out.close();
    }

    public static SWTMainWindow start(File home) throws Exception
    {
        SWTMainWindow main = initialize(home);
        invoke(SWTMainWindow.class, main, "open");
        pump(300);
        return main;
    }

    /**
     * What main does before it opens the window: the platform, the preferences and the logger.
     */
    public static SWTMainWindow initialize(File home) throws Exception
    {
        System.setProperty("user.home", home.getAbsolutePath());
        Os.setPlatform(SWT.getPlatform() + "." + System.getProperty("sun.arch.data.model"));
        Constructor c = SWTMainWindow.class.getDeclaredConstructor();
        c.setAccessible(true);
        SWTMainWindow main = (SWTMainWindow)c.newInstance();
        invoke(BaseMain.class, main, "initialize");
        Field logger = SWTMainWindow.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(null, Logger.getLogger(SWTMainWindow.class));
        return main;
    }

    public static Object invoke(Class c, Object target, String name) throws Exception
    {
        Method m = c.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /**
     * A private field of the object's class.
     */
    public static Object field(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static AppPreferences pref(SWTMainWindow main) throws Exception
    {
        return (AppPreferences)invoke(BaseMain.class, main, "getAppPreferences");
    }

    public static EventBroker broker(SWTMainWindow main) throws Exception
    {
        return (EventBroker)invoke(BaseMain.class, main, "getEventBroker");
    }

    public static MessageLogger logger(SWTMainWindow main) throws Exception
    {
        return (MessageLogger)invoke(BaseMain.class, main, "getMessageLogger");
    }

    public static MessengerFacade facade(SWTMainWindow main) throws Exception
    {
        Field f = BaseMain.class.getDeclaredField("messengerFacade");
        f.setAccessible(true);
        return (MessengerFacade)f.get(main);
    }

    /**
     * Quits as the menu does and runs the user interface until the main window is gone.
     */
    public static void quit(SWTMainWindow main)
    {
        main.quit();
        pump(200);
    }

    public static void pump(long millis)
    {
        Display display = Display.getDefault();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Runs the user interface until the condition holds, for at most five seconds.
     */
    public static boolean waitFor(Condition condition)
    {
        for (int i = 0; i < 250 && !condition.holds(); i++) {
            pump(20);
        }
        return condition.holds();
    }

    public interface Condition
    {
        boolean holds();
    }

    /**
     * The first widget of the type, below c, whose text is given, or with a null text the first one.
     */
    public static Control find(Composite c, Class type, String text)
    {
        Control[] children = c.getChildren();
        for (int i = 0; i < children.length; i++) {
            Control child = children[i];
            if (type.isInstance(child) && (text == null
                    || (child instanceof Button && text.equals(((Button)child).getText()))
                    || (child instanceof Label && text.equals(((Label)child).getText())))) {
                return child;
            }
            if (child instanceof Composite) {
                Control found = find((Composite)child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void click(Shell shell, String text)
    {
        find(shell, Button.class, text).notifyListeners(SWT.Selection, null);
    }
}
