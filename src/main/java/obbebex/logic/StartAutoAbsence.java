package obbebex.logic;
import obbebex.*;
public class StartAutoAbsence implements EventListener {
    public StartAutoAbsence(AppPreferences pref, MessengerFacade facade) {}
    public void listen(String eventName, Object event) {}
}
