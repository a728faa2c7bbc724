/*
 * Sends System.out to a buffer and checks that only the PLAY_SOUND value "beep" prints anything.
 * The default "0", "sound" with no file set and an unknown value all stay silent.
 */
package obbebex;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoundPlayerImplTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void settingChoosesBellOrSilence() throws Exception
    {
        AppPreferences pref = new AppPreferences(tmp.newFolder());
        pref.load();
        SoundPlayerImpl player = new SoundPlayerImpl(pref);
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, and System.out is restored in finally.
        System.setOut(new PrintStream(printed, true));
        try {
            player.play(); // default "0"
            pref.getProperties().setProperty(AppPreferences.PLAY_SOUND, "sound"); // no file set
            player.play();
            pref.getProperties().setProperty(AppPreferences.PLAY_SOUND, "other");
            player.play();
            // Zero bytes means none of the three calls above wrote to standard output.
            assertEquals(0, printed.size());
            pref.getProperties().setProperty(AppPreferences.PLAY_SOUND, "beep");
            player.play();
            System.out.flush();
            // "beep" writes exactly one BEL character.
            assertEquals("\007", printed.toString("US-ASCII"));
        } finally {
            System.setOut(stdout);
        }
    }
}
