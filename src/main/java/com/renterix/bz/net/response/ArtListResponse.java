/*
 * Describes the article list reply for Gson: ret, a list of DatasBean and a top-level activitys
 * list. Each DatasBean can also carry its own activitys, and ArtListAdapter reads that per-bean
 * list for header rows. Every field is a string or a list with a plain getter and setter, and any
 * key missing from the reply stays null.
 */
package com.renterix.bz.net.response;

import java.util.List;

/**
 * 文章列表（opttype ART_LIST 的返回），activitys 为首页轮播的活动
 */
public class ArtListResponse {

    /**
     * There is no default, so ret is null when the reply omits it; compare it with "ok".equals
     * rather than calling equals on it.
     */
    private String ret;

    /**
     * This is null when the reply has no datas key, so check it before iterating.
     */
    private List<DatasBean> datas;

    private List<ActivitysBean> activitys;

    public String getRet() {
        return ret;
    }

    public void setRet(String ret) {
        this.ret = ret;
    }

    public List<DatasBean> getDatas() {
        return datas;
    }

    public void setDatas(List<DatasBean> datas) {
        this.datas = datas;
    }

    public List<ActivitysBean> getActivitys() {
        return activitys;
    }

    public void setActivitys(List<ActivitysBean> activitys) {
        this.activitys = activitys;
    }

    /**
     * 一篇文章；headers 为 "1" 时是列表头部的活动条目（活动在 activitys 中）
     */
    public static class DatasBean {

        /**
         * Field names are the JSON keys, underscores included, so renaming one breaks the mapping
         * and leaves it null.
         */
        private String art_id;

        private String art_title;

        private String art_url;

        private String art_pic;

        /** 图片模式，为空时没有图片 */
        private String art_picmode;

        /**
         * Only the exact value "1" makes this bean a header; ArtListAdapter tests for that string.
         */
        private String headers;

        private String ad;

        /**
         * This list is separate from the top-level activitys; a header row's links come from this
         * one.
         */
        private List<ActivitysBean> activitys;

        public String getArt_id() {
            return art_id;
        }

        public void setArt_id(String art_id) {
            this.art_id = art_id;
        }

        public String getArt_title() {
            return art_title;
        }

        public void setArt_title(String art_title) {
            this.art_title = art_title;
        }

        public String getArt_url() {
            return art_url;
        }

        public void setArt_url(String art_url) {
            this.art_url = art_url;
        }

        public String getArt_pic() {
            return art_pic;
        }

        public void setArt_pic(String art_pic) {
            this.art_pic = art_pic;
        }

        public String getArt_picmode() {
            return art_picmode;
        }

        public void setArt_picmode(String art_picmode) {
            this.art_picmode = art_picmode;
        }

        public String getHeaders() {
            return headers;
        }

        public void setHeaders(String headers) {
            this.headers = headers;
        }

        public String getAd() {
            return ad;
        }

        public void setAd(String ad) {
            this.ad = ad;
        }

        public List<ActivitysBean> getActivitys() {
            return activitys;
        }

        public void setActivitys(List<ActivitysBean> activitys) {
            this.activitys = activitys;
        }
    }

    /**
     * 活动：标题和页面地址
     */
    public static class ActivitysBean {

        /**
         * ArtListAdapter uses title as the link text and as the opened page's title, and passes
         * url on as loadUrl.
         */
        private String title;

        private String url;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
