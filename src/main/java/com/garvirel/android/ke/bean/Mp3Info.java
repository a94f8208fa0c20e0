/*
 * Describes one audio file: its title, its duration in seconds, its file path, and a content uri.
 * The uri is stored as a String and parsed back into a Uri on every getUri call.
 */
package com.garvirel.android.ke.bean;

import android.net.Uri;

/**
 * One MP3 on the device; passed back to the caller as a Serializable extra. The uri is kept as text, since Uri is not Serializable.
 */
public class Mp3Info extends WFBaseBean {

	private static final long serialVersionUID = 1L;

	/**标题*/
	private String title;

	/**时长（秒）*/
	private int duration;

	/**文件路径*/
	private String url;

	/**内容uri*/
	private String uri;

	/**是否按uri播放*/
	private boolean raw;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Uri getUri() {
		// A new Uri is parsed on each call; the result is null when setUri was never called.
		return uri == null ? null : Uri.parse(uri);
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * raw has no setter and Mp3Loader never sets it, so it is false for loaded files.
	 */
	public boolean isRaw() {
		return raw;
	}
}
