/*
 * Mirrors Smack connection and ping events onto a shared RoomAdapter by writing a numeric
 * connectStatus and setting its flags, and counts reconnect attempts so retrying can be stopped.
 * Positive codes mark progress (1 reconnected, 2 connected, 3 authenticated), and negative codes
 * mark trouble (-1 reconnecting, -2 reconnect failed, -3 ping failed, -4 closed on error, -5
 * closed).
 */
package com.dordenix.imili.listener;

import android.util.Log;

import com.dordenix.imili.adapter.RoomAdapter;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.ping.PingFailedListener;

/**
 * Description : XMPP连接监听器.
 */
public class XmppConnectionListener implements ConnectionListener,PingFailedListener{

    private static final String TAG = XmppConnectionListener.class.getSimpleName();

    private RoomAdapter roomAdapter;
    /**
     * Counts reconnectingIn calls since the last connected event. Only connected resets it, so
     * authentication or a successful reconnection leaves the count unchanged.
     */
    private int connectTryCount = 0;

    public XmppConnectionListener(){}

    public XmppConnectionListener(RoomAdapter roomAdapter) {
        this.roomAdapter = roomAdapter;
    }

    //连接成功
    @Override
    public void connected(XMPPConnection connection) {
        Log.i(TAG, "已经链接...");
        roomAdapter.connectStatus = 2;
        roomAdapter.setConnected(true);
        connectTryCount = 0;
    }

    //用户验证成功
    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        Log.i(TAG, "重新链接登陆成功...");
        roomAdapter.connectStatus = 3;
        roomAdapter.setAuthenticated(true);
    }

    //连接中断
    @Override
    public void connectionClosed() {
        Log.i(TAG, "链接关闭...");
        roomAdapter.connectStatus = -5;
    }

    //连接异常中断
    @Override
    public void connectionClosedOnError(Exception e) {
        Log.i(TAG, "关闭链接异常:" + e.getMessage());
        roomAdapter.connectStatus = -4;
    }

    //重新连接
    @Override
    public void reconnectionSuccessful() {
        Log.i(TAG, "重新链接成功...");
        roomAdapter.connectStatus = 1;
        roomAdapter.setReconnectionSuccessful(true);
    }

    //尝试重连，超过30次后释放并移除监听
    @Override
    public void reconnectingIn(int seconds) {
        connectTryCount ++;
        Log.i(TAG, "正在重新链接...");
        roomAdapter.connectStatus = -1;
        // The check runs after the increment, so the thirtieth countdown triggers the release.
        // Each later call while the count stays at or above 30 triggers it again.
        if(connectTryCount>=30){
            roomAdapter.tryRelease();
            roomAdapter.reMoveListeners();
        }
    }

    //连接失败
    @Override
    public void reconnectionFailed(Exception e) {
        Log.i(TAG, "重新链接异常:" + e.getMessage());
        roomAdapter.connectStatus = -2;
    }

    //无法访问服务器
    @Override
    public void pingFailed() {
        Log.i(TAG, "服务器无法访问...");
        roomAdapter.connectStatus = -3;
    }

}
