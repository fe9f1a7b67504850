/*
 * Gson fills the fields from the page's JSON, and string keys the JSON lacks stay null. type alone
 * has a setter, which is how -1 can be stored after parsing fails.
 */
package com.jd.union.entity;

/**
 * The JSON of a page's lianmengAppParameter, read with Gson. type 0 shares with the price, 1
 * without it, and -1 marks JSON that could not be read.
 */
public class UnionAppParameter {

    private int type;
    private String price;
    private String title;
    private String content;
    private String imgurl;
    private String url;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImgurl() {
        return imgurl;
    }

    public String getUrl() {
        return url;
    }
}
