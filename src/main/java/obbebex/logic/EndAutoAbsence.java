package obbebex.logic;
import obbebex.*;
public class EndAutoAbsence implements EventListener {
    public EndAutoAbsence(AppPreferences pref, MessengerFacade facade) {}
    public void listen(String eventName, Object event) {}
}
