/*
 * Holds one room message's fields, filled through setters and read through getters, with no
 * checks, so any value set comes back unchanged.
 */
package com.dordenix.imili.bean;

/**
 * A room message as stored and as handed to JavaScript. status is 1 once received.
 */
public class RoomMsg implements IBean {

    /**
     * Besides the 1 of a received message, status is 0 while a send waits and -1 when the room
     * refused it.
     */
    public static final int SEND_STATUS_WAIT = 0;
    public static final int SEND_STATUS_FAIL = -1;

    private String content;
    private int status;
    private int msgType;
    /**
     * A received body that lacks this key arrives with 1 here.
     */
    private int msgModle;
    /**
     * A plain-text body from another user arrives with "" here, not null.
     */
    private String fileName;
    private int duration;
    /**
     * Boxed so it can be null; RoomDao writes no row for a message without a date, and for a
     * delayed message this holds the delay time in milliseconds.
     */
    private Long date;
    private String room;
    private User fromUser;
    /**
     * 1 when the current user sent the message, 0 when another user did.
     */
    private int isOwn;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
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

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public User getFromUser() {
        return fromUser;
    }

    public void setFromUser(User fromUser) {
        this.fromUser = fromUser;
    }

    public int getIsOwn() {
        return isOwn;
    }

    public void setIsOwn(int isOwn) {
        this.isOwn = isOwn;
    }
}
