package obbebex.swt;
import obbebex.*;
public class SWTMessageStorage {
    public SWTMessageStorage(SWTMainWindow main, AppPreferences pref, MessengerFacade facade, MessageLogger logger, EventBroker broker) {}
    public int getPendingCount() { return 0; }
    public void show(boolean activate) {}
    public void setVisible(boolean visible) {}
    public void saveWindowStatus() {}
    public void addDesktop(Message message) {}
    public void write() throws MessageStorageIOException {}
}
