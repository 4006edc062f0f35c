/*
 * An AsyncTask that holds one joined MultiUserChat and turns its traffic into events for
 * JavaScript. doInBackground attaches a message listener. For each incoming message with a body,
 * it takes the sender's uid from the address, fetches and caches the user info once, parses the
 * body as JSON into a RoomMsgBody or keeps it as plain text, takes the date from a delay extension
 * when present, and emits a roomMsgListener event. A participant listener keeps the user cache in
 * step with joins and leaves. RoomAdapter records outgoing messages through addSendMsg, which
 * keeps at most 50 by id, and reads them back on send errors; distroy detaches both listeners and
 * leaves the room.
 */
package com.dordenix.imili.listener;

import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.dordenix.imili.bean.RoomMsg;
import com.dordenix.imili.bean.RoomMsgBody;
import com.dordenix.imili.bean.User;
import com.dordenix.imili.smack.utils.TimeUtils;
import com.dordenix.imili.util.DataInfoGetUtil;
import com.dordenix.imili.util.MyCommonUtil;
import com.dordenix.imili.util.db.dao.RoomDao;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;

public class RoomListener extends AsyncTask{
	private final static String TAG = RoomListener.class.getSimpleName();
    /**
     * Caches User records by uid: filled on join or on a first message, removed on leave.
     */
    private Map<String, User> users = new HashMap<String, User>();
    private TreeMap<String,RoomMsg> alreadyProcessMsgs = new TreeMap<String,RoomMsg>();
    /**
     * Outgoing messages keyed by stanza id. As a TreeMap, firstKey is the smallest id in string
     * order, and addSendMsg evicts that entry once the size passes 50.
     */
    private TreeMap<String,RoomMsg> noProcessMsgs = new TreeMap<String,RoomMsg>();
    private RoomDao roomDao;
    private MultiUserChat multiUserChat;
    /**
     * Only left and joined change state; every other callback just logs.
     */
    private ParticipantStatusListener participantStatusListener = new ParticipantStatusListener() {
    	    @Override
            public void voiceRevoked(String participant) {
                Log.i(TAG, "ParticipantStatusListener...");
            }

            @Override
            public void voiceGranted(String participant) {
                Log.i(TAG, "voiceGranted...");
            }

            @Override
            public void ownershipRevoked(String participant) {
                Log.i(TAG, "ownershipRevoked...");
            }

            @Override
            public void ownershipGranted(String participant) {
                Log.i(TAG, "ownershipGranted...");
            }

            @Override
            public void nicknameChanged(String participant, String newNickname) {
                Log.i(TAG, "nicknameChanged...");
            }

            @Override
            public void moderatorRevoked(String participant) {
                Log.i(TAG, "moderatorRevoked...");
            }

            @Override
            public void moderatorGranted(String participant) {
                Log.i(TAG, "moderatorGranted...");
            }

            @Override
            public void membershipRevoked(String participant) {
                Log.i(TAG, "membershipRevoked...");
            }

            @Override
            public void membershipGranted(String participant) {
                Log.i(TAG, "membershipGranted...");
            }

            @Override
            public void left(String participant) {
            	try{
                // The uid is cut from the occupant address with subStr on '/', and it is removed
                // from the cache only when present.
                String uid = MyCommonUtil.subStr(participant, "/", 2);
                Log.i(TAG, uid+" 离开房间 :" + participant+",房间当前总人数:"+multiUserChat.getOccupantsCount());
                 if(users.containsKey(uid)){
                     users.remove(uid);
                 }
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            }

            @Override
            public void kicked(String participant, String actor, String reason) {
                Log.i(TAG, "kicked...");
            }

            @Override
            public void joined(String participant) {
            	try{
                String uid = MyCommonUtil.subStr(participant, "/", 2);
                Log.i(TAG, uid+" 进入房间 :" + participant+",房间当前总人数:"+multiUserChat.getOccupantsCount());
	                // Only non-empty numeric uids are looked up, and an entry already cached is
	                // not replaced.
	                if(StringUtils.isNotEmpty(uid) && MyCommonUtil.isNumeric(uid)){
	                	User user = DataInfoGetUtil.getUserInfoByUid(uid);
	                    if(user!= null && !users.containsKey(uid)){
	                        users.put(uid, user);
	                    }
	                }
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            }

            @Override
            public void banned(String participant, String actor, String reason) {
                Log.i(TAG, "banned...");
            }

            @Override
            public void adminRevoked(String participant) {
                Log.i(TAG, "adminRevoked...");
            }

            @Override
            public void adminGranted(String participant) {
                Log.i(TAG, "adminGranted...");
            }
    };
    private MessageListener messageListener = new MessageListener() {
        @Override
        public void processMessage(Message message) {
            try {
                processMsg(message);
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }

		private void processMsg(Message message) throws XMPPException, IOException, SmackException {
			if(message != null && StringUtils.isNotEmpty(message.getBody())){
                // The uid comes from the sender address; when it still contains '@', only the part
                // selected by subStr is kept.
                String uid = MyCommonUtil.subStr(message.getFrom(), "/", 2);
    			//修复 uid 中含有 @ 的情况
                if(uid != null && !uid.trim().equals("") && uid.indexOf("@")!=-1){
                	uid = MyCommonUtil.subStr(uid, "@", 1);
                }
                // The network lookup runs only on a cache miss. A failed or null lookup leaves the
                // uid uncached, so setFromUser gets null and the next message from that uid tries
                // again.
                if (!users.containsKey(uid)) {
                	//本地无则网络获取
                	try{
	                	User user = DataInfoGetUtil.getUserInfoByUid(uid);
	                    if(user != null){
	                        users.put(uid, user);
	                    }
                	}catch(Exception e){
                		e.printStackTrace();
                	}
                }
                RoomMsg msg=new RoomMsg();
                RoomMsgBody roomMsgBody =  getRoomMsgBody(message.getBody());
                msg.setContent(roomMsgBody.getContent());
                //设置消息状态：已接收
                msg.setStatus(1);
                //设置消息类型
                msg.setMsgType(roomMsgBody.getMsgType());
                msg.setMsgModle(roomMsgBody.getMsgModle());
                msg.setFileName(roomMsgBody.getFileName());
                msg.setDuration(roomMsgBody.getDuration());
                
                // A delayed-delivery extension marks a message replayed from room history, so its
                // stamp becomes the date; otherwise the receive time is used.
                DelayInformation d=(DelayInformation) message.getExtension("urn:xmpp:delay");
                if(d!=null)
                {
                	msg.setDate(d.getStamp().getTime());
                }
                else 
                	msg.setDate(new Date().getTime());
                
                msg.setRoom(MyCommonUtil.subStr(message.getFrom(), "@", 1));
                msg.setFromUser(users.get(uid));
                //判断是否来自自己
                if(multiUserChat.getNickname().equals(uid)) {
                	msg.setIsOwn(1);
                }else {
                	msg.setIsOwn(0);
                }
	            Log.i(TAG,"收到消息: "+TimeUtils.format(new Date(msg.getDate()))+"  "+uid+" 说 : "+msg.getContent()+",id="+message.getStanzaId()+",msg count="+alreadyProcessMsgs.size()+",no process:"+noProcessMsgs.size());
	    		reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
	                    .emit("roomMsgListener", JSONObject.toJSONString(msg));
                
			}
		}
    };
    
    private ReactApplicationContext reactContext;
    public RoomListener(ReactApplicationContext reactContext,MultiUserChat multiUserChat){
    	this.reactContext = reactContext;
    	this.multiUserChat = multiUserChat;
    	// The DAO is created here with the React context.
    	this.roomDao = new RoomDao(reactContext);
    }
    
    /**
     * Called on each new instance before execute(); exceptions are only logged.
     */
    public void participantStatusListener(){
        try {
            multiUserChat.addParticipantStatusListener(participantStatusListener);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Returns true unless an exception escapes the listener removals, and a failed leave() is only
     * logged. The finally block always clears multiUserChat, so the instance cannot rejoin
     * afterwards.
     */
    public boolean distroy(){
    	boolean result = false;
    	try{
    		if(multiUserChat!=null){
	    		multiUserChat.removeMessageListener(messageListener);
	            multiUserChat.removeParticipantStatusListener(participantStatusListener);
	            if(multiUserChat.isJoined()){
	            	try{
	    		       multiUserChat.leave();
	            	}catch(Exception e){
	            		e.printStackTrace();
	            		multiUserChat = null;
	            	}
	            }//end if
    		}//end if
	            	return true;
	    }catch(Exception e){
    		e.printStackTrace();
    	}finally{
    		multiUserChat = null;
    	}
		return result;
    }
    

	public TreeMap<String, RoomMsg> getAlreadyProcessMsgs() {
		return alreadyProcessMsgs;
	}


	public void setAlreadyProcessMsgs(TreeMap<String,RoomMsg> alreadyProcessMsgs) {
		this.alreadyProcessMsgs = alreadyProcessMsgs;
	}

	/**
	 * 发送消息接口，将发送的消息存储
	 * @param msgId
	 * @param msg
	 */
	public void addSendMsg(String msgId,RoomMsg msg){
			// The new entry is added before trimming: with 50 stored, a 51st makes the size 51, so
			// the smallest key is removed and the size goes back to 50.
			noProcessMsgs.put(msgId,msg);
			if(noProcessMsgs!=null&&noProcessMsgs.size()>50)
			{
				noProcessMsgs.remove(noProcessMsgs.firstKey());
			}
	}

	public TreeMap<String, RoomMsg> getNoProcessMsgs() {
		return noProcessMsgs;
	}

	/**
	 * 获取发送的消息
	 * @param msgId
	 */
	public RoomMsg getRoomMsg(String msgId){
		// Gives null when the id was never recorded or has already been evicted.
		return noProcessMsgs.get(msgId);
	}

	public User getUserInfo(String uid){
		return users.get(uid);
	}
	
	@Override
	protected Object doInBackground(Object[] objects) {
		try {
			multiUserChat.addMessageListener(messageListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	private RoomMsgBody getRoomMsgBody(String msgBody)
	{
		// The defaults are the whole raw body as content, msgType 1, msgModle 1, an empty fileName
		// and duration 0. Each JSON key present overrides one field: {"content":"hi","msgType":2}
		// gives content hi and msgType 2, with the rest left at their defaults.
		RoomMsgBody roomMsgBody=new RoomMsgBody(msgBody, 1, 1, "", 0);
		try
		{
			// Parsed with fastjson's special-key detection turned off.
			JSONObject jsonObj=JSONObject.parseObject(msgBody, Feature.DisableSpecialKeyDetect);
			if(jsonObj.containsKey("content"))
				roomMsgBody.setContent(jsonObj.getString("content"));
			if(jsonObj.containsKey("msgType"))
				roomMsgBody.setMsgType(jsonObj.getInteger("msgType"));
			if(jsonObj.containsKey("msgModle"))
				roomMsgBody.setMsgModle(jsonObj.getInteger("msgModle"));
			if(jsonObj.containsKey("fileName"))
				roomMsgBody.setFileName(jsonObj.getString("fileName"));
			if(jsonObj.containsKey("duration"))
				roomMsgBody.setDuration(jsonObj.getInteger("duration"));
		}
		catch(Exception ex)
		{
			// 非 JSON 消息按原文处理
		}
		return roomMsgBody;
	}
}
