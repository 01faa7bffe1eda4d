/*
 * Holds the user's openid plus os, which every instance starts with as "android" and which changes
 * only through setOs.
 */
package com.renterix.bz.net.requst;

public class UserTaskRequestEntity {
    private String openid;
    private String os = "android";

    public UserTaskRequestEntity(String openid) {
        this.openid = openid;
        this.os = "android";
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }


}
