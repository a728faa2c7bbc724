package obbebex.logic;

import obbebex.AppPreferences;
import obbebex.EventListener;
import obbebex.MessengerFacade;

/**
 * Input again after an automatic absence: this user is present again. An absence the user set
 * in the absence dialog stays.
 */
public class EndAutoAbsence implements EventListener {
    private final AppPreferences pref;
    private final MessengerFacade facade;

    public EndAutoAbsence(AppPreferences pref, MessengerFacade facade)
    {
        this.pref = pref;
        this.facade = facade;
    }

    public void listen(String eventName, Object event)
    {
        if (!StartAutoAbsence.isStarted()) {
            return;
        }
        StartAutoAbsence.setStarted(false);
        if (facade.isAbsence()) {
            facade.setAbsence(false);
        }
    }
}
