/*
 * Builds a MusicItem from the fixed 128-byte ID3v1 block at the end of an MP3. A file without the
 * "TAG" marker yields null. Each text field is cut at its first zero byte by SoundParser.getBytes
 * and decoded as GBK. The duration comes from preparing a MediaPlayer on the same file.
 */
package com.galnovio.aring.sound;

import android.media.MediaPlayer;
import android.util.Log;

import com.galnovio.aring.model.MusicItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MP3Parser extends SoundParser{
	
	
	/**
	 * 获取MP3的播放时间
	 * @param file 文件
	 * @return 时间长度
	 */
	public static int getMusicDuration(File file){
		MediaPlayer mp = null;
		try {
			mp = new MediaPlayer();
			mp.setDataSource(file.getPath());
			mp.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		int duration = mp.getDuration();
		// The player is only needed for the duration and is released at once.
		mp.release();
		return duration;
	}

	@Override
	public MusicItem parser(File file) {
		MusicItem musicItem = new MusicItem();
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
			// available() serves as the file length here, so for a 5,000-byte file the skip is
			// 4,872 and the read covers the final 128 bytes.
			int skip=fileInputStream.available()-128;
			byte[]buf=new byte[128]; 
			fileInputStream.skip(skip);
			fileInputStream.read(buf);
			/* 判断这128位是TAG*/
			boolean tag = new String(buf,0,3).toUpperCase().equals("TAG");
			if (tag) {
				/*调用getBytes方法将byte[]转换为byte[]，再用转化后的值新建新的String对像，并将其编码格式设为gbk将其转换为汉字*/
				/*参数是十进制*/
				String Title=new String(getBytes(new String(buf,3,30,"iso8859-1").getBytes("iso8859-1")),"gbk");
				String Artist=new String(getBytes(new String(buf,33,30,"iso8859-1").getBytes("iso8859-1")),"gbk");
				String Album=new String(getBytes(new String(buf,63,30,"iso8859-1").getBytes("iso8859-1")),"gbk");
				String Year=new String(getBytes(new String(buf,93,4,"iso8859-1").getBytes("iso8859-1")),"gbk");
				String Comment=new String(getBytes(new String(buf,97,28,"iso8859-1").getBytes("iso8859-1")),"gbk");
				
				musicItem.title = Title;
				musicItem.artist = Artist;
				musicItem.album = Album;
				musicItem.year = Year;
				musicItem.format = "MP3";
				musicItem.enum_format = MusicItem.MUSIC_FORMAT.MP3;
				// This opens and prepares a MediaPlayer on the file, so it is the costly step of
				// parsing.
				musicItem.duration = getMusicDuration(file);
				musicItem.file = file;
			} else {
				return null;
			}
		} catch (IOException e) {
			Log.e("aRing", "MP3Parser.parser(): " + e.getMessage());
			return null;
		}  finally {
			try {
				fileInputStream.close();
			} catch (Exception e) {
				Log.e("aRing", "MP3Parser.parser().fileInputStream.close();" + e.getMessage());
			}
		}
		
		return musicItem;
	}
}
