/*
 * Login request envelope laid out like BaseRequestEntity, but with pars typed as LoginMBData and
 * an extra opt_type field. The constructor fills app_id, app_token and pars. The nested
 * LoginMBData carries mobile and password. The nested LoginWXData mirrors the top-level
 * LoginWXData class, but without its os and channel fields.
 */
package com.renterix.bz.net.requst;

import java.io.Serializable;

/**
 * 用户登陆-请求参数
 */
public class LoginRequestEntity implements Serializable {


    public LoginRequestEntity(String app_id, String app_token, LoginMBData pars) {
        this.app_id = app_id;
        this.app_token = app_token;
        this.pars = pars;
    }

    /**
     * The constructor does not set this, so it stays null unless setOpt_type is called before
     * serialization.
     */
    private String opt_type;

    private String app_id;

    private String app_token;

    private LoginMBData pars;




    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getApp_token() {
        return app_token;
    }

    public void setApp_token(String app_token) {
        this.app_token = app_token;
    }



    public String getOpt_type() {
        return opt_type;
    }

    public void setOpt_type(String opt_type) {
        this.opt_type = opt_type;
    }


    public LoginMBData getPars() {
        return pars;
    }

    public void setPars(LoginMBData pars) {
        this.pars = pars;
    }

    /**
     * Mobile-and-password payload; its constructor is the only place os is assigned.
     */
    public static class LoginMBData {

        String mobile;

        String pwd;

        String os;



        public LoginMBData(String mobile, String pwd) {
            this.mobile = mobile;
            this.pwd = pwd;
            // Always "android" after construction; there is no getter or setter for os, so only
            // same-package code could change it.
            this.os = "android";
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getPwd() {
            return pwd;
        }

        public void setPwd(String pwd) {
            this.pwd = pwd;
        }


    }

    /**
     * A separate type from the top-level LoginWXData in this package; code picks one by its import
     * or qualified name, and this one sends no os or channel.
     */
    public static class LoginWXData {

        String wxcode;

        String mobileplus;

        String userMobileUUID;

        String upopenid;



        public LoginWXData(String wxcode, String mobileplus, String userMobileUUID, String upopenid) {

            this.wxcode = wxcode;
            this.mobileplus = mobileplus;
            this.userMobileUUID = userMobileUUID;
            this.upopenid = upopenid;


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


    }
}
