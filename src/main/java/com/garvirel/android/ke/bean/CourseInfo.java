/*
 * Holds one course's title, id, state, audio url and creation time. The class has no setters, so
 * its fields can only be filled reflectively, the way JsonParser matches fields to JSON keys by
 * name.
 */
package com.garvirel.android.ke.bean;

/**
 * One course of the teacher's list, as GetCourses returns it.
 */
public class CourseInfo extends WFBaseBean {

	private static final long serialVersionUID = 1L;

	/**课程标题*/
	private String title;

	/**课程id*/
	private String cid;

	/**状态：unrecorded, disable, enable*/
	private String state;

	/**课程音频地址*/
	private String url;

	/**创建时间*/
	private String createtime;

	public String getTitle() {
		return title;
	}

	public String getCid() {
		return cid;
	}

	public String getState() {
		return state;
	}

	public String getUrl() {
		return url;
	}

	public String getCreatetime() {
		return createtime;
	}
}
