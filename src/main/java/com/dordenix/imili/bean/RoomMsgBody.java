/*
 * Holds the part of a room message that travels as the XMPP body; toString gives a JSON object
 * with the keys content, duration, fileName, msgModle and msgType, and a refused send comes back
 * with this JSON as its content.
 */
package com.dordenix.imili.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * The body of a room message as sent: its JSON (toString) has the keys that RoomListener reads back.
 */
public class RoomMsgBody implements IBean {

    private String content;
    private int msgType;
    private int msgModle;
    private String fileName;
    private int duration;

    public RoomMsgBody(String content, int msgType, int msgModle, String fileName, int duration) {
        this.content = content;
        this.msgType = msgType;
        this.msgModle = msgModle;
        this.fileName = fileName;
        this.duration = duration;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getMsgModle() {
        return msgModle;
    }

    public void setMsgModle(int msgModle) {
        this.msgModle = msgModle;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        // fastjson reads the getters, so renaming a getter renames the key the receiver reads; a
        // null fileName is left out under fastjson's default settings.
        return JSONObject.toJSONString(this);
    }
}
