/*
 * One page of content pool records together with its paging counters.
 */
package com.calsavex.app.model;

import java.util.List;

/** 内容池分页列表 */
public class ContentPage {
    public List<ContentItem> records;
    public long total;
    public long size;
    public long current;
    public long pages;
}
