package com.dordenix.imili.util;

import com.dordenix.imili.bean.User;
import com.dordenix.imili.smack.manager.ConnectionManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class DataInfoGetUtil {

    /**
     * The user's info from the XMPP server: the vCard of uid@domain. Throws when the lookup fails,
     * as it does for a user who never saved a vCard.
     */
    public static User getUserInfoByUid(String uid) throws Exception {
        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        VCard vCard = VCardManager.getInstanceFor(connection).loadVCard(uid + "@" + connection.getServiceName());
        User user = new User(uid);
        user.setNickname(vCard.getNickName());
        return user;
    }
}
