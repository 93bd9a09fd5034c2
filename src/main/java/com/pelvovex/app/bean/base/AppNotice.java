/*
 * Read-only notice: title, body and time, all strings, with getters and no setters.
 */
package com.pelvovex.app.bean.base;

/**
 * 通知公告
 */
public class AppNotice {
	private String title;
	private String content;
	private String noticeTime;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getNoticeTime() {
		return noticeTime;
	}
}
