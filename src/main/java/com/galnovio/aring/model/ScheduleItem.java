/*
 * Links a profile id to checked weekdays and a set of times, keeping the times as one
 * comma-separated string of integers. setTimes and getListTime convert between that string and a
 * list, and getTimes formats each integer with Util.getTimes. getRepeat lists the checked days,
 * and onAddToDatabase writes the row.
 */
package com.galnovio.aring.model;

import android.content.ContentValues;
import android.graphics.Color;
import android.text.TextUtils;

import com.galnovio.aring.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ScheduleItem {
    public int id =-1;
    
    public String name ="New";

    public int profileId;
	
    /**
     * M T W Th F S SUn
     */
    public boolean[] dateChecked = new boolean[]{
    		true,true,true,true,true,false,false
    };
    
    public String times;
    
    public int color = Color.RED;
    
    /**
     * Walks dateChecked in index order, Monday first, and appends each checked day's abbreviation
     * and a comma. The default flags give "Mon,Tue,Wed,Thu,Fri".
     */
    public String getRepeat(){
    	int index = 0;
    	String[] dates = new String[]{
    			"Mon","Tue","Wed","Thu","Fri","Sat","Sun"
    	};
    	StringBuilder sb = new StringBuilder();
    	for(boolean isChecked:dateChecked){
    		if(isChecked){
    			sb.append(dates[index]).append(",");
    		}
    		index ++;
    	}
        String dateStr = sb.toString();
        dateStr = dateStr.trim();
    	// Drops the trailing comma; with no day checked the result is an empty string.
    	if(!TextUtils.isEmpty(dateStr)){
    	    int length = dateStr.length();
    		if(dateStr.charAt(length-1)==','){
    			dateStr = dateStr.substring(0, length-1);
    		}
    	}
    	return dateStr;
    }

    public void setTimes(List<Integer> list){
    	StringBuilder sb = new StringBuilder();
    	int index = 0;
    	// Commas go between items only, so [480, 1020] gives "480,1020" and an empty list gives
    	// "".
    	for(int i: list){
    		sb.append(i);
    		if(index!=list.size()-1){
    			sb.append(",");
    		}
    		index++;
    	}
    	times = sb.toString();
    }
    
    /**
     * 把时间戳转换为更好读的时间格式
     */
    public String getTimes(){
    	String newString = "";
    	// Null or empty times is returned unchanged. Otherwise each part goes through
    	// Integer.parseInt, which throws on a non-numeric part.
    	if(!TextUtils.isEmpty(times)){
    		if(times.indexOf(",")!=-1){
    			String[] curTimes = times.split(",");
    			StringBuilder sb = new StringBuilder();
    			int length = curTimes.length;
    			for(int i =0 ;i<length;i++){
    				sb.append(Util.getTimes(Integer.parseInt(curTimes[i]))) ;
    				if(i!=length-1){
    					sb.append(",");
    				}
    			}
    			newString = sb.toString();
    		}else{
    			newString = Util.getTimes(Integer.parseInt(times));
    		}
    	}else {
    		newString = times;
    	}
    	return newString;
    }
    
    public List<Integer> getListTime(){
        List<Integer> li = new ArrayList<Integer>();
        // Reverses setTimes, so "480,1020" gives [480, 1020] and a single value gives a one-item
        // list.
        if(times.indexOf(",")!=-1){
            String[] curTimes = times.split(",");
            for(String s:curTimes){
                li.add(Integer.parseInt(s));
            }
        }else{
            li.add(Integer.parseInt(times));
        }
        return li;
    }

    public void onAddToDatabase(ContentValues cvAddSchedule){
        cvAddSchedule.put("name", name);
        cvAddSchedule.put("profile_id", profileId);
        cvAddSchedule.put("color", color);
        // dateChecked indexes 0 to 6 map to monday through sunday, and id is not put.
        cvAddSchedule.put("monday", dateChecked[0]);
        cvAddSchedule.put("tuesday", dateChecked[1]);
        cvAddSchedule.put("wednesday", dateChecked[2]);
        cvAddSchedule.put("thursday", dateChecked[3]);
        cvAddSchedule.put("friday", dateChecked[4]);
        cvAddSchedule.put("saturday", dateChecked[5]);
        cvAddSchedule.put("sunday", dateChecked[6]);
        cvAddSchedule.put("active_times", times);
    }
    
    public boolean isValidate(){
        // Requires a nonzero profileId and a non-empty times; the checked days are not looked at.
        return  profileId!=0 && !TextUtils.isEmpty(times);
    }
}
