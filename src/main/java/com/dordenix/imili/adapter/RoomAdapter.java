/*
 * Drives one XMPP multi-user chat session for the React Native side. reJoinRoom releases any
 * previous room and logs in, registering the account and retrying if login throws. It then checks
 * for the room or creates it, joins it, starts a RoomListener, and hooks connection, error and
 * outgoing-message listeners onto the shared connection from ConnectionManager. sendMsg wraps text
 * in a RoomMsgBody and sends it only while the static connectStatus is 1 and the three connection
 * flags are all true; on an exception it clears the flags and makes up to three rejoin-and-resend
 * passes. The outgoing interceptor stores each sent message in the RoomListener, so the error
 * listener can look it up and report a failed status to JavaScript.
 */
package com.dordenix.imili.adapter;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.dordenix.imili.bean.RoomMsg;
import com.dordenix.imili.bean.RoomMsgBody;
import com.dordenix.imili.listener.RoomListener;
import com.dordenix.imili.listener.XmppConnectionListener;
import com.dordenix.imili.smack.manager.ChatRoomManager;
import com.dordenix.imili.smack.manager.ConnectionManager;
import com.dordenix.imili.smack.utils.TimeUtils;
import com.dordenix.imili.util.MyCommonUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.iqregister.packet.Registration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.ping.PingManager;

public class RoomAdapter {
    protected final static String TAG = RoomAdapter.class.getSimpleName();
	private RoomListener roomListener;
    private MultiUserChat multiUserChat;
    /**
     * Static, so shared by every adapter instance; sendMsg returns it unchanged whenever it is not
     * 1, and reJoinRoom sets it back to 1 after a successful join.
     */
    public static int connectStatus = 1;
    
    private XmppConnectionListener xmppConnectionListener;
    private PacketListener packetListener;
    private StanzaListener stanzaListener;
    /**
     * The three flags start true and are cleared or set together by setConnectError and
     * setConnectSuccess, or one at a time by the setters; isConnectedAndJoinRoom needs all three
     * true.
     */
    private   boolean  connected = true;
    private   boolean authenticated = true;
    private   boolean reconnectionSuccessful= true;

    /**
     * Hold the last arguments of reJoinRoom so sendMsg and the error listener can rejoin the same
     * room as the same user.
     */
    public String curUser;
    public String curRoom;
    /**
     * Set while sendMsg runs its retry loop so a second failing send does not start another loop;
     * cleared by the next send that succeeds.
     */
    public boolean  isReConnecting = false;
    private ReactApplicationContext reactContext;
    public RoomAdapter(ReactApplicationContext reactContext)
    {
    	this.reactContext = reactContext;
    	
    }
	
	/**
	 * Tears down the current RoomListener and releases the shared connection. Returns false
	 * without releasing when distroy reports failure, and true when there was nothing to release;
	 * the loop repeats only when an exception is thrown, for at most three passes.
	 */
	public boolean tryRelease()
	{
		boolean result = false;
		for(int i=0;i<3;i++)
		{
			try
			{
				if(roomListener!=null)
				{
					if(!roomListener.distroy()){
						return result;
					}
					
					// Cancelling the task and dropping the reference makes the next reJoinRoom
					// build a fresh listener.
					roomListener.cancel(true);
				
					roomListener = null;
					
					ConnectionManager.getInstance().release();
				}	
				return true;
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
     * 注册
     * @param account
     * @param password
     * @param email
     */
    public boolean tryRegist(String account,String password,String email){
        boolean isSuccess = false;
    	// Each pass sends an in-band registration IQ of type set; success means only that the
    	// stanza went out without an exception, not that the server accepted the account.
    	for(int i=0;i<3;i++)
    	{
	        try {
	            Map<String, String> atts = new HashMap<>();
	            atts.put("username", account);
	            atts.put("password", password);
	            atts.put("email", email);
	            Registration regter = new Registration(atts);
	            regter.setType(IQ.Type.set);
	            ConnectionManager.getInstance().getConnection().sendStanza(regter);
	            isSuccess = true;
	            break;
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
    	}
    	return isSuccess;
    }
    
    public boolean tryLogin(String userName,String passWord)	
	{
 		boolean loginSuccess = false;
    	for(int i=0;i<3;i++)
		{
	       try
	       {
	    	   // Releasing first makes every attempt log in on freshly released connection state.
	    	   ConnectionManager.getInstance().release();
	    	   ConnectionManager.getInstance().login(userName, passWord);
	    	   loginSuccess = true;
	    	   break;
	       }catch(Exception e)
	       {
	    	   // When login throws, register the account with an empty email and log in once more;
	    	   // an exception here falls through to the next of the three passes.
	    	   try
	    	   {//注册一遍
	    		   if(tryRegist(userName, passWord, ""))
	    		   {
	    			   ConnectionManager.getInstance().login(userName, passWord);
	    			   loginSuccess = true;
	    			   break;
	    		   }
	    	   }catch(Exception e1)
	    	   {
	    		   e1.printStackTrace();
	    	   }
	    	   e.printStackTrace();
	    	   Log.e(TAG, "tryLogin exception :" + e.getMessage());
	       }
		}
		
		return loginSuccess;
    }
	/**
	 * The room password is a fixed prefix followed by the room name, the same value reJoinRoom
	 * joins with, and the description carries the current time. Gives false after three
	 * exceptions.
	 */
	public boolean tryCreateRoomMethod(String roomName)
	{
	   for(int i=0;i<3;i++)
	   {
  		 try
		   {
 			  ChatRoomManager.createRoom(ConnectionManager.getInstance().getConnection(), roomName, "<ROOM_PASSWORD_PREFIX>" + roomName, "爱米粒直播房间（" + TimeUtils.getNow() + "）");
 			  return true;
		   }catch(Exception e)
		   {
			   e.printStackTrace();
		   }
	   }
	   return false;
	}
	/**
	 * Returns 1 only after a full join and listener setup, 0 for every failure; the login password
	 * is a fixed prefix followed by the user name.
	 */
	public int reJoinRoom(String userName,String roomName)
	{
        try {
        	curUser = userName;
        	curRoom = roomName;
         // 断开_原room连接
        	tryRelease();//断开上次房间
 
            // 登陆成功
            if (tryLogin(userName,"<USER_PASSWORD_PREFIX>" + userName)) {

         	   // Flag 0 means the room must be created first and 1 means it exists; any other
         	   // value leaves roomExist false, so the method returns 0.
         	   boolean roomExist = false;
                // 查询房间是否存在
                int roomExistFlag = ChatRoomManager.isChatRoom(ConnectionManager.getInstance().getConnection(), roomName);
                // 房间不存在则先创建
                if (roomExistFlag == 0) {
             	   //创建
             	   if(tryCreateRoomMethod(roomName))
             	   {
             		   roomExist = true;
             	   }
                } else if (1 == roomExistFlag) // 房间存在就直接获取房间
                {
               	  roomExist = true;
                } 
                
                if(roomExist)
                {
             	   
                  // Joins with the user name as nickname; 10 and null are passed straight to
                  // ChatRoomManager.joinRoom.
                  multiUserChat = ChatRoomManager.joinRoom(ConnectionManager.getInstance().getConnection(),
                          roomName,
                          "<ROOM_PASSWORD_PREFIX>" + roomName,
                          userName,
                          10,
                          null);
         		  if (multiUserChat.isJoined()) { 
         	 		  
         	 		 // A previous listener is destroyed and cancelled before a new one is built
         	 		 // for the new MultiUserChat, since an AsyncTask instance can be executed only
         	 		 // once.
         	 		 if(roomListener==null)
         	   		 {
            				 
         	      		 roomListener = new RoomListener(reactContext,multiUserChat);
         	   		 }
         	   		 else
         	   		 {
         	 			 roomListener.distroy();
         	 			 roomListener.cancel(true);
         	 			 roomListener = new RoomListener(reactContext,multiUserChat);
         	   		  }
         			        
         	        // The participant listener is attached before execute(), whose background step
         	        // attaches the message listener.
         	        roomListener.participantStatusListener();// 成员状态
         	        roomListener.execute();
         	        
         	        // initListeners first unregisters the previous listeners, so repeated rejoins
         	        // do not stack duplicates on the connection.
         	        initListeners();
         	 		addListeners();
         	 		// Joined again: the connection is good, whatever closed the last one.
         	 		setConnectSuccess();
         	 		connectStatus = 1;
         	 		
         	  		return 1;
         	   }else
         	   {
         	  	   return 0;
         	   }
                }
            }
       }catch (Exception e){
           e.printStackTrace();
       }
		return 0;
    }
	/**
	 * Returns connectStatus when it is not 1 (for example 2 gives 2 with nothing sent), 1 when the
	 * message is sent, -1 when not joined or a flag is false, and 0 after an exception.
	 */
	public int sendMsg(String msg,int type,int modle,String fileName,int duration)
	{
      RoomMsgBody roomMsgBody=new RoomMsgBody(msg,type,modle,fileName, duration);
      int result;
      try{
         if(connectStatus!=1)
         {
         	result=connectStatus;
         }
         else if(multiUserChat!=null&&multiUserChat.isJoined()&&isConnectedAndJoinRoom())
		   {
	   		  multiUserChat.sendMessage(roomMsgBody.toString());
	   		  isReConnecting = false;
	   		  result=1;
		   }else
		   {
			   result=-1;
		   }
      }catch(Exception  ex)
      {
    	   // Retry delays are i*100*i ms, so 0, 100 and 400 ms for i = 0, 1, 2; each pass rejoins
    	   // curRoom as curUser and resends the same body, stopping at the first send that does
    	   // not throw. The result stays 0 even when a retry sends.
    	   setConnectError();
    	   if(!isReConnecting){
    	   isReConnecting = true;
    	   ex.printStackTrace();
		   for(int i=0;i<3;i++)
		   {
              	try
              	{
              		Thread.sleep(i*100*i);
              		reJoinRoom(curUser,curRoom);
              	    multiUserChat.sendMessage(roomMsgBody.toString());
              	    break;
              	}catch(Exception e)
              	{
              		e.printStackTrace();
              	}
		   }}
		   result= 0;
      }
	  return result;
	}
	
	/**
	 * 初始化监听器
	 */
	public void initListeners(){
		try{
	   		 if(xmppConnectionListener!=null){
	   			 ConnectionManager.getInstance().getConnection().removeConnectionListener(xmppConnectionListener);
	   		 }
	   		 if(packetListener!=null){
	   			ConnectionManager.getInstance().getConnection().removePacketListener(packetListener);
	   		 }
	   		 if(stanzaListener!=null){
	   			ConnectionManager.getInstance().getConnection().removePacketInterceptor(stanzaListener);
	   		 }
	   		 xmppConnectionListener = new XmppConnectionListener(this);
	   		 packetListener = new PacketListener() {
				
				@Override
				public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
					if(packet.getError() != null){//发送消息失败
						// The stanza id is the one the interceptor recorded through addSendMsg;
						// the stored message is marked failed, emitted to JavaScript as JSON, and
						// then the room is rejoined.
						RoomMsg msg = roomListener.getRoomMsg(packet.getStanzaId());
						Log.i(TAG,"发送失败: "+curUser+" 说 : "+msg.getContent()+",id :"+packet.getStanzaId()+" 发送失败!!!!!!!!!!!!!!!!!!");
                		msg.setStatus(RoomMsg.SEND_STATUS_FAIL);
                		reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("roomMsgListener", JSONObject.toJSONString(msg));
						//重新进入房间
						reJoinRoom(curUser, curRoom);
					}
				}
			};
	   		 // Records every outgoing Message under its stanza id with wait status, before it is
	   		 // sent, so packetListener can find it when an error comes back.
	   		 stanzaListener = new StanzaListener() {
				
				@Override
				public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
					if(packet instanceof Message){
						// Outgoing messages are recorded with msgType 1, the current time, and a
						// room name taken from the recipient address with subStr.
						RoomMsg msg = new RoomMsg();
		                msg.setContent(((Message)packet).getBody());
		                msg.setRoom(MyCommonUtil.subStr(packet.getTo(), "@", 1));
		                msg.setDate(new Date().getTime());
		                msg.setMsgType(1);
		                msg.setStatus(RoomMsg.SEND_STATUS_WAIT);
						Log.i("xxxxxxxxxx","正在发送: "+curUser+" 说 : "+((Message)packet).getBody()+",id="+packet.getStanzaId()+" 正在发送消息!");
						roomListener.addSendMsg(packet.getStanzaId(), msg);
					}
				}
			};
		}catch(Exception e){
			e.printStackTrace();
		}
   }
	/**
	 * 添加监听器
	 */
	public void addListeners(){
		try{
			// The same connection listener also receives ping failures through PingManager, so a
			// lost ping reaches it as well.
			ConnectionManager.getInstance().getConnection().addConnectionListener(xmppConnectionListener);
			PingManager.getInstanceFor(ConnectionManager.getInstance().getConnection()).registerPingFailedListener(xmppConnectionListener);
   		 	// The packet listener sees only incoming Message stanzas, and the interceptor only
   		 	// outgoing ones.
   		 	ConnectionManager.getInstance().getConnection().addPacketListener(packetListener,new PacketTypeFilter(Message.class));
			ConnectionManager.getInstance().getConnection().addPacketInterceptor(stanzaListener, new StanzaTypeFilter(Message.class));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * 移除监听器
	 */
	public void reMoveListeners(){
		// Detaches the three listeners from the shared connection; any exception is printed and
		// swallowed.
		try{
			ConnectionManager.getInstance().getConnection().removeConnectionListener(xmppConnectionListener);
   		 	ConnectionManager.getInstance().getConnection().removePacketListener(packetListener);
			ConnectionManager.getInstance().getConnection().removePacketInterceptor(stanzaListener);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
    public void setConnectError() {
		this.connected = false;
		this.authenticated = false;
		this.reconnectionSuccessful = false;
	}
    public void setConnectSuccess() {
  		this.connected = true;
  		this.authenticated = true;
  		this.reconnectionSuccessful = true;
  	}
    public boolean isConnectedAndJoinRoom() {
    	// Non-short-circuit & on booleans: true only when all three flags are true.
    	return connected & authenticated & reconnectionSuccessful;
	}
	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	public void setReconnectionSuccessful(boolean reconnectionSuccessful) {
		this.reconnectionSuccessful = reconnectionSuccessful;
	}

	/**
	 * Keyed by message id; successSendMsg removes one entry by id and changes nothing when the id
	 * is absent.
	 */
	private Map<String,String> noProcessMsgs = new TreeMap<String,String>();
    /**
     * 发送成功，清除记录
     * @param msgId
     */
	public void successSendMsg(String msgId){
		noProcessMsgs.remove(msgId);
	}
}
