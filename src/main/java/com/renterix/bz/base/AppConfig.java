/*
 * Holds the share settings parsed from the asset JSON as plain strings with getters and setters.
 * Each field starts as "", so a key missing from the JSON leaves an empty string rather than null.
 */
package com.renterix.bz.base;

/**
 * 分享配置（assets/app_config.json 的 "config"）。
 * shareType: "1" 浏览器打开, "2" QQ分享面板, "3" 分享助手, 其它为完整分享面板；
 * articleShareMode: 为 "2" 且文章的 articlemodel 为 "2" 时使用分享助手；
 * shareHelperPackages: 分享助手的包名，以 ";" 分隔。
 */
public class AppConfig {

    private String shareType = "";

    private String articleShareMode = "";

    /**
     * The helper package names arrive as a single string; the ";" separator is kept inside the
     * value.
     */
    private String shareHelperPackages = "";

    public String getShareType() {
        return shareType;
    }

    public void setShareType(String shareType) {
        this.shareType = shareType;
    }

    public String getArticleShareMode() {
        return articleShareMode;
    }

    public void setArticleShareMode(String articleShareMode) {
        this.articleShareMode = articleShareMode;
    }

    public String getShareHelperPackages() {
        return shareHelperPackages;
    }

    public void setShareHelperPackages(String shareHelperPackages) {
        this.shareHelperPackages = shareHelperPackages;
    }
}
