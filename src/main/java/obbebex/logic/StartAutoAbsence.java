package obbebex.logic;

import obbebex.AppPreferences;
import obbebex.EventListener;
import obbebex.MessengerFacade;

/**
 * No input for the auto-absence limit: this user becomes absent, unless already absent.
 */
public class StartAutoAbsence implements EventListener {
    /** True while an absence that auto-absence began lasts; EndAutoAbsence ends only that one. */
    private static boolean started;

    private final AppPreferences pref;
    private final MessengerFacade facade;

    public StartAutoAbsence(AppPreferences pref, MessengerFacade facade)
    {
        this.pref = pref;
        this.facade = facade;
    }

    public void listen(String eventName, Object event)
    {
        if (facade.isAbsence()) {
            return;
        }
        setStarted(true);
        facade.setAbsence(true);
    }

    static synchronized boolean isStarted()
    {
        return started;
    }

    static synchronized void setStarted(boolean b)
    {
        started = b;
    }
}
