package obbebex;
public class HotkeyEventBridge {
    public HotkeyEventBridge(EventBroker broker) {}
    public void addHotkey(String eventName, String keyText) throws ApplicationException {}
    public void removeAllHotkeys() {}
    public void dispose() {}
}
