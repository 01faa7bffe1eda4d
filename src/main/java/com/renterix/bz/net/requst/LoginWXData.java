/*
 * The constructor fills every field. os is set to "android" both by its initializer and in the
 * constructor, so every new instance starts with that value and only setOs changes it.
 */
package com.renterix.bz.net.requst;

/**
 * 微信登陆请求的数据格式
 */

public class LoginWXData {
    String wxcode;

    String mobileplus;

    String userMobileUUID;

    String upopenid;

    String os = "android";

    /**
     * Set only through the constructor; it has no getter or setter.
     */
    String channel;

    public LoginWXData(String wxcode, String mobileplus, String userMobileUUID, String upopenid, String channel) {

        this.wxcode = wxcode;
        this.mobileplus = mobileplus;
        this.userMobileUUID = userMobileUUID;
        this.upopenid = upopenid;
        this.os = "android";
        this.channel = channel;


    }

    public String getWxcode() {
        return wxcode;
    }

    public void setWxcode(String wxcode) {
        this.wxcode = wxcode;
    }

    public String getMobileplus() {
        return mobileplus;
    }

    public void setMobileplus(String mobileplus) {
        this.mobileplus = mobileplus;
    }

    public String getUserMobileUUID() {
        return userMobileUUID;
    }

    public void setUserMobileUUID(String userMobileUUID) {
        this.userMobileUUID = userMobileUUID;
    }

    public String getUpopenid() {
        return upopenid;
    }

    public void setUpopenid(String upopenid) {
        this.upopenid = upopenid;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

}
