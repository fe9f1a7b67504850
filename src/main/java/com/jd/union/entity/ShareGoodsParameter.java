/*
 * A plain holder. Gson fills the product fields from the share link's JSON, and a missing key
 * leaves null, 0 or false. The share screen reads the fields through the getters. Only appName,
 * siteUrl and disableSSO have setters, and of these only appName can be read back.
 */
package com.jd.union.entity;

/**
 * The product JSON of act=productShare, read with Gson; appName, siteUrl and the SSO flag are set
 * by the share screen itself.
 */
public class ShareGoodsParameter {

    private String skuName;
    private String url;
    private String imageUrl;
    /**
     * Stays null when the JSON has no imageUrlList; the getter hands out this same array, so
     * changes made through it show here.
     */
    private String[] imageUrlList;
    private String content;
    /**
     * Held as parsed; the tests expect 100 to be displayed as 100.00.
     */
    private double wlPrice;
    private double couponPrice;
    private double discount;
    private double wlCommission;
    private String wlCommissionShare;
    /**
     * 0 marks a self-sale product.
     */
    private int isSelf;
    private String appName;
    private String siteUrl;
    private boolean disableSSO;

    public String getSkuName() {
        return skuName;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String[] getImageUrlList() {
        return imageUrlList;
    }

    public String getContent() {
        return content;
    }

    public double getWlPrice() {
        return wlPrice;
    }

    public double getCouponPrice() {
        return couponPrice;
    }

    public double getDiscount() {
        return discount;
    }

    public double getWlCommission() {
        return wlCommission;
    }

    public String getWlCommissionShare() {
        return wlCommissionShare;
    }

    public int getIsSelf() {
        return isSelf;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void setDisableSSO(boolean disableSSO) {
        this.disableSSO = disableSSO;
    }
}
