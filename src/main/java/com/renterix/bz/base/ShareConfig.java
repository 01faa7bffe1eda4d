/*
 * Carries the share domain read from the asset; it starts as "", so a missing key gives an empty
 * string rather than null.
 */
package com.renterix.bz.base;

/**
 * 分享域名配置（assets/app_config.json 的 "shareConfig"）；为空时使用完整分享面板。
 */
public class ShareConfig {

    private String shareDomain = "";

    public String getShareDomain() {
        return shareDomain;
    }

    public void setShareDomain(String shareDomain) {
        this.shareDomain = shareDomain;
    }
}
