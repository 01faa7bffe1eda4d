/*
 * Generic envelope in which pars holds the entity for a specific operation; ZQFragment wraps an
 * ArtTypeRequestEntity this way and sends the Gson JSON as jdata. version stays null unless
 * setVersion is called, and Gson omits null fields by default.
 */
package com.renterix.bz.net.requst;

/**
 * 基本请求数据体，
 * 默认带有app_id,app_token
 */
public class BaseRequestEntity<T> {

    private String app_id = "YOUR_APP_ID";

    private String app_token = "YOUR_APP_TOKEN";

    private T pars;

    private String version;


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

    public T getPars() {
        return pars;
    }

    public void setPars(T pars) {
        this.pars = pars;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
