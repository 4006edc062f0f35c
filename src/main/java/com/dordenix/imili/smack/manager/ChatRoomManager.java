package com.dordenix.imili.smack.manager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jxmpp.util.XmppStringUtils;

import java.util.Date;

/**
 * Multi-user chat rooms, on the conference service of the connection's domain.
 */
public class ChatRoomManager {

    private static String roomJid(XMPPConnection connection, String roomName) {
        return roomName + "@conference." + connection.getServiceName();
    }

    /** 0 when the room is absent, 1 when it exists, -1 on any other error. */
    public static int isChatRoom(XMPPConnection connection, String roomName) {
        try {
            ServiceDiscoveryManager.getInstanceFor(connection).discoverInfo(roomJid(connection, roomName));
            return 1;
        } catch (XMPPException.XMPPErrorException e) {
            return e.getXMPPError().getCondition() == XMPPError.Condition.item_not_found ? 0 : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Creates a persistent room protected by password, with that description, then leaves it. */
    public static void createRoom(XMPPConnection connection, String roomName, String password,
            String description) throws Exception {
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection)
                .getMultiUserChat(roomJid(connection, roomName));
        muc.create(XmppStringUtils.parseLocalpart(connection.getUser()));
        Form form = muc.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_persistentroom", true);
        form.setAnswer("muc#roomconfig_roomsecret", password);
        form.setAnswer("muc#roomconfig_roomdesc", description);
        muc.sendConfigurationForm(form);
        muc.leave();
    }

    /** Joins with the last maxStanzas of the history, since the given date unless it is null. */
    public static MultiUserChat joinRoom(XMPPConnection connection, String roomName, String password,
            String nickname, int maxStanzas, Date since) throws Exception {
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection)
                .getMultiUserChat(roomJid(connection, roomName));
        DiscussionHistory history = new DiscussionHistory();
        history.setMaxStanzas(maxStanzas);
        if (since != null) {
            history.setSince(since);
        }
        muc.join(nickname, password, history, connection.getPacketReplyTimeout());
        return muc;
    }
}
