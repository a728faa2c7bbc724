/*
 * Plays a notification chosen by the play-sound preference: nothing, a terminal bell, or an audio
 * clip loaded from the configured path. For the clip case, play() sets the playing flag under the
 * lock, loads the clip if needed, then starts a thread whose run() plays it and clears the flag,
 * so only one playback thread runs at a time.
 */
package obbebex;

import java.applet.Applet;
import java.applet.AudioClip;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

public class SoundPlayerImpl implements Runnable, SoundPlayer {

    private AppPreferences pref;

    private static final int SOUND_NONE = 0;
    private static final int SOUND_BEEP = 1;
    private static final int SOUND_FILE = 2;

    /** 前回ロードしたサウンドのパス。 */
    private String loadedPath;
    private AudioClip clip;
    /** 再生中はtrue。trueの間は新しい再生スレッドを起動しない。 */
    private boolean playing;


    public SoundPlayerImpl(AppPreferences pref) {
        this.pref=pref;
    }

    /**
     * Maps the stored preference string to a mode; any unrecognised value gives -1, which play()
     * handles like "none" through its default branch.
     */
    private int translateValue(String value) {
        if (value.equals("0"))
            return SOUND_NONE;
        else if (value.equals("beep"))
            return SOUND_BEEP;
        else if (value.equals("sound"))
            return SOUND_FILE;
        else
            return -1;
    }

    public void play() {
        final int currentPref=translateValue(pref.getPlaySound());
        switch (currentPref) {
            case SOUND_FILE:
                // Checking and setting the flag in one locked block stops two overlapping calls
                // from both starting playback threads; the losing call returns and leaves the flag
                // set.
                synchronized (this) {
                    if (playing) {
                        return;
                    } else {
                        playing=true;
                    }
                }

                if (clip==null || !pref.getSoundUrl().equals(loadedPath)) {
                    init();
                }
                // Loading failed, so the flag must be cleared here; otherwise every later call
                // would return early.
                if (clip==null) {
                    synchronized (this) {
                        playing=false;
                    }
                } else {
                    final Thread th=new Thread(this, "SoundPlayer");
                    th.start();
                }
                break;
            case SOUND_BEEP:
                // Clearing the clip forces a reload the next time the file setting is chosen; a
                // playback thread still about to play keeps it.
                synchronized (this) {
                    if (!playing) clip=null;
                }
                System.out.print('\007');
                break;
            case SOUND_NONE:
            default:
                synchronized (this) {
                    if (!playing) clip=null;
                }
        }
    }

    private void init() {
        // A string that parses as a URI is used directly; one with invalid URI syntax is treated
        // as a local file path and converted with File.toURI().
        loadedPath=pref.getSoundUrl();
        if (loadedPath==null || loadedPath.length()==0) {
            clip=null;
            return;
        } else {
            URI uri;
            try {
                uri=new URI(loadedPath);
            } catch (URISyntaxException e) {
                File file=new File(loadedPath);
                uri=file.toURI();
            }
            try {
                clip=Applet.newAudioClip(uri.toURL());
            } catch (MalformedURLException mue) {
                clip=null;
            } catch (IllegalArgumentException iae) {
                clip=null;
            }
        }
    }

    public void run() {
        // Runs on the thread started by play(), which only starts it when clip is non-null.
        clip.play();
        synchronized (this) {
            playing=false;
        }
    }


}//public class
