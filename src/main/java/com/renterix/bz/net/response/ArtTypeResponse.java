/*
 * Holds the reply of the article-type list request as a plain bean: a result string in ret and a
 * list of DatasBean entries, each pairing a type id with its display name, both kept as strings.
 */
package com.renterix.bz.net.response;

import java.util.List;

/**
 * 文章分类列表（opttype ART_TYPE 的返回）
 */
public class ArtTypeResponse {

    private String ret;

    private List<DatasBean> datas;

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

    /**
     * One entry of the list; its getters and setters keep the underscored field names as they
     * stand.
     */
    public static class DatasBean {

        private String art_typeid;

        private String art_typename;

        public String getArt_typeid() {
            return art_typeid;
        }

        public void setArt_typeid(String art_typeid) {
            this.art_typeid = art_typeid;
        }

        public String getArt_typename() {
            return art_typename;
        }

        public void setArt_typename(String art_typename) {
            this.art_typename = art_typename;
        }
    }
}
