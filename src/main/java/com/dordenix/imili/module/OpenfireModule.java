/*
 * Exposes a React Native module named "im" whose methods drive one RoomAdapter created with the
 * module, and reads the phone's device id once at construction. Each method starts a result map
 * with a default code, overwrites it with the adapter's result and always resolves the promise.
 * JavaScript therefore sees failures only through the code, never through a rejection. createRoom
 * logs in first, then checks whether the room exists on the ConnectionManager singleton's
 * connection, and creates it only if it does not.
 */
package com.dordenix.imili.module;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.dordenix.imili.adapter.RoomAdapter;
import com.dordenix.imili.smack.manager.ChatRoomManager;
import com.dordenix.imili.smack.manager.ConnectionManager;

public class OpenfireModule extends ReactContextBaseJavaModule{

    protected static final String TAG = OpenfireModule.class.getSimpleName();

    public RoomAdapter roomAdapter;

    public String DEVICE_ID;

    public OpenfireModule(ReactApplicationContext reactContext) {
        super(reactContext);
        roomAdapter = new RoomAdapter(reactContext);
        TelephonyManager tm = (TelephonyManager) reactContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // This call needs phone-state permission; on SecurityException DEVICE_ID stays null
            // and getDeviceId resolves null.
            DEVICE_ID = tm.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return "im";
    }

    @ReactMethod
    public void joinRoom(String userName,String roomName,Promise promise){
        WritableMap map = Arguments.createMap();
        // JavaScript receives code 0 if reJoinRoom throws, since the exception is only printed.
        map.putInt("code",0);
        try {
            map.putInt("code",roomAdapter.reJoinRoom(userName,roomName));
        } catch (Exception e) {
            e.printStackTrace();
        }
        promise.resolve(map);
    }

    @ReactMethod
    public void leaveRoom(Promise promise){
        WritableMap map = Arguments.createMap();
        map.putInt("code",0);
        try {
            // The code becomes 1 only when tryRelease returns true; a false result or an exception
            // leaves it at 0.
            if (roomAdapter.tryRelease()){
                map.putInt("code",1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        promise.resolve(map);
    }

    //msg 消息内容 msgType 消息类型 msgModle 具体业务类型 fileName 文件路径 duration 语音时长
    @ReactMethod
    public void sendRoomMsg(int msgType,int msgModle,String msg,String fileName,int duration,Promise promise){
        WritableMap map = Arguments.createMap();
        map.putInt("code",0);
        try {
            map.putInt("code",roomAdapter.sendMsg(msg, msgType, msgModle, fileName, duration));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG,map.toString());
        promise.resolve(map);
    }

    @ReactMethod
    public void createRoom(String createName,String roomName,Promise promise){
        WritableMap map = Arguments.createMap();
        // -1 stays when login fails, when room creation returns false, or when anything throws. 0
        // means created, 1 means the room already exists, and any other existence flag is passed
        // through with a retry message.
        map.putInt("code",-1);
        try {
            if (roomAdapter.tryLogin(createName, "<USER_PASSWORD_PREFIX>"+createName)){
                int roomExistFlag = ChatRoomManager.isChatRoom(ConnectionManager.getInstance().getConnection(),roomName);
                if (0 == roomExistFlag){
                    if (roomAdapter.tryCreateRoomMethod(roomName)){
                        map.putInt("code", roomExistFlag);
                    }
                }else if (1 == roomExistFlag){
                    map.putInt("code", roomExistFlag);
                    map.putString("msg", "已经存在");
                }else {
                    map.putInt("code", roomExistFlag);
                    //出现异常
                    map.putString("msg", "出现异常,请稍后再试!");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        promise.resolve(map);
    }

    @ReactMethod
    public void getDeviceId(Promise promise){
        // Resolves the value captured in the constructor; the device id is not read again here.
        promise.resolve(DEVICE_ID);
    }
}
