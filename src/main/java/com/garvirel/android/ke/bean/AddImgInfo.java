/*
 * Holds one image slot of a recorded segment: either a picked image with its path, add time and
 * bitmap, or the placeholder that acts as the add-image button, marked by isAdd.
 */
package com.garvirel.android.ke.bean;

import android.graphics.Bitmap;

public class AddImgInfo extends WFBaseBean implements Cloneable{
	
	private static final long serialVersionUID = 1L;
	
	/**wid*/
	private String wid;
	
	/**添加时间*/
	private long addTime;
	
	/**是否是添加图片的按钮*/
	private boolean isAdd;
	
	/**图片的路径*/
	private String imgPath;
	
	/**添加图片*/
	private Bitmap addImg; 

	public String getWid() {
		return wid;
	}

	public void setWid(String wid) {
		this.wid = wid;
	}

	public long getAddTime() {
		return addTime;
	}

	public void setAddTime(long addTime) {
		this.addTime = addTime;
	}

	public boolean isAdd() {
		return isAdd;
	}

	public void setAdd(boolean isAdd) {
		this.isAdd = isAdd;
	}

	public String getImgPath() {
		return imgPath;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	/**
	 * super.clone makes a shallow copy, so the clone and the original share the same Bitmap and
	 * path objects.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public Bitmap getAddImg() {
		return addImg;
	}

	public void setAddImg(Bitmap addImg) {
		this.addImg = addImg;
	}
	
}
