package obbebex.logic;

import jp.selnolio.tools.InetAddressUtils;

import obbebex.AppPreferences;
import obbebex.Destination;
import obbebex.EventListener;
import obbebex.Message;
import obbebex.MessageLogger;
import obbebex.MessengerFacade;
import obbebex.SoundPlayer;
import obbebex.swt.SWTMessageStorage;

/**
 * A message has arrived: it is logged, the sound plays, it is saved to the storage when the
 * preferences say so, and while this user is absent the sender gets the absence message back.
 */
public class NewMessageReceived implements EventListener {
    private final AppPreferences pref;
    private final MessageLogger logger;
    private final SWTMessageStorage storage;
    private final SoundPlayer player;
    private final MessengerFacade facade;

    public NewMessageReceived(AppPreferences pref, MessageLogger logger, SWTMessageStorage storage, SoundPlayer player, MessengerFacade facade)
    {
        this.pref = pref;
        this.logger = logger;
        this.storage = storage;
        this.player = player;
        this.facade = facade;
    }

    public void listen(String eventName, Object event)
    {
        Message message = (Message)event;
        logger.log(message);
        player.play();
        if (pref.getSaveReceivedMessage()) {
            storage.addSaved(message);
        }
        // An automatic answer is never answered, so two absent users do not answer each other
        // for ever.
        if (facade.isAbsence() && !message.autoReply && message.port != 0) {
            Message reply = new Message();
            reply.userName = pref.getUserName();
            reply.osUserName = pref.getRuntime().getLoginName();
            reply.computerName = String.valueOf(InetAddressUtils.getHostName());
            reply.message = pref.getAbsenceMessage();
            reply.autoReply = true;
            reply.sendCheck = false;
            reply.sent = true;
            reply.initialOpened();
            reply.setCurrentTime();
            reply.destinations.add(new Destination(message.launchId, message.osUserName, message.computerName, message.userName, message.ipAddress, message.port, false));
            facade.send(reply);
        }
    }
}
