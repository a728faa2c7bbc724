/*
 * Points user.home at a temporary folder and checks the folders that Policy builds from the
 * default policy resource, and whether launch configurations may be edited. Values changed in the
 * Properties after the Policy is made still show up, and keys missing from the Properties give the
 * same defaults.
 */
package obbebex;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Properties;

import jp.selnolio.tools.Os;
import jp.selnolio.tools.PropertiesUtils;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PolicyTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void relativeFoldersResolveAgainstUserHome() throws Exception
    {
        // The test is skipped unless Os.isOther() holds.
        Assume.assumeTrue(Os.isOther());
        String home = System.getProperty("user.home");
        File dir = tmp.newFolder();
        // user.home is redirected here and restored in the finally block, so later tests see the
        // real home.
        System.setProperty("user.home", dir.getPath());
        try {
            Properties prop = PropertiesUtils.getPropertiesFromResource("/policy_default.properties", null);
            Policy policy = new Policy(prop);
            assertEquals(new File(dir, ".obbebex"), policy.getPreferenceLocation());
            assertEquals(new File(dir, ".obbebex/launch"), policy.getLaunchConfigurationPath());
            assertEquals(new File(dir, ".obbebex/migemo"), policy.getMigemoDictionariesPath());
            assertEquals(new File(dir, ".obbebex/update"), policy.getUpdateDirectoryPath());
            assertTrue(policy.canEditLaunchConfiguration());

            // Changing the Properties after the Policy was built changes its answers, so Policy
            // reads the values when asked.
            prop.setProperty("update.directory.path", "/opt/obbebex-update");
            prop.setProperty("launchConfiguration.editable", "false");
            assertEquals(new File("/opt/obbebex-update"), policy.getUpdateDirectoryPath());
            assertFalse(policy.canEditLaunchConfiguration());
            // Keys missing from the file fall back to the same defaults.
            assertEquals(new File(dir, ".obbebex/migemo"), new Policy(new Properties()).getMigemoDictionariesPath());
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
