/*
 * Holds the openid and the os value for the category request. os starts as "android" and changes
 * only through setOs.
 */
package com.renterix.bz.net.requst;

/**
 * 获取文章分类的请求参数；os 固定为 "android"。
 */
public class ArtTypeRequestEntity {
    private String openid;
    private String os = "android";

    public ArtTypeRequestEntity(String openid) {
        this.openid = openid;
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
