/*
 * Turns a hotkey text into JIntellitype modifier flags and a key code and registers it under an
 * identifier equal to its event name's position in the list plus one. A press maps that identifier
 * back to the name for the broker. The JIntellitype instance is fetched and this listener attached
 * lazily on the first successful parse, and dispose detaches and cleans it up. removeAllHotkeys
 * unregisters identifiers 1 to the list size and then clears the list.
 */
package obbebex;

import java.util.ArrayList;
import java.util.List;

import com.melloware.jintellitype.HotkeyListener;
import com.melloware.jintellitype.JIntellitype;
import com.melloware.jintellitype.JIntellitypeException;

/**
 * System-wide hotkeys on Windows through JIntellitype: a pressed hotkey notifies the broker of the
 * event name it was added with.
 */
public class HotkeyEventBridge implements HotkeyListener {
    private final EventBroker broker;
    /** Event names; the hotkey identifier is the index plus one. */
    private final List eventNames = new ArrayList();
    private JIntellitype intellitype;

    public HotkeyEventBridge(EventBroker broker)
    {
        this.broker = broker;
    }

    /**
     * @param keyText modifiers and key joined by '+', such as "Ctrl+Shift+A" or "Alt+0x1B"; null or
     *            empty adds nothing
     */
    public void addHotkey(String eventName, String keyText) throws ApplicationException
    {
        if (keyText == null || keyText.length() == 0) {
            return;
        }
        // For "Ctrl+Shift+A" the index is 10, the key is "A" and the modifier part is
        // "Ctrl+Shift"; with no '+' the index is -1, the key is the whole text and Math.max leaves
        // the modifier part empty.
        int index = keyText.lastIndexOf('+');
        String key = keyText.substring(index + 1);
        int modifier = 0;
        String[] mods = keyText.substring(0, Math.max(index, 0)).split("\\+");
        // Modifier names other than Ctrl, Shift, Alt and Win are ignored.
        for (int i = 0; i < mods.length; i++) {
            if (mods[i].equals("Ctrl")) {
                modifier |= JIntellitype.MOD_CONTROL;
            } else if (mods[i].equals("Shift")) {
                modifier |= JIntellitype.MOD_SHIFT;
            } else if (mods[i].equals("Alt")) {
                modifier |= JIntellitype.MOD_ALT;
            } else if (mods[i].equals("Win")) {
                modifier |= JIntellitype.MOD_WIN;
            }
        }
        int keyCode;
        try {
            // A "0x" key is hexadecimal, so "0x1B" gives 27; any other key uses the code of its
            // first character, so "A" gives 65. An empty key, as in "Ctrl+", throws and becomes an
            // ApplicationException.
            keyCode = key.startsWith("0x") ? Integer.parseInt(key.substring(2), 16) : key.charAt(0);
        } catch (RuntimeException e) {
            throw new ApplicationException("Invalid hotkey: " + keyText, e);
        }
        try {
            if (intellitype == null) {
                intellitype = JIntellitype.getInstance();
                intellitype.addHotKeyListener(this);
            }
            // The name is added first, so the new list size is the identifier, matching identifier
            // - 1 as the index in onHotKey.
            eventNames.add(eventName);
            intellitype.registerHotKey(eventNames.size(), modifier, keyCode);
        } catch (JIntellitypeException e) {
            throw new ApplicationException("JIntellitype is not available.", e);
        } catch (UnsatisfiedLinkError e) {
            throw new ApplicationException("JIntellitype is not available.", e);
        }
    }

    public void onHotKey(int identifier)
    {
        broker.notifyEvent((String)eventNames.get(identifier - 1), null);
    }

    public void removeAllHotkeys()
    {
        if (intellitype != null) {
            for (int i = 1; i <= eventNames.size(); i++) {
                intellitype.unregisterHotKey(i);
            }
        }
        eventNames.clear();
    }

    public void dispose()
    {
        removeAllHotkeys();
        if (intellitype != null) {
            intellitype.removeHotKeyListener(this);
            intellitype.cleanUp();
            intellitype = null;
        }
    }
}
