/*
 * Writes a shell script that records its working folder and its arguments, sets it up as tool "t",
 * and checks how ToolExecutor expands the parameter placeholders and which folder it runs the tool
 * in.
 */
package obbebex;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolExecutorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void placeholdersExpandAndToolRunsInItsFolder() throws Exception
    {
        File dir = tmp.newFolder();
        File work = new File(dir, "work");
        work.mkdir();
        File out = new File(dir, "args.txt");
        File script = new File(dir, "tool.sh");
        // The script writes pwd and then each argument on a line of its own into args.txt.
        Files.write(script.toPath(), ("#!/bin/sh\n{ pwd; for a in \"$@\"; do echo \"$a\"; done; } > '"
                + out.getAbsolutePath() + "'\n").getBytes(StandardCharsets.UTF_8));
        script.setExecutable(true);

        AppPreferences pref = new AppPreferences(dir);
        pref.load();
        pref.getProperties().setProperty(AppPreferences.getToolCommandProperty("t"), script.getAbsolutePath());
        // As expected below, %f becomes the target's absolute path and %d its folder, %% becomes a
        // literal %, %x leaves no argument at all, and the trailing % of "end%" is dropped.
        pref.getProperties().setProperty(AppPreferences.getToolParameterProperty("t"), "-o %f %d 100%% %x end%");
        pref.getProperties().setProperty(AppPreferences.getToolWorkingFolderProperty("t"), work.getAbsolutePath());
        File target = new File(dir, "a.txt");

        new ToolExecutor(pref).openFile("t", target);
        List lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        // The working folder is compared by its canonical path, as pwd reports it.
        assertEquals(Arrays.asList(new String[] { work.getCanonicalPath(), "-o", target.getAbsolutePath(),
                dir.getAbsolutePath(), "100%", "end" }), lines);

        // No command configured: nothing runs.
        out.delete();
        // Tool "unset" has no command property, so no process runs and args.txt is not created
        // again.
        new ToolExecutor(pref).openFile("unset", target);
        assertFalse(out.exists());
    }
}
