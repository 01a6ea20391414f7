/*
 * Plain holder for one local music track's metadata, play state and file, with defaults of "", -1
 * and 0.
 */
package com.galnovio.aring.model;

import java.io.File;

public class MusicItem {
	private static final long serialVersionUID = 7293245418404404498L;

	/**
	 * enum_format holds one of these values apart from the format string.
	 */
	public enum MUSIC_FORMAT{OGG, MP3};

    public boolean isPlaying =false;
    
    public int fileKind = -1;
    
    public String title = "";
    
    public String artist ="";
    
    public String album = "";
    
    public String year = "";

    public String displayName = "";
    
    public String format = "";
    
    public int duration = 0;
    
    public File file;
    
    public String name = "";
    
    public MUSIC_FORMAT enum_format;
    
    public String sDuration = "";
    
}
