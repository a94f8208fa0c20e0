/*
 * Holds one section's course id, section id, title, recording state, length as text and audio url.
 * The url has only a getter, so it comes from parsed data, while screens can set the other fields
 * when they pass a section along.
 */
package com.garvirel.android.ke.bean;

/**
 * One section of a course, as GetMaterials returns it; passed between screens as a Serializable extra.
 */
public class SectionInfo extends WFBaseBean {

	private static final long serialVersionUID = 1L;

	/**课程id*/
	private String cid;

	/**章节id*/
	private String mid;

	/**章节标题*/
	private String title;

	/**状态：unrecorded, recorded*/
	private String state;

	/**时长（秒）*/
	private String time;

	/**音频地址*/
	private String url;

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * Seconds kept as a String, e.g. "125", so it has to be parsed before it can go to
	 * MediaUtil.formatDuration(int).
	 */
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUrl() {
		return url;
	}
}
