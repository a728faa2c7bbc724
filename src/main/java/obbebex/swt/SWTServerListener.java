package obbebex.swt;
import obbebex.*;
public class SWTServerListener implements ServerListener {
    public SWTServerListener(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, EventBroker broker) {}
    public void setEventTransmission(boolean b) {}
    public void onMessage(Message message) {}
    public void onOpenNotice(Member opener) {}
    public void onMemberEntry(Member member) {}
    public void onMemberExit(Member member) {}
}
