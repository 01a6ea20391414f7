/*
 * A Product for a ringtone, carrying audio metadata; its screenshot URL is icon_url.
 */
package com.galnovio.aring.model;

public class Ring extends Product {
    public String format;
    public int duration;
    public String artist;
    public String album;
    public String year;
    public String file_path;
    public String icon_url;
    public int icon_version;
    public int category_level_2_id;
    public String category_level_2;
    
    @Override
    public String getScreenshotUrl() {
        return icon_url;
    }
}
