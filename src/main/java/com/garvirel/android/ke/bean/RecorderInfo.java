/*
 * One recorded voice segment: its name, the local audio file path, the volume samples and the
 * images inserted into it as AddImgInfo entries.
 */
package com.garvirel.android.ke.bean;

import java.util.ArrayList;

public class RecorderInfo extends WFBaseBean {

	private static final long serialVersionUID = 1L;
	
	/**语音名称*/
	private String mid;
	/**语音的本地路径*/
	private String filePath;
	/**语音的音量*/
	private ArrayList<Integer> volumeArray;
	/**片段中插入的图片队列*/
	private ArrayList<AddImgInfo> imgList;
	
	
	public String getMid() {
		return mid;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public ArrayList<Integer> getVolumeArray() {
		return volumeArray;
	}
	public void setVolumeArray(ArrayList<Integer> volumeArray) {
		this.volumeArray = volumeArray;
	}
	/**
	 * Returns the list itself, not a copy, so a caller's changes alter this segment. The same
	 * holds for the volume list, and both are null until set.
	 */
	public ArrayList<AddImgInfo> getImgList() {
		return imgList;
	}
	public void setImgList(ArrayList<AddImgInfo> imgList) {
		this.imgList = imgList;
	}
	
}
