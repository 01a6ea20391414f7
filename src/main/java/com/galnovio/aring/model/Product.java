/*
 * Base catalog item that XMLParser fills from product attributes; Ring overrides getScreenshotUrl.
 */
package com.galnovio.aring.model;

public class Product{
    public int id;
    public String name;
    public int download;
    public String category;
    public String category_id;
    public int price;
    public int pay_category;
    public int recommend_id;
    
    public String getScreenshotUrl() {
        return null;
    }
    
    public String getType() {
        // Returns the part before the first '#', so "abc#12" gives "abc".
        return category.split("#")[0];
    }
    
    public void setDownloadUrl(String url) {
        
    }
    
    public String getDownloadUrl() {
        return null;
    }
    
    public String getPackageName() {
        return null;
    }
}
