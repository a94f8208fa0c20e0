/*
 * Describes one picture in a list. It is either a real image path or the add-image button marked
 * by isAdd, and it carries flags for whether loading has started or finished. It is serializable
 * through WFBaseBean.
 */
package com.garvirel.android.ke.bean;

public class PicInfo extends WFBaseBean {

	private static final long serialVersionUID = 1L;
	
	/**wid*/
	private String wid;
	
	/**图片的路径*/
	private String imgPath;
	
	/**是否是添加图片的按钮*/
	private boolean isAdd;
	
	/**添加时间*/
	private long addTime;
	
	/**是否加载完成*/
	private boolean isLoaded;
	
	/**正在加载中*/
	private boolean isLoading;
	
	public String getWid() {
		return wid;
	}

	public void setWid(String wid) {
		this.wid = wid;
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

	public boolean getIsLoaded() {
		return isLoaded;
	}

	public void setLoaded(boolean isLoaded) {
		this.isLoaded = isLoaded;
	}

	/**
	 * The loading and loaded flags are independent; callers set each one separately, and nothing
	 * here changes one when the other is set.
	 */
	public boolean isLoading() {
		return isLoading;
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public void setAddTime(long addTime) {
		this.addTime = addTime;
	}

	public long getAddTime() {
		return addTime;
	}
}
