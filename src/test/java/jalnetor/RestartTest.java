/*
 * Runs the jalnetor.Restart helper in a child JVM built from target/classes, passing a mode
 * argument and settings in environment variables, then checks the files it leaves behind. run sets
 * the log and watch-file variables, allows the child at most a minute and requires its log to end
 * with [END]. zip and oldInstall build the inputs, and waitFor polls for the file that the
 * restarted command writes. The tests cover a successful update, a zip entry that escapes its
 * folder, an archive that cannot be read and a plain restart.
 */
package jalnetor;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the helper as the program does: a separate JVM told what to do through the environment.
 */
public class RestartTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String run(String mode, File dir, String[] env) throws Exception
    {
        File log = new File(dir, "restart.log");
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", new File("target/classes").getAbsolutePath(), "jalnetor.Restart", mode);
        Map e = pb.environment();
        e.put("_LOG", log.getPath());
        e.put("_WATCH_FILE", new File(dir, "watch").getPath());
        // env holds name and value in turn, so an array of odd length throws on its last index.
        for (int i = 0; i < env.length; i += 2) e.put(env[i], env[i + 1]);
        pb.redirectErrorStream(true);
        // Output goes to stdout.txt in the test folder instead of to a pipe that nothing reads.
        pb.redirectOutput(new File(dir, "stdout.txt"));
        Process p = pb.start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The log text serves as the failure message, so a missing [END] shows what the helper did
        // write.
        assertTrue(text, text.trim().endsWith("[END]"));
        return text;
    }

    private static File zip(File dir, String[] entries) throws Exception
    {
        File zip = new File(dir, "new.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (int i = 0; i < entries.length; i += 2)
        {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        out.close();
        return zip;
    }

    /** Waits for the restarted command, which the helper does not wait for. */
    private static boolean waitFor(File f) throws InterruptedException
    {
        // Polls at most 100 times, 100 ms apart, for about ten seconds in all, until the file is
        // not empty; a file that does not exist yet also has length 0.
        for (int i = 0; i < 100 && f.length() == 0; i++) Thread.sleep(100);
        return f.length() != 0;
    }

    /** dir/apps/obbebex, holding old.txt. */
    private static File oldInstall(File dir) throws Exception
    {
        File install = new File(dir, "apps/obbebex");
        install.mkdirs();
        Files.write(new File(install, "old.txt").toPath(), new byte[1]);
        return install;
    }

    private static String[] updateEnv(File zip, File install)
    {
        // The restart command is sh -c writing its working folder, so restarted.txt shows both
        // that the command ran and where it ran.
        return new String[] { "_NEW_FILE", zip.getPath(), "_INSTALL_DIR", install.getPath(), "_APP_FOLDER_NAME", "obbebex",
                "_RESTART0", "sh", "_RESTART1", "-c", "_RESTART2", "pwd > restarted.txt" };
    }

    @Test
    public void updateReplacesTheInstallFolderAndRestarts() throws Exception
    {
        File dir = tmp.newFolder();
        File install = oldInstall(dir);
        File apps = install.getParentFile();
        File zip = zip(dir, new String[] { "obbebex/new.txt", "new", "obbebex/lib/a.jar", "jar" });

        // After the update the install folder holds the archive's obbebex/ contents, the old
        // folder survives as obbebex_bk beside it, and the restart command ran inside the new
        // install.
        run("update", dir, updateEnv(zip, install));
        assertEquals("new", new String(Files.readAllBytes(new File(install, "new.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(install, "lib/a.jar").isFile());
        assertFalse(new File(install, "old.txt").exists());
        assertTrue(new File(apps, "obbebex_bk/old.txt").isFile());
        File restarted = new File(install, "restarted.txt");
        assertTrue(waitFor(restarted));
        assertEquals(install.getCanonicalPath() + "\n", new String(Files.readAllBytes(restarted.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void entryOutsideTheFolderIsRefusedAndTheOldInstallKept() throws Exception
    {
        File dir = tmp.newFolder();
        File install = oldInstall(dir);
        File apps = install.getParentFile();
        // The second entry climbs out of the folder being extracted. The log must name it, neither
        // the file nor a backup may appear, and the old install must stay as it was.
        File zip = zip(dir, new String[] { "obbebex/new.txt", "new", "../evil.txt", "evil" });

        String log = run("update", dir, updateEnv(zip, install));
        assertTrue(log, log.contains("outside of the target directory: ../evil.txt"));
        assertFalse(new File(dir, "evil.txt").exists());
        assertTrue(new File(install, "old.txt").isFile());
        assertFalse(new File(install, "new.txt").exists());
        assertFalse(new File(apps, "obbebex_bk").exists());
    }

    @Test
    public void failingTarKeepsTheOldInstall() throws Exception
    {
        File dir = tmp.newFolder();
        File install = oldInstall(dir);
        File tgz = new File(dir, "new.tgz");
        // The file is named .tgz but holds no gzip data, so expanding it fails; the test shows
        // that this failure stops the update before the old install is moved aside.
        Files.write(tgz.toPath(), "not a gzip archive".getBytes(StandardCharsets.UTF_8));

        String log = run("update", dir, updateEnv(tgz, install));
        assertTrue(log, log.contains("Failed to expand archive"));
        assertTrue(new File(install, "old.txt").isFile());
        assertFalse(new File(dir, "apps/obbebex_bk").exists());
    }

    @Test
    public void restartRunsTheCommandFromTheEnvironmentInTheBaseFolder() throws Exception
    {
        File dir = tmp.newFolder();
        File base = new File(dir, "base");
        base.mkdir();
        // _RESTART3 and _RESTART4 become sh's $0 and $1, so the echo writes x y z, with "y z" kept
        // as one argument; _RESTART5 is left unset.
        run("restart", dir, new String[] { "_BASE_DIR", base.getPath(),
                "_RESTART0", "sh", "_RESTART1", "-c", "_RESTART2", "echo \"$0 $1\" > restarted.txt", "_RESTART3", "x", "_RESTART4", "y z",
                "_RESTART6", "gap" });
        // The relative restarted.txt ends up in _BASE_DIR, which shows that the command ran there.
        File restarted = new File(base, "restarted.txt");
        assertTrue(waitFor(restarted));
        assertEquals("x y z\n", new String(Files.readAllBytes(restarted.toPath()), StandardCharsets.UTF_8));
    }
}
