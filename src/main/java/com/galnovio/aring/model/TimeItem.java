/*
 * Current and next time, profile id, date and day; times and ids default to -1, dates and days to
 * 0.
 */
package com.galnovio.aring.model;

public class TimeItem {
    public int nextTime = -1;
    
    public int nextProfileid = -1;
    
    public int nextDate = 0;
    
    public int nextDay = 0;
    
    public int currentTime = -1;
    
    public int currentProfileId = -1;
    
    public int currentDate = 0;
    
    public int currentDay = 0;
}
