/*
 * Holds the parameters of an article-list request, including paging through page and pagesize.
 * Every value, numeric-looking ones included, is a String, so a JSON serializer writes each as a
 * JSON string. Serialized with Gson, as ZQFragment does with its request entity, the snake_case
 * field names become the JSON keys unchanged. A field that was never set stays null.
 */
package com.renterix.bz.net.requst;

public class ArtListRequestEntity {

    private String art_type;

    private String openid;

    private String orderby;

    private String start_id;

    private String before_hour;

    private String pagesize;

    private String page;

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getPagesize() {
        return pagesize;
    }

    public void setPagesize(String pagesize) {
        this.pagesize = pagesize;
    }

    public String getBefore_hour() {
        return before_hour;
    }

    public void setBefore_hour(String before_hour) {
        this.before_hour = before_hour;
    }

    public String getStart_id() {
        return start_id;
    }

    public void setStart_id(String start_id) {
        this.start_id = start_id;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public String getArt_type() {
        return art_type;
    }

    public void setArt_type(String art_type) {
        this.art_type = art_type;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }
}
