/*
 * Boots the application: initialize reads a classpath policy, creates the preference,
 * launch-configuration and dictionary folders, configures log4j from a properties file in the
 * preference folder, and loads preferences. It then builds the shared event broker, message
 * logger, member list and messenger facade. Messengers are installed according to preference
 * switches, and their protocol signatures are handed to the launch-configuration loader.
 * startMessengers uses the facade, launch configurations and broker that initialize sets, so
 * initialize must run first. In every startup failure the first StartupException argument is true
 * only once logging has been configured.
 */
package obbebex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import jp.selnolio.logging.Logger;
import jp.selnolio.tools.MessageMap;
import jp.selnolio.tools.Tool;

import org.apache.log4j.PropertyConfigurator;

import obbebex.denki.DenkiYohouClient;
import obbebex.ipmsg.IPMessenger;
import obbebex.petarou.PetaMessenger;
import obbebex.petaroux.PetaxMessenger;

public class BaseMain {
    private static final String LOG4J_TEMPLATE = "/log4j_template.properties";
    private static final MessageMap mm = MessageMap.getMessageMap();
    protected static final String APP_NAME = mm.get("BaseMain.appName");

    /**
     * Static and assigned only inside initialize, after log4j is configured; makeDirectory checks
     * it to tell whether logging is ready yet.
     */
    private static Logger logger;

    /**
     * These fields stay null until initialize fills them, in the order preferences, broker,
     * message logger, members, facade, launch configurations.
     */
    private AppPreferences pref;
    private EventBroker eventBroker;
    public Members members;
    protected MessengerFacade messengerFacade;
    private MessageLogger messageLogger;
    private LaunchConfigurations launchConfigutations;

    protected BaseMain()
    {
    }

    private AppPreferences loadAppPreferences(File base) throws IOException
    {
        AppPreferences p = new AppPreferences(base);
        p.load();
        return p;
    }

    protected AppPreferences getAppPreferences()
    {
        return pref;
    }

    protected EventBroker getEventBroker()
    {
        return eventBroker;
    }

    /**
     * Members are built from the loaded preferences, so this must follow preference loading.
     */
    private void initMembers()
    {
        assert (pref != null);
        members = new Members(pref);
    }

    private void initMessengerFacade()
    {
        assert (pref != null);
        // The facade is created once; a second call trips this assertion when assertions are
        // enabled.
        assert (messengerFacade == null);

        // Each enabled component is installed under its protocol signature; disabled components
        // are never created, so their signatures are absent from the set later passed to the
        // launch configurations.
        messengerFacade = new MessengerFacade();
        if (pref.enableIPMessengerComponent()) {
            installMessenger(new IPMessenger());
        }
        if (pref.enablePetarouXComponent()) {
            installMessenger(new PetaxMessenger());
        }
        if (pref.enableOldPetarouComponent()) {
            installMessenger(new PetaMessenger());
        }
        if (pref.enableDenkiYohouClient()) {
            installMessenger(new DenkiYohouClient());
        }

        messengerFacade.setAppPreferences(pref);
    }

    private void installMessenger(Messenger msgr)
    {
        messengerFacade.addInstalled(msgr.getProtocol().signature, msgr);
    }

    protected MessageLogger getMessageLogger()
    {
        return messageLogger;
    }

    private void initLaunchConfigurations(File base, Set installed)
    {
        assert (launchConfigutations == null);

        launchConfigutations = new LaunchConfigurations(base);
        launchConfigutations.loadLaunchConfigurations(pref.isFirsttime(), installed);
    }

    protected LaunchConfigurations getLaunchConfigurations()
    {
        return launchConfigutations;
    }

    /**
     * Starts every startup configuration in list order with the same listener and broker; if one
     * start throws LaunchException, the loop ends and later configurations are not started.
     */
    protected void startMessengers(ServerListener listener) throws LaunchException
    {
        List startups = launchConfigutations.getStartups();
        for (Iterator itr = startups.iterator(); itr.hasNext();) {
            LaunchConfiguration conf = (LaunchConfiguration)itr.next();
            messengerFacade.start(conf, listener, eventBroker);
        }
    }

    protected void initialize()
    {
        // The policy decides every folder used below, so it is read before anything else, logging
        // included.
        Policy policy = this.getPolicy();

        File prefPath = policy.getPreferenceLocation();
        this.makeDirectory(prefPath, mm.get("BaseMain.prefFolder"));
        // Set before log4j is configured, so log4j.properties can refer to ${obbebex.pref} as a
        // system property.
        System.setProperty("obbebex.pref", prefPath.getAbsolutePath());

        try {
            this.initLogging(prefPath);
        } catch (IOException e) {
            throw new StartupException(false, mm.get("BaseMain.loggingInitializationFailure"), e);
        }
        // Only from here on do folder failures in makeDirectory report with a true first argument.
        logger = Logger.getLogger(BaseMain.class);
        logger.info("Logging system was initialized.");

        // 設定の読み込み
        try {
            // The policy is attached after loading and pref is assigned only on success, so pref
            // stays null if reading fails.
            AppPreferences p = this.loadAppPreferences(prefPath);
            p.setPolicy(policy);
            this.pref = p;
        } catch (IOException e) {
            throw new StartupException(true, mm.get("BaseMain.couldNotReadPreference"), e);
        }

        // The network system properties are set before the messenger facade and its messengers are
        // created below.
        this.initProxySetting();
        this.initIPv6Setting();

        eventBroker = new EventBrokerImpl();
        this.messageLogger = new MessageLoggerImpl(this.pref);
        this.initMembers();

        this.initMessengerFacade();
        // The launch-configuration folder must exist before initLaunchConfigurations reads from
        // it.
        File launchPath = policy.getLaunchConfigurationPath();
        this.makeDirectory(launchPath, mm.get("BaseMain.launchConfigurationFolder"));

        Set signs = Tool.newSetFromArray(messengerFacade.getInstalledMessengerSignatures());
        this.initLaunchConfigurations(launchPath, signs);

        File migemoPath = policy.getMigemoDictionariesPath();
        this.makeDirectory(migemoPath, mm.get("BaseMain.migemoDictionaryFolder"));
    }

    private void initIPv6Setting()
    {
        if (pref.preferIPv6Addresses()) {
            System.setProperty("java.net.preferIPv6Addresses", "true");
        }
    }

    private void initProxySetting()
    {
        if (pref.getUseSystemProxies()) {
            System.setProperty("java.net.useSystemProxies", "true");
        }
    }

    /**
     * Copies the bundled template into the preference folder only when no file exists there, so an
     * existing file is never overwritten, then configures log4j from that file.
     */
    private void initLogging(File prefPath) throws IOException
    {
        // ロギングの初期化
        File log4jProp = new File(prefPath, "log4j.properties");
        if (!log4jProp.exists()) {
            // ファイルがないので一度だけ配置
            InputStream is = null;
            OutputStream os = null;
            BufferedOutputStream bs = null;
            try {
                is = BaseMain.class.getResourceAsStream(LOG4J_TEMPLATE);
                if (is == null) {
                    throw new StartupException(false, mm.get("BaseMain.log4jTemplateIsNeeded"));
                }
                os = new FileOutputStream(log4jProp);
                bs = new BufferedOutputStream(os);
                // Copies byte by byte; the buffered stream keeps this from becoming one file write
                // per byte.
                for (int b; (b = is.read()) != -1; ) {
                    bs.write(b);
                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                // Closing the buffered stream flushes it and closes the file stream underneath, so
                // the file stream is closed directly only when wrapping never happened.
                if (bs != null) {
                    try {
                        bs.close();
                    } catch (IOException e) {
                    }
                } else {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } else {
            // A directory or other non-file at that path stops startup before log4j is pointed at
            // it.
            if (!log4jProp.isFile()) {
                throw new StartupException(false, mm.get("BaseMain.nonFileEntryFound", new Object[] { log4jProp.getAbsolutePath() }));
            }
        }
        PropertyConfigurator.configure(log4jProp.getAbsolutePath());
    }

    private void makeDirectory(File f, String folderName)
    {
        if (!Tool.makeDirectory(f)) {
            // Folders made before logging is configured, such as the preference folder, report
            // with false here.
            throw new StartupException(logger != null, mm.get("BaseMain.couldNotMakeFolder", new Object[] { folderName, f.getAbsolutePath() }));
        }
    }

    /**
     * Reads /policy.properties from the classpath, falling back to /policy_default.properties;
     * having neither, or a read or close failure, stops startup.
     */
    private Policy getPolicy()
    {
        InputStream is = BaseMain.class.getResourceAsStream("/policy.properties");
        if (is == null) {
            is = BaseMain.class.getResourceAsStream("/policy_default.properties");
            if (is == null) {
                throw new StartupException(false, mm.get("BaseMain.policyFileIsNeeded"));
            }
        }
        
        Properties prop = new Properties();
        try {
            prop.load(is);
        } catch (IOException e) {
            throw new StartupException(false, mm.get("BaseMain.couldNotLoadPolicyFile"), e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                throw new StartupException(false, mm.get("BaseMain.couldNotLoadPolicyFile"), e);
            }
        }
        return new Policy(prop);
    }
}
