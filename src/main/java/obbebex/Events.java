/*
 * Names of application events, used as keys with EventBroker; each constant's value equals its
 * field name, so a listener registered under the same string literal matches the same event.
 */
package obbebex;

public class Events {
    public static final String NewMessageReceived = "NewMessageReceived";
    public static final String OpenNoticeReceived = "OpenNoticeReceived";

    public static final String DisplayWindow = "DisplayWindow";
    public static final String ShowInIndependentWindow = "ShowInIndependentWindow";

    public static final String OpenBlankMessageWindow = "OpenBlankMessageWindow";
    public static final String OpenBlankIndependentMessageWindow = "OpenBlankIndependentMessageWindow";

    public static final String OpenNewStickiesSet = "OpenNewStickiesSet";

    public static final String StartAutoAbsence = "StartAutoAbsence";
    public static final String EndAutoAbsence = "EndAutoAbsence";

    public static final String UnexpectedMessengerError = "UnexpectedMessengerError";
    public static final String UnexpectedErrorOccured = "UnexpectedErrorOccured";

    public static final String FocusMainWindow = "FocusMainWindow";

    public static final String MinimizeAllWindows = "MinimizeAllWindows";

    public static final String OpenLogViewer = "OpenLogViewer";

    public static final String ShowDesktopSearch = "ShowDesktopSearch";

    public static final String NetworkChanged = "NetworkChanged";

    public static final String Resumed = "Resumed";

    /**
     * Published by CheckForUpdates with the downloaded or reused Version as the event object.
     */
    public static final String UpdateDownloaded = "UpdateDownloaded";
}
