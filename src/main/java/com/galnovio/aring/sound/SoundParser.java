/*
 * Base for format-specific tag parsers. A parser is chosen by file extension from a static map
 * that holds one shared instance per extension, and only mp3 is registered. createFactory returns
 * null for names without a dot or with an unmapped extension. getBytes trims fixed-width byte
 * fields at their first zero byte.
 */
package com.galnovio.aring.sound;

import com.galnovio.aring.model.MusicItem;
import com.galnovio.aring.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class SoundParser {
	private static Map<String, SoundParser> extMap;
	
	static {
		extMap = new HashMap<String, SoundParser>();
		extMap.put("mp3", new MP3Parser());
	}
	
	/**
	 * 创建一个解析器
	 * @param file 文件
	 * @return 解析器
	 */
	public static SoundParser createFactory(File file){
		String fileName = file.getName();
		if(fileName.lastIndexOf(".") == -1)
			return null;
		String ext = Util.getFileExt(fileName);
		// Lower-casing lets "SONG.MP3" find the mp3 parser.
		if(extMap.containsKey(ext.toLowerCase()))
			return extMap.get(ext.toLowerCase());
		else {
			return null;
		}
	}
	
	/**
	 * 解析文件
	 * @param file File
	 * @return 解析后的MusicItem
	 */
	public abstract MusicItem parser(File file);
	
	/**
	 * Copies bytes up to the first zero: {65,66,0,67} gives {65,66}, and an array with no zero is
	 * copied whole.
	 */
	protected byte[] getBytes(byte[] byteValue){
		int j= byteValue.length;
		for(int i=0;i<j;i++){
			if(byteValue[i]==0x00){
				j=i;
				break;
			}
		}
		byte[] temp=new byte[j];
		System.arraycopy(byteValue, 0, temp, 0, j);
		return temp;
	}
}
