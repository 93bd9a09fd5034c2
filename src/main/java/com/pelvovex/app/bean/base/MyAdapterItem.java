/*
 * Read-only pair of resource ids, one for an icon and one for a label.
 */
package com.pelvovex.app.bean.base;

/**
 * 工具项：图标和名称的资源id
 */
public class MyAdapterItem {
	private int drawableId;
	private int textId;

	public int getDrawableId() {
		return drawableId;
	}

	public int getTextId() {
		return textId;
	}
}
