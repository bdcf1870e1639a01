/*
 * Plain holder for one site template option; isRecommended and useCount are boxed and may be null.
 */
package com.calsavex.app.model;

/**
 * 建站模板选项。
 */
public class SiteTemplateItem {
    public String templateCode;
    public String name;
    public String category;
    public String coverUrl;
    public String descShort;
    public String industry;
    public String styleDesc;
    public String previewPath;
    public Integer isRecommended;
    public Integer useCount;
}
