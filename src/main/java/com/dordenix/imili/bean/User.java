/*
 * Names a user by uid, fixed at construction, with a nickname set afterwards, such as from a
 * vCard.
 */
package com.dordenix.imili.bean;

public class User implements IBean {

    private String uid;
    private String nickname;

    public User(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
