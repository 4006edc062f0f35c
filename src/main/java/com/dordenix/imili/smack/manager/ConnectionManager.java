package com.dordenix.imili.smack.manager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * The app's one XMPP connection. The server is a setting: HOST, PORT and DOMAIN.
 */
public class ConnectionManager {

    public static String HOST = "localhost";
    public static int PORT = 5222;
    public static String DOMAIN = "localhost";

    private static final ConnectionManager INSTANCE = new ConnectionManager();

    private XMPPTCPConnection connection;

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    /** The current connection, also one that a failed login left connected; null after release. */
    public synchronized XMPPTCPConnection getConnection() {
        return connection;
    }

    /**
     * Connects and logs in, throwing on failure. Each login takes a new connection: Smack keeps a
     * failed login's SASL error on its connection, and connecting that one again races its old reader.
     */
    public synchronized void login(String user, String password) throws Exception {
        release();
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost(HOST)
                .setPort(PORT)
                .setServiceName(DOMAIN)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .build());
        ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
        connection.connect();
        connection.login(user, password);
    }

    public synchronized void release() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
