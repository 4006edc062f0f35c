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
     * Connects and logs in, throwing on failure. A connection that a failed login left open is
     * connected anew first, since Smack keeps the old SASL error on it.
     */
    public synchronized void login(String user, String password) throws Exception {
        if (connection == null) {
            connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setHost(HOST)
                    .setPort(PORT)
                    .setServiceName(DOMAIN)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                    .build());
            ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
        } else if (connection.isConnected()) {
            connection.disconnect();
        }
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
